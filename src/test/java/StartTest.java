/*
 * Follows launch from the splash scene to the main menu, so it needs the emulator before any test
 * has left the splash. It checks the splash's two images, that a key moves the frame count into
 * the second image's span of frames 30 to 59, and the loading message shown on the way to
 * MainMenu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {
	@Test
	public void splashShowsItsImagesThenALoadingMenu() throws Exception {
		Emulator.start();
		Object splash = Emulator.waitScreen("SplashScene");
		// the pak entries come back as the images, at their own sizes
		assertEquals(100, ((Image) Emulator.get(splash, "mImage")).getWidth());
		assertEquals(176, ((Image) Emulator.get(splash, "iconImage")).getWidth());
		assertEquals(208, ((Image) Emulator.get(splash, "iconImage")).getHeight());
		assertTrue(Emulator.frameCount() < 30);
		Emulator.press(Emulator.SELECT);
		int frame = Emulator.frameCount();
		assertTrue("a key skips to the second image: " + frame, frame >= 30 && frame < 60);
		String[] message = new String[1];
		// The message is sampled on every poll and the last non-null one kept.
		Emulator.waitFor(() -> {
			if (Emulator.stat("GameCanvas", "transitionMessage") != null) {
				message[0] = (String) Emulator.stat("GameCanvas", "transitionMessage");
			}
			return Emulator.screenName().equals("MainMenu");
		}, 15000);
		assertEquals("载入中...", message[0]);
	}
}
