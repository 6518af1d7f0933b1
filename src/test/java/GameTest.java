/*
 * Runs the game through its screens: a new game's intro into stage 1, continue from the stage
 * saved in record byte 1, pausing and quitting a level, and the ending after stage 10. Each test
 * reaches its start point with toMenu or startStage, because the emulator keeps running between
 * tests. The tests also check the background music player's state as levels begin and end.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

public class GameTest {
	@Before
	public void started() throws Exception {
		Emulator.start();
	}

	/**
	 * The player is STARTED while a level plays. Once the level is left it is PREFETCHED, the
	 * state MMAPI's stop returns a player to.
	 */
	private static int music() throws Exception {
		return ((Player) Emulator.get(Emulator.stat("RestaurantGame", "bgMusic"), "player")).getState();
	}

	@Test
	public void newGameShowsTheIntroThenStageOne() throws Exception {
		Emulator.toItem(Emulator.toMenu(), 0, 0);
		Emulator.press(Emulator.SELECT);
		// New game writes stage 1 into the save before the intro shows.
		assertEquals(1, GfxUtil.loadRecord()[1]);
		Object intro = Emulator.waitScreen("MenuScreen");
		assertEquals(0, Emulator.stat("MenuScreen", "stage"));
		assertEquals(208, ((Image[]) Emulator.get(Emulator.get(intro, "imageBank"), "frames"))[0].getHeight());
		// A digit key, not only SELECT, leaves the intro.
		Emulator.press('9');
		Object game = Emulator.waitScreen("RestaurantGame");
		Emulator.waitFor(() -> Emulator.get(game, "guestActors") != null, 10000);
		assertEquals(1, Emulator.stat("RestaurantGame", "stage"));
	}

	@Test
	public void continueResumesTheSavedStage() throws Exception {
		Emulator.startStage(1);
		Object menu = Emulator.toMenu();
		// once a game was started, continue comes first
		assertArrayEquals(new byte[] { 1, 0, 5, 2, 3, 4 }, (byte[]) Emulator.get(menu, "menuItems"));
		// Set directly, since continue, action 1, stands first.
		Emulator.set(menu, "cursor", 0);
		Emulator.press(Emulator.SELECT);
		Emulator.waitScreen("MenuScreen");
		Emulator.press(Emulator.SELECT);
		Emulator.waitScreen("RestaurantGame");
		assertEquals(1, Emulator.stat("RestaurantGame", "stage"));

		// Byte 0, the sound level, is reset as well. With stage 4 saved, a single SELECT on
		// continue reaches the level.
		GfxUtil.saveRecord(new byte[] { 0, 4, 0, 0, 0, 0 });
		menu = Emulator.toMenu();
		Emulator.set(menu, "cursor", 0);
		Emulator.press(Emulator.SELECT);
		Emulator.waitScreen("RestaurantGame");
		assertEquals(4, Emulator.stat("RestaurantGame", "stage"));
	}

	@Test
	public void pauseResumesOrQuitsAndTheMusicFollowsTheLevel() throws Exception {
		Object game = Emulator.startStage(3);
		Emulator.waitPhase(game, 0);
		assertEquals(Player.STARTED, music());
		// SOFT_RIGHT pauses (phase 3) and the timer stands still. SELECT or SOFT_LEFT resumes, and
		// a second SOFT_RIGHT while paused quits to the menu.
		Emulator.press(Emulator.SOFT_RIGHT);
		assertEquals(3, Emulator.num(game, "phase"));
		int timer = Emulator.num(game, "timer");
		Emulator.frames(5);
		assertEquals(timer, Emulator.num(game, "timer"));
		Emulator.press(Emulator.SELECT);
		assertEquals(0, Emulator.num(game, "phase"));
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.press(Emulator.SOFT_LEFT);
		assertEquals(0, Emulator.num(game, "phase"));
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitScreen("MainMenu");
		assertEquals(Player.PREFETCHED, music());
	}

	@Test
	public void passingStageTenShowsTheEndThenTheMenu() throws Exception {
		Object game = Emulator.startStage(10);
		// the clock has run out on an empty restaurant and the target is met
		Emulator.set(game, "timer", -1);
		Emulator.set(game, "score", 1100);
		Emulator.waitPhase(game, 2);
		Emulator.waitScreen("MenuScreen");
		// MenuScreen's stage 1 is the ending, where stage 0 was the intro; '7' leaves it.
		assertEquals(1, Emulator.stat("MenuScreen", "stage"));
		assertEquals(Player.PREFETCHED, music());
		Emulator.press('7');
		Emulator.waitScreen("MainMenu");
	}
}
