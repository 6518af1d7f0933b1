/*
 * Drives one emulator session that every test class shares. start launches the headless runner
 * once and caches the MIDlet and its display, and every other call depends on those two statics
 * being set. Game state is read by reflection through the MIDlet's own class loader. Waiting rests
 * on waitFor, which polls a condition, and on frames, which counts changes of
 * GameCanvas.frameCount; press, toMenu, toItem and startStage build key sequences from these. The
 * session outlives each test, so a test first navigates from whatever screen the one before left.
 */
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs GameMIDlet in MicroEmulator's headless launcher (record stores in memory), presses keys as
 * the emulator sends them and reads the game's fields. Methods of the game are never invoked by
 * reflection: on JDK 17 that fails inside the emulator's class loader after 15 calls.
 */
final class Emulator {
	/**
	 * Negative codes are the navigation and soft keys as the emulator sends them. STAR and POUND
	 * are the characters '*' and '#'. Digits are passed as their characters, which MIDP uses as
	 * its KEY_NUM codes.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static final int STAR = 42, POUND = 35;
	static MIDlet midlet;
	static DisplayAccess display;

	static void start() throws Exception {
		if (midlet != null) {
			return;
		}
		Thread launcher = new Thread(() -> Headless.main(new String[] { "GameMIDlet" }));
		launcher.setDaemon(true);
		launcher.start();
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != null
				&& MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GameMIDlet"), 30000);
		midlet = MIDletBridge.getCurrentMIDlet();
		display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/**
	 * The condition is evaluated at least once, even for millis 0. An exception from it ends the
	 * wait, and on timeout the error names the current scene.
	 */
	static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out on " + screenName());
			}
			Thread.sleep(10);
		}
	}

	/**
	 * getDeclaredField finds only fields declared on c itself, so get, num and set need the
	 * target's own class to declare the name.
	 */
	static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Class<?> type(String name) throws Exception {
		return Class.forName(name, true, midlet.getClass().getClassLoader());
	}

	static Object stat(String cls, String name) throws Exception {
		return field(type(cls), name).get(null);
	}

	static Object get(Object target, String name) throws Exception {
		return field(target.getClass(), name).get(target);
	}

	static int num(Object target, String name) throws Exception {
		return ((Number) get(target, name)).intValue();
	}

	static void set(Object target, String name, Object value) throws Exception {
		field(target.getClass(), name).set(target, value);
	}

	static Object screen() throws Exception {
		return stat("GameCanvas", "screen");
	}

	static String screenName() {
		try {
			Object s = screen();
			return s == null ? "none" : s.getClass().getName();
		} catch (Exception e) {
			return e.toString();
		}
	}

	static int frameCount() throws Exception {
		return ((Integer) stat("GameCanvas", "frameCount")).intValue();
	}

	/** Waits for n painted frames. */
	static void frames(int n) throws Exception {
		// Each round waits for the counter to differ from its last value. Several frames painted
		// between two polls count as one, so at least n frames pass, each within 3 s.
		for (int i = 0; i < n; i++) {
			final int f = frameCount();
			waitFor(() -> frameCount() != f, 3000);
		}
	}

	/**
	 * Two frames held let the game see the key down, and one frame after release lets the next
	 * press count as new.
	 */
	static void press(int keyCode) throws Exception {
		display.keyPressed(keyCode);
		frames(2);
		display.keyReleased(keyCode);
		frames(1);
	}

	/** Waits until the named scene is shown and no transition runs. */
	static Object waitScreen(String name) throws Exception {
		waitFor(() -> screenName().equals(name) && !(Boolean) stat("GameCanvas", "transitioning"), 20000);
		return screen();
	}

	/** Goes back to the main menu's item list from wherever the game is. */
	static Object toMenu() throws Exception {
		// Waits out transitions before pressing anything. SELECT skips the splash, and SOFT_RIGHT
		// backs out of anything else (a level by pause then quit, or a text panel) until the item
		// list, state 0, shows.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			Object s = screen();
			if ((Boolean) stat("GameCanvas", "transitioning") || (Boolean) stat("GameCanvas", "screenPending")) {
				frames(1);
			} else if (s == null || s.getClass().getName().equals("SplashScene")) {
				press(SELECT);
			} else if (s.getClass().getName().equals("MainMenu") && num(s, "state") == 0) {
				return s;
			} else {
				press(SOFT_RIGHT);
			}
		}
		throw new AssertionError("no way back to the menu from " + screenName());
	}

	/** Moves the menu's cursor right until it stands on an item whose action is in [from, to]. */
	static void toItem(Object menu, int from, int to) throws Exception {
		// Six presses cover one lap of the five or six items. Actions are 0 new game, 1 continue,
		// 2 help, 3 about, 4 exit, and 5 to 8 the sound levels.
		for (int i = 0; i < 6; i++) {
			int item = ((byte[]) get(menu, "menuItems"))[num(menu, "cursor")];
			if (item >= from && item <= to) {
				return;
			}
			press(RIGHT);
		}
		throw new AssertionError("no menu item " + from);
	}

	/** Starts a new game, then the given stage in its place; returns the level once it has begun. */
	static Object startStage(int stage) throws Exception {
		Object menu = toMenu();
		toItem(menu, 0, 0);
		press(SELECT);
		waitScreen("MenuScreen");
		// Byte 1 of the save holds the stage. It is rewritten while the intro is up, so the next
		// SELECT starts the given stage instead of the 1 that new game wrote.
		byte[] save = GfxUtil.loadRecord();
		save[1] = (byte) stage;
		GfxUtil.saveRecord(save);
		press(SELECT);
		Object game = waitScreen("RestaurantGame");
		waitFor(() -> get(game, "guestActors") != null, 10000);
		return game;
	}

	/**
	 * Phases as the tests use them: 0 playing, 2 stage passed, 3 paused, 4 failed.
	 */
	static void waitPhase(Object game, int phase) throws Exception {
		waitFor(() -> num(game, "phase") == phase, 20000);
	}
}
