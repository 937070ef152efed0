/*
 * Tests import, search, search history and view options. Each test creates files in a temporary
 * folder, imports them through the 取り込み dialog, and reads back the table, the find bar words and
 * fileIndex. `importFolder` returns the dialog's log, which is checked for found counts and
 * per-folder errors. Background colours are read through `prepareRenderer`, the path painting
 * takes, so they show grey for missing files and the stripes.
 */
package biz.sydefen.sepr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LibraryTest extends SeprUi {

	@Test
	void importWalksTheFoldersIntoTheLibraryOnce(@TempDir Path dir) throws Exception {
		Files.createDirectories(dir.resolve("sub"));
		Files.writeString(dir.resolve("lib_a.txt"), "a");
		Files.writeString(dir.resolve("sub/lib_b.txt"), "bb");
		String log = importFolder(dir.toString());
		// Two files, one of them in a subfolder, give "->found 2", so the walk goes down into
		// subfolders.
		assertTrue(log.contains("->found 2"));
		String path = dir.resolve("sub/lib_b.txt").toString();
		// size is the byte count: "bb" is written as two bytes.
		assertEquals("lib_b.txt|2", query("select name || '|' || size from fileIndex where path = ?", path));
		assertNotNull(query("select importDate from fileIndex where path = ?", path));

		// 閉じる kept the folder, which the dialog walks again with the missing one: no file is new, the missing folder is an error
		String missing = dir.resolve("missing").toString();
		log = importFolder(missing);
		assertTrue(log.contains("\t->" + dir + "\n"));
		assertTrue(log.contains("->no new file."));
		assertTrue(log.contains("->" + missing + "\n\terror->"));
		// The count stays 2, so walking the folder again adds no second row for a file.
		assertEquals("2", query("select count(*) from fileIndex where path like ?", dir + "%"));
	}

	@Test
	void eachWordNarrowsTheSearch(@TempDir Path dir) throws Exception {
		// "%" and "_" are LIKE wildcards in SQL, and "myXfile" would match "my_file" if "_" were
		// one. The single-name results below show both are matched as plain characters.
		for (String name : new String[] {"my_file.bin", "50%off.txt", "myXfile.bin"}) {
			Files.createFile(dir.resolve(name));
		}
		importFolder(dir.toString());
		search("");
		// An empty search lists every row of the library, including files imported by earlier
		// tests.
		assertEquals(query("select count(*) from fileIndex"), String.valueOf(names().size()));
		search("my_file");
		assertEquals(List.of("my_file.bin"), names());
		assertEquals(List.of("my_file"), findWords());
		search("50%");
		assertEquals(List.of("50%off.txt"), names());
		search("my_file bin");
		assertEquals(List.of("my_file.bin"), names());
		assertEquals(List.of("my_file", "bin"), findWords());
		search("my_f");
		assertEquals(List.of("my_file.bin"), names());
		// full-width and repeated spaces part the words as well
		search("　my　 bin ");
		// "my" and "bin" match my_file.bin and myXfile.bin; the empty pieces between the spaces
		// are not kept as words.
		assertEquals(2, names().size());
		assertEquals(List.of("my", "bin"), findWords());
	}

	@Test
	void backAndForwardRunTheEarlierSearchesWithTheirOrder(@TempDir Path dir) throws Exception {
		for (String name : new String[] {"his_a1", "his_a2", "his_b1", "his_b2"}) {
			Files.createFile(dir.resolve(name));
		}
		importFolder(dir.toString());
		AbstractButton back = button(Sepr.sepr.getJMenuBar(), "<");
		AbstractButton forward = button(Sepr.sepr.getJMenuBar(), ">");
		search("his_a");
		// Each search keeps its own sort order, which back restores below.
		sortByName(2);
		assertEquals(List.of("his_a2", "his_a1"), names());
		search("his_b");
		sortByName(1);
		assertEquals(List.of("his_b1", "his_b2"), names());
		assertTrue(get(back::isEnabled));
		assertFalse(get(forward::isEnabled));

		run(back::doClick);
		waitForSearch();
		assertEquals(List.of("his_a2", "his_a1"), names());
		assertTrue(get(forward::isEnabled));
		run(forward::doClick);
		waitForSearch();
		assertEquals(List.of("his_b1", "his_b2"), names());
		assertFalse(get(forward::isEnabled));
		// The loop bound of 15 only stops the test from looping forever if back stayed enabled.
		for (int i = 0; i < 15 && get(back::isEnabled); i++) {
			run(back::doClick);
			waitForSearch();
		}
		assertFalse(get(back::isEnabled));
	}

	@Test
	void viewOptionsGreyMissingFilesStripeAndFilterByRate(@TempDir Path dir) throws Exception {
		for (String name : new String[] {"view_a.txt", "view_b.txt", "view_d.txt"}) {
			Files.createFile(dir.resolve(name));
		}
		importFolder(dir.toString());
		// imported last, the missing file comes after the others in the model
		Files.createFile(dir.resolve("view_c.txt"));
		importFolder(dir.toString());
		Files.delete(dir.resolve("view_c.txt"));
		// `query` returns null for an update. Rating view_b and view_c sets up the ☆ filter below.
		query("update fileIndex set rate = 1 where name in ('view_b.txt', 'view_c.txt')");
		search("view_");
		menu("ファイルの存在を確認する");
		waitForSearch();
		assertGrey("view_c.txt");
		// a row removed above it takes its grey state along
		popup("view_d.txt", "ライブラリから削除");
		waitFor(() -> names().size() == 3);
		assertGrey("view_c.txt");
		// Descending order moves view_c to the top, and it must stay grey, so the grey state
		// follows the row through sorting.
		sortByName(2);
		assertEquals("view_c.txt", names().get(0));
		assertGrey("view_c.txt");
		menu("☆");
		// Only view_b and view_c carry a rate, so the ☆ filter keeps those two.
		waitFor(() -> names().size() == 2);
		assertGrey("view_c.txt");
		menu("フィルタ　オフ");
		waitFor(() -> names().size() == 3);

		// After this second click, the existence check no longer greys rows: row 0, the missing
		// view_c in descending order, is expected in the stripe colour (230, 230, 230), not light
		// grey.
		menu("ファイルの存在を確認する");
		waitForSearch();
		menu("縞模様");
		waitForSearch();
		// Clearing the selection keeps the selection colour from hiding the row backgrounds.
		run(Sepr.table::clearSelection);
		assertEquals(new Color(230, 230, 230), background(0, "name"));
		assertEquals(Color.white, background(1, "vC"));
	}

	private static Color background(int row, String name) throws Exception {
		int col = column(name);
		return get(() -> Sepr.table.prepareRenderer(Sepr.table.getCellRenderer(row, col), row, col).getBackground());
	}

	// only the row of the missing file is grey, in both renderers
	private static void assertGrey(String missing) throws Exception {
		List<String> names = names();
		for (int row = 0; row < names.size(); row++) {
			// Every other row must be white. Both the name and vC columns are checked, since each
			// uses its own renderer.
			Color expected = names.get(row).equals(missing) ? Color.LIGHT_GRAY : Color.white;
			assertEquals(expected, background(row, "name"), names.get(row));
			assertEquals(expected, background(row, "vC"), names.get(row));
		}
	}
}
