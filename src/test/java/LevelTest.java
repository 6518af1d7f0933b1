/*
 * Plays stage 2 through key presses and writes to the level's fields, checking seating, orders,
 * dishes, clearing, patience, the cursor and the waiter's path. Parties are actor indexes.
 * seatGrid[row][k] lists the parties in line and seatCounts[row] gives how many;
 * tableAssignments[t] holds the actor at table t, or -1; guestActors[actor] holds the party, and
 * is null once it is gone. The waiter's two hand bytes hold the kind in the high nibble (1 order,
 * 2 dish, 3 trash) and the table in the low one, so 0x21 is table 1's dish. orderQueue holds the
 * table numbers of ready dishes, -1 when empty.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;

/** Stage 2: tables 0 and 5 seat two (keys 4 and 9), tables 1 and 4 seat four (keys 5 and 8). */
public class LevelTest {
	/**
	 * '*', '0' and '#' pick the front party of rows 0, 1 and 2; a table key pressed next seats
	 * that party.
	 */
	private static final int[] ROW_KEYS = { Emulator.STAR, '0', Emulator.POUND };
	private Object game;

	@Before
	public void stageTwo() throws Exception {
		Emulator.start();
		game = Emulator.startStage(2);
		Emulator.waitPhase(game, 0);
	}

	private Object guest(int actor) throws Exception {
		return ((Object[]) Emulator.get(game, "guestActors"))[actor];
	}

	/** The party's step: 0 in line, 1 reading, 2 ready to order, 6 waiting for the dish, 3 eating, 4 done. */
	private int kind(int actor) throws Exception {
		Object g = guest(actor);
		return ((int[]) Emulator.get(g, "auxA"))[((int[]) Emulator.get(g, "auxC"))[0]];
	}

	private byte[] bytes(String name) throws Exception {
		return (byte[]) Emulator.get(game, name);
	}

	private byte[][] seatGrid() throws Exception {
		return (byte[][]) Emulator.get(game, "seatGrid");
	}

	/** Lets parties arrive every frame until the row holds count of them. */
	private void arrive(int row, int count) throws Exception {
		while (bytes("seatCounts")[row] < count) {
			Emulator.set(game, "spawnTimer", 0);
			Emulator.frames(1);
		}
		for (int r = 0; r < 3; r++) {
			for (int k = 0; k < bytes("seatCounts")[r]; k++) {
				// The row is (group - 1) >> 1, so groups of 1 or 2 line up in row 0, 3 or 4 in row
				// 1, and 5 or 6 in row 2; a party of 4 gives 3 >> 1 = 1.
				assertEquals("parties line up by size", r, (Emulator.num(guest(seatGrid()[r][k]), "group") - 1) >> 1);
			}
		}
	}

	private int seat(int row, int key) throws Exception {
		int actor = seatGrid()[row][0];
		Emulator.press(ROW_KEYS[row]);
		Emulator.press(key);
		return actor;
	}

	/** Makes a party's counter (0 patience, 1 reading) run out now, setting it again until done. */
	private void runOut(int actor, int counter, Callable<Boolean> done) throws Exception {
		// get returns the game's own auxB array, so the write lands in place. Patience becomes
		// 1024 and the reading counter 1, written on every 10 ms poll for up to 5 s; a guest
		// already gone is skipped.
		Emulator.waitFor(() -> {
			Object g = guest(actor);
			if (g != null) {
				((int[]) Emulator.get(g, "auxB"))[counter] = counter == 0 ? 1024 : 1;
			}
			return done.call();
		}, 5000);
	}

	private void readMenuNow(int actor) throws Exception {
		runOut(actor, 1, () -> kind(actor) == 2);
	}

	/** Waits until the waiter stands at the given slot of positions. */
	private void waiterAt(int slot) throws Exception {
		// positions[slot] is an {x, y} pair. Table t stands at slot 3 + t, so key 8 (table 4)
		// sends the waiter to slot 7.
		short[] spot = ((short[][]) Emulator.stat("RestaurantGame", "positions"))[slot];
		Object waiter = Emulator.get(game, "waiterActor");
		Emulator.waitFor(() -> Emulator.num(waiter, "posX") == spot[0] && Emulator.num(waiter, "posY") == spot[1], 10000);
	}

	@Test
	public void aPartyIsSeatedServedAndClearedThenAMissedTargetEndsTheGame() throws Exception {
		Object clock = Emulator.get(game, "clockActor");
		assertEquals(0, Emulator.num(clock, "frameIndex"));
		Emulator.waitFor(() -> bytes("seatCounts")[0] + bytes("seatCounts")[1] > 0, 5000);
		// the clock has run out: no more parties come
		Emulator.set(game, "timer", -1);
		Emulator.frames(2);
		assertEquals(4, Emulator.num(clock, "frameIndex"));
		int row = bytes("seatCounts")[0] > 0 ? 0 : 1;
		int actor = seat(row, '5');
		assertEquals(actor, bytes("tableAssignments")[1]);
		Emulator.waitFor(() -> kind(actor) == 2, 20000);
		// The table key of a party that is ready to order sends the waiter for its order. Hand
		// 0x11 is table 1's order, worth 20.
		Emulator.press('5');
		Emulator.waitFor(() -> bytes("hand")[0] == 0x11, 5000);
		assertEquals(20, Emulator.num(game, "score"));
		Emulator.press('1');
		Emulator.waitFor(() -> bytes("hand")[0] == 0, 5000);
		Emulator.waitFor(() -> bytes("orderQueue")[Emulator.num(game, "queueHead")] == 1, 20000);
		// '2' fetches the dish and '5' serves it for 30 (20 to 50). Clearing the finished table
		// puts trash 0x30 in hand and adds 100 (50 to 150).
		Emulator.press('2');
		Emulator.waitFor(() -> bytes("hand")[0] == 0x21, 5000);
		Emulator.press('5');
		Emulator.waitFor(() -> kind(actor) == 3, 5000);
		assertEquals(50, Emulator.num(game, "score"));
		Emulator.waitFor(() -> kind(actor) == 4, 30000);
		Emulator.press('5');
		Emulator.waitFor(() -> bytes("hand")[0] == 0x30, 5000);
		assertEquals(150, Emulator.num(game, "score"));
		Emulator.waitFor(() -> guest(actor) == null, 5000);
		// the trash in hand keeps the level going until it is dropped
		Emulator.frames(3);
		assertEquals(0, Emulator.num(game, "phase"));
		Emulator.press('3');
		// 150 misses stage 2's target: the fail panel, then the menu
		Emulator.waitPhase(game, 4);
		Emulator.waitScreen("MainMenu");
	}

	@Test
	public void aPartySitsOnlyAtAFreeTableWithEnoughSeats() throws Exception {
		arrive(1, 1);
		int big = seatGrid()[1][0];
		int line = bytes("seatCounts")[1];
		// Table 0 seats two, so the party of three or four is refused. It stays in line and stays
		// picked, so '5' alone then seats it at table 1.
		seat(1, '4');
		assertEquals(-1, bytes("tableAssignments")[0]);
		assertEquals(line, bytes("seatCounts")[1]);
		Emulator.press('5');
		assertEquals(big, bytes("tableAssignments")[1]);
		assertEquals(line - 1, bytes("seatCounts")[1]);

		arrive(0, 1);
		// Table 1 is taken, so the small party waits picked until '9' seats it at table 5.
		int small = seat(0, '5');
		assertEquals(big, bytes("tableAssignments")[1]);
		Emulator.press('9');
		assertEquals(small, bytes("tableAssignments")[5]);
	}

	@Test
	public void twoHandsCarryOrdersThroughTheCounterAndStreaksScoreMore() throws Exception {
		arrive(0, 3);
		int[] actors = { seat(0, '4'), seat(0, '5'), seat(0, '8') };
		for (int actor : actors) {
			readMenuNow(actor);
		}
		// Three orders are asked for, but both hands are full after tables 0 and 1, so the party
		// at table 4 still waits.
		Emulator.press('4');
		Emulator.press('5');
		Emulator.press('8');
		waiterAt(7);
		Emulator.frames(2);
		// both hands hold an order; the third party is still waiting; the second order made a streak
		assertArrayEquals(new byte[] { 0x10, 0x11 }, bytes("hand"));
		assertEquals(2, kind(actors[2]));
		// A second order in a row doubles: 20, then 40.
		assertEquals(20 + 40, Emulator.num(game, "score"));

		Emulator.press('1');
		Emulator.waitFor(() -> bytes("hand")[1] == 0, 10000);
		assertArrayEquals(new byte[] { -1, -1, -1, -1, -1, -1 }, bytes("orderQueue"));
		// No dish is ready within fifty frames. The dishes then come in the order they were handed
		// in, table 0 before table 1.
		Emulator.frames(50);
		assertArrayEquals(new byte[] { -1, -1, -1, -1, -1, -1 }, bytes("orderQueue"));
		Emulator.waitFor(() -> bytes("orderQueue")[1] == 1, 20000);
		assertEquals(0, bytes("orderQueue")[0]);
		// one dish a visit, oldest first
		Emulator.press('2');
		Emulator.waitFor(() -> bytes("hand")[0] == 0x20, 5000);
		assertEquals(0, bytes("hand")[1]);
		Emulator.press('2');
		Emulator.waitFor(() -> bytes("hand")[1] == 0x21, 5000);
		// serving breaks the streak of orders, and a second serving starts a new one
		Emulator.press('5');
		Emulator.waitFor(() -> bytes("hand")[1] == 0, 5000);
		// Serving table 1 after the orders scores 30, and serving table 0 next doubles to 60, for
		// 90 + 60 = 150.
		assertEquals(60 + 30, Emulator.num(game, "score"));
		Emulator.press('4');
		Emulator.waitFor(() -> bytes("hand")[0] == 0, 5000);
		assertEquals(90 + 60, Emulator.num(game, "score"));
	}

	@Test
	public void theCursorPicksSeatsAndSendsTheWaiter() throws Exception {
		arrive(0, 1);
		int actor = seatGrid()[0][0];
		assertEquals(0, Emulator.num(game, "cursorSlot"));
		// up wraps to the waiting rows; down from there wraps to the counter, then the tables
		Emulator.press(Emulator.UP);
		// From slot 0, UP wraps to slot 9 and SELECT picks row 0's party. Two DOWNs reach slot 3,
		// table 0, where SELECT seats the party; a second SELECT sends the waiter there.
		assertEquals(9, Emulator.num(game, "cursorSlot"));
		Emulator.press(Emulator.SELECT);
		assertTrue((Boolean) Emulator.get(game, "partyPicked"));
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.DOWN);
		assertEquals(3, Emulator.num(game, "cursorSlot"));
		Emulator.press(Emulator.SELECT);
		assertEquals(actor, bytes("tableAssignments")[0]);
		Emulator.press(Emulator.SELECT);
		waiterAt(3);
	}

	@Test
	public void patienceRunsOutInLineAndAtTheTable() throws Exception {
		arrive(0, 3);
		int first = seatGrid()[0][0];
		int second = seatGrid()[0][1];
		int third = seatGrid()[0][2];
		int line = bytes("seatCounts")[0];
		runOut(first, 0, () -> guest(first) == null);
		assertEquals(second, seatGrid()[0][0]);
		assertEquals(line - 1, bytes("seatCounts")[0]);
		// one behind the front leaves: the picked front party keeps its place
		Emulator.press(ROW_KEYS[0]);
		runOut(third, 0, () -> guest(third) == null);
		assertEquals(second, seatGrid()[0][0]);
		assertEquals(line - 2, bytes("seatCounts")[0]);

		// The row pick made before the third party left still holds, so '4' seats the second party
		// at table 0.
		Emulator.press('4');
		assertEquals(second, bytes("tableAssignments")[0]);
		readMenuNow(second);
		Emulator.press('4');
		Emulator.waitFor(() -> bytes("hand")[0] == 0x10, 5000);
		// the order in hand leaves with the party
		runOut(second, 0, () -> guest(second) == null);
		assertEquals(-1, bytes("tableAssignments")[0]);
		Emulator.frames(1);
		assertEquals(0, bytes("hand")[0]);
	}

	@Test
	public void theWaiterWalksAroundTheTables() throws Exception {
		Object waiter = Emulator.get(game, "waiterActor");
		Object[] tables = (Object[]) Emulator.get(game, "tables");
		short[] target = ((short[][]) Emulator.stat("RestaurantGame", "positions"))[7];
		Emulator.press('8');
		boolean sidestepped = false;
		long end = System.currentTimeMillis() + 10000;
		while (Emulator.num(waiter, "posX") != target[0] || Emulator.num(waiter, "posY") != target[1]) {
			assertTrue(System.currentTimeMillis() < end);
			// The waiter is taken as a 10 by 10 box at (posX + 6, posY + 24). Each table spans
			// posX to posX + anchorX and posY to posY + anchorY, and the test uses strict
			// rectangle overlap, sampled every 5 ms.
			int x = Emulator.num(waiter, "posX") + 6;
			int y = Emulator.num(waiter, "posY") + 24;
			sidestepped |= x - 6 > 16 && y - 24 == 20;
			for (int t = 0; t < 2; t++) {
				int tx = Emulator.num(tables[t], "posX");
				int ty = Emulator.num(tables[t], "posY");
				boolean overlap = x < tx + Emulator.num(tables[t], "anchorX") && tx < x + 10
						&& y < ty + Emulator.num(tables[t], "anchorY") && ty < y + 10;
				assertFalse("the waiter walked into table " + t + " at " + x + "," + y, overlap);
			}
			Thread.sleep(5);
		}
		assertTrue("the waiter stepped aside before going down", sidestepped);
	}
}
