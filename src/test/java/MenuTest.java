/*
 * Checks the main menu's item list and its two text panels, starting each test at the item list
 * (state 0). LEFT and RIGHT, or 4 and 6, move the cursor and wrap at both ends. SELECT on the
 * sound item steps the level saved in record byte 0. Help (state 1) and about (state 2) show
 * wrapped lines in textPanel, which scrolls by topLine over visibleLines rows and closes on
 * SOFT_RIGHT.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
	private Object menu;

	@Before
	public void atTheMenu() throws Exception {
		Emulator.start();
		menu = Emulator.toMenu();
	}

	private int cursor() throws Exception {
		return Emulator.num(menu, "cursor");
	}

	@Test
	public void leftAndRightMoveAmongTheItemsWrappingBothWays() throws Exception {
		// no game yet: new game, sound, help, about, exit
		assertArrayEquals(new byte[] { 0, 5, 2, 3, 4 }, (byte[]) Emulator.get(menu, "menuItems"));
		Emulator.set(menu, "cursor", 0);
		// LEFT from item 0 wraps to item 4, the last of the five.
		Emulator.press(Emulator.LEFT);
		assertEquals(4, cursor());
		Emulator.press(Emulator.RIGHT);
		assertEquals(0, cursor());
		Emulator.press('6');
		assertEquals(1, cursor());
		Emulator.press('4');
		assertEquals(0, cursor());
	}

	@Test
	public void aHeldKeyCountsOnce() throws Exception {
		int before = cursor();
		// A key held for five frames and then released still moves the cursor by one.
		Emulator.display.keyPressed(Emulator.RIGHT);
		Emulator.frames(5);
		Emulator.display.keyReleased(Emulator.RIGHT);
		Emulator.frames(2);
		assertEquals((before + 1) % 5, cursor());
	}

	@Test
	public void soundCyclesFourLevelsSavedInByteZero() throws Exception {
		Emulator.toItem(menu, 5, 8);
		byte[] items = (byte[]) Emulator.get(menu, "menuItems");
		// Each SELECT moves the level on by one, mod 4, and turns the item into action 5 + level:
		// level 3 becomes 0 and item 5. items is read once, so the game changes that same array in
		// place.
		for (int i = 0; i < 4; i++) {
			int level = GfxUtil.loadRecord()[0];
			Emulator.press(Emulator.SELECT);
			int next = (level + 1) % 4;
			assertEquals(next, GfxUtil.loadRecord()[0]);
			assertEquals(5 + next, items[cursor()]);
		}
	}

	@Test
	public void helpWrapsItsTextAndScrolls() throws Exception {
		Emulator.toItem(menu, 2, 2);
		Emulator.press(Emulator.SELECT);
		assertEquals(1, Emulator.num(menu, "state"));
		Object panel = Emulator.get(menu, "textPanel");
		String[] lines = (String[]) Emulator.get(panel, "lines");
		// '|' ends a line; a line ends before the character that would pass 176 - 2 * 4 - 5
		assertEquals("游戏中有两种控制方法：", lines[0]);
		assertEquals("(1)快捷键法：", lines[1]);
		assertTrue("'||' leaves an empty line", java.util.Arrays.asList(lines).contains(""));
		// Face 0 and style 0 are MIDP's FACE_SYSTEM and STYLE_PLAIN, at the first of GfxUtil's
		// font sizes.
		Font font = Font.getFont(0, 0, ((int[]) Emulator.stat("GfxUtil", "fontSizes"))[0]);
		String joined = "";
		for (int i = 0; i < lines.length; i++) {
			assertTrue(lines[i], font.stringWidth(lines[i]) <= 163);
			joined += lines[i];
		}
		assertTrue(font.stringWidth(lines[2] + lines[3].charAt(0)) > 163);
		assertTrue(joined.startsWith("游戏中有两种控制方法：(1)快捷键法：键盘上1，2，3键"));
		assertTrue(joined.endsWith("提示：连续对桌子执行相同的操作有额外的奖励"));

		// all of it fits this device's panel, where down stays on the first line
		assertEquals(lines.length, Emulator.num(panel, "visibleLines"));
		Emulator.press(Emulator.DOWN);
		assertEquals(0, Emulator.num(panel, "topLine"));
		// a phone with a taller font shows fewer rows
		int visible = lines.length - 3;
		Emulator.set(panel, "visibleLines", visible);
		Emulator.press(Emulator.UP);
		assertEquals(0, Emulator.num(panel, "topLine"));
		Emulator.press(Emulator.DOWN);
		assertEquals(1, Emulator.num(panel, "topLine"));
		// topLine stops at lines.length - visible, which is 3 here because 3 rows are hidden. '8'
		// and '2' scroll like DOWN and UP.
		for (int i = 0; i < lines.length; i++) {
			Emulator.press('8');
		}
		assertEquals(lines.length - visible, Emulator.num(panel, "topLine"));
		Emulator.press('2');
		assertEquals(lines.length - visible - 1, Emulator.num(panel, "topLine"));
		Emulator.press(Emulator.SOFT_RIGHT);
		assertEquals(0, Emulator.num(menu, "state"));
	}

	@Test
	public void aboutShowsTheCreditsUntilTheRightSoftKey() throws Exception {
		Emulator.toItem(menu, 3, 3);
		Emulator.press(Emulator.SELECT);
		assertEquals(2, Emulator.num(menu, "state"));
		String[] lines = (String[]) Emulator.get(Emulator.get(menu, "textPanel"), "lines");
		assertEquals("support@studio.example", lines[lines.length - 1]);
		// SELECT leaves the about panel open; only SOFT_RIGHT closes it.
		Emulator.press(Emulator.SELECT);
		assertEquals(2, Emulator.num(menu, "state"));
		Emulator.press(Emulator.SOFT_RIGHT);
		assertEquals(0, Emulator.num(menu, "state"));
	}
}
