/*
 * Plays stage 1's tutorial step by step. At each step with a key mask it presses two keys that
 * must be ignored, then the step's key, and it expects the tutorial to end with 150 points and
 * empty hands. Running the clock out then passes the stage, so stage 2 begins and save byte 1
 * becomes 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class TutorialTest {
	@Test
	public void eachTipWaitsForItsKeyThenTheStageIsPassed() throws Exception {
		Emulator.start();
		Object game = Emulator.startStage(1);
		Emulator.waitPhase(game, 0);
		int[] masks = (int[]) Emulator.get(game, "keyMasks");
		// * picks, 5 seats, 5 takes the order, 1 hands it in, 2 fetches, 5 serves, 5 clears, 3 drops
		int[] keys = { 0, Emulator.STAR, '5', 0, '5', 0, '1', 0, '2', 0, '5', 0, '5', 0, '3', 0 };
		for (int step = 1; step < 15; step++) {
			final int s = step;
			// The test waits for at least s, since a keyless step may already have passed.
			Emulator.waitFor(() -> Emulator.num(game, "tutorialStep") >= s, 20000);
			if (masks[step] != 0) {
				assertEquals(step, Emulator.num(game, "tutorialStep"));
				// the other table (key 8) and the trash (key 3, until its tip) are held back
				Emulator.press(keys[step] == '3' ? '8' : '3');
				Emulator.press('8');
				assertEquals(step, Emulator.num(game, "tutorialStep"));
				assertEquals(-1, ((byte[]) Emulator.get(game, "tableAssignments"))[4]);
				Emulator.press(keys[step]);
			}
		}
		Emulator.waitFor(() -> !(Boolean) Emulator.get(game, "tutorialMode"), 20000);
		// 20 for the order, 30 for serving and 100 for clearing.
		assertEquals(150, Emulator.num(game, "score"));
		byte[] hand = (byte[]) Emulator.get(game, "hand");
		assertEquals(0, hand[0] | hand[1]);

		// the clock runs out on an empty restaurant: the target is met, stage 2 begins and is saved
		Emulator.set(game, "timer", -1);
		Emulator.waitPhase(game, 2);
		Emulator.waitFor(() -> ((Integer) Emulator.stat("RestaurantGame", "stage")) == 2
				&& Emulator.num(game, "phase") == 1, 10000);
		Emulator.waitFor(() -> GfxUtil.loadRecord()[1] == 2, 5000);
		assertFalse((Boolean) Emulator.get(game, "tutorialMode"));
	}
}
