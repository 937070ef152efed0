/*
 * Builds the main Sepr window and persists its layout through Sepr's static fields. On close it
 * writes the stack names, column names, column widths and window bounds with writeSetting. Each
 * resize in normal state records the size and re-lays out the three panels. At startup it reads
 * the "sepr" setting back, falling back to a centred 600x600 window when any value is absent or
 * unparsable.
 */
package biz.sydefen.sepr;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

final class SeprStarter implements Runnable {
    @Override
    public void run() {
        // Sepr.sepr must be assigned first, because the listeners and every later step read this
        // static field.
        Sepr.sepr = new Sepr();
        Sepr.sepr.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent ev) {
                Map<String, String> hm = new HashMap<>();
                String tempStacks = "";
                int stackCount = Sepr.sepr.stacksPanel.getComponentCount();
                // Joins the component names with single spaces, so panels named a, b and c store
                // "a b c".
                for (int i = 0; i < stackCount; i++) {
                    if (i == 0) {
                        tempStacks = Sepr.sepr.stacksPanel.getComponent(i).getName();
                    } else {
                        tempStacks += " " + Sepr.sepr.stacksPanel.getComponent(i).getName();
                    }
                }
                hm.put("all", tempStacks);
                Sepr.sepr.writeSetting("stacks", hm);
                // The same map is reused for each setting group, so clearing it keeps earlier keys
                // out of the next writeSetting call.
                hm.clear();
                int columnCount = Sepr.table.getColumnCount();
                for (int i = 0; i < columnCount; i++) {
                    hm.put(String.valueOf(i), Sepr.table.getColumnName(i));
                }
                Sepr.sepr.writeSetting("columnName", hm);
                hm.clear();
                TableColumnModel tcm = Sepr.table.getColumnModel();
                int columnModelCount = tcm.getColumnCount();
                for (int i = 0; i < columnModelCount; i++) {
                    TableColumn tc = tcm.getColumn(i);
                    // Widths are keyed by model index rather than view position, so if model
                    // column 2 is dragged to the front it still saves under "2".
                    hm.put(String.valueOf(tc.getModelIndex()), String.valueOf(tc.getWidth()));
                }
                Sepr.sepr.writeSetting("columnSize", hm);
                hm.clear();
                int x = Sepr.sepr.getLocationOnScreen().x;
                int y = Sepr.sepr.getLocationOnScreen().y;
                // Negative screen coordinates are clamped to 0 before saving.
                hm.put("x", String.valueOf(x > 0 ? x : 0));
                hm.put("y", String.valueOf(y > 0 ? y : 0));
                // Saves the size last recorded by the resize listener rather than the current
                // frame size, so a maximized window keeps its normal-state size.
                hm.put("width", String.valueOf(Sepr.width > 0 ? Sepr.width : 0));
                hm.put("height", String.valueOf(Sepr.height > 0 ? Sepr.height : 0));
                hm.put("openAppPath", Sepr.openAppPath);
                Sepr.sepr.writeSetting("sepr", hm);
            }
        });
        Sepr.sepr.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent ev) {
                // Only the normal state updates the stored size, so maximizing does not overwrite
                // it.
                if (Sepr.sepr.getExtendedState() == JFrame.NORMAL) {
                    Sepr.width = Sepr.sepr.getSize().width;
                    Sepr.height = Sepr.sepr.getSize().height;
                    Sepr.sepr.ddFindPanel.resize();
                    Sepr.sepr.stacksPanel.resize();
                    Sepr.sepr.sWordsPanel.resize();
                }
            }
        });
        Sepr.sepr.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        try {
            // restore the saved window bounds; fall back to defaults if missing or invalid
            Map<String, String> hm = Sepr.sepr.readSetting("sepr");
            int posX = Integer.parseInt(hm.get("x"));
            int posY = Integer.parseInt(hm.get("y"));
            int width = Integer.parseInt(hm.get("width"));
            int height = Integer.parseInt(hm.get("height"));
            Sepr.openAppPath = hm.get("openAppPath");
            Sepr.sepr.setBounds(posX, posY, width, height);
        } catch (Exception err) {
            Sepr.sepr.setSize(600, 600);
            Sepr.sepr.setLocationRelativeTo(null);
        }
        Sepr.sepr.setTitle("sepr - " + Sepr.profile);
        Sepr.sepr.setVisible(true);
        // The panels are resized again after setVisible so they lay out against the displayed
        // frame.
        Sepr.sepr.ddFindPanel.resize();
        Sepr.sepr.stacksPanel.resize();
        Sepr.sepr.sWordsPanel.resize();
    }
}
