/*
 * Helpers that work the sepr window the way a user does. `get` and `run` carry calls onto the
 * event thread, and `waitFor` polls a condition there every 50 ms for up to 20 seconds. `find` and
 * `one` locate showing components by type and test, and the higher helpers (`menu`, `search`,
 * `importFolder`, `popup`) are built from these. Shared state is the static fields of `Sepr` and
 * default.db, which `query` opens on its own. Clicks that may open a modal dialog are posted with
 * `invokeLater`, so the test thread is not held, and `dialog` then waits for the window.
 */
package biz.sydefen.sepr;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;

// Starts sepr through Sepr.main, on a new default.db in the working folder, and works its window as a user does.
abstract class SeprUi {

	@BeforeAll
	static void startSepr() throws Exception {
		// Deleting default.db first gives each test class that runs this an empty library; the
		// result is ignored, so a missing file is no error.
		new File("default.db").delete();
		Sepr.main(new String[0]);
		// `main` returns before the window shows, so the setup waits for it.
		waitFor(() -> Sepr.sepr != null && Sepr.sepr.isShowing());
	}

	// runs the task on the event thread
	static <T> T get(Callable<T> task) throws Exception {
		// `invokeAndWait` throws an Error when called on the event thread, so there the task runs
		// directly.
		if (SwingUtilities.isEventDispatchThread()) {
			return task.call();
		}
		// The `FutureTask` carries the result back; `future.get` rethrows any failure of the task
		// wrapped in an `ExecutionException`.
		FutureTask<T> future = new FutureTask<>(task);
		SwingUtilities.invokeAndWait(future);
		return future.get();
	}

	static void run(Runnable task) throws Exception {
		get(() -> {
			task.run();
			return null;
		});
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		// An exception thrown by the condition ends the wait at once rather than being retried.
		while (!get(condition)) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(50);
		}
	}

	// the showing components of the type that pass the test, under root (null: in every window)
	static <T extends Component> List<T> find(Component root, Class<T> type, Predicate<T> which) {
		List<T> found = new ArrayList<>();
		// A null root searches every window, hidden ones included, and `collect` then skips those
		// not showing.
		for (Component c : root == null ? Window.getWindows() : new Component[] {root}) {
			collect(c, type, which, found);
		}
		return found;
	}

	private static <T extends Component> void collect(Component c, Class<T> type, Predicate<T> which, List<T> found) {
		// A component that is not showing cuts off its whole subtree.
		if (!c.isShowing()) {
			return;
		}
		if (type.isInstance(c) && which.test(type.cast(c))) {
			found.add(type.cast(c));
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				collect(child, type, which, found);
			}
		}
	}

	static <T extends Component> T one(Component root, Class<T> type, Predicate<T> which) throws Exception {
		waitFor(() -> !find(root, type, which).isEmpty());
		// Once a match shows, it is looked up again on the event thread and the first in window
		// and tree order is taken; if none appears within 20 seconds the test fails.
		return get(() -> find(root, type, which).get(0));
	}

	static AbstractButton button(Component root, String text) throws Exception {
		return one(root, AbstractButton.class, b -> text.equals(b.getText()));
	}

	static JDialog dialog(String title) throws Exception {
		return one(null, JDialog.class, d -> title.equals(d.getTitle()));
	}

	// clicks an item of the menu bar later, as a dialog it opens holds the event thread
	static void menu(String text) throws Exception {
		AbstractButton item = get(() -> {
			// Only the direct items of each top-level menu are searched, not nested submenus.
			for (Component m : Sepr.sepr.getJMenuBar().getComponents()) {
				if (m instanceof JMenu) {
					for (Component c : ((JMenu) m).getMenuComponents()) {
						if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
							return (AbstractButton) c;
						}
					}
				}
			}
			return null;
		});
		// A modal dialog opened by the click runs its own event loop inside the event thread, so
		// the click is posted rather than awaited.
		SwingUtilities.invokeLater(item::doClick);
	}

	static void search(String text) throws Exception {
		JTextField field = one(Sepr.sepr.getJMenuBar(), JTextField.class, f -> true);
		run(() -> field.setText(text));
		run(button(Sepr.sepr.getJMenuBar(), "検索")::doClick);
		waitForSearch();
	}

	static void waitForSearch() throws Exception {
		// A label in the find bar whose text starts with "loading" marks a search still running;
		// the wait lasts until no such label shows.
		waitFor(() -> find(Sepr.sepr.ddFindPanel, JLabel.class, l -> l.getText().startsWith("loading")).isEmpty());
	}

	// the words of the find bar, after its G / A icon
	static List<String> findWords() throws Exception {
		return texts(Sepr.sepr.ddFindPanel, Sepr.StackDLabel.class);
	}

	static <T extends JLabel> List<String> texts(Container panel, Class<T> type) throws Exception {
		return get(() -> {
			List<String> texts = new ArrayList<>();
			for (Component c : panel.getComponents()) {
				if (type.isInstance(c)) {
					texts.add(((JLabel) c).getText());
				}
			}
			return texts;
		});
	}

	static String importFolder(String path) throws Exception {
		menu("取り込み");
		JDialog d = dialog("取り込み");
		JTable paths = one(d, JTable.class, t -> true);
		// The path goes into the last row of the paths table, and so after any folders the dialog
		// already lists.
		run(() -> paths.setValueAt(path, paths.getRowCount() - 1, 0));
		AbstractButton start = button(d, "開始");
		run(start::doClick);
		// The test takes 開始 being enabled again as the end of the import.
		waitFor(start::isEnabled);
		String log = get(one(d, JTextArea.class, t -> true)::getText);
		run(button(d, "閉じる")::doClick);
		return log;
	}

	static int column(String name) throws Exception {
		return get(() -> Sepr.table.getColumnModel().getColumnIndex(name));
	}

	// clicks the name header: 1 ascending, 2 descending
	static void sortByName(int clicks) throws Exception {
		run(() -> {
			// Clearing the keys first makes the toggles count from unsorted: one toggle sorts
			// ascending, two sort descending. `toggleSortOrder` takes model column 2.
			Sepr.table.getRowSorter().setSortKeys(null);
			for (int i = 0; i < clicks; i++) {
				Sepr.table.getRowSorter().toggleSortOrder(2);
			}
		});
	}

	static JTable table(Component root, String header) throws Exception {
		return one(root, JTable.class, t -> header.equals(t.getColumnName(0)));
	}

	static Object cell(int row, String name) throws Exception {
		int col = column(name);
		return get(() -> Sepr.table.getValueAt(row, col));
	}

	static List<String> names() throws Exception {
		int col = column("name");
		return get(() -> {
			List<String> names = new ArrayList<>();
			for (int i = 0; i < Sepr.table.getRowCount(); i++) {
				names.add(Sepr.table.getValueAt(i, col).toString());
			}
			return names;
		});
	}

	static void mouse(Component c, int id, int x, int y, int clicks, int button) {
		// Button 3 gets its own mask and sets the popup-trigger flag, so the table's menu opens on
		// the press; every other button is sent with the button 1 mask.
		int mask = button == MouseEvent.BUTTON3 ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK;
		c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), mask, x, y, clicks, button == MouseEvent.BUTTON3, button));
	}

	// presses the row of that name in the table, once or twice in a row
	static void pressRow(String name, int clicks, int button) throws Exception {
		// `row` is a view index from `names`, and `getCellRect` takes view indices, so the press
		// lands on the right row under any sort.
		int row = names().indexOf(name);
		int col = column("name");
		run(() -> {
			Rectangle r = Sepr.table.getCellRect(row, col, true);
			for (int i = 1; i <= clicks; i++) {
				// Click counts 1, 2 in succession make listeners that read `getClickCount` see a
				// double click.
				mouse(Sepr.table, MouseEvent.MOUSE_PRESSED, r.x + 5, r.y + r.height / 2, i, button);
			}
		});
	}

	static void click(Component c, int clicks) throws Exception {
		run(() -> {
			for (int i = 1; i <= clicks; i++) {
				// Only MOUSE_CLICKED is sent, at (2, 2) inside the component.
				mouse(c, MouseEvent.MOUSE_CLICKED, 2, 2, i, MouseEvent.BUTTON1);
			}
		});
	}

	// a right click on the row, then the item of the table's menu
	static void popup(String name, String item) throws Exception {
		pressRow(name, 1, MouseEvent.BUTTON3);
		// The item is searched in every window, since the popup menu shows outside the table.
		JMenuItem menuItem = one(null, JMenuItem.class, m -> item.equals(m.getText()));
		SwingUtilities.invokeLater(() -> {
			// Clearing the selected path closes the popup before the item's action runs.
			MenuSelectionManager.defaultManager().clearSelectedPath();
			menuItem.doClick();
		});
	}

	static void select(String... names) throws Exception {
		List<String> all = names();
		run(() -> {
			Sepr.table.clearSelection();
			for (String name : names) {
				// Indices come from the current view order, so the selection matches the sorted
				// table.
				int row = all.indexOf(name);
				Sepr.table.addRowSelectionInterval(row, row);
			}
		});
	}

	// the first column of the first row, or null for an update
	static String query(String sql, Object... args) throws Exception {
		// Each call opens and closes its own connection to default.db in the working folder,
		// separate from the program's.
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:default.db");
				PreparedStatement st = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				st.setObject(i + 1, args[i]);
			}
			// `execute` returning false means an update count, which gives null. Otherwise the
			// first column of the first row comes back as a string, or null when there are no
			// rows.
			if (!st.execute()) {
				return null;
			}
			try (ResultSet rs = st.getResultSet()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}
}
