/*
 * Indexes files from chosen folders into a per-profile SQLite database, finds them by words in
 * their names, and shows the matches in a sortable table. main works out the jar directory,
 * database URL and Sen dictionary path, holds an exclusive lock file so one process runs per
 * profile, checks the database, and then continues on the event dispatch thread. Every search goes
 * through find, which records history in FBController and starts a Finder worker; Finder.done()
 * fills the shared static table model and restores sorting and scroll. Clicking a file name splits
 * it into word labels with Segmenter; words can be linked, dragged to the stack panel and dropped
 * on the search panel to build new queries. Settings are rows in a settings table grouped by an
 * id, read by readSetting and replaced as a whole by writeSetting.
 */
package biz.sydefen.sepr;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

import net.java.sen.StringTagger;
import net.java.sen.Token;

/**
 * Main window; its static fields are shared by the nested dialogs, workers and panels, so there is
 * one library window per process.
 */
public class Sepr extends JFrame {
	
	/**
	 * JDBC URL of the profile database; main sets it before any connection is opened, and every
	 * method here connects through it.
	 */
	private static String DB_URL = "";
	/**
	 * Profile name from -p, or "default"; it names both the database file and the lock file.
	 */
	static String profile = "";
	/**
	 * Directory of the running jar with forward slashes; it stays empty in debug mode, which makes
	 * the lock file and database relative to the working directory.
	 */
	private static String seprPath = "";
	
	private static String version = "alpha3_7(080710)";

	private JTextField searchText = new JTextField();
	private JButton searchButton = new JButton("検索");

	/**
	 * Model behind the main table, static so Finder.done(), the dialogs and the renderers all work
	 * on the same instance.
	 */
	private static SeprTableModel tableData;
	static JTable table;
	
	private static JScrollPane sp_table;
	
	private JPopupMenu tablePopupMenu = new JPopupMenu();
	/**
	 * View column and row of the last mouse press on the table; the popup copy actions read these
	 * instead of the current selection.
	 */
	private static int tableMenuTargetCellColumn;
	private static int tableMenuTargetCellRow;
	
	/**
	 * These popup items are shown or hidden on each right click according to how many rows are
	 * selected.
	 */
	private static JMenuItem copyColumn;
	private static JMenuItem copyColumnAll;
	private static JMenuItem copyRow;

	private static JMenuItem rename;
	private static JMenuItem renameSelects;
	
	private JCheckBoxMenuItem menu_view_reverseRowBackground;
	
	/**
	 * When true, SeprTableModel.addRow records whether each row's file exists and the renderers
	 * grey out missing files; turning it on also turns off stripes.
	 */
	private boolean checkAliveEnable = false;
	private boolean reverseRowBackground = false;
	
	private JRadioButton menu_view_filterRateOff;
	private JRadioButton menu_view_filterRate1;
	private JRadioButton menu_view_filterRate2;
	private JRadioButton menu_view_filterRate3;
	private JRadioButton menu_view_filterRate4;
	private JRadioButton menu_view_filterRate5;
	
	private JButton menu_his_forward;
	private JButton menu_his_back;
	
	SWordsPanel sWordsPanel;
	StacksPanel stacksPanel;
	DDFindPanel ddFindPanel;

	/**
	 * The stream, channel and lock stay open for the whole run so the lock stays held; the
	 * shutdown hook releases and deletes it.
	 */
	private static FileOutputStream fos;
	private static FileChannel fc;
	private static FileLock lock;

	/**
	 * Frame instance used as the parent of dialogs and by StacksPanel.addDroppedText to reach
	 * sWordsPanel.
	 */
	static Sepr sepr;
	
	/**
	 * Read by PrefModFlowLayout as the wrap width of all three word panels.
	 */
	static int width;
	static int height;
	/**
	 * External program used by desktopOpenFile; null or empty means the desktop's default
	 * application.
	 */
	static String openAppPath;
	
	private static Segmenter segmenter;

	private static Finder finder;

	/**
	 * True from the start of find until a search that was not stopped reaches Finder.done();
	 * DDFindPanel ignores drops while it is set.
	 */
	private boolean searching = false;
	
	/**
	 * Single-click timer: a first click arms it, and a second click within clickTimerDelay (250
	 * ms) stops it and opens the file instead of segmenting the name.
	 */
	private Timer tableClickTimer;
	private int clickTimerDelay = 250;
	private boolean tableClickSingle = false;
	private String lastSelect = "";

	private static FBController fbController;
	
	public static void main(String[] args) {

		// Turns on antialiased text from system settings; it must be set before AWT loads its
		// fonts.
		System.setProperty("awt.useSystemAAFontSettings","on");

		argProcess(args);
		
		System.out.println();
		// Inside a jar this resource path is a "file:/...jar!/..." URL, otherwise a plain file
		// path, and that difference picks release or debug mode below.
		String path = Sepr.class.getResource("/biz/sydefen/sepr/Sepr.class").getFile();
		
		try {
			// Percent escapes such as %20 are decoded so the path matches the real directory name.
			path = URLDecoder.decode(path, "UTF-8");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		if (path.startsWith("file:/")) { // release
			System.out.println("mode:release!");

			//パス系処理
			path = path.substring(5,path.toLowerCase().indexOf(".jar!/")+4);
			
			// A drive letter path keeps a leading slash from the URL, so "/C:/app/sepr.jar"
			// becomes "C:/app/sepr.jar".
			if (path.matches("^/[A-Z]:/.*")) { // windows
                path = path.substring(1);
            }
			
			// Drops the jar file name, leaving the directory, e.g. "C:/app".
			path = path.substring(0,path.lastIndexOf("/"));
			
			// A jar at a drive root leaves just "C:", which needs a trailing slash to name the
			// root directory.
			if (path.matches("^[A-Z]:")) { // windows
				path += "/";
			}
			
			path = path.replace("\\","/");
			
			seprPath = path;
			
			System.out.println("path->" + seprPath);
			System.out.println("set sen path->" + seprPath + "/sen/");
			
			// The Sen tagger reads its dictionaries from sen.home, so this must be set before
			// StringTagger is first used in Segmenter.parse.
			System.setProperty("sen.home", seprPath + "/sen/");
			
			//読み込むデータベース切り替え系
			if (profile.equals("")) {
				profile = "default";
			}
			// Example: seprPath "C:/app" and profile "work" give "jdbc:sqlite:C:/app/work.db".
			DB_URL = "jdbc:sqlite:"  + seprPath  + "/" + profile + ".db";

        } else { // debug
			System.out.println("mode:debug!");
			// Debug mode always uses default.db in the working directory and overrides any -p
			// value.
			System.setProperty("sen.home", "./sen/");
			DB_URL = "jdbc:sqlite:default.db";
			profile = "default";
		}
		
		//多重起動チェック
		try {
		    // tryLock returns null when another process already holds the lock on profile.lock, so
		    // a second instance for the same profile prints a message and exits.
		    fos = new FileOutputStream(new File((seprPath.equals("") ? profile : seprPath + "/" + profile) + ".lock")); 
		    fc = fos.getChannel();
		    lock = fc.tryLock(); 
		    if( lock == null ) {
		      System.out.println("already run! profile->" + profile);
		      return;
		    }
		} catch(Exception err) {
		      err.printStackTrace();
		      return;
		}
	 
		//Jvm終了時にロックファイルを削除する為にシャットダウンフックを設定
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				try { 
					if( lock != null && lock.isValid() ) lock.release(); 
					fc.close(); 
					fos.close(); 
					new File((seprPath.equals("") ? profile : seprPath + "/" + profile) + ".lock").delete();
				} catch(Exception err) { } 
			} 
		});
			
		//データベースチェック
		if (!checkDatabaseOK()) {
			JFrame frame = new JFrame();
			JOptionPane.showMessageDialog(frame , "データベースへ正常にRead/Writeができませんでした。終了します");
			System.exit(1);
		}
		
		// Startup continues on the event dispatch thread through SeprStarter.
		SwingUtilities.invokeLater(new SeprStarter());
	}

	/**
	 * Reads "-flag value" pairs; the loop stops one before the end so every flag has a value, and
	 * a flag in last position is ignored. Only -p is known; its value must be letters, digits or
	 * underscore because it becomes a file name, so "-p work_2" is taken and "-p my-db" keeps the
	 * default.
	 */
	private static void argProcess(String[] args) {
		String id = "";
		String val = "";
		int limit = args.length-1;
	
		for (int i=0; i< limit; i++) {
			id = args[i];
			if ('-' == id.charAt(0)) {
				val = args[i + 1];
				if (id.equals("-p")) { // profile(database name)
					if (val.matches("^[a-zA-Z0-9_]+$")) {
						profile = val;
						System.out.println("profile->" + profile);
					} else {
						System.out.println("invalid profile name. use default.");
					}
				}
				// The value is skipped for any flag, known or not, so it is never read as a flag.
				i++;
			}
		}	
	}
	
	Sepr() {
		
		//各種ハンドラ系初期化
		fbController = new FBController();
		
		// Fires once after the delay and segments lastSelect only if no double click cleared
		// tableClickSingle in the meantime.
		tableClickTimer = new Timer(clickTimerDelay, new ActionListener()
		{
			public void actionPerformed(ActionEvent ev) 
			{
				if (tableClickSingle) { // 1click
					setSegmentedWords(segmenter.parse(lastSelect));
				}
			}
		});
		tableClickTimer.setRepeats(false);

		// An idle Finder with an empty search, so find can always call stop and isDone on a
		// non-null worker.
		finder = new Finder("");
		
		// Segmenter loads its four lists from the database here, so DB_URL must already be set.
		segmenter = new Segmenter();
		
		//Menu
		JMenuBar menubar = new JMenuBar();
		setJMenuBar(menubar);

		//Menu Row->ライブラリ
		JMenu menu_lib = new JMenu("ライブラリ"); 
		menubar.add(menu_lib); 

		JMenuItem menu_lib_import = new JMenuItem("取り込み");
		menu_lib_import.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev) 
			{
				new Dialog_import();
			}
		});
		menu_lib.add(menu_lib_import); 

		//Menu Row->表示
		JMenu menu_view = new JMenu("表示"); 
		menubar.add(menu_view); 
		
		JCheckBoxMenuItem menu_view_checkLive = new JCheckBoxMenuItem("ファイルの存在を確認する");
		menu_view_checkLive.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev) 
			{
				// Stripes are hidden while the existence check is on because the renderers test
				// aliveCheck first; turning it off restores stripes from the checkbox. doFind
				// reruns the search so every row is re-added and the alive list rebuilt.
				if (((JCheckBoxMenuItem)ev.getSource()).isSelected()) {
					checkAliveEnable = true;
					reverseRowBackground = false;
					menu_view_reverseRowBackground.setVisible(false);
				} else {
					checkAliveEnable = false;
					menu_view_reverseRowBackground.setVisible(true);
					if (menu_view_reverseRowBackground.isSelected()) {
						reverseRowBackground = true;
					} else {
						reverseRowBackground = false;
					}
				}
				ddFindPanel.doFind();
			}
		});
		menu_view.add(menu_view_checkLive);

		menu_view_reverseRowBackground = new JCheckBoxMenuItem("縞模様");
		menu_view_reverseRowBackground.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev) 
			{
				if (((JCheckBoxMenuItem)ev.getSource()).isSelected()) {
					reverseRowBackground = true;
				} else {
					reverseRowBackground = false;
				}
				// Rerunning the search repaints the table with the new background rule.
				ddFindPanel.doFind();
			}
		});
		menu_view.add(menu_view_reverseRowBackground);
		
		menu_view.addSeparator();

		menu_view_filterRateOff = new JRadioButton("フィルタ　オフ");
		menu_view_filterRateOff.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev) 
			{
				// sorter is assigned later in this constructor, but these handlers only run after
				// construction.
				sorter.setRowFilter(null);
			}
		});
		menu_view.add(menu_view_filterRateOff);
		menu_view_filterRate1 = new JRadioButton("☆");
		menu_view_filterRate1.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev) 
			{
				// Model column 5 is "rate", holding one ☆ per point; "^☆{1,3}$" keeps rows rated 1
				// to 3, and unrated rows (empty string) never match any of these filters.
				sorter.setRowFilter(RowFilter.regexFilter("^☆$", 5));
			}
		});
		menu_view.add(menu_view_filterRate1);
		menu_view_filterRate2 = new JRadioButton("☆☆");
		menu_view_filterRate2.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev) 
			{
				sorter.setRowFilter(RowFilter.regexFilter("^☆{1,2}$", 5));
			}
		});
		menu_view.add(menu_view_filterRate2);
		menu_view_filterRate3 = new JRadioButton("☆☆☆");
		menu_view_filterRate3.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev) 
			{
				sorter.setRowFilter(RowFilter.regexFilter("^☆{1,3}$", 5));
			}
		});
		menu_view.add(menu_view_filterRate3);
		menu_view_filterRate4 = new JRadioButton("☆☆☆☆");
		menu_view_filterRate4.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev) 
			{
				sorter.setRowFilter(RowFilter.regexFilter("^☆{1,4}$", 5));
			}
		});
		menu_view.add(menu_view_filterRate4);
		menu_view_filterRate5 = new JRadioButton("☆☆☆☆☆");
		menu_view_filterRate5.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev) 
			{
				sorter.setRowFilter(RowFilter.regexFilter("^☆{1,5}$", 5));
			}
		});
		menu_view.add(menu_view_filterRate5);

		// The group makes the six filter choices exclusive; none starts selected, so no filter
		// applies until one is picked.
		ButtonGroup filterGroup = new ButtonGroup();
		filterGroup.add(menu_view_filterRateOff);
		filterGroup.add(menu_view_filterRate1);
		filterGroup.add(menu_view_filterRate2);
		filterGroup.add(menu_view_filterRate3);
		filterGroup.add(menu_view_filterRate4);
		filterGroup.add(menu_view_filterRate5);
		
		//Menu Row->その他
		JMenu menu_more = new JMenu("その他"); 
		menubar.add(menu_more); 

		JMenuItem menu_more_seprSettings = new JMenuItem("seprの設定");
		menu_more_seprSettings.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev) 
			{
				new Dialog_seprSetting();
			}
		});
		menu_more.add(menu_more_seprSettings);

		JMenuItem menu_more_segmenter = new JMenuItem("形態素解析の設定");
		menu_more_segmenter.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev) 
			{
				new Dialog_segmenter();
			}
		});
		menu_more.add(menu_more_segmenter);
	
		menu_more.addSeparator();

		// Shows the version only; the item has no action.
		JMenuItem menu_more_ver = new JMenuItem("ver." + version);
		menu_more.add(menu_more_ver); 

		//Menu 戻る・進む
		menu_his_back = new JButton("<");
		menu_his_back.setEnabled(false);
		menu_his_back.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev) 
			{
				fbController.back();
			}
		});
		menubar.add(menu_his_back);

		menu_his_forward = new JButton(">");
		menu_his_forward.setEnabled(false);
		menu_his_forward.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev) 
			{
				fbController.forward();
			}
		});
		menubar.add(menu_his_forward);
		
		//Menu Row->検索
		searchText.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev) 
			{
				// Enter in the search field goes through the same path as pressing the button.
				searchButton.doClick();
			}
		});
		menubar.add(searchText);

		searchButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev) 
			{
				// find with one argument passes a null history, so a new history entry is
				// recorded.
				find(searchText.getText());
			}
		});
		menubar.add(searchButton);
		
		//table作成
		String column[] = {"id","path","name","size.kb","import","rate","vC"};
		tableData = new SeprTableModel(null, column);
		table = new JTable(tableData) {
			
			// Cells are never edited in place; clicks only select, open or segment.
			public boolean isCellEditable(int row,int column) // Edit NG
			{
				return false;
			}

		};
		
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF); //列の幅の自動調整なし
		
		//tableSorter
		sorter = new TableRowSorter<SeprTableModel>(tableData);
		table.setRowSorter(sorter);
		
		//table popupmenu
		table.addMouseListener(new MouseAdapter() {
		 
			public void mousePressed(MouseEvent ev) {
				
				// Both are view indexes and are -1 when the press is outside any cell, e.g. in the
				// empty area below the last row.
				int  columnIndex = table.columnAtPoint(ev.getPoint()); // 選択されたセルのカラム
				int  rowIndex    = table.rowAtPoint(ev.getPoint()); // 選択されたセルの行
				
				if (-1 != columnIndex && -1 != rowIndex) {
					tableMenuTargetCellColumn = columnIndex;
					tableMenuTargetCellRow = rowIndex;
					
					// AWT puts the META modifier on right-button mouse events, so this branch
					// handles the context menu.
					if ((ev.getModifiers() & Event.META_MASK) != 0) { //rightclick
						// A right click on an unselected row selects only that row; a right click
						// inside an existing selection keeps it.
						if (!table.getSelectionModel().isSelectedIndex(rowIndex)) {
							table.changeSelection(rowIndex, columnIndex, false, false);
						}
						
						int selects = table.getSelectedRowCount(); // 選択されたセルの行数
						
						// One selected row offers whole-column copy and single rename; several
						// rows offer copying this column of the selection and broad rename.
						if (1 == selects) {
							copyColumn.setVisible(false);
							copyColumnAll.setVisible(true);
							copyRow.setText("行をコピー");
							rename.setVisible(true);
							renameSelects.setVisible(false);
						} else if (1 < selects) {
							copyColumn.setVisible(true);
							copyColumnAll.setVisible(false);
							copyRow.setText("選択範囲の行をコピー");
							rename.setVisible(false);
							renameSelects.setVisible(true);
						} else {
							return;
						}
						tablePopupMenu.show(ev.getComponent(), ev.getX(), ev.getY());
					} else { //leftclick
						System.out.println("table leftClick");

						// Columns are looked up by name because "id" is removed and saved ordering
						// can move columns, so view indexes are not fixed.
						int targetCol = getTableColumnIndex("name");
						if (-1 == targetCol) {
							return;
						}
						String name = table.getValueAt(rowIndex,targetCol).toString();
						
						if (name.equals("")) {
							return;
						}
						
						// A single click only arms the timer; segmentation happens when it fires
						// without a second click.
						if (1 == ev.getClickCount()) { // 1click
							System.out.println("\t->single."); 
							lastSelect = name;
							tableClickSingle = true;
							tableClickTimer.start();
						} else if (2 == ev.getClickCount()) { // double
							System.out.println("\t->double."); 

							tableClickSingle = false;
							// The file is opened only when the second click came before the timer
							// fired, i.e. within 250 ms.
							if (tableClickTimer.isRunning()) {
								tableClickTimer.stop();

								int pathCol = getTableColumnIndex("path");
								if (-1 == pathCol) {
									return;
								}
								String path = table.getValueAt(rowIndex,pathCol).toString();
								desktopOpenFile(path);
								
								int viewCountCol = getTableColumnIndex("vC");
								if (-1 == viewCountCol) {
									return;
								}
								// The new count is based on the shown value: a cell showing 4
								// writes 5 to the database and then shows 5.
								int viewCount = Integer.parseInt(table.getValueAt(rowIndex,viewCountCol).toString());
								viewCountIncrement(path,viewCount + 1);
								table.setValueAt(viewCount + 1,rowIndex,viewCountCol);
							}
						} 
					}
				}
			}
		 
		});

		//columnWidth
		DefaultTableColumnModel columnModel = (DefaultTableColumnModel)table.getColumnModel();
		// Default widths follow model order 0 to 6, before the id column is removed from the view.
		try {
			columnModel.getColumn(0).setPreferredWidth(50);
			columnModel.getColumn(1).setPreferredWidth(40);
			columnModel.getColumn(2).setPreferredWidth(300);
			columnModel.getColumn(3).setPreferredWidth(60);
			columnModel.getColumn(4).setPreferredWidth(60);
			columnModel.getColumn(5).setPreferredWidth(65);
			columnModel.getColumn(6).setPreferredWidth(30);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		// Saved widths are keyed "0" to "6" by model index and override the defaults; a bad number
		// is logged and the default kept.
		Map<String, String> map = readSetting("columnSize");
		int columnCount = column.length;
		for (int i = 0; i < columnCount; i++) {
			Object columnWidth = map.get(String.valueOf(i));
			if (columnWidth != null) {
				try {
					System.out.println("setWidth column("+i+")->" + columnWidth.toString());
					columnModel.getColumn(i).setPreferredWidth(Integer.parseInt(columnWidth.toString()));
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		// Only the view loses the id column; the model still holds it at index 0, so Finder rows
		// and getColumnClass keep counting it.
		removeTableColumn("id");
		
		//columnOrder
		map.clear();
		// Saved order maps position "i" to a column name; applying them in rising i keeps earlier
		// positions, since each move only shifts columns at or after i. An unknown name gives
		// index -1, and the resulting exception is caught and logged.
		map = readSetting("columnName");
		int nameCount = map.size();
		for (int i = 0; i < nameCount; i++) {
			Object o = map.get(String.valueOf(i));
			if (o != null) {
				try {
					System.out.println("setIndex column("+o.toString()+")->" + i);
					table.moveColumn(getTableColumnIndex(o.toString()),i);
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		
		//columnRender
		table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() 
		{
			public Component getTableCellRendererComponent(JTable table, Object data, boolean isSelected, 
				boolean hasFocus, int row, int column) 
			{
				super.getTableCellRendererComponent(table, data, isSelected, hasFocus, row, column);

				SeprTableModel st = (SeprTableModel)table.getModel();
				if (st.aliveCheck) {
					// alive is indexed by model row, so the view row is converted; stripes use the
					// view row so they follow sorted order.
					if (!st.alive.get(table.convertRowIndexToModel(row))) {
						setBackground(Color.LIGHT_GRAY);
					} else {
						setBackground(Color.white);
					}
				} else if (reverseRowBackground) { //偶数行処理
					if (!isSelected) {
							if (row % 2 == 0) {
								// Unselected even view rows get light grey and odd rows white;
								// selected rows keep the selection colour.
								setBackground(new Color(230,230,230));
							} else {
								setBackground(Color.white);
							}
					} else {
						setBackground(table.getSelectionBackground());
					}
				} else if (!isSelected) {
					setBackground(table.getBackground());
				}
				return this;
			}
		});
		
		// Same background rules for the numeric columns, plus right alignment.
		table.setDefaultRenderer(Integer.class, new DefaultTableCellRenderer() 
		{
			public Component getTableCellRendererComponent(JTable table, Object data, boolean isSelected, 
				boolean hasFocus, int row, int column) 
			{
				super.getTableCellRendererComponent(table, data, isSelected, hasFocus, row, column);

				setHorizontalAlignment(JLabel.RIGHT);
				SeprTableModel st = (SeprTableModel)table.getModel();

				if (st.aliveCheck) {
					if (!st.alive.get(table.convertRowIndexToModel(row))) {
						setBackground(Color.LIGHT_GRAY);
					} else {
						setBackground(Color.white);
					}
				} else if (reverseRowBackground) { //偶数行処理
					if (!isSelected) {
							if (row % 2 == 0) {
								setBackground(new Color(230,230,230));
							} else {
								setBackground(Color.white);
							}
					} else {
						setBackground(table.getSelectionBackground());
					}
				} else if (!isSelected) {
					setBackground(table.getBackground());
						
				}
				return this;
			}
		});
		
		//tableMenu
		JMenuItem copyCell = new JMenuItem("コピー");
		copyCell.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev) 
			{
				// Copies the cell under the last mouse press, not necessarily a selected one.
				copyTableCell();
			}
		});
		tablePopupMenu.add(copyCell);

		copyColumn = new JMenuItem("選択範囲のこの列をコピー");
		copyColumn.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev) 
			{
				copyTableColumn();
			}
		});
		tablePopupMenu.add(copyColumn);
		
		copyColumnAll = new JMenuItem("この列の全てをコピー");
		copyColumnAll.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev) 
			{
				copyTableColumnAll();
			}
		});
		tablePopupMenu.add(copyColumnAll);

		copyRow = new JMenuItem("行をコピー");
		copyRow.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev) 
			{
				copyTableRow();
			}
		});
		tablePopupMenu.add(copyRow);
		
		tablePopupMenu.addSeparator();
		
		rename = new JMenuItem("リネーム");
		rename.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev) 
			{
				new Dialog_Renamer();
			}
		});
		tablePopupMenu.add(rename);
		
		renameSelects = new JMenuItem("広範囲リネーム");
		renameSelects.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev) 
			{
				new Dialog_RenamerBroad();
			}
		});
		tablePopupMenu.add(renameSelects);

		tablePopupMenu.addSeparator();
		
		JMenuItem deleteFromDisk = new JMenuItem("削除");
		deleteFromDisk.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev) 
			{	
				// Confirmation is asked because deleteSelectItems removes the files from disk as
				// well as from the index.
				int ret = JOptionPane.showConfirmDialog(sepr,"ディスクとseprから完全に削除されます", "警告",JOptionPane.OK_CANCEL_OPTION);
				if (ret == JOptionPane.OK_OPTION) {
				    deleteSelectItems();
				}
			}
		});
		tablePopupMenu.add(deleteFromDisk);
		
		JMenuItem deleteFromSepr = new JMenuItem("ライブラリから削除");
		deleteFromSepr.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev) 
			{	
				deleteSelectItemsFromSepr();
			}
		});
		tablePopupMenu.add(deleteFromSepr);
			
		tablePopupMenu.addSeparator();
		
		JMenuItem rate0 = new JMenuItem("なし");
		rate0.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev) 
			{
				// Rate 0 clears the stars to an empty string.
				setRate(0);
			}
		});
		tablePopupMenu.add(rate0);

		JMenuItem rate1 = new JMenuItem("☆");
		rate1.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev) 
			{
				setRate(1);
			}
		});
		tablePopupMenu.add(rate1);

		JMenuItem rate2 = new JMenuItem("☆☆");
		rate2.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev) 
			{
				setRate(2);
			}
		});
		tablePopupMenu.add(rate2);

		JMenuItem rate3 = new JMenuItem("☆☆☆");
		rate3.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev) 
			{
				setRate(3);	
			}
		});
		tablePopupMenu.add(rate3);

		JMenuItem rate4 = new JMenuItem("☆☆☆☆");
		rate4.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev) 
			{
				setRate(4);
			}
		});
		tablePopupMenu.add(rate4);

		JMenuItem rate5 = new JMenuItem("☆☆☆☆☆");
		rate5.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev) 
			{
				setRate(5);	
			}
		});
		tablePopupMenu.add(rate5);

		//scrollPane
		sp_table = new JScrollPane(table,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		//Panel
		sWordsPanel = new SWordsPanel(new PrefModFlowLayout(FlowLayout.LEFT,2,5,20));
		sWordsPanel.setBackground(Color.black);

		ddFindPanel = new DDFindPanel(new PrefModFlowLayout(FlowLayout.LEFT,10,2,20));
		ddFindPanel.setBackground(Color.DARK_GRAY);
		
		stacksPanel = new StacksPanel(new PrefModFlowLayout(FlowLayout.LEFT,5,5,20));
		stacksPanel.setBackground(Color.black);
		
		//stacks
		map.clear();
		map = new HashMap<String, String>();
		map = readSetting("stacks");
		String[] tempStacks = {};
		String result = map.get("all");
		if (result == null) {
			result = "";
		}
		// split with -1 keeps empty tokens, which the loop skips; a missing setting gives "" and
		// so adds nothing.
		tempStacks = result.split(" ", -1);
		int stackCount = tempStacks.length;
		for (int i = 0; i < stackCount; i++) {
			result = tempStacks[i];
			if (!result.equals("")) {
				stacksPanel.add(new StackDLabel(result));
			}
		}

		//layout
		Container cont = getContentPane();
		GridBagLayout layout = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        
        JPanel p = new JPanel();
        p.setLayout(layout);
        
        // The table takes all extra space; the three panels below keep their minimum height, set
        // by their resize methods.
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 100.0;
        gbc.weighty = 100.0;
        layout.setConstraints(sp_table, gbc);
        
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        layout.setConstraints(sWordsPanel, gbc);
        
        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        layout.setConstraints(ddFindPanel, gbc);

        gbc.gridx = 0;
        gbc.gridy = 3;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        layout.setConstraints(stacksPanel, gbc);
        
        p.add(sp_table);
        p.add(sWordsPanel);
        p.add(ddFindPanel);
        p.add(stacksPanel);

        cont.add(p, BorderLayout.CENTER);

	}
	
	/**
	 * JTable.getColumn throws IllegalArgumentException for an unknown name; that is caught and
	 * logged, so a missing column is simply left alone.
	 */
	private void removeTableColumn(String columnName) {
		try {
			TableColumn tc = table.getColumn(columnName);
			if (tc != null) {
				table.removeColumn(tc);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Sets a new look and feel and updates this frame's component tree so existing components pick
	 * it up; on failure the old look stays and the error is logged.
	 */
	private void changeLookAndFeel(String lafClassName) {
		try {
			UIManager.setLookAndFeel(lafClassName);
			SwingUtilities.updateComponentTreeUI(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds sWordsPanel from tokens: each non-empty word becomes a DLabel, with a " + " joiner
	 * between words, so words sit at even indexes and joiners at odd ones. A run of tokens whose
	 * concatenation equals a join entry becomes one label. Example: tokens "東", "京", "都" with join
	 * entry "東京": the remainder "京" equals the next token, so i jumps to it and labels "東京" and
	 * "都" are added.
	 */
	private void setSegmentedWords(ArrayList<String> sWords) {
		
		System.out.println("setSegmentedWords()");
		
		sWordsPanel.removeAll();
		
		String word = "";
		int count = -1;
		boolean join = false;

		int wordCount = sWords.size();
		for (int i = 0; i < wordCount; i++) {
			
			join = false;
			word = sWords.get(i);
			
			System.out.println("\t(" + i + ")->" + word);

			if (!word.equals("")) {
				count++;
				
				String[] joins = segmenter.getJoin();
				int joinCount = joins.length;
				for (int j = 0; j < joinCount; j++) {
					String joinStr = joins[j];
					
					System.out.println("\t\tjoin test(" + j + ")->" + joinStr);

					// Only a join entry longer than the token can start a run; an entry equal to
					// the token needs no joining.
					if (joinStr.startsWith(word) && joinStr.length() != word.length()) {

						joinStr = joinStr.substring(word.length());
						
						for (int k = i + 1; k < wordCount; k++) {

							word = sWords.get(k);
							System.out.println("\t\t\tindex(" + k + ")->" + word);

							if (!word.equals("")) {
								// Empty tokens inside a run are skipped; the first token that does
								// not continue the remainder abandons this join entry.
								if (!joinStr.startsWith(word)) {
									break;
								}
								if (joinStr.length() == word.length()) {
									System.out.println("\t\t->join!");
									// Jumping i to the last joined token makes the outer loop
									// resume after the run.
									i = k;
									word = joins[j];
									join = true;
									break;
								} 
								joinStr = joinStr.substring(word.length());
							}
						}
						if (join) {
							break;
						}
						// After a failed attempt the original token is restored so the next join
						// entry is tested against it.
						word = sWords.get(i);
					}
				}
				
				// (count+1)*2-2 equals 2*count, the component index of this word since each
				// earlier word is followed by one joiner.
				sWordsPanel.add(new DLabel(word,(count+1)*2-2));
				
				System.out.println("	output(" + count + ")->" + word);
				
				if (i != wordCount -1) {
					
					JLabel joiner = new JLabel(" + ");
					joiner.setFont(new Font("SansSerif", Font.PLAIN, 14));
					joiner.setBorder(new LineBorder(new Color(30,30,30),1,true));
					// Each joiner has its own join flag in its listener; a click toggles it red,
					// and red joiners link neighbouring words for highlighting, dragging and
					// searching in SWordsPanel.
					joiner.addMouseListener(new MouseAdapter()
					{
						boolean join = false;

						public void mouseClicked(MouseEvent ev) 
						{
							JLabel joiner = (JLabel)ev.getSource();
							
							if (join) {
								joiner.setForeground(Color.DARK_GRAY);
							} else {
								joiner.setForeground(Color.red);
							}
							join =! join;
						}
					});
					sWordsPanel.add(joiner);
				}
			}
		}
		
		// resize makes the panel's minimum size follow the wrapped preferred size so the layout
		// grows with more lines.
		sWordsPanel.resize();
	}

	/**
	 * Returns the view index of the column whose header is name, or -1 when it is absent or
	 * removed; it is valid for table.getValueAt but not for the model.
	 */
	private int getTableColumnIndex(String name) {
		int columnCount = table.getColumnCount();
		for (int i = 0; i < columnCount; i++) {
			if (name.equals(table.getColumnName(i))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Deletes each selected file from disk and then its index row; a row leaves the table only
	 * when both steps worked, and a failed disk delete leaves the index untouched.
	 */
	private void deleteSelectItems() {
		int[] selects = table.getSelectedRows(); // 選択されたセルの行
		
		if (selects.length == 0) {
			return;
		}
		
		int pathCol = getTableColumnIndex("path");
		if (-1 == pathCol) {
			return;
		}

		File file;
		String path;
		int nowRow;
		
		ArrayList<Integer> deleteList = new ArrayList<Integer>();
		
		int selectCount = selects.length;
		for (int i = 0; i < selectCount; i++) {
			nowRow = selects[i];
			
			path = table.getValueAt(nowRow,pathCol).toString();
			System.out.println("delete->" + path);
			
			try {
				file = null;
				file = new File(path);
				if (file != null ) {
					boolean  b = file.delete();
					if (b) {
						System.out.println("	->success.");
						if (deleteItemFormSepr(path)) {
							deleteList.add(nowRow);
						}
					} else {
						System.out.println("	->fail.(do not delete from Sepr)"); 
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		int deleteCount = deleteList.size();
		for (int i = 0; i < deleteCount; i++) {
			nowRow = deleteList.get(i);
			try {
				// getSelectedRows is ascending and each removal shifts later view rows up by one,
				// so subtracting the count already removed hits the right row: deleting view rows
				// 3 and 7 removes 3, then 6.
				tableData.removeRow(table.convertRowIndexToModel(nowRow - i));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Writes the given count for one path with auto-commit; failures are only logged and the
	 * caller has already updated the cell.
	 */
	private void viewCountIncrement(String path,int viewCount) {
		if (path == null || path.equals("")) {
			return;
		}
		
		Connection c = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		
		String sql = "";

		try {
			Class.forName("org.sqlite.JDBC");
			c = DriverManager.getConnection(DB_URL);
			
			sql = "update fileIndex set viewCount = ? where path = ?;";
			st = c.prepareStatement(sql);
			st.setInt(1, viewCount);
			st.setString(2, path);
			System.out.println("increment viewCount->" + path);
			
			int ret = 0;
			ret = st.executeUpdate();
			// path is unique in fileIndex, so a successful update changes exactly one row.
			if (1 != ret) {
				System.out.println("	->fail."); 
				throw new Exception();
			}
			System.out.println("	->success."); 
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		try {
			if (rs != null) {
        		rs.close(); 
				rs = null;
			}
			if (st != null) {
				st.close();
				st = null;
			}
			if (c != null) {
				c.close();
				c = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Renames one index row in a transaction and returns true only if exactly one row matched
	 * oldPath; the rename dialogs move the file back on disk when this returns false.
	 */
	private boolean renameItem(String oldPath,String newPath,String newName) {
		if (oldPath == null || oldPath.equals("")) {
			return false;
		}
		if (newPath == null || newPath.equals("")) {
			return false;
		}
		if (newName == null || newName.equals("")) {
			return false;
		}
		
		Connection c = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		
		String sql = "";
		int SQLUpdateCount = 0;
		Boolean hasSQLError = false;
		try {
			Class.forName("org.sqlite.JDBC");
			c = DriverManager.getConnection(DB_URL);
			c.setAutoCommit(false);
			
			sql = "update fileIndex set path = ?, name = ? where path = ?;";
			st = c.prepareStatement(sql);
			st.setString(1, newPath);
			st.setString(2, newName);
			st.setString(3, oldPath);
			System.out.println("rename databese item->" + oldPath);

			int ret = 0;
				
			ret = st.executeUpdate();
			if (1 != ret) {
				System.out.println("	->fail.");
				throw new Exception();
			}
			SQLUpdateCount++;
			System.out.println("	->success.");
			
		} catch (Exception ex) {
			hasSQLError = true;
			ex.printStackTrace();
		}
		// Commit or rollback runs only when the update was counted; otherwise nothing is committed
		// before the connection closes.
		try {
			if (SQLUpdateCount != 0) {
				if (hasSQLError) {
					c.rollback();
					System.out.println("->rollback!"); 
				} else { // commit
					c.commit();
					System.out.println("->commit! (" + SQLUpdateCount + ")"); 
				}
			}
			if (rs != null) {
        		rs.close(); 
				rs = null;
			}
			if (st != null) {
				st.close();
				st = null;
			}
			if (c != null) {
				c.close();
				c = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return (!hasSQLError);
	}
	
	/**
	 * Same transaction pattern as renameItem, removing the single row for path from the index
	 * without touching the file.
	 */
	private boolean deleteItemFormSepr(String path) {
		
		if (path == null || path.equals("")) {
			return false;
		}
		
		Connection c = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		
		String sql = "";
		int SQLUpdateCount = 0;
		Boolean hasSQLError = false;
		try {
			Class.forName("org.sqlite.JDBC");
			c = DriverManager.getConnection(DB_URL);
			c.setAutoCommit(false);
			
			sql = "delete from fileIndex where path = ?;";
			st = c.prepareStatement(sql);
			st.setString(1, path);
			System.out.println("delete from sepr->" + path);

			int ret = 0;
				
			ret = st.executeUpdate();
			if (1 != ret) {
				System.out.println("	->fail.");
				throw new Exception();
			}
			SQLUpdateCount++;
			System.out.println("	->success.");
			
		} catch (Exception ex) {
			hasSQLError = true;
			ex.printStackTrace();
		}
		try {
			if (SQLUpdateCount != 0) {
				if (hasSQLError) {
					c.rollback();
					System.out.println("->rollback!"); 
				} else { // commit
					c.commit();
					System.out.println("->commit! (" + SQLUpdateCount + ")"); 
				}
			}
			if (rs != null) {
        		rs.close(); 
				rs = null;
			}
			if (st != null) {
				st.close();
				st = null;
			}
			if (c != null) {
				c.close();
				c = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return (!hasSQLError);
	}

	/**
	 * Removes all selected rows from the index in one transaction: a path that does not match
	 * exactly one row throws, rolling back any rows already deleted. Table rows go only after
	 * commit, using the same shifted index as deleteSelectItems.
	 */
	private void deleteSelectItemsFromSepr() {
		int[] selects = table.getSelectedRows(); // 選択されたセルの行
		if (selects.length == 0) {
			return;
		}

		int pathCol = getTableColumnIndex("path");
		if (-1 == pathCol) {
			return;
		}

		Connection c = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		
		String path = "";
		String sql = "";
		int nowRow = 0;
		int SQLUpdateCount = 0;
		Boolean hasSQLError = false;
		
		try {
			Class.forName("org.sqlite.JDBC");
			c = DriverManager.getConnection(DB_URL);
			c.setAutoCommit(false);
			
			sql = "delete from fileIndex where path = ?;";
			st = c.prepareStatement(sql);
					
			int ret = 0;
			int selectCount = selects.length;
			for (int i = 0; i < selectCount; i++) {

				nowRow = selects[i];
				path = table.getValueAt(nowRow,pathCol).toString();
			
				st.setString(1, path);
				System.out.println("delete from sepr->" + path);
				
				ret = 0;
				ret = st.executeUpdate();
				if (1 != ret) {
					System.out.println("	->fail.");
					throw new Exception();
				}

				SQLUpdateCount++;
				System.out.println("	->success.");
			}
			
		} catch (Exception ex) {
			hasSQLError = true;
			ex.printStackTrace();
		}
		try {
			if (SQLUpdateCount != 0) {
				if (hasSQLError) {
					c.rollback();
					System.out.println("->rollback!"); 
				} else { // commit
					c.commit();
					int selectCount = selects.length;
					for (int i = 0; i < selectCount; i++) {
						nowRow = selects[i];
						try {
							tableData.removeRow(table.convertRowIndexToModel(nowRow - i));
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					System.out.println("->commit! (" + SQLUpdateCount + ")"); 
				}
			}
			if (rs != null) {
        		rs.close(); 
				rs = null;
			}
			if (st != null) {
				st.close();
				st = null;
			}
			if (c != null) {
				c.close();
				c = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Sets the rate of every selected row in one transaction and updates each cell as it goes; on
	 * failure the database is rolled back and the cells already changed get their old stars back.
	 */
	private void setRate(int rate) {
		int[] selects = table.getSelectedRows(); // 選択されたセルの行
		if (selects.length == 0) {
			return;
		}
		
		// Only the upper bound is clamped, e.g. 7 becomes 5.
		if (5 < rate) { // 上限は5
			rate = 5;
		}
		
		int rateCol = getTableColumnIndex("rate");
		if (-1 == rateCol) {
			return;
		}
		
		int pathCol = getTableColumnIndex("path");
		if (-1 == pathCol) {
			return;
		}
		
		ArrayList<String> restoreData = new ArrayList<String>();
		
		Connection c = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		
		String path = "";
		String sql = "";
		int nowRow = 0;
		int SQLUpdateCount = 0;
		int ret = 0;
		Boolean hasSQLError = false;
		
		try {
			Class.forName("org.sqlite.JDBC");
			c = DriverManager.getConnection(DB_URL);
			c.setAutoCommit(false);
			
			sql = "update fileIndex set rate = ? where path = ?;";
			st = c.prepareStatement(sql);
			st.setInt(1, rate);
			
			int selectCount = selects.length;
			for (int i = 0; i < selectCount; i++) {

				nowRow = selects[i];
				path = table.getValueAt(nowRow,pathCol).toString();
				System.out.println("setRate("+rate + ")->" + path);
					
				// restoreData gets one entry per processed row in selection order, so restoreData
				// index i matches selects[i] in the restore loop.
				restoreData.add(table.getValueAt(nowRow,rateCol).toString());

				st.setString(2, path);

				ret = 0;
				ret = st.executeUpdate();
				if (1 != ret) {
					System.out.println("	->fail."); 
					throw new Exception();
				}
				System.out.println("	->success."); 
				
				// Example: rate 3 shows "☆☆☆" in the view cell at once, before the commit.
				table.setValueAt(getRateStr(rate),nowRow,rateCol);

				SQLUpdateCount++;
			}
			
		} catch (Exception ex) {
			hasSQLError = true;
			ex.printStackTrace();
		}
		try {
			if (SQLUpdateCount != 0) {
				if (hasSQLError) {
					c.rollback();
					System.out.println("->rollback!"); 
					System.out.println("->restore!"); 
					int restoreCount = restoreData.size();
					for (int i = 0; i < restoreCount; i++) {
						nowRow = selects[i];
						table.setValueAt(restoreData.get(i),nowRow,rateCol);
					}
				} else { // commit
					c.commit();
					System.out.println("->commit! (" + SQLUpdateCount + ")"); 
				}
			}
			if (rs != null) {
        		rs.close(); 
				rs = null;
			}
			if (st != null) {
				st.close();
				st = null;
			}
			if (c != null) {
				c.close();
				c = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns key to value for every settings row with this id, skipping rows with null or empty
	 * key or value; an empty id returns an empty map without opening the database, and errors
	 * leave whatever was read so far.
	 */
	Map<String, String> readSetting(String identifer) {
		Map<String, String> map = new HashMap<String, String>();

		if (identifer.equals("")) {
			return map;
		}
		
		Connection c = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		String sql = "";
		
		try {
			System.out.println("readSetting");
			System.out.println("	identifer->" + identifer);
			Class.forName("org.sqlite.JDBC");
			c = DriverManager.getConnection(DB_URL);
			
			sql = "select * from settings where id = ?;";
			st = c.prepareStatement(sql);
			st.setString(1, identifer);
			rs = st.executeQuery();

			while(rs.next()) { 

				String key = rs.getString("key");
				String val = rs.getString("val");
				
				if (key == null || val == null || key.equals("") || val.equals("")) {
					System.out.println("		read but invalid data.");
				} else {
					map.put(key,val);
					System.out.println("		read->" + rs.getString("key") + "|" + rs.getString("val"));
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			if (rs != null) {
        		rs.close(); 
				rs = null;
			}
			if (st != null) {
				st.close();
				st = null;
			}
			if (c != null) {
				c.close();
				c = null;
			}
		} catch (Exception ex) {
			
		}
		return map;
	}
	
	/**
	 * Creates both tables if absent, then inserts and deletes a probe row to prove the database is
	 * readable and writable. settings.idkey is unique and writeSetting fills it with id plus key;
	 * fileIndex.path ignores conflicting inserts, which Importer counts as already present.
	 */
	private static boolean checkDatabaseOK() {
		Connection c = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		boolean success = false;
		String sql = "";
		
		try {
			System.out.println("checking database..");
			Class.forName("org.sqlite.JDBC");
			c = DriverManager.getConnection(DB_URL);
			
			System.out.println("	create table if not exists.(1/2)");
			sql = "create table if not exists settings(id text not null,idkey text unique not null,key text not null,val text);";
			st = c.prepareStatement(sql);
			st.executeUpdate();

			System.out.println("	create table if not exists.(2/2)");
			sql = "create table if not exists fileIndex(id integer primary key autoincrement,name text,path text unique on conflict ignore,size long not null,importDate text,rate int default 0,viewCount int default 0);";
			st = c.prepareStatement(sql);
			st.executeUpdate();
			
			//table check
			System.out.println("	write test.");

			sql = "insert into settings values(?,?,?,?);";
			st = c.prepareStatement(sql);
			st.setString(1,"databaseCheck");
			st.setString(2,"databaseChecktestData");
			st.setString(3,"testData");
			st.setString(4,"dummy");
			
			int ret = 0;
			ret = st.executeUpdate();
			if (1 != ret) {
				throw new Exception();
			}

			System.out.println("	delete test.");

			sql = "delete from settings where id = ?";
			st = c.prepareStatement(sql);
			st.setString(1, "databaseCheck");

			ret = 0;
			ret = st.executeUpdate();
			// The delete must remove exactly the one probe row inserted above.
			if (1 != ret) {
				throw new Exception();
			}
			success = true;
			System.out.println("	->ok.");
		} catch (Exception ex) {
			success = false;
			System.out.println("	->fail.");
			ex.printStackTrace();
		}
		try {
			if (rs != null) {
        		rs.close(); 
				rs = null;
			}
			if (st != null) {
				st.close();
				st = null;
			}
			if (c != null) {
				c.close();
				c = null;
			}
		} catch (Exception ex) {
			success = false;
			System.out.println("	->fail.");
			ex.printStackTrace();
		}
		return success;
	}
	
	/**
	 * Replaces every row of this id in one transaction: delete all, then insert one row per entry
	 * with idkey id+key, e.g. id "columnSize" and key "2" give "columnSize2". A failed insert
	 * rolls back so the old values survive; an empty map commits an id with no rows.
	 */
	void writeSetting(String identifer, Map<String, String> valueMap) {
		
		if (identifer.equals("")) {
			return;
		}

		Connection c = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		String sql = "";
		int SQLInsertCount = 0;
		boolean hasSQLError = false;
		try {
			System.out.println("writeSetting");
			System.out.println("	identifer->" + identifer);
			Class.forName("org.sqlite.JDBC");
			c = DriverManager.getConnection(DB_URL);
			c.setAutoCommit(false);
			
			//clear
			sql = "delete from settings where id = ?";
			st = c.prepareStatement(sql);
			st.setString(1, identifer);
			int ret = 0;
			ret = st.executeUpdate();
			System.out.println("		delete->" + ret + "rows.");

			//write
			sql = "insert into settings values(?,?,?,?);";
			st = c.prepareStatement(sql);
			st.setString(1,identifer);
			
			for (String key:valueMap.keySet()) {
				st.setString(2,identifer + key);
				st.setString(3,key);
				st.setString(4,valueMap.get(key));
				System.out.println("		write->" + key + "|" + valueMap.get(key));
			
				ret = 0;
				ret = st.executeUpdate();
				if (1 == ret) {
					SQLInsertCount++;
					System.out.println("			->ok.");
				} else {
					System.out.println("			->fail.");
					throw new Exception();
				}
			}
		} catch (Exception ex) {
			hasSQLError = true;
			ex.printStackTrace();
		}
		try {
			if (c != null) {
				if (hasSQLError) {
					c.rollback();
					System.out.println("	->rollback!"); 
				} else { // commit
					c.commit();
					System.out.println("	->commit! (" + SQLInsertCount + ")"); 
				}
			}
			if (rs != null) {
        		rs.close(); 
				rs = null;
			}
			if (st != null) {
				st.close();
				st = null;
			}
			if (c != null) {
				c.close();
				c = null;
			}
		} catch (Exception ex) {
			
		}
	}
	
	/**
	 * Copies the cell under the last mouse press.
	 */
	private void copyTableCell() {
		setClipboard(table.getValueAt(tableMenuTargetCellRow, tableMenuTargetCellColumn).toString());
	}

	/**
	 * getRowCount counts view rows, so only rows passing the rate filter are copied, in sorted
	 * order, each followed by a newline.
	 */
	private void copyTableColumnAll() {
		StringBuffer s = new StringBuffer();
		int rowCount = table.getRowCount();
		for (int i = 0; i < rowCount; i++) {
			s.append(table.getValueAt(i, tableMenuTargetCellColumn));
			s.append("\n");
		}
		setClipboard(s.toString());
	}

	/**
	 * Copies the clicked column of the selected rows, one value per line.
	 */
	private void copyTableColumn() {
		StringBuffer s = new StringBuffer();

		int nowRow;
		int[] selects = table.getSelectedRows(); // 選択されたセルの行
		int selectCount = selects.length;
		for (int i = 0; i < selectCount; i++) {
			nowRow = selects[i];
			s.append(table.getValueAt(nowRow,tableMenuTargetCellColumn));
			s.append("\n");
    	}

		setClipboard(s.toString());
	}

	/**
	 * Selected rows as comma-separated visible columns in view order, without quoting, rows
	 * separated by newlines; id is not included since it is not in the view.
	 */
	private void copyTableRow() {
		StringBuffer s = new StringBuffer();

		int nowRow;
		int[] selects = table.getSelectedRows(); // 選択されたセルの行
		int selectCount = selects.length;
		for (int i = 0; i < selectCount; i++) {
			nowRow = selects[i];
			int columnCount = table.getColumnCount();
			for (int j = 0; j < columnCount; j++) {
				s.append(table.getValueAt(nowRow,j)); 
				if (j+1 != columnCount) {
					s.append(",");
				}
			}
			if (i+1 != selectCount) {
				s.append("\n");
			}
		}

		setClipboard(s.toString());
	}

	/**
	 * Empty text leaves the clipboard unchanged; clipboard errors, such as an unavailable
	 * clipboard, are ignored.
	 */
	private void setClipboard(String text) {
		if (!text.equals("")) {
			Clipboard cb = getToolkit().getSystemClipboard();
			try {
				cb.setContents(new StringSelection(text), null);
			} catch(Exception ex) {
				
			}
		}
	}
	
	private String[] getWords(String input) {

		System.out.println("getWords(" + input + ")");
		
		String[] words = {};
		
		if (!input.equals("")) {
			input = input.replaceAll("[\\s　]+", " "); //全角半角空白まとめて1半角空白に変換
			
			if (-1 != input.indexOf(" ")) {
				
				int strLength = input.length();
				if (1 < input.length()) {
					// After collapsing, at most one space can sit at each end, so one character is
					// trimmed from either end as needed.
					input = input.substring((' ' == input.charAt(0) ? 1 : 0),(' ' == input.charAt(strLength-1) ? strLength-1 : strLength ));
					words = input.split(" ", -1);
				} else if (input.equals(" ")) {
					input = "";
				}
				
			} else {
				words = new String[]{input};
			}
		}
		return words;
	}

	//新規検索（履歴に追加される）
	private void find(String searchStr) {
		find(searchStr,null);
	}
	
	//history が null なら新規検索、それ以外は履歴からの検索
	private void find(String searchStr,History history) {
		if (finder != null) {
			// A stopped Finder's done() returns early, so it never overwrites the table of the new
			// search.
			finder.stop();
		}
		// Spins until the stopped worker's background work has ended, but only while an earlier
		// search is still flagged as running.
		while((finder != null && (!finder.isDone())) && searching) {
		}
		searching = true;

		if (history == null) {
			fbController.newEnd(searchStr);
		}
		
		// The table is emptied at once and the loading text shown; results appear in
		// Finder.done().
		tableData.setRowCount(0);
		ddFindPanel.loading(true);
		finder = new Finder(searchStr,history);
		finder.execute();
	}
	
	/**
	 * One ☆ per point: 0 or a negative rate gives "", 3 gives "☆☆☆".
	 */
	private String getRateStr(int rate) { 
		String rateStr = "";
		for (int i = 0; i < rate; i++) {
			rateStr += "☆";
		}
		return rateStr;
	}
	
	/**
	 * Opens the file with openAppPath when it names an existing file, passing the path as its only
	 * argument; if unset, missing, or if exec throws, falls back to Desktop.open.
	 */
	public void desktopOpenFile(String path) {
		
		System.out.println("desktopOpenFile()");

		if (openAppPath != null && !openAppPath.equals("")) {
			
			System.out.println("	open by user define.");

			File openApp = new File(openAppPath);
			
			if (openApp != null && openApp.exists()) {
				try {
					// The array form of exec passes the path as one argument, so spaces in it need
					// no quoting.
					String[] commands = { openAppPath, path};
					Runtime.getRuntime().exec(commands);
					return;
				} catch (Exception ex) {
					System.out.println("	->fail.(on exec)"); 
					ex.printStackTrace();
				}
			} else {
				System.out.println("	->fail. could not open openApp(" + openAppPath + ")"); 
			}
		}

		System.out.println("	open by system defalut.");

		try {
			File file = new File(path);
			Desktop desktop = Desktop.getDesktop();
			desktop.open(file);
		}catch (Exception ex) {
			System.out.println("	->fail.");
			ex.printStackTrace();
		}

	}

	//tableSorter
	TableRowSorter<SeprTableModel> sorter;
	
	//Dialog
	class Dialog_seprSetting extends JDialog {
	
		JButton saveBtn;
		JButton cancelBtn;
		
		JTextField pathTextField;

		/**
		 * Modal, so setVisible(true) blocks until the dialog is hidden; save only changes
		 * openAppPath in memory and does not write it to the settings table.
		 */
		public Dialog_seprSetting() {
		
			JPanel p = new JPanel();
			p.setLayout(new BoxLayout(p,BoxLayout.Y_AXIS));

			JPanel pathText = new JPanel();
			pathText.setBorder(new TitledBorder("ファイルを開く外部アプリケーション"));
			
			pathTextField = new JTextField(50);

			pathText.add(pathTextField);
			
			JPanel buttons = new JPanel();
			buttons.setLayout(new BoxLayout(buttons,BoxLayout.X_AXIS));
			saveBtn = new JButton("保存");
			saveBtn.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ev) 
				{
					save();
					setVisible(false);
				}
			});
			cancelBtn = new JButton("キャンセル");
			cancelBtn.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ev) 
				{
					setVisible(false);
				}
			});
			buttons.add(Box.createRigidArea(new Dimension(10, 10))); 
			buttons.add(saveBtn);
			buttons.add(Box.createGlue()); 
			buttons.add(cancelBtn);
			buttons.add(Box.createRigidArea(new Dimension(10, 10))); 

			getContentPane().add(p, BorderLayout.CENTER);
			p.add(pathText);
			p.add(buttons);
			
			setModalityType(ModalityType.APPLICATION_MODAL);
			setTitle("seprの設定");
			pack();
			setResizable(false);
			setLocationRelativeTo(sepr);
			
			pathTextField.setText(openAppPath);

			setVisible(true);
		}
		
		private void save() {
			openAppPath = pathTextField.getText(); 
		}
	}
	
	class Dialog_RenamerBroad extends JDialog {
		
		JTextField commonPatJTextField;
		JTextField commonMinLenJTextField;
		JTextField commonExCharsJTextField;
		
		JButton okBtn;
		JButton cancelBtn;
		
		JTable changeTable;
		DefaultTableModel changeTableModel;
		
		JTable resultTable;
		DefaultTableModel resultTableModel;

		/**
		 * Per selected view row, the base name split into pieces: String parts not yet matched and
		 * Integer indexes into words for common parts found so far.
		 */
		HashMap<Integer,ArrayList<Object>> selectsData = new HashMap<Integer,ArrayList<Object>>();
		
		/**
		 * Common parts in order of discovery; a part's index is also its row in changeTable.
		 */
		ArrayList<String> words = new ArrayList<String>();
		/**
		 * Extension of each selected name including the dot, in selects order, or "" when the name
		 * has none.
		 */
		ArrayList<String> exts = new ArrayList<String>();

		int[] selects;
		String commonStr;
		String commonExChars;
		/**
		 * Inputs for extractCommons; commonStr starts null, so the first extraction is automatic.
		 */
		int commonMinLen;
		
		/**
		 * With no selection the constructor returns before building or showing anything.
		 */
		public Dialog_RenamerBroad() {
			System.out.println("renamerBroad");
			
			selects = table.getSelectedRows(); // 選択されたセルの行
			if (selects.length == 0) {
				return;
			}
			
			JPanel extractSettings = new JPanel();
			extractSettings.setLayout(new BoxLayout(extractSettings,BoxLayout.X_AXIS));
			extractSettings.setBorder(new TitledBorder("自動検出の設定"));
			
			commonMinLenJTextField = new JTextField(2);
			commonMinLenJTextField.setBorder(new TitledBorder("最小文字数"));
			commonMinLenJTextField.setText("0");
			commonExCharsJTextField = new JTextField(25);
			commonExCharsJTextField.setBorder(new TitledBorder("除外文字"));
			extractSettings.add(commonMinLenJTextField);
			extractSettings.add(commonExCharsJTextField);

			commonPatJTextField = new JTextField();
			commonPatJTextField.setBorder(new TitledBorder("抽出する文字列を指定"));
			JButton commonPatTextJButton = new JButton("抽出");
			commonPatTextJButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ev) 
				{
					// A non-empty pattern restricts common parts to substrings of it; the minimum
					// length and excluded characters apply only in automatic mode.
					commonStr = commonPatJTextField.getText();
					commonExChars = commonExCharsJTextField.getText();
					
					try {
						commonMinLen = Integer.parseInt(commonMinLenJTextField.getText());
					} catch (Exception ex) {
						commonMinLen = 0;
						ex.printStackTrace();
					}
					// A non-numeric or negative minimum becomes 0 and is written back to the
					// field.
					if (commonMinLen < 0) {
						commonMinLen = 0;
					}
					commonMinLenJTextField.setText(String.valueOf(commonMinLen));
					extractCommons();
				}
			});
			
			changeTableModel = new DefaultTableModel(null,new String[] {"置換元","置換先"});
			changeTable = new JTable(changeTableModel) {	
				// Source text is fixed; only the replacement column can be edited.
				public boolean isCellEditable(int row,int column)
				{
					if (column == 0) { // 置換元に編集禁止
						return false;
					} else {
						return true;
					}
				}
			};
			
			JScrollPane changeJSP = new JScrollPane(changeTable);
			changeJSP.setBorder(new TitledBorder("抽出された共通部分"));
			
			JButton testJButton = new JButton("共通部分の置換をテスト");
			testJButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ev) 
				{
					parseResults();
				}
			});
			
			resultTableModel = new DefaultTableModel(null,new String[] {"新しいファイル名"});
			resultTable = new JTable(resultTableModel);

			JScrollPane resultJSP = new JScrollPane(resultTable);
			
			// Initial automatic extraction and preview, so the dialog opens showing unchanged
			// names.
			extractCommons();
			parseResults();
			
			JPanel buttons = new JPanel();
			buttons.setLayout(new BoxLayout(buttons,BoxLayout.X_AXIS));
			okBtn = new JButton("適用");
			okBtn.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ev) 
				{
					save();
					setVisible(false);
				}
			});
			cancelBtn = new JButton("キャンセル");
			cancelBtn.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ev) 
				{
					setVisible(false);
				}
			});
			buttons.add(Box.createRigidArea(new Dimension(10, 10))); 
			buttons.add(okBtn);
			buttons.add(Box.createGlue()); 
			buttons.add(cancelBtn);
			buttons.add(Box.createRigidArea(new Dimension(10, 10))); 
			
			GridBagLayout layout = new GridBagLayout();
	        GridBagConstraints gbc = new GridBagConstraints();
	        
	        JPanel p = new JPanel();
	        p.setLayout(layout);
	        
	        gbc.gridx = 0;
	        gbc.gridy = 0;
	        gbc.fill = GridBagConstraints.HORIZONTAL;
	        gbc.weightx = 100.0;
	        gbc.weighty = 0.0;
	        layout.setConstraints(extractSettings, gbc);
	        
	        gbc.gridx = 0;
	        gbc.gridy = 1;
	        gbc.fill = GridBagConstraints.HORIZONTAL;
	        gbc.weightx = 100.0;
	        gbc.weighty = 0.0;
	        layout.setConstraints(commonPatJTextField, gbc);
	        
	        gbc.gridx = 0;
	        gbc.gridy = 2;
	        gbc.fill = GridBagConstraints.HORIZONTAL;
	        gbc.weightx = 100.0;
	        gbc.weighty = 0.0;
	        layout.setConstraints(commonPatTextJButton, gbc);
	        
	        gbc.gridx = 0;
	        gbc.gridy = 3;
	        gbc.fill = GridBagConstraints.BOTH;
	        gbc.weightx = 100.0;
	        gbc.weighty = 100.0;
	        layout.setConstraints(changeJSP, gbc);

	        gbc.gridx = 0;
	        gbc.gridy = 4;
	        gbc.fill = GridBagConstraints.HORIZONTAL;
	        gbc.weightx = 100.0;
	        gbc.weighty = 0.0;
	        layout.setConstraints(testJButton, gbc);
	        
	        gbc.gridx = 0;
	        gbc.gridy = 5;
	        gbc.fill = GridBagConstraints.BOTH;
	        gbc.weightx = 100.0;
	        gbc.weighty = 100.0;
	        layout.setConstraints(resultJSP, gbc);

	        gbc.gridx = 0;
	        gbc.gridy = 6;
	        gbc.fill = GridBagConstraints.HORIZONTAL;
	        gbc.weightx = 100.0;
	        gbc.weighty = 0.0;
	        layout.setConstraints(buttons, gbc);

	        getContentPane().add(p, BorderLayout.CENTER);
	        
			p.add(extractSettings);
	        p.add(commonPatJTextField);
	        p.add(commonPatTextJButton);
			p.add(changeJSP);
			p.add(testJButton);
			p.add(resultJSP);
			p.add(buttons);
			
			setModalityType(ModalityType.APPLICATION_MODAL);
			setTitle("広範囲リネーム");
			setSize(500, 500);
			setLocationRelativeTo(sepr);
			setVisible(true);
		}
		
		/**
		 * Renames every selected file to its previewed name; result row j belongs to selects[j]
		 * because parseResults adds rows in selects order. Model columns 1 (path) and 2 (name) are
		 * used since model indexes do not move with the view.
		 */
		private void save() {
			String path;
			String newFileName;
			
			SeprTableModel tm = (SeprTableModel)table.getModel();
			int selectCount = selects.length;
			for (int j = 0; j < selectCount; j++) {
				//rename
				path = tm.getValueAt(table.convertRowIndexToModel(selects[j]),1).toString();
				newFileName = resultTableModel.getValueAt(j,0).toString();
				
				if (path == null || path.equals("")) {
					continue;
				}
				
				if (newFileName == null || newFileName.equals("")) {
					continue;
				}

				try {
					System.out.println("try rename");
					System.out.println("	from->" + path);
				
					File file = new File(path);

					// The new name stays in the original file's directory.
					String newFilePath = file.getParentFile() + File.separator + newFileName;
					System.out.println("	to->" + newFilePath);
					
					// The disk rename goes first; if the index update fails the file is renamed
					// back so disk and index agree.
					if (file.renameTo(new File(newFilePath))) {
						//db-rename
						System.out.println("	->success.");
						if (renameItem(path,newFilePath,newFileName)) {
							tm.setValueAt(newFileName,table.convertRowIndexToModel(selects[j]),2);
							tm.setValueAt(newFilePath,table.convertRowIndexToModel(selects[j]),1);
							System.out.println("	->success.");
						} else {
							new File(newFilePath).renameTo(file);
							System.out.println("	->fail.");
						}
					} else {
						System.out.println("	->fail.");
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		/**
		 * Finds substrings of the first selected name (extension removed) that appear in every
		 * other selected name, growing a candidate one character at a time. When growth fails the
		 * candidate is recorded and every name containing it is split into pre, index, post.
		 * Example: "ab01" and "ab02": "ab0" grows, "ab01" fails, so words = ["ab0"] and the names
		 * become [0,"1"] and [0,"2"]; "1" is not in "2", so nothing more is found.
		 */
		private void extractCommons() {
			
			String name;
			String ext;
			boolean match;
			
			SeprTableModel tm = (SeprTableModel)table.getModel();
			
			selectsData.clear();
			exts.clear();
			words.clear();
			
			int selectCount = selects.length;
			for (int i = 0; i < selectCount; i++) { //get selected data extract ext
				name = tm.getValueAt(table.convertRowIndexToModel(selects[i]),2).toString();
				
				int pos = name.lastIndexOf(".");
				ext = "";
				if (-1 != pos) {
					ext = name.substring(pos);
					name = name.substring(0,pos);
				}
				
				ArrayList<Object> arr = new ArrayList<Object>();
				arr.add(name);
				
				selectsData.put(selects[i],arr);
				exts.add(ext);
			}
			
			// The first selected row is the reference; candidates are taken only from its name.
			String firstItemsName = selectsData.get(selects[0]).get(0).toString();
			
			System.out.println("	firstItem->" + firstItemsName);
			String word = "";
			String testWord = "";
			
			int nameLength = firstItemsName.length();
			for (int i = 0; i < nameLength; i++) {
				
				testWord = word + firstItemsName.substring(i,i+1);
				System.out.println("testWord->" + testWord);
				
				match = true;
				
				// In pattern mode a candidate must also be a substring of the pattern, or it fails
				// at once.
				if (commonStr != null && !commonStr.equals("") ) { // 自動検出ではなく文字列指定からの検索
					if (-1 != commonStr.indexOf(testWord)) { //match	
						System.out.println("->match.");
					} else { // 指定文字列に含まれない
						match = false;
						System.out.println("->not match.");
					}
				}
					
				boolean found = false;
				
				if (match) {

					int memberCount = selects.length;
					// j starts at 1 to skip the reference row; every other row needs a String
					// piece containing the candidate, and one miss ends the test. Integer pieces
					// are skipped, so a new part never overlaps an earlier one.
					for (int j = 1; j < memberCount; j++) { // first exclude
					
						found = false;
						ArrayList<Object> a = selectsData.get(selects[j]);
						int entryCount = a.size();
						for (int k = 0; k < entryCount; k++) {
							Object o = a.get(k);
							if (o instanceof String) {
								System.out.println("	try->" + o.toString());
								if (-1 != o.toString().indexOf(testWord)) {
									System.out.println("	->found.");
									found =true;
									break;
								}
								System.out.println("	->not found.");
							}
						}
						if (!found) {
							break;
						}
					}
				}
				
				// In automatic mode an excluded character at position i ends the candidate before
				// it.
				if (commonStr == null || commonStr.equals("") ) {
					char c = firstItemsName.charAt(i);
					if (commonExChars != null ) {
						int excludeCount = commonExChars.length();
						for (int j = 0; j < excludeCount; j++) {
							if (c == commonExChars.charAt(j)) {
								System.out.println("found exclude character->" + c);
								found = false;
								break;
							}
						}
					}
				}
				
				// A candidate that still matches at the last character is recorded here; the i++
				// cancels the i-- below so the loop ends instead of retrying that character.
				if (found && i == firstItemsName.length() - 1) {
					word = testWord;
					found = false;
					i++; // forcibly incr
				}

				if (!found) {
					if (word != null && !word.equals("")) {
						
						// Pattern mode accepts a part of any length; automatic mode drops parts
						// shorter than commonMinLen.
						if ((commonStr != null && !commonStr.equals("") ) || word.length() >= commonMinLen) {

							words.add(word);
							int indexOfWord = words.size()-1;
							System.out.println("add words("+indexOfWord+")->" + word);
							String s;
							String pre;
							String post;

							int memberCount = selects.length;
							for (int j = 0; j < memberCount; j++) {
								ArrayList<Object> a = selectsData.get(selects[j]);
								int entryCount = a.size();
								for (int k = 0; k < entryCount; k++) {
									// The first occurrence in a piece is replaced in place by pre,
									// index and post, and k moves past the inserted pieces.
									if (a.get(k) instanceof String) { // rebuild String Array
										s = a.get(k).toString();
										int pos = s.indexOf(word);
										if (-1 != pos) {
											pre = s.substring(0,pos);
											post = s.substring(pos + word.length());
											
											int count = 0;
											
											a.remove(k);

											if (post != null && !post.equals("")) {
												a.add(k,post);
												count++;
											}
											a.add(k,indexOfWord);
											if (pre != null && !pre.equals("")) {
												a.add(k,pre);
												count++;
											}
											k += count;
										}
									}
								}
							}
						
							word = "";
							// Steps back so the character that broke the match starts the next
							// candidate.
							i--; // back name string when found
						} else { // word.length() < commonMinLen
							word = ""; // too short
							i--;
						}
					}
				} else { //found = true
					word = testWord;
				}
			}
			
			//rebuild changeTableModel
			changeTableModel.setRowCount(0);
			int wordCount = words.size();
			for (int i = 0; i < wordCount; i++) {
				changeTableModel.addRow(new Object[] {words.get(i),words.get(i)});
			}
		}
		
		/**
		 * Builds each new name by joining String pieces and, for Integer pieces, the replacement
		 * in changeTable column 1 at that index, then the extension. Example: [0,"1"] with "ab0"
		 * replaced by "x_" and extension ".jpg" gives "x_1.jpg".
		 */
		private void parseResults() {
			
			resultTableModel.setRowCount(0);
			
			int selectCount = selects.length;
			for (int i = 0; i < selectCount; i++) {
				//ini New Str
				System.out.println("parseResults()");
				
				ArrayList<Object> a = selectsData.get(selects[i]);
				
				String s = "";

				int itemCount = a.size();
				for (int j = 0; j < itemCount; j++) {
					Object o = a.get(j);
					if (o instanceof String) {
						System.out.println("(" + j + ")->" + o.toString());
						s += o.toString();
					} else if (o instanceof Integer) {
						System.out.println("(" + j + ")->words(" + o.toString() + ")");
						s += changeTableModel.getValueAt(Integer.parseInt(o.toString()),1);
					}
				}
				
				s += exts.get(i);
				
				resultTableModel.addRow(new Object[] {s});
			}
		}
	}
	
	class Dialog_Renamer extends JDialog {
		
		JButton saveBtn;
		JButton cancelBtn;
		
		JTextField newNameTextField;

		String path;
		String oldName;
		String newName;
		
		/**
		 * Works on the first selected row, reading name and path from model columns 2 and 1
		 * through the view-to-model row conversion.
		 */
		public Dialog_Renamer() {
			
			SeprTableModel tm = (SeprTableModel)table.getModel();
			oldName = tm.getValueAt(table.convertRowIndexToModel(table.getSelectedRows()[0]),2).toString();
			path = tm.getValueAt(table.convertRowIndexToModel(table.getSelectedRows()[0]),1).toString();
			
			JPanel p = new JPanel();
			p.setLayout(new BoxLayout(p,BoxLayout.Y_AXIS));

			JPanel oldPathText = new JPanel();
			oldPathText.setBorder(new TitledBorder("現在の名前"));
			JTextField oldNameTextField = new JTextField(50);
			oldNameTextField.setEditable(false);
			oldPathText.add(oldNameTextField);
			
			JPanel newPathText = new JPanel();
			newPathText.setBorder(new TitledBorder("新しい名前"));
			newNameTextField = new JTextField(50);
			newPathText.add(newNameTextField);
			
			JPanel buttons = new JPanel();
			buttons.setLayout(new BoxLayout(buttons,BoxLayout.X_AXIS));
			saveBtn = new JButton("保存");
			saveBtn.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ev) 
				{
					save();
					setVisible(false);
				}
			});
			cancelBtn = new JButton("キャンセル");
			cancelBtn.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ev) 
				{
					setVisible(false);
				}
			});
			buttons.add(Box.createRigidArea(new Dimension(10, 10))); 
			buttons.add(saveBtn);
			buttons.add(Box.createGlue()); 
			buttons.add(cancelBtn);
			buttons.add(Box.createRigidArea(new Dimension(10, 10))); 
			
			getContentPane().add(p, BorderLayout.CENTER);
			p.add(oldPathText);
			p.add(new JLabel("↓"));
			p.add(newPathText);
			p.add(buttons);
			
			setModalityType(ModalityType.APPLICATION_MODAL);
			setTitle("リネーム");
			pack();
			setResizable(false);
			setLocationRelativeTo(sepr);
			
			oldNameTextField.setText(oldName);
			newNameTextField.setText(oldName);

			setVisible(true);
		}
		
		private void save() {
			
			newName = newNameTextField.getText();
			
			try {
					System.out.println("try rename");
					System.out.println("	from->" + path);
				
					File file = new File(path);
				
					String newFilePath = file.getParentFile() + File.separator + newName;
					System.out.println("	to->" + newFilePath);

					// Disk first, then the index; an index failure moves the file back to its old
					// name.
					if (file.renameTo(new File(newFilePath))) {
						//db-rename
						System.out.println("	->success.");
						if (renameItem(path,newFilePath,newName)) {
							SeprTableModel tm = (SeprTableModel)table.getModel();
							// The selection is read again at save time; the dialog is modal, so
							// the table cannot be used meanwhile.
							tm.setValueAt(newName,table.convertRowIndexToModel(table.getSelectedRows()[0]),2);
							tm.setValueAt(newFilePath,table.convertRowIndexToModel(table.getSelectedRows()[0]),1);
							System.out.println("	->success.");
						} else {
							new File(newFilePath).renameTo(file);
							System.out.println("	->fail.");
						}
					} else {
						System.out.println("	->fail.");
					}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
	}
	
	class Dialog_import extends JDialog {
			
		/**
		 * Log area filled by Importer through userLog.
		 */
		private JTextArea textarea = new JTextArea();
		
		/**
		 * One editable row per folder to import; SimpleEditableTableModel keeps a blank last row
		 * for adding another.
		 */
		private SimpleEditableTableModel pathTableModel = new SimpleEditableTableModel(null,new String[] {"場所"});
		private JTable pathTable = new JTable(pathTableModel);

		private JButton startBtn;
		private JButton closeBtn;
		
		/**
		 * True while Importer runs; closing the window is ignored until done() clears it.
		 */
		private boolean importing = false;

		public Dialog_import() {
		
			// Ends a cell edit when focus leaves the table, so a typed path is in the model when
			// Start or Close is pressed.
			pathTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		
			// Closing is handled by the listener below so the window cannot close during an
			// import.
			setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
			addWindowListener(new WindowAdapter()
			{
				public void windowClosing(WindowEvent we)
				{
					if (!importing) {
						dispose();
					}
				}
		    });
					
			JPanel p = new JPanel();
			p.setLayout(new BoxLayout(p,BoxLayout.PAGE_AXIS));

			JScrollPane sp_table = new JScrollPane(pathTable);
			
			textarea.setEditable(false);
			JScrollPane sp_textarea = new JScrollPane(textarea);
			sp_textarea.setPreferredSize(new Dimension(0,300));
			    
			JPanel buttons = new JPanel();
			buttons.setLayout(new BoxLayout(buttons,BoxLayout.LINE_AXIS));
			startBtn = new JButton("開始");
			startBtn.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ev) 
				{
					// Inputs stay disabled until Importer.done() runs on the event thread.
					importing = true;
					
					textarea.setEnabled(false);
					pathTable.setEnabled(false);
					startBtn.setEnabled(false);
					closeBtn.setEnabled(false);
					
					Importer importer = new Importer();
					importer.execute();
				}
			});

			closeBtn = new JButton("閉じる");
			closeBtn.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ev) 
				{
					// Closing saves the folder list, then only hides the dialog.
					savePaths();
					setVisible(false);
				}
			});
			
			buttons.add(Box.createRigidArea(new Dimension(10, 10))); 
			buttons.add(startBtn);
			buttons.add(Box.createGlue()); 
			buttons.add(closeBtn);
			buttons.add(Box.createRigidArea(new Dimension(10, 10))); 
			
			getContentPane().add(p, BorderLayout.CENTER);
			p.add(Box.createRigidArea(new Dimension(10, 10))); 
			p.add(sp_table);
			p.add(Box.createGlue());
			p.add(new JLabel("ログ"));
			p.add(sp_textarea);
			p.add(buttons);
			
			setModalityType(ModalityType.APPLICATION_MODAL);
			setSize(500, 500);
			setLocationRelativeTo(sepr);
			setTitle("取り込み");
		
			try {
				// init pathTable
				Map<String, String> map = readSetting("importPath");
				int mapCount = map.size();
				for (int i = 0; i < mapCount; i++) {
					pathTableModel.addRow(new Object[] {map.get(String.valueOf(i))});
				}		
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			pathTableModel.addRow(new Object[] {});
			
			setVisible(true);
		}
		
		/**
		 * getDataArray drops the blank last row and empty cells, so saved keys are renumbered
		 * without gaps.
		 */
		private void savePaths() {
			Map<String, String> map = new HashMap<String, String>();
			String arr[] = pathTableModel.getDataArray();
			int arrCount = arr.length;
			for (int i = 0 ; i < arrCount; i++) {
				map.put(String.valueOf(i),arr[i]);
			}
			writeSetting("importPath",map);
		}
		
		private class Importer extends SwingWorker<Object, Object> {
			
			public Importer() {

			}
			
			/**
			 * Collects every file below each folder, then inserts them all in one transaction. A
			 * path already in fileIndex is ignored by its unique constraint and returns 0, logged
			 * as existing; any other count besides 0 or 1 marks an error and rolls back the whole
			 * import.
			 */
			public Object doInBackground() {

				userLogClear();
				userLog("Start Import..");
				System.out.println("Start Import..");

				Vector<File> files = new Vector<File>();
		
				String[] arr = pathTableModel.getDataArray();
				int arrCount = arr.length;
				for (int i = 0; i < arrCount; i++) {
					try {
						String path = arr[i];
						userLog("	->" + path);
						System.out.println("	->" + path);
						// dir.list() returns null for a path that is not a readable directory,
						// which throws inside getFileList; the error is logged and the other
						// folders still run.
						getFileList(new File(path),files);
					} catch (Exception ex) {
						userLog("	error->" + ex);
						ex.printStackTrace();
					}
				}
				userLog("	->found " + files.size());
				System.out.println("	->found " + files.size());

				if (files.size() > 0) {
					String name = "";
					String absPath = "";
					Long length;
					Boolean hasSQLError = false;
					
					int SQLInsertCount = 0;
					Connection c = null;
					PreparedStatement st = null;
					ResultSet rs = null;
					String sql = "";
					
					int ret = 0;

					try {
						Class.forName("org.sqlite.JDBC");
						c = DriverManager.getConnection(DB_URL);
						
						// id is null so it autoincrements; name, absolute path, size in bytes and
						// import time are bound below, and rate and view count start at 0.
						sql = "insert into fileIndex values(null,?,?,?,?,0,0);";
						st = c.prepareStatement(sql);
						c.setAutoCommit(false);
					
						userLog("Import Files..");
						System.out.println("Import Files..");
						int fileCount = files.size();
						for (int i = 0; i < fileCount; i++) {
							// A 1 ms sleep every 1000 files gives other threads a chance to run.
							if (i%1000 == 0) {
								try {
									Thread.sleep(1);
								} catch (InterruptedException ie) {
								}
							}
							name = files.get(i).getName();
							absPath = files.get(i).getAbsolutePath();
							length = files.get(i).length();

							st.setString(1, name);
							st.setString(2, absPath);
							st.setLong(3, length);
							// Import time as two-digit year, month, day, then 24-hour time, in
							// local time.
							st.setString(4, new SimpleDateFormat("yy/MM/dd HH:mm:ss").format(new Date()));

							ret = st.executeUpdate();
							
							if (1 == ret) {
								SQLInsertCount++;
								userLog("	->" + name);
								System.out.println("	->" + name);
								userLog("		->add.");
								System.out.println("		->add.");
							} else if (ret == 0) {
								System.out.println("	->" + name);
								System.out.println("		->already exist.");
							} else {
								hasSQLError = true;
								userLog("	->" + name);
								System.out.println("	->" + name);
								userLog("		->Caution! SQL was insert/update " + ret + "rows.");
								System.out.println("		->Caution! SQL was insert/update " + ret + "rows.");
							}
						}
					} catch(Exception ex) {
						userLog("	error->" + ex);
						ex.printStackTrace();
						hasSQLError = true;
					}
					try {
						// Commits only when at least one file was new; with none, nothing is
						// committed and "no new file" is logged.
						if (SQLInsertCount != 0) {
							if (hasSQLError) {
								c.rollback();
								userLog("	->rollback!");
								System.out.println("	->rollback!");
							} else { // commit
								c.commit();
								userLog("	->commit! (" + SQLInsertCount + ")");
								System.out.println("	->commit! (" + SQLInsertCount + ")");
							}
						} else {
							userLog("	->no new file.");
							System.out.println("	->no new file.");
						}
						if (rs != null) {
							rs.close();
							rs = null;
						}
						if (st != null) {
							st.close();
							st = null;
						}
						if (c != null) {
							c.close();
							c = null;
						}
					} catch (Exception ex) {
						userLog("	error(on endtask of SQLite)->" + ex);
						ex.printStackTrace();
					}
				}
				userLog("end.");
				System.out.println("end.");
				return null;
			}
			
			/**
			 * Runs on the event thread after the background work and re-enables the dialog,
			 * including closing it.
			 */
			protected void done() {
				textarea.setEnabled(true);
				pathTable.setEnabled(true);
				startBtn.setEnabled(true);
				closeBtn.setEnabled(true);
				importing = false;
			}
		}
		
		/**
		 * Depth-first walk adding regular files to list; an unreadable subdirectory makes the
		 * recursive call throw, which this loop catches and logs, skipping only that entry.
		 */
		private void getFileList(File dir, Vector<File> list) {
			
			String[] contents = dir.list();
			int entryCount = contents.length;

			for (int i = 0; i < entryCount; i++) {
				try {
					File sdir = new File(dir,contents[i]);
					if (sdir != null) {
						if (sdir.isDirectory()) {
							System.out.println("	->" + contents[i]);
							System.out.println("		->is directory.");
							getFileList(sdir,list);
						} else if (sdir.isFile()) {
							System.out.println("	->" + contents[i]);
							System.out.println("		->is file.");
							list.add(sdir);
						}
					} else {
						userLog("	could not open->" + contents[i]);
					}
				} catch(Exception ex) {
					userLog("	could not open->" + contents[i]);
					ex.printStackTrace();
				}
			}
		}
	
		private void userLog(String text) {
			textarea.append(text + "\n");
		}
		
		private void userLogClear() {
			textarea.setText("");
		}
	}
	
	class Dialog_segmenter extends JDialog {
		
		private SimpleEditableTableModel tableModelSegSplit = new SimpleEditableTableModel(null,new String[] {"split"});
		private JTable tableSegSplit = new JTable(tableModelSegSplit);

		private SimpleEditableTableModel tableModelSegJoin = new SimpleEditableTableModel(null,new String[] {"結合"});
		private JTable tableSegJoin = new JTable(tableModelSegJoin);

		private SimpleEditableTableModel tableModelSegRemove = new SimpleEditableTableModel(null,new String[] {"削除"});
		private JTable tableSegRemove = new JTable(tableModelSegRemove);

		private SimpleEditableTableModel tableModelSegAnd = new SimpleEditableTableModel(null,new String[] {"and"});
		private JTable tableSegAnd = new JTable(tableModelSegAnd);
		
		/**
		 * Loads the four segmenter lists into editable tables, but only the remove and join tables
		 * are placed in the dialog; save still writes all four back.
		 */
		public Dialog_segmenter() {
			
			tableSegSplit.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
			tableSegJoin.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
			tableSegRemove.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
			tableSegAnd.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

			tablesInit();
			
			JScrollPane sp_tableSegSep = new JScrollPane(tableSegSplit);
			JScrollPane sp_tableSegJoin = new JScrollPane(tableSegJoin);
			JScrollPane sp_tableSegRemove = new JScrollPane(tableSegRemove);
			JScrollPane sp_tableSegAnd = new JScrollPane(tableSegAnd);
			
			Container cont = getContentPane();
			
			GridBagLayout layout = new GridBagLayout();
			GridBagConstraints gbc = new GridBagConstraints();
	        
	        JPanel p = new JPanel();
	        p.setLayout(layout);
	        
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.weightx = 100.0;
			gbc.weighty = 100.0;
			layout.setConstraints(sp_tableSegSep, gbc);
		
			gbc.gridx = 0;
			gbc.gridy = 1;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.weightx = 100.0;
			gbc.weighty = 100.0;
			layout.setConstraints(sp_tableSegJoin, gbc);

			gbc.gridx = 0;
			gbc.gridy = 2;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.weightx = 100.0;
			gbc.weighty = 100.0;
			layout.setConstraints(sp_tableSegRemove, gbc);

			gbc.gridx = 0;
			gbc.gridy = 3;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.weightx = 100.0;
			gbc.weighty = 100.0;
			layout.setConstraints(sp_tableSegAnd, gbc);
			
			gbc.gridx = 0;
			gbc.gridy = 4;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 100.0;
			gbc.weighty = 0.0;

			JPanel footer = new JPanel();
			footer.setLayout(new BoxLayout(footer,BoxLayout.X_AXIS));
			JButton footer_save = new JButton("保存");
			footer_save.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ev) {
					save();
					setVisible(false);
				}
			});
			JButton footer_cancel = new JButton("キャンセル");
			footer_cancel.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ev) {
					setVisible(false);
				}
			});
			footer.add(Box.createRigidArea(new Dimension(10, 10))); 
			footer.add(footer_save);
			footer.add(Box.createHorizontalGlue());
			footer.add(footer_cancel);
			footer.add(Box.createRigidArea(new Dimension(10, 10))); 
		
			layout.setConstraints(footer, gbc);
	        
			p.add(sp_tableSegRemove);
			p.add(sp_tableSegJoin);
			p.add(footer);

			cont.add(p, BorderLayout.CENTER);

			setModalityType(ModalityType.APPLICATION_MODAL);
			setSize(400, 500);
			setResizable(false);
			setLocationRelativeTo(sepr);
			setTitle("形態素解析の設定");
			setVisible(true);
		}
		
		/**
		 * Each setter replaces the in-memory list and rewrites the setting "segmenter-" plus its
		 * name; getDataArray has already dropped empty cells.
		 */
		private void save() {
			segmenter.setSplit(tableModelSegSplit.getDataArray());
			segmenter.setJoin(tableModelSegJoin.getDataArray());
			segmenter.setRemove(tableModelSegRemove.getDataArray());
			segmenter.setAnd(tableModelSegAnd.getDataArray());
		}
		
		/**
		 * Fills each table from the segmenter and ends it with one blank row for new entries.
		 */
		private void tablesInit() {
			
			String segs[] = segmenter.getSplit();
			DefaultTableModel model = tableModelSegSplit;
			model.setRowCount(0);
			int splitCount = segs.length;
			for (int i = 0; i < splitCount; i++) {
				model.addRow(new Object[] {segs[i]});
			}
			model.addRow(new Object[] {});

			segs = segmenter.getJoin();
			model = tableModelSegJoin;
			model.setRowCount(0);
			int joinCount = segs.length;
			for (int i = 0; i < joinCount; i++) {
				model.addRow(new Object[] {segs[i]});
			}
			model.addRow(new Object[] {});

			segs = segmenter.getRemove();
			model = tableModelSegRemove;
			model.setRowCount(0);
			int removeCount = segs.length;
			for (int i = 0; i < removeCount; i++) {
				model.addRow(new Object[] {segs[i]});
			}
			model.addRow(new Object[] {});

			segs = segmenter.getAnd();
			model = tableModelSegAnd;
			model.setRowCount(0);
			int andCount = segs.length;
			for (int i = 0; i < andCount; i++) {
				model.addRow(new Object[] {segs[i]});
			}
			model.addRow(new Object[] {});
		}
	}
			
	//components
	class SimpleEditableTableModel extends DefaultTableModel {
		public SimpleEditableTableModel(Object[][] data, Object[] columnNames) {
			super(data, columnNames);
		}
        /**
         * Keeps one blank row at the end: a non-empty value in the last row appends a new blank
         * row, and an edit elsewhere appends one only if the last row is not blank. Example: rows
         * ["a",""], setting row 1 to "b" gives ["a","b",""].
         */
        public void setValueAt(Object value,int row,int column) {

			boolean blank = true;

			int maxRow = getRowCount();
			if (maxRow -1 != row) {
				int columnCount = getColumnCount();
				for (int i = 0; i < columnCount; i++) {
					Object o = getValueAt(maxRow -1,i);
					if (o != null && !o.equals("")) {
						blank = false;
					}
				}
			} else {
				if (value != null && !value.equals("")) {
					blank = false ;
				}
			}
			
            if (!blank) {
            	addRow(new Object[] {});
            }
    
            super.setValueAt(value, row, column);
        }
        /**
         * First-column values of every row except the last, skipping null and empty, e.g.
         * ["a","","c",""] gives ["a","c"].
         */
        public String[] getDataArray() {
        	ArrayList<String> arrList = new ArrayList<String>();
        	int rowCount = getRowCount() - 1;
        	for (int i = 0; i < rowCount; i++) {
        		Object o = getValueAt(i,0);
				if (o != null && !o.equals("")) {
					arrList.add(o.toString());
				}
        	}
        	if (arrList.size() > 0) {
        		String[] retArr = new String[arrList.size()];
        		arrList.toArray(retArr);
        		return retArr;
        	} else {
        		return new String[] {};
        	}
        }
    }

	/**
	 * Search history with index 0 as newest and nowPos as the current entry; back moves to a
	 * higher index (older), forward to a lower one.
	 */
	public class FBController {
		
		private LinkedList<History> historyList = new LinkedList<History>();
		/**
		 * At most 15 entries; the oldest is dropped when a new search pushes past it.
		 */
		private int historyMax = 15;
		private int nowPos = 0;

		public FBController() {
		}

		/**
		 * Saves the current entry's sort and scroll, drops entries newer than it, then pushes the
		 * new search at index 0. Example: [C,B,A] at B, new search D: C is removed, giving [D,B,A]
		 * with nowPos 0.
		 */
		public void newEnd(String searchStr) {

			leaveNowPos();

			int removeCount = nowPos;
			for (int i = 0; i < removeCount; i++) { // remove forword list
				historyList.remove(0);
			}

			History h = new History(searchStr);
			historyList.add(0,h);
			if (historyMax < historyList.size()) {
				historyList.remove(historyList.size() -1);
			}
			
			nowPos = 0;

			setButtonStatus();
		}
		
		/**
		 * Copies the sort keys and vertical scroll of the current view into the current entry;
		 * every entry is left this way before another becomes current, so a revisited entry always
		 * has sort keys.
		 */
		private void leaveNowPos() {
			if (historyList.size() > 0) { // leave status of nowPos
				History h = historyList.get(nowPos);
				
				ArrayList<RowSorter.SortKey> arr = new ArrayList<RowSorter.SortKey>();
				for (RowSorter.SortKey sortkey : table.getRowSorter().getSortKeys()) {
					arr.add(new RowSorter.SortKey(sortkey.getColumn(),sortkey.getSortOrder()));
				}
				
				h.setSortKeys(arr);

				JViewport jvp = sp_table.getViewport();
				Point point = jvp.getViewPosition();

				h.setViewY(point.y);
			}
		}

		/**
		 * Forward is disabled at the newest entry and back at the oldest; with one entry both are
		 * disabled.
		 */
		private void setButtonStatus() {
			
			if (nowPos == 0) {
				menu_his_forward.setEnabled(false);
			} else {
				menu_his_forward.setEnabled(true);
			}

			if (historyList.size() - 1 == nowPos) {
				menu_his_back.setEnabled(false);
			} else {
				menu_his_back.setEnabled(true);
			}
		}

		/**
		 * Out-of-range positions are ignored; otherwise the current state is saved and the target
		 * search rerun with its History, so no new entry is added.
		 */
		public void historyGo(int newPos) {
			if (newPos < 0) {
				System.out.println("overRange! newPos < 0");
				return;
			}
			if (historyList.size() -1 < newPos) {
				System.out.println("overRange! historyList.size() -1 < newPos");
				return;
			}

			leaveNowPos();

			nowPos = newPos;

			History h = historyList.get(nowPos);
			find(h.getSearchStr(),h);

			setButtonStatus();
		}

		public void forward() {
			historyGo(nowPos -1);	
		}


		public void back() {
			historyGo(nowPos +1);	
		}
	}

	public class History {

		private List sortKeys;
		private int viewY = 0;
		private String searchStr = "";

		public History(String text) {
			searchStr = text;
			System.out.println("new History(" + text + ")");
		}

		public void setSortKeys(List keys) {
			this.sortKeys = keys;
			int keyCount = sortKeys.size();
			for (int i = 0; i < keyCount; i++) {
				int col = ((RowSorter.SortKey)sortKeys.get(i)).getColumn();
				System.out.println("history.setSortKey(" + i + ")->column" + col);
			}
		}

		public void setViewY(int y) {
			viewY = y;
			System.out.println("history.setViewY(" + viewY + ")");
		}
			
		/**
		 * A key list of any size is applied, an empty one clearing sorting; false only when the
		 * sorter rejects the keys, and then the scroll position is not restored.
		 */
		public boolean restoreSortKeys() {

			System.out.println("history.restoreSortKeys()");

			if (sortKeys.size() >= 0) {
				try {
					System.out.println("	->restore " + sortKeys.size() +"sortKeys.");
					RowSorter rs = table.getRowSorter();
					rs.setSortKeys(sortKeys);
				} catch (Exception ex) {
					ex.printStackTrace();
					return false;
				}
			} else {
				System.out.println("	->no sortkeys.");
			}
			return true;
		}
		
		/**
		 * Restores only the vertical scroll; horizontal position is reset to 0.
		 */
		public void restoreViewPositionY() {
			System.out.println("history.restoreViewPositionY()");
			try {
				System.out.println("	->restore viewPositionY(" + viewY +")");
				
				JViewport jvp = sp_table.getViewport();
				Point p = new Point(0, viewY);
				jvp.setViewPosition(p);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		public String getSearchStr() {
			return searchStr;
		}
	}
	
	/**
	 * Background search: the constructor escapes LIKE wildcards and splits the words,
	 * doInBackground collects matching rows off the event thread, and done() loads them into the
	 * table unless the search was stopped.
	 */
	public class Finder extends SwingWorker<Object, Object> {
		
		private String words[] = {};
		/**
		 * Backslash is the escape character in every LIKE clause built below.
		 */
		private String escape = "\\";
		/**
		 * Volatile because stop() sets it on the event thread while the worker thread reads it.
		 */
		private volatile boolean stopFlg = false;
		private LinkedList<Object[]> resultList = new LinkedList<Object[]>();
		private History history;
		
		public void stop() {
			stopFlg = true;
		}
		
		public Finder(String searchStr,History h) {
			this(searchStr);
			history = h;
		}

		public Finder(String searchStr) {
			
			if (searchStr != null && !searchStr.equals("")) {
				
				// "50%_off" becomes "50\%\_off" so % and _ match literally; the labels later strip
				// the backslashes for display.
				if (-1 != searchStr.indexOf("%") || -1 != searchStr.indexOf("_")) {
					System.out.println("	-> found special characters.");
					searchStr = searchStr.replace("%",escape+"%").replace("_",escape+"_");
					System.out.println("escape->" + escape);
					System.out.println("escaped str->" + searchStr);
				}
			
				// Splitting after escaping keeps each escape inside its word.
				words = getWords(searchStr);
				
			} else { // empty
				words = new String[] {};
			}
		}

		public Object doInBackground() {

			System.out.println("finder.find()");

			int wordCount = words.length;
			for (int i = 0; i < wordCount ; i++) {
				System.out.println("	("+i+")->" + words[i]); 
			}

			Connection c = null;
			PreparedStatement st = null;
			ResultSet rs = null;
			String sql = "";

			try {
				Class.forName("org.sqlite.JDBC");
				c = DriverManager.getConnection(DB_URL);

				if (words.length > 0) {

					sql = "select * from fileIndex";
					sql +=" where";

					int likeCount = words.length;
					// Two words give "select * from fileIndex where name like ? escape '\' and
					// name like ? escape '\'", so every word must appear in the name, in any
					// order.
					for (int i = 0; i < likeCount; i++) {
						if (i == 0) {
							sql += " name like ?";
						} else {
							sql += " and name like ?";
						}
						if (!escape.equals("")) {
							sql += " escape '" + escape + "'";
						}
					}

					st = c.prepareStatement(sql);
					System.out.println("sql:" + sql);

					int bindCount = words.length;
					for (int i = 0; i < bindCount; i++) {
						// Each word is wrapped in % to match anywhere in the name, e.g. "cat"
						// binds "%cat%".
						st.setString(i+1, "%" + words[i] + "%");
						System.out.println("	("+i+")->" + words[i]); 
					}
				} else { //search all
				
					sql = "select * from fileIndex";
					st = c.prepareStatement(sql);
					System.out.println("sql:" + sql);
				
				}
			
				rs = st.executeQuery();

				int count = 0;
				// stopFlg is checked per row, so a stopped search ends early.
				while (rs.next() && !stopFlg) {
					
					int rsId = rs.getInt("id");
					String rsName = rs.getString("name");
					String rsPath = rs.getString("path");
					Long rsSize = rs.getLong("size");
					// Size is shown in thousands of bytes with integer division, and anything up
					// to 1000 bytes shows as 1: 2500 gives 2, 800 gives 1.
					rsSize = rsSize <=1000 ? 1 : rsSize / 1000;
					String rsImportDate = rs.getString("importDate");
					int rsRate = rs.getInt("rate");
					int rsViewCount = rs.getInt("viewCount");
					
					// Row order matches the table columns: id, path, name, size.kb, import, rate
					// as stars, vC.
					resultList.add(new Object[] {rsId,rsPath,rsName,rsSize,rsImportDate,getRateStr(rsRate),rsViewCount});

					// Sleeps 1 ms about every thousand rows.
					if (1000 < count) { //少し休んで描画の時間を作る
						count = -1;
						try {
							Thread.sleep(1);
						} catch (InterruptedException ie) {
						}
					}
					count++;
				}	
			} catch (Exception ex) {
				ex.printStackTrace();
			}
				
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
				if (st != null) {
					st.close();
					st = null;
				}
				if (c != null) {
					c.close();
					c = null;
				}
			} catch (Exception ex) {
			
			}
		
			return null;
		}
		
		/**
		 * A stopped search resets its flag and returns without touching the table or loading
		 * panel, which belong to the newer search. Otherwise new searches keep the user's current
		 * sort keys and history searches apply the entry's keys, with scroll restored only after
		 * those keys were applied.
		 */
		protected void done() {
			if (!stopFlg) {
				System.out.println("->" + resultList.size() +"found.");
				tableData.setRowCount(0);
				
				ArrayList<RowSorter.SortKey> arr = new ArrayList<RowSorter.SortKey>();
				
				RowSorter rs = table.getRowSorter();
				
				if (history == null) {
					for (RowSorter.SortKey sortkey : table.getRowSorter().getSortKeys()) {
						arr.add(new RowSorter.SortKey(sortkey.getColumn(),sortkey.getSortOrder()));
					}
				}
				// Rows are added with sorting cleared, then the keys are set once afterwards.
				rs.setSortKeys(null);
				
				for (Object[] rowData : resultList) {
					tableData.addRow(rowData);
				}
				
				boolean successRestoreHistorySortKey = false;

				if (history != null) { // by history.
					successRestoreHistorySortKey = history.restoreSortKeys();
				} else { // nomal find. not by history
					// keep sortKey by manual
					rs.setSortKeys(arr);
				}

				if(successRestoreHistorySortKey) { // by history.
					history.restoreViewPositionY();
				}
				
				
			} else {
				stopFlg = false;
				System.out.println("->break with stopFlg.");
				return;
			}
			
    		// The loading text gives way to one label per search word, so the panel shows the
    		// terms of the current query.
    		ddFindPanel.loading(false);
    		ddFindPanel.removeAll();
    			
    		int wordCount = words.length;
    		for (int i = 0; i < wordCount; i++) {
    			ddFindPanel.add(new StackDLabel(words[i]));
    		}
    		ddFindPanel.resize();
    		ddFindPanel.repaint();

    		searchText.setText("");
    		
			// Cleared only for searches that completed; a stopped one returned above.
			searching = false;
		}
	}

	/**
	 * Holds four word lists persisted as settings "segmenter-segSplit", "segmenter-segJoin",
	 * "segmenter-segRemove" and "segmenter-segAnd"; parse uses the remove list, and
	 * setSegmentedWords uses the join list.
	 */
	class Segmenter {
		
		private ArrayList<String> segSplit= new ArrayList<String>();
		private ArrayList<String> segJoin = new ArrayList<String>();
		private ArrayList<String> segRemove= new ArrayList<String>();
		private ArrayList<String> segAnd= new ArrayList<String>();
		
		public Segmenter() {
			segSplit = loadFromSQL("segSplit");
			segJoin = loadFromSQL("segJoin");
			segRemove = loadFromSQL("segRemove");
			segAnd = loadFromSQL("segAnd");
		}
		
		/**
		 * Splits text into tokens with the Sen StringTagger, taking each token's toString(), and
		 * drops empty tokens and any equal to a remove entry; on a tagger error the tokens
		 * collected so far are returned, possibly none.
		 */
		public ArrayList<String> parse(String text) {
			
			System.out.println("segmenter.parse(" + text + ")");
			
			ArrayList<String> sWords = new ArrayList<String>();
			
			try {
				StringTagger tagger = StringTagger.getInstance();
				Token[] token = tagger.analyze(text);
				
				for (int i = 0; i < token.length; i++) {
					String word = token[i].toString();
					
					Boolean excludable = false;
					if (!word.equals("")) {
						
						int removeCount = segRemove.size();
						for (int j = 0; j < removeCount; j++) {
							if (word.equals(segRemove.get(j))) {
								excludable = true;
								break;
							}
						}
						
						if (!excludable) {
							sWords.add(word);
						}
					}
				}
				return sWords;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return sWords;
		}
		
		/**
		 * Stores the array under keys "0" to "n-1" so loadFromSQL can read them back in order.
		 */
		private void saveToSQL(String name,String[] arr) {
			Map<String, String> map = new HashMap<String, String>();
			int arrCount = arr.length;
			for (int i = 0 ; i < arrCount; i++) {
				map.put(String.valueOf(i),arr[i]);
			}
			writeSetting("segmenter-" + name,map);
		}
		
		/**
		 * Rebuilds the list in index order from keys "0" up to the number of stored rows.
		 */
		private ArrayList<String> loadFromSQL(String name) {
			Map<String, String> map = readSetting("segmenter-" + name);
			ArrayList<String> arr = new ArrayList<String>();
			try {	
				int mapCount = map.size();
				for (int i = 0; i < mapCount; i++) {
					arr.add(map.get(String.valueOf(i)));
				}
				return arr;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return arr;
		}
		
		private String[] convArrayListToArray(ArrayList<String> arrList) {
			if (arrList.size() > 0) {
        		String[] retArr = new String[arrList.size()];
        		arrList.toArray(retArr);
        		return retArr;
        	} else {
        		return new String[] {};
        	}
		}
		
		public String[] getSplit() {
			return convArrayListToArray(segSplit);
		}
		public String[] getJoin() {
			return convArrayListToArray(segJoin);
		}
		public String[] getRemove() {
			return convArrayListToArray(segRemove);
		}
		public String[] getAnd() {
			return convArrayListToArray(segAnd);
		}
		
		/**
		 * Replaces the list with the non-empty entries of arr.
		 */
		private void regist(ArrayList<String> arrList,String[] arr) {
			arrList.clear();
			int arrCount = arr.length;
			for (int i = 0; i < arrCount; i++) {
				if (!arr[i].equals("")) {
					arrList.add(arr[i]);
				}
			}
		}
		
		public void setSplit(String[] arr) {
			regist(segSplit,arr);
			saveToSQL("segSplit",arr);
		}
		public void setJoin(String[] arr) {
			regist(segJoin,arr);
			saveToSQL("segJoin",arr);
		}
		public void setRemove(String[] arr) {
			regist(segRemove,arr);
			saveToSQL("segRemove",arr);
		}
		public void setAnd(String[] arr) {
			regist(segAnd,arr);
			saveToSQL("segAnd",arr);
		}
	}
	
	/**
	 * Children alternate: DLabel words at even indexes and " + " joiners at odd ones, as
	 * setSegmentedWords lays them out; a red joiner links the words beside it.
	 */
	public class SWordsPanel extends JPanel {

		public SWordsPanel() {
			super();
		}
		public SWordsPanel(LayoutManager l) {
			super(l);
		}

		/**
		 * Highlights the hovered word and every word reached through consecutive red joiners in
		 * both directions. Example: words at 0, 2, 4 with joiner 3 red; hovering 4 highlights 2
		 * and 4 and stops at joiner 1. The identity check works because joiners are set to the
		 * Color.red constant itself.
		 */
		public void mouseOn(int index) {

			DLabel target;
			
			for (int i = index -1; i > 0; i -= 2) { //back
				if (Color.red == ((JLabel)getComponent(i)).getForeground()) {
					target = (DLabel)getComponent(i - 1);
					target.setOpaque(true);
					target.repaint();
				} else {
					break;
				}
			}
			
			target = (DLabel)getComponent(index);
			target.setOpaque(true);
			target.repaint();
			
			int componentCount = getComponentCount();
			for (int i = index + 1; i < componentCount; i += 2) { //forward
				if (Color.red == ((JLabel)getComponent(i)).getForeground()) {
					target = (DLabel)getComponent(i + 1);
					target.setOpaque(true);
					target.repaint();
				} else {
					break;
				}
			}
		}

		/**
		 * Same walk as mouseOn, turning the highlight off.
		 */
		public void mouseOut(int index) {

			DLabel target;
			
			for (int i = index -1; i > 0; i -= 2) { //back
				if (Color.red == ((JLabel)getComponent(i)).getForeground()) {
					target = (DLabel)getComponent(i - 1);
					target.setOpaque(false);
					target.repaint();
				} else {
					break;
				}
			}
			
			target = (DLabel)getComponent(index);
			target.setOpaque(false);
			target.repaint();
			
			int componentCount = getComponentCount();
			for (int i = index + 1; i < componentCount; i += 2) { //forward
				if (Color.red == ((JLabel)getComponent(i)).getForeground()) {
					target = (DLabel)getComponent(i + 1);
					target.setOpaque(false);
					target.repaint();
				} else {
					break;
				}
			}
		}
	
		/**
		 * Concatenates the linked words without spaces, e.g. "東京" and "都" joined by a red joiner
		 * give "東京都".
		 */
		public String getSearchStr(int index) {
			System.out.println("getSearchStr");
				
			String searchStr = "";
				
			System.out.println("	test Back");
			for (int i = index -1; i > 0; i -= 2) { //back
				if (Color.red == ((JLabel)getComponent(i)).getForeground()) {
					searchStr = ((DLabel)getComponent(i-1)).getText() + searchStr;
					System.out.println("	add index("+(i-1)+")");
				} else {
					break;
				}
			}
			
			System.out.println("	add index("+index+")");
			searchStr += ((DLabel)getComponent(index)).getText();
			
			System.out.println("	test Forword");
			int componentCount = getComponentCount();
			for (int i = index + 1; i < componentCount; i += 2) {
				if (Color.red == ((JLabel)getComponent(i)).getForeground()) {
					searchStr += ((DLabel)getComponent(i+1)).getText();
					System.out.println("	add index("+(i+1)+")");
				} else {
					break;
				}
			}
			
			if (searchStr != null && !searchStr.equals("")) {
				System.out.println("	->" + searchStr);
			} else {
				System.out.println("	->null!");
			}
			return searchStr;
		}
		
		/**
		 * Clears the highlight on every child.
		 */
		public void redraw() {
			System.out.println("redraw");
			int componentCount = getComponentCount();
			for (int i = 0; i < componentCount; i++) {
				try {
					Component m = getComponent(i);
					((JLabel)m).setOpaque(false);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				repaint();
			}
		}
		
		/**
		 * The minimum size follows the wrapped preferred size so the grid layout reserves enough
		 * height.
		 */
		public void resize() {
			setMinimumSize(getPreferredSize());
			revalidate();
			repaint();
		}
	}
	
	/**
	 * Word label inside SWordsPanel; indexOnSWords is its component index there, and backslashes
	 * from escaped input are removed from its text.
	 */
	public class DLabel extends JLabel {
		
		int indexOnSWords;
		public DLabel(String text,int index) {
			super(text);
			
			String unescaped = text.replace("\\","");
			setText(unescaped);
			setName(unescaped);
			indexOnSWords = index;
			
			setBackground(Color.DARK_GRAY);
			setOpaque(false);
			setForeground(Color.white);
			setFont(new Font("SansSerif", Font.PLAIN, 14));
			setBorder(new LineBorder(Color.DARK_GRAY,1,true));
			
			int dragAction = DnDConstants.ACTION_COPY_OR_MOVE;
			DragSource dragSource = new DragSource();
			// Dragging exports the linked search string as text, which a StacksPanel drop accepts;
			// field initializers run before this constructor body, so dgl is already set.
			dragSource.createDefaultDragGestureRecognizer(DLabel.this, dragAction, dgl);
		
			addMouseListener(new MouseAdapter()
			{
				public void mouseClicked(MouseEvent ev) 
				{
					// A left click searches for the word together with all words linked to it.
					if ((ev.getModifiers() & Event.META_MASK) == 0) {
						DLabel label = (DLabel)ev.getSource();
						SWordsPanel swp = (SWordsPanel)label.getParent();
						find(swp.getSearchStr(indexOnSWords));
					}
				}
				public void mouseExited(MouseEvent ev) {
					((SWordsPanel)((DLabel)ev.getSource()).getParent()).mouseOut(indexOnSWords);
				}
				public void mouseEntered(MouseEvent ev) {
					((SWordsPanel)((DLabel)ev.getSource()).getParent()).mouseOn(indexOnSWords);
				}
			});
		}

		private DragGestureListener dgl = new DragGestureListener() {
			public void dragGestureRecognized(DragGestureEvent e) {
				Cursor dragCursor = DragSource.DefaultCopyDrop;
				StringSelection transferable = new StringSelection(((SWordsPanel)getParent()).getSearchStr(indexOnSWords));
				e.startDrag(dragCursor, transferable);
			}
		};
	}
	
	/**
	 * FlowLayout whose preferred size wraps components at the frame width and is at least min
	 * pixels tall.
	 */
	public class PrefModFlowLayout extends FlowLayout {
		int min = 0;
		public PrefModFlowLayout(int align,int hgap,int vgap,int minimum) {
			super(align,hgap,vgap);
			min = minimum;
		}
		 
		/**
		 * Returns the preferred dimensions for this layout, wrapping
		 * components at the window width.
		 */
		public Dimension preferredLayoutSize(Container target) {
			synchronized (target.getTreeLock()) {
				int hgap = getHgap();
				int vgap = getVgap();
				int seprWidth = Sepr.width;
				
				int tempWidth = 0;
				int tempHeight = 0;
				int totalHeight = 0;
				int lineCount = 1;
					 
				int componentCount = target.getComponentCount();
				for (int i  = 0 ; i < componentCount; i++) {
					Component m = target.getComponent(i);
					Dimension d = m.getPreferredSize();
					
					tempWidth += hgap;
					// hgap is added before the check and reset on a wrap, so a line's first item
					// counts no leading gap. Example: width 100, hgap 10, three items 40 wide and
					// 20 high: 50, 100, then a wrap; height 20+20 plus 3*vgap.
					if (tempWidth+ d.width > seprWidth) {
						totalHeight += tempHeight;
						tempHeight = 0;
						tempWidth = 0;
						lineCount++;
					}
					tempHeight = Math.max(tempHeight,d.height);
					tempWidth += d.width;
				}
				totalHeight += tempHeight + ((lineCount+1) * vgap);

				// The width is always the frame width, whatever the content needs.
				return new Dimension(seprWidth,Math.max(totalHeight, min));
			}
		}
	}

	/**
	 * Search-term panel; child 0 is always the DDFindIcon, re-added by removeAll, and terms follow
	 * from index 1. As a StacksPanel it is also a drop target, but drops go to its own
	 * addDroppedText.
	 */
	public class DDFindPanel extends StacksPanel {
	
		private int loadingCount = 0;
		private int delay = 800;
		/**
		 * Ticks every 800 ms, first tick at once after start.
		 */
		private Timer loadingAnimator = new Timer(delay,new LoadingAction());
		private JLabel loadingLabel = new JLabel();
		private String loadingStr = "loading";
		private long loadingStartTime;

		private DDFindIcon ddFindIcon;
	
		public DDFindPanel(LayoutManager l) {
			super(l);
			ddFindIcon = new DDFindIcon();
			add(ddFindIcon);
			
			loadingAnimator.setInitialDelay(0);
			
			loadingLabel.setBackground(Color.DARK_GRAY);
			loadingLabel.setOpaque(false);
			loadingLabel.setForeground(Color.gray);
			loadingLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));
			loadingLabel.setBorder(new LineBorder(Color.DARK_GRAY,1,true));
		}
	
		/**
		 * Dots cycle 0 to 5 on the first pass, then 1 to 5: "loading", "loading.", up to
		 * "loading.....", then back to "loading.".
		 */
		private void loadingTask() {
			if (5 < loadingCount) {
				loadingCount = 1;
			}
			String text = loadingStr;
			for (int i = 0; i < loadingCount; i++) {
				text += ".";
			}
			loadingLabel.setText(text);
			System.out.println("\t\tset text->" + text);
			loadingCount++;
		}
		
		private class LoadingAction implements ActionListener {
			public void actionPerformed(ActionEvent ev) {
				System.out.println("	call loadingAnimator");
				loadingTask();
			}
		}
		
		/**
		 * Start replaces the terms with the loading label and starts the timer; stop stops it and
		 * leaves only the icon, which Finder.done() then fills with terms.
		 */
		public void loading(Boolean start) {
			if (start) { // when starting loading
				removeAll();
				
				loadingStartTime = new Date().getTime();
				
				loadingCount = 0;
				loadingLabel.setText(loadingStr);
				
				add(loadingLabel); 
				
				resize();
				
				loadingAnimator.start();
			} else { // when ending loading 
				System.out.println("->" + (new Date().getTime() -loadingStartTime) + "ms.");
				loadingAnimator.stop();
				removeAll();
			}
		}
		
		/**
		 * Keeps the icon as child 0 after every clear.
		 */
		public void removeAll() {
			super.removeAll();
		    add(ddFindIcon);
		}
		
		/**
		 * Ignored while a search runs; appends each dropped word not already shown, compared with
		 * labels' unescaped names, then searches with all terms.
		 */
		public void addDroppedText(String text,Point droppedLocation) {
			if (searching) {
				return;
			}
			System.out.println("addDroppedText(" + text + ")");
			if (text != null && !text.equals("")) {
				
				String[] words = getWords(text);
				
				int wordCount = words.length;
	    		for (int i = 0; i < wordCount; i++) {
	    			int already = -1;
	    			String str = words[i];
	    			int componentCount = getComponentCount();
					for (int j = 1; j < componentCount; j++) {
						Component m = getComponent(j);
						if (str.equals(m.getName())) {
							already = j;
						}
					}
					if (-1 == already) { // not contain
						StackDLabel item = new StackDLabel(str);
						item.setBorder(null);
						add(item);
					}
	    		}
				resize();
				
				doFind();
			}
		}
		
		/**
		 * Searches with the current terms as a new history entry; the view menu calls it to rerun
		 * the search.
		 */
		public void doFind() 
		{
			System.out.println("doFind");
			find(getFindString());
		}
		
		/**
		 * Joins the terms after the icon with single spaces, e.g. "cat" and "jpg" give "cat jpg".
		 */
		public String getFindString() {
			String str = "";
			int componentCount = getComponentCount();
			for (int i = 1;i < componentCount ;i++) {
				str += (1 == i ? "" : " " ) + ((StackDLabel)getComponent(i)).getText();
			}
			return str;
		}
		
		/**
		 * Removing a term reruns the search at once.
		 */
		public void deleteItem(Component c) {
			remove(c);
			doFind();
		}
		
		/**
		 * Does nothing here, so the inherited reset of label opacity is not applied to this panel.
		 */
		public void redraw() {
		}
	}
	
	/**
	 * Toggle label: the mouse wheel switches between " G " (index 1) and " A " (index 0), and a
	 * left click opens one of two web searches for the current terms.
	 */
	public class DDFindIcon extends JLabel {
		
		private int index = 0;
		
		public DDFindIcon() {
			setOpaque(true);
			setBackground(Color.DARK_GRAY);
			setFont(new Font("SansSerif", Font.PLAIN, 14));
			setBorder(new LineBorder(Color.black,1,false));
			setForeground(Color.black);
			// Starting from index 0, this first call sets index 1 and " G ".
			next();
			
			addMouseWheelListener(new MouseWheelListener() 
			{
				public void mouseWheelMoved(MouseWheelEvent ev) 
				{
					next();
				}
			});
			
			addMouseListener(new MouseAdapter() 
			{
				public void mouseClicked(MouseEvent ev) 
				{
					// Only an unmodified single left click opens the browser.
					if ((ev.getModifiers() & Event.META_MASK) == 0) {
						if (1 == ev.getClickCount()) {
							openByBrowser();
						}
					}
				}
				public void mouseExited(MouseEvent ev) {
					((DDFindIcon)ev.getSource()).setBackground(Color.DARK_GRAY);
				}
				public void mouseEntered(MouseEvent ev) {
					((DDFindIcon)ev.getSource()).setBackground(Color.gray);
				}
			});
		}

		private void next() {

			if (index == 0) {
				index++;
				setModeG();
			} else {
				index = 0;
				setModeA();
			}
		}

		private void setModeG() {
			setText(" G ");
		}
		
		private void setModeA() {
			setText(" A ");
		}
		
		public void openByBrowser() {
		
			String findString = ddFindPanel.getFindString();
			
			Desktop desktop = Desktop.getDesktop();
		
			if (index == 0) {
				try {
					// Terms are URL-encoded as UTF-8 into the query of the first URL, used when
					// index is 0.
					desktop.browse(new URI("http://www.amazon.co.jp/exec/obidos/external-search/?tag=YOUR_ASSOCIATE_TAG&mode=blended&keyword=" + URLEncoder.encode(findString,"utf-8")));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else {
				try {
					desktop.browse(new URI("http://google.co.jp/search?q=" + URLEncoder.encode(findString,"utf-8")));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Adds file-existence tracking: when checking is on, alive holds one flag per model row, used
	 * by both renderers.
	 */
	private class SeprTableModel extends DefaultTableModel {
		boolean aliveCheck = false;
		ArrayList<Boolean> alive = new ArrayList<Boolean>();
		/**
		 * Model column 1 holds the path that is checked.
		 */
		int aliveCheckTarget = 1;

		public SeprTableModel(Object[][] data, Object[] columnNames) {
			super(data, columnNames);
		}

		/**
		 * Model columns id, size and view count report Integer so they use the numeric renderer
		 * and compare as numbers when sorted.
		 */
		public Class<?> getColumnClass(int index) {
			if (index == 0 || 3 == index || 6 == index) { //number table sort.
				return Integer.class;
			} else {
				return super.getColumnClass(index);
			}
		}

		/**
		 * The first row after the table is cleared resets alive; each row's path is then checked
		 * with File.exists, and aliveCheck follows the current setting.
		 */
		public void addRow(Object[] obj) {
			super.addRow(obj);
			if (checkAliveEnable) {
				if (1 == getRowCount()) {
					System.out.println("enable checkAlive");
					alive.clear();
				}
				File file = new File(obj[aliveCheckTarget].toString());
				alive.add(Boolean.valueOf(file.exists()));
				aliveCheck = true;
			} else {
				aliveCheck = false;
			}
		}

		/**
		 * Removes the same model index from alive so flags stay aligned with rows.
		 */
		public void removeRow(int row) {
			super.removeRow(row);
			if (aliveCheck) {
				alive.remove(row);
			}
		}
	}

	/**
	 * Term label for the stack and search panels: a single click searches for its text after 250
	 * ms, a double click removes it from its panel, and a drag exports its text.
	 */
	public class StackDLabel extends JLabel {
		
		boolean single = false;
		Timer timer;
		int delay = 250;
		
		public StackDLabel(String text) {
			super(text);
			
			String unescaped = text.replace("\\","");
			setText(unescaped);
			setName(unescaped);
			
			setBackground(Color.DARK_GRAY);
			setOpaque(false);
			setForeground(Color.white);
			setFont(new Font("SansSerif", Font.PLAIN, 12));
			setBorder(new LineBorder(Color.DARK_GRAY,1,true));
			
			timer = new Timer(delay,new ActionListener()
			{
				public void actionPerformed(ActionEvent ev) 
				{
					if (single) { // 1click
						find(getText());
					}
				}
			});
			timer.setRepeats(false);
			
			int dragAction = DnDConstants.ACTION_COPY_OR_MOVE;
			DragSource dragSource = new DragSource();
			dragSource.createDefaultDragGestureRecognizer(StackDLabel.this, dragAction, dgl);
		
			addMouseListener(new MouseAdapter()
			{
				public void mouseClicked(MouseEvent ev) 
				{
					if ((ev.getModifiers() & Event.META_MASK) == 0) {
						StackDLabel label = (StackDLabel)ev.getSource();
						
						// Same single/double pattern as the table: a second click within the delay
						// stops the timer and removes the label instead of searching.
						if (1 == ev.getClickCount()) { // 1click
							single = true;
							label.timer.start();
						} else if (2 == ev.getClickCount()) { // double
							single = false; 
							if (timer.isRunning()) {
								timer.stop();
								
								// The parent is a StacksPanel or DDFindPanel;
								// DDFindPanel.deleteItem also reruns the search.
								StacksPanel sp = (StacksPanel)label.getParent();
								sp.deleteItem(label);
								sp.redraw();
								sp.resize();
							}
						} 
					}
				}
				public void mouseExited(MouseEvent ev) {
					StackDLabel label = (StackDLabel)ev.getSource();
					label.setOpaque(false);
					label.repaint();
				}
				public void mouseEntered(MouseEvent ev) {
					StackDLabel label = (StackDLabel)ev.getSource();
					label.setOpaque(true);
					label.repaint();
				}
			});
		}

		private DragGestureListener dgl = new DragGestureListener() {
			public void dragGestureRecognized(DragGestureEvent e) {
				Cursor dragCursor = DragSource.DefaultCopyDrop;
				String text = getText();
				StringSelection transferable = new StringSelection(text);
				e.startDrag(dragCursor, transferable);
			}
		};
	}
	
	/**
	 * Drop target for text: each dropped word becomes a StackDLabel placed near the drop point,
	 * moving an existing label with the same text.
	 */
	public class StacksPanel extends JPanel {
		private int action = DnDConstants.ACTION_COPY_OR_MOVE;
		
		public StacksPanel(LayoutManager l) {
			super(l);
			// The DropTarget registers itself on this panel; dropTargetListener is already set
			// because field initializers run before the constructor body.
			new DropTarget(this, action, dropTargetListener);
		}

		public void deleteItem(Component c) {
			remove(c);
		}
		
		/**
		 * Insertion point is the first child whose top is below the drop, or whose bottom reaches
		 * the drop height and whose right edge is past the drop x; otherwise the word is appended.
		 * Example: labels at x 0-50 and 55-100 on a row 0-20 high, drop at (60,10): the second
		 * label qualifies, so the word goes before it.
		 */
		public void addDroppedText(String text,Point droppedLocation) {
			System.out.println("addDroppedText");
			if (text != null && !text.equals("")) {
				
				String[] words = getWords(text);
				
				int wordCount = words.length;
				for (int i = 0; i < wordCount; i++) {
					int pos = -1;
					int already = -1;
					String str = words[i];
					int componentCount = getComponentCount();
					for (int j = 0; j < componentCount; j++) {
						Component m = getComponent(j);
						Dimension d = m.getPreferredSize();
						Point p = m.getLocation(); // 親コンテナ上の位置
						
						if (str.equals(m.getName())) {
							already = j;
						}
						if (droppedLocation.y < p.y && -1 == pos) { // droppedLocationより下の最初のコンポーネントにつく
							pos = j;
						} 
						Point max = new Point(p.x + d.width,p.y + d.height);
						if (max.y >= droppedLocation.y) { //追加予定の高さより下の各コンポーネントにつく
							if (droppedLocation.x < max.x && -1 == pos) { //上と同、横軸の場合
								pos = j;
							} 
						}
					}
					// An existing label with the same text is removed so the word moves instead of
					// appearing twice.
					if (-1 != already) {
						remove(already);
					}
					StackDLabel item = new StackDLabel(str);
					if (-1 == pos) {
						add(item);
					} else {
						add(item,pos);
					}
				}
				resize();
				// Clears hover highlights in the segmented-words panel and in this one.
				sepr.sWordsPanel.redraw();
				redraw();
			}
		}
		
		private DropTargetListener dropTargetListener = new DropTargetListener() {
			public void dragEnter(DropTargetDragEvent e) {
			}
			public void dragExit(DropTargetEvent e) {
			}
			public void dragOver(DropTargetDragEvent e) {
			}
			public void dropActionChanged(DropTargetDragEvent e) {
			}
			// Accepts the drop and reads plain text; a drop without text passes null, which
			// addDroppedText ignores, and dropComplete reports whether text arrived.
			public void drop(DropTargetDropEvent e) {
				e.acceptDrop(action);
				Transferable tr = e.getTransferable();
				boolean gotData = false;
				
				try {
					String data = null;
					if(e.isDataFlavorSupported(DataFlavor.stringFlavor)){
						data = (String)tr.getTransferData(DataFlavor.stringFlavor);
					}
					if (data != null) {
						gotData = true;
					}
					Point droppedLocation = e.getLocation();
					addDroppedText(data,droppedLocation);
				} catch(Exception ex) {
					ex.printStackTrace();
				} finally {
					e.dropComplete(gotData);
				}
			}
		};
		
		/**
		 * Turns off the hover highlight on every child.
		 */
		public void redraw() {
			int componentCount = getComponentCount();
			for (int i = 0; i < componentCount; i++) {
				try {
					Component m = getComponent(i);
					((JLabel)m).setOpaque(false);
				} catch (Exception ex) {
					System.out.println(ex);
				}
			}
			repaint();
		}
		
		public void resize() {
			setMinimumSize(getPreferredSize());
			revalidate();
			repaint();
		}
	}
}
