/*
 * Checks that the menu's exit item, action 4, stops GameMIDlet so the emulator no longer reports
 * it as current.
 */
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
	@Test
	public void exitEndsTheMidlet() throws Exception {
		Emulator.start();
		Emulator.toItem(Emulator.toMenu(), 4, 4);
		// Sent without press, which would wait for frames after the key.
		Emulator.display.keyPressed(Emulator.SELECT);
		Emulator.waitFor(() -> (Boolean) Emulator.stat("GameMIDlet", "stopped")
				&& MIDletBridge.getCurrentMIDlet() != Emulator.midlet, 10000);
		assertNotSame(Emulator.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
