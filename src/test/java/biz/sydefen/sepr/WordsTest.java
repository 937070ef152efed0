/*
 * Tests the handling of words. Clicking a row splits its name into word labels in `sWordsPanel`.
 * Words can be joined, set up in the analysis settings, dropped on the stacks or the find bar, and
 * the find bar's icon hands a search to the browser. Words are compared through `texts`, which
 * reads the labels of a given class in panel order.
 */
package biz.sydefen.sepr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WordsTest extends SeprUi {

	@Test
	void aClickSplitsTheNameIntoWordsThatSearch(@TempDir Path dir) throws Exception {
		Files.createFile(dir.resolve("東京都の天気予報.txt"));
		importFolder(dir.toString());
		search("東京都");
		pressRow("東京都の天気予報.txt", 1, MouseEvent.BUTTON1);
		// The name is expected as seven word labels, in order.
		waitFor(() -> texts(Sepr.sepr.sWordsPanel, Sepr.DLabel.class).equals(List.of("東京", "都", "の", "天気", "予報", ".", "txt")));
		// the + after 天気, clicked red, joins it with 予報
		click(get(() -> Sepr.sepr.sWordsPanel.getComponent(7)), 1);
		click(label(Sepr.sepr.sWordsPanel, "天気"), 1);
		waitForSearch();
		assertEquals(List.of("天気予報"), findWords());
		assertEquals(List.of("東京都の天気予報.txt"), names());
	}

	@Test
	void theMorphologicalSettingsJoinAndLeaveOutWords(@TempDir Path dir) throws Exception {
		Files.createFile(dir.resolve("夏休みの宿題.pdf"));
		importFolder(dir.toString());
		menu("形態素解析の設定");
		JDialog d = dialog("形態素解析の設定");
		// The 結合 and 削除 tables are found by their first column's header, and row 0 of each is
		// filled.
		JTable join = table(d, "結合");
		JTable remove = table(d, "削除");
		run(() -> {
			join.setValueAt("夏休みの", 0, 0);
			remove.setValueAt("pdf", 0, 0);
		});
		run(button(d, "保存")::doClick);
		menu("形態素解析の設定");
		JDialog again = dialog("形態素解析の設定");
		JTable removeAgain = table(again, "削除");
		assertEquals("夏休みの", get(() -> table(again, "結合").getValueAt(0, 0)));
		assertEquals("pdf", get(() -> removeAgain.getValueAt(0, 0)));
		// This change is dropped by キャンセル: the later split still shows 宿題, so only the saved
		// entries apply.
		run(() -> removeAgain.setValueAt("宿題", 1, 0));
		run(button(again, "キャンセル")::doClick);

		search("夏休み");
		pressRow("夏休みの宿題.pdf", 1, MouseEvent.BUTTON1);
		// "夏休みの" stays one word and "pdf" is left out.
		waitFor(() -> texts(Sepr.sepr.sWordsPanel, Sepr.DLabel.class).equals(List.of("夏休みの", "宿題", ".")));
	}

	@Test
	void aWordDroppedOnTheStacksStaysOnceAndSearches(@TempDir Path dir) throws Exception {
		Files.createFile(dir.resolve("山田花子の日記.txt"));
		importFolder(dir.toString());
		run(() -> Sepr.sepr.stacksPanel.addDroppedText("日記", new Point(0, 0)));
		// Dropping the same word twice must leave one label.
		run(() -> Sepr.sepr.stacksPanel.addDroppedText("日記", new Point(0, 0)));
		assertEquals(List.of("日記"), texts(Sepr.sepr.stacksPanel, Sepr.StackDLabel.class));
		JLabel stack = label(Sepr.sepr.stacksPanel, "日記");
		// A single click puts the stack word into the find bar and searches.
		click(stack, 1);
		waitFor(() -> findWords().equals(List.of("日記")));
		waitForSearch();
		assertEquals(List.of("山田花子の日記.txt"), names());
		// The double click takes the word off the stacks.
		click(stack, 2);
		assertEquals(List.of(), texts(Sepr.sepr.stacksPanel, Sepr.StackDLabel.class));
	}

	@Test
	void wordsDroppedOnTheFindBarJoinTheSearch(@TempDir Path dir) throws Exception {
		Files.createFile(dir.resolve("大阪の雨雲レーダー.txt"));
		Files.createFile(dir.resolve("大阪の地図.txt"));
		importFolder(dir.toString());
		search("大阪");
		assertEquals(2, names().size());
		// The dropped text holds two words; the find bar ends with 大阪 once, then 雨雲, and the
		// search narrows to one file.
		run(() -> Sepr.sepr.ddFindPanel.addDroppedText("雨雲 大阪", new Point(0, 0)));
		waitForSearch();
		assertEquals(List.of("大阪", "雨雲"), findWords());
		assertEquals(List.of("大阪の雨雲レーダー.txt"), names());
		// A double click on a find word removes it, and the search widens back to both files.
		click(label(Sepr.sepr.ddFindPanel, "雨雲"), 2);
		waitForSearch();
		assertEquals(List.of("大阪"), findWords());
		assertEquals(2, names().size());
	}

	@Test
	void theIconHandsTheBrowserAGoogleOrAmazonSearch() throws Exception {
		// SEPR_BROWSER_LOG must be set; the test expects each address handed to the browser to be
		// written to that file with a newline. Deleting it first lets the file's appearance mark a
		// new hand-off.
		Path log = Path.of(System.getenv("SEPR_BROWSER_LOG"));
		Files.deleteIfExists(log);
		search("天気");
		JLabel icon = get(() -> (JLabel) Sepr.sepr.ddFindPanel.getComponent(0));
		assertEquals(" G ", get(icon::getText));
		click(icon, 1);
		waitFor(() -> Files.exists(log) && Files.readString(log).equals("http://google.co.jp/search?q=%E5%A4%A9%E6%B0%97\n"));
		// A wheel event of one unit switches the icon from " G " to " A ".
		run(() -> icon.dispatchEvent(new MouseWheelEvent(icon, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0, 2, 2, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1)));
		assertEquals(" A ", get(icon::getText));
		// The log is deleted again so the wait below sees only the second hand-off.
		Files.delete(log);
		click(icon, 1);
		waitFor(() -> Files.exists(log) && Files.readString(log).startsWith("http://www.amazon.co.jp/exec/obidos/external-search/"));
		assertEquals(true, Files.readString(log).trim().endsWith("&keyword=%E5%A4%A9%E6%B0%97"));
	}

	private static JLabel label(JPanel panel, String text) throws Exception {
		return one(panel, JLabel.class, l -> text.equals(l.getText()));
	}
}
