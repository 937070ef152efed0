/*
 * Checks that closing the window saves its state and that the next start restores it. The first
 * `run` sets the bounds, column order and width, a stack word and the open application. The window
 * listeners are then fired as a close would fire them, and the frame is disposed. `SeprStarter`
 * then builds a new frame, whose bounds, columns, stack and `openAppPath` must all match the
 * first.
 */
package biz.sydefen.sepr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import org.junit.jupiter.api.Test;

class ClosingTest extends SeprUi {

	@Test
	void closingKeepsBoundsColumnsStacksAndApplicationForTheNextStart() throws Exception {
		run(() -> {
			Sepr.sepr.setBounds(40, 30, 700, 500);
			Sepr.table.moveColumn(Sepr.table.getColumnModel().getColumnIndex("name"), 0);
			Sepr.table.getColumn("size.kb").setPreferredWidth(123);
			Sepr.sepr.stacksPanel.addDroppedText("sky", new Point(0, 0));
			Sepr.openAppPath = "/usr/bin/xdg-open";
		});
		// The close must not come before `Sepr.width` and the laid-out column width show the new
		// values, or it would save the old ones.
		waitFor(() -> Sepr.width == 700 && Sepr.table.getColumn("size.kb").getWidth() == 123);
		Sepr first = Sepr.sepr;
		run(() -> {
			// as the close button does, without EXIT_ON_CLOSE ending this JVM
			for (WindowListener listener : first.getWindowListeners()) {
				listener.windowClosing(new WindowEvent(first, WindowEvent.WINDOW_CLOSING));
			}
			first.dispose();
			// Clearing `openAppPath` makes the last assertion prove that the value came back
			// through what the close saved, not from a field left set.
			Sepr.openAppPath = null;
		});

		// the next start: what Sepr.main hands to the event thread
		run(new SeprStarter());
		assertNotSame(first, Sepr.sepr);
		waitFor(Sepr.sepr::isShowing);
		assertEquals(new Rectangle(40, 30, 700, 500), get(Sepr.sepr::getBounds));
		assertEquals("name", get(() -> Sepr.table.getColumnName(0)));
		waitFor(() -> Sepr.table.getColumn("size.kb").getWidth() == 123);
		assertEquals("sky", get(() -> Sepr.sepr.stacksPanel.getComponent(0).getName()));
		assertEquals("/usr/bin/xdg-open", Sepr.openAppPath);
	}
}
