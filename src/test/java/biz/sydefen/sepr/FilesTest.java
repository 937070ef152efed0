/*
 * Drives file operations through the table's menus and dialogs against a temporary folder, then
 * checks the disk, the fileIndex rows read through `query`, and the table. Each test begins with
 * `show`, which leaves only its own files listed and sorted by name ascending, so row 0 is the
 * first name in order. `popup` and `menu` post their clicks with `invokeLater`. A later `get` or
 * `run` is queued behind that click on the event thread, so its reads see the click's result
 * unless it opened a dialog, which `dialog` waits for.
 */
package biz.sydefen.sepr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilesTest extends SeprUi {

	@Test
	void aDoubleClickOpensTheFileWithTheSetApplication(@TempDir Path dir) throws Exception {
		Path opener = dir.resolve("opener.sh");
		// The script writes its first argument to a file named after the script plus ".log", so
		// the test can see which path the application was handed.
		Files.writeString(opener, "#!/bin/sh\necho \"$1\" > \"$0.log\"\n");
		opener.toFile().setExecutable(true);
		show(dir, "open_me", "open_me.txt");
		Path file = dir.resolve("open_me.txt");
		menu("seprの設定");
		JDialog d = dialog("seprの設定");
		// The settings dialog is taken to have the application path as its first showing text
		// field.
		JTextField app = one(d, JTextField.class, f -> true);
		run(() -> app.setText(opener.toString()));
		run(button(d, "保存")::doClick);
		// Presses with click counts 1 and then 2 make a double click on the name cell.
		pressRow("open_me.txt", 2, MouseEvent.BUTTON1);
		Path log = Path.of(opener + ".log");
		// The log must equal the file's absolute path and a newline, so the application got
		// exactly this row's file.
		waitFor(() -> Files.exists(log) && Files.readString(log).equals(file + "\n"));
		assertEquals(1, cell(0, "vC"));
		// Both the table's vC cell and the library's viewCount read 1 after a single open.
		assertEquals("1", query("select viewCount from fileIndex where path = ?", file.toString()));
	}

	@Test
	void theTableMenuCopiesCellsColumnsAndRows(@TempDir Path dir) throws Exception {
		show(dir, "copy_", "copy_1.txt", "copy_2.txt");
		select("copy_1.txt", "copy_2.txt");
		// "コピー" copies only the right-clicked cell.
		popup("copy_1.txt", "コピー");
		assertEquals("copy_1.txt", clipboard());
		popup("copy_1.txt", "選択範囲のこの列をコピー");
		// Each selected row's name is followed by a newline, the last one included.
		assertEquals("copy_1.txt\ncopy_2.txt\n", clipboard());
		popup("copy_1.txt", "選択範囲の行をコピー");
		// Whole rows are joined by a newline with no trailing one, in the comma-joined form built
		// by `row`.
		assertEquals(row(0) + "\n" + row(1), clipboard());
		select("copy_2.txt");
		// Only copy_2 is selected, yet both names come back, so this item takes every row of the
		// table rather than the selection.
		popup("copy_2.txt", "この列の全てをコピー");
		assertEquals("copy_1.txt\ncopy_2.txt\n", clipboard());
		popup("copy_2.txt", "行をコピー");
		assertEquals(row(1), clipboard());
	}

	@Test
	void renameRenamesTheFileOnDiskInTheLibraryAndTheTable(@TempDir Path dir) throws Exception {
		show(dir, "old_name", "old_name.txt");
		rename("old_name.txt", "new_name.txt");
		Path renamed = dir.resolve("new_name.txt");
		assertTrue(Files.exists(renamed));
		assertFalse(Files.exists(dir.resolve("old_name.txt")));
		assertEquals("new_name.txt", query("select name from fileIndex where path = ?", renamed.toString()));
		assertEquals(List.of("new_name.txt"), names());
		assertEquals(renamed.toString(), cell(0, "path"));
		// a name the disk refuses leaves all as it was
		rename("new_name.txt", "no_dir/x.txt");
		assertTrue(Files.exists(renamed));
		assertEquals(List.of("new_name.txt"), names());
		assertEquals("new_name.txt", query("select name from fileIndex where path = ?", renamed.toString()));
	}

	@Test
	void broadRenameReplacesTheCommonPartOfTheNames(@TempDir Path dir) throws Exception {
		show(dir, "broad_", "broad_01_x.txt", "broad_02_x.txt");
		JDialog d = broadRename(List.of("broad_0", "_x"));
		JTable changes = table(d, "置換元");
		// Column 1 of row 0 holds the replacement for the first common part, "broad_0".
		run(() -> changes.setValueAt("wide_0", 0, 1));
		run(button(d, "共通部分の置換をテスト")::doClick);
		// The test button only fills the preview table; the files keep their names until 適用.
		assertEquals(List.of("wide_01_x.txt", "wide_02_x.txt"), column(table(d, "新しいファイル名")));
		run(button(d, "適用")::doClick);
		assertEquals(List.of("wide_01_x.txt", "wide_02_x.txt"), names());
		for (String name : names()) {
			assertTrue(Files.exists(dir.resolve(name)));
			assertEquals(name, query("select name from fileIndex where path = ?", dir.resolve(name).toString()));
		}
		assertFalse(Files.exists(dir.resolve("broad_01_x.txt")));
	}

	@Test
	void broadRenameHonoursMinimumLengthExcludedCharactersAndAGivenString(@TempDir Path dir) throws Exception {
		show(dir, "opt_", "opt_01_x.txt", "opt_02_x.txt");
		JDialog d = broadRename(List.of("opt_0", "_x"));
		JTable changes = table(d, "置換元");
		// With a minimum of 3 characters, "_x" (2 characters) drops out and "opt_0" is left.
		extract(d, 2, "3");
		assertEquals(List.of("opt_0"), column(changes));
		// Excluding "_" cuts the common part down to "opt".
		extract(d, 25, "_");
		assertEquals(List.of("opt"), column(changes));
		// A given string replaces the found parts with itself alone.
		extract(d, 0, "x");
		assertEquals(List.of("x"), column(changes));
		run(button(d, "キャンセル")::doClick);
		// キャンセル leaves the files as they were.
		assertTrue(Files.exists(dir.resolve("opt_01_x.txt")));
	}

	@Test
	void deleteTakesTheFileOffDiskLibraryAndTableOnlyOnOk(@TempDir Path dir) throws Exception {
		show(dir, "del_", "del_1.txt", "del_2.txt");
		// The answer button's text comes from the look and feel's OptionPane strings for the
		// dialog's locale, so the button is found whatever language the UI shows.
		delete("del_1.txt", "OptionPane.cancelButtonText");
		assertEquals(List.of("del_1.txt", "del_2.txt"), names());
		assertTrue(Files.exists(dir.resolve("del_1.txt")));
		delete("del_1.txt", "OptionPane.okButtonText");
		assertEquals(List.of("del_2.txt"), names());
		assertFalse(Files.exists(dir.resolve("del_1.txt")));
		assertEquals("0", query("select count(*) from fileIndex where path = ?", dir.resolve("del_1.txt").toString()));
		// a file the disk no longer holds stays in the library
		Files.delete(dir.resolve("del_2.txt"));
		delete("del_2.txt", "OptionPane.okButtonText");
		assertEquals(List.of("del_2.txt"), names());
		assertEquals("1", query("select count(*) from fileIndex where path = ?", dir.resolve("del_2.txt").toString()));
	}

	@Test
	void removeFromTheLibraryKeepsTheFile(@TempDir Path dir) throws Exception {
		show(dir, "rm_", "rm_1.txt", "rm_2.txt");
		popup("rm_1.txt", "ライブラリから削除");
		assertEquals(List.of("rm_2.txt"), names());
		assertEquals("0", query("select count(*) from fileIndex where path = ?", dir.resolve("rm_1.txt").toString()));
		assertTrue(Files.exists(dir.resolve("rm_1.txt")));
	}

	@Test
	void rateGivesEverySelectedRowItsStars(@TempDir Path dir) throws Exception {
		show(dir, "rate_", "rate_1.txt", "rate_2.txt", "rate_3.txt");
		select("rate_1.txt", "rate_2.txt");
		// Both selected rows get rate 3. The query orders by name, so "3|3|0" lines up with
		// rate_1, rate_2 and the unselected rate_3, whose cell stays empty.
		popup("rate_1.txt", "☆☆☆");
		assertEquals(List.of("☆☆☆", "☆☆☆", ""), List.of(cell(0, "rate"), cell(1, "rate"), cell(2, "rate")));
		assertEquals("3|3|0", query("select group_concat(rate, '|') from (select rate from fileIndex where path like ? order by name)", dir + "%"));
		popup("rate_1.txt", "なし");
		assertEquals("", cell(0, "rate"));
		// A sum of 0 over the folder shows that なし reset both selected rows, not just the clicked
		// one.
		assertEquals("0", query("select sum(rate) from fileIndex where path like ?", dir + "%"));
	}

	// imports the new files and lists those that hold the word, sorted by name
	private static void show(Path dir, String word, String... names) throws Exception {
		// The files are new, and the word is chosen per test so that files imported by earlier
		// tests in the same library stay out of the list.
		for (String name : names) {
			Files.createFile(dir.resolve(name));
		}
		importFolder(dir.toString());
		search(word);
		sortByName(1);
	}

	private static String clipboard() throws Exception {
		// Reads the system clipboard as a string on the event thread; a clipboard without text
		// makes `getData` throw.
		return get(() -> Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor).toString());
	}

	/**
	 * Builds the expected text of a copied row: the six columns read by name, joined by commas,
	 * with `String.valueOf` turning a null cell into "null".
	 */
	private static String row(int row) throws Exception {
		List<String> cells = new ArrayList<>();
		for (String name : new String[] {"path", "name", "size.kb", "import", "rate", "vC"}) {
			cells.add(String.valueOf(cell(row, name)));
		}
		return String.join(",", cells);
	}

	/**
	 * Reads column 0 of any table, row by row, on the event thread.
	 */
	private static List<Object> column(JTable table) throws Exception {
		return get(() -> {
			List<Object> values = new ArrayList<>();
			for (int i = 0; i < table.getRowCount(); i++) {
				values.add(table.getValueAt(i, 0));
			}
			return values;
		});
	}

	private static void rename(String name, String newName) throws Exception {
		// Selecting first makes the popup act on this row alone.
		select(name);
		popup(name, "リネーム");
		JDialog d = dialog("リネーム");
		// Only the editable text field is filled; any field the dialog shows read-only is passed
		// over.
		JTextField field = one(d, JTextField.class, JTextField::isEditable);
		run(() -> field.setText(newName));
		run(button(d, "保存")::doClick);
	}

	// opens 広範囲リネーム on all the rows and checks the common parts it found
	private static JDialog broadRename(List<String> commons) throws Exception {
		// Every listed row is selected so the dialog works on all names; the popup is opened on
		// the first row.
		run(() -> Sepr.table.selectAll());
		popup(names().get(0), "広範囲リネーム");
		JDialog d = dialog("広範囲リネーム");
		assertEquals(commons, column(table(d, "置換元")));
		return d;
	}

	// types into the field of that many columns (最小文字数 2, 除外文字 25, the given string 0), then 抽出
	private static void extract(JDialog d, int columns, String text) throws Exception {
		// The dialog's text fields are told apart by their column count, as listed above.
		run(() -> find(d, JTextField.class, f -> f.getColumns() == columns).get(0).setText(text));
		run(button(d, "抽出")::doClick);
	}

	private static void delete(String name, String answer) throws Exception {
		select(name);
		popup(name, "削除");
		JDialog d = dialog("警告");
		run(button(d, UIManager.getString(answer, d.getLocale()))::doClick);
		// Waiting for the warning to close lets the next assertion see the result of the answer.
		waitFor(() -> !d.isShowing());
	}
}
