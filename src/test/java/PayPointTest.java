/*
 * Exercises the pay-point list (screen 98) and its send prompt (screen 99) through key presses. It
 * checks cursor paging, cancel paths, the per-point remainingMessages counts and the rewards.
 * Tests that send copy remainingMessages first and hand the copy to Game.restorePay in finally.
 * The counts are static and outlive Game.restart, which the saving test relies on.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The pay-point list and prompt: paging, cancel, sending, rewards, and their saved state. */
class PayPointTest {
	@Test
	void listPagesThroughThePointsAndPromptCancelsBackToIt() throws Exception {
		Game.newGame();
		byte[] found = SmsPayPrompt.remainingMessages.clone();
		// From the field, -7 opens the list of 15 points.
		Game.key(-7);
		assertEquals(98, GameCanvas.screenState);
		int n = SmsPayPrompt.packageTitles.length;
		assertEquals(15, n);
		// Up from entry 0 wraps to the last entry, 14, and down from there wraps back to 0.
		Game.key(-1);
		assertEquals(n - 1, GameCanvas.instance.cursor, "up from the first point wraps to the last page");
		Game.key(-2);
		assertEquals(0, GameCanvas.instance.cursor);
		// Thirteen downs from 0 reach entry 13, the first row past a page of 13.
		for (int i = 0; i < 13; i++) Game.key(-2);
		assertEquals(13, GameCanvas.instance.cursor, "past the first page of 13 rows");
		// Ten ups from 13 land on entry 3, and OK opens a prompt whose message type is 3.
		for (int i = 0; i < 10; i++) Game.key(-1);
		Game.key(-5);
		assertEquals(99, GameCanvas.screenState);
		assertEquals(3, SmsPayPrompt.messageTypes[SmsPayPrompt.currentTypeIndex]);
		Game.key(-7);
		assertEquals(98, GameCanvas.screenState, "cancel goes back to the list");
		assertArrayEquals(found, SmsPayPrompt.remainingMessages, "nothing sent");
		Game.key(-7);
		assertEquals(7, GameCanvas.screenState);
	}

	@Test
	void sendingUnlocksAnytimeSavingWhichSurvivesARestart() throws Exception {
		Game.newGame();
		byte[] found = SmsPayPrompt.remainingMessages.clone();
		// The index returned for type 3 is the one remainingMessages and currentTypeIndex use;
		// isServerConnected is true while the point is still locked, as the assertion message
		// reads.
		int save = GameCanvas.menuHandler.replaceBytes(3);
		try {
			assertTrue(SmsPayPrompt.isServerConnected(save), "随时存档 starts locked");
			Game.menu("保存");
			assertEquals(99, GameCanvas.screenState, "locked: the menu's save asks for the point");
			assertEquals(save, SmsPayPrompt.currentTypeIndex);
			// Each Game.send sends one message; this point starts at 2, so the count goes 2, 1, 0.
			Game.send();
			assertEquals(99, GameCanvas.screenState, "two messages: one more to go");
			assertEquals(1, SmsPayPrompt.remainingMessages[save]);
			Game.send();
			assertEquals(0, SmsPayPrompt.remainingMessages[save]);
			assertEquals(98, GameCanvas.screenState);
			// The last message closes the prompt, returns to the list and sets the single reward
			// line.
			assertArrayEquals(new String[] { "您可以随时保存" }, GameCanvas.rewardLines);
			Game.key(-7);
			assertEquals(7, GameCanvas.screenState);

			Game.menu("保存");
			// Once unlocked, the menu's save goes to state 2 and saves in place instead of opening
			// the prompt.
			assertEquals(2, GameCanvas.screenState, "unlocked: the menu saves in place");
			assertEquals("进度已保存", Game.toast());

			Game.restart();
			// A false result after Game.restart shows the unlock was stored.
			assertFalse(SmsPayPrompt.isServerConnected(save), "still unlocked after the restart");
		} finally {
			Game.restorePay(found);
		}
	}

	@Test
	void goldPointGivesFiftyThousandAndStaysRepeatable() throws Exception {
		Game.newGame();
		byte[] found = SmsPayPrompt.remainingMessages.clone();
		try {
			// This opens the list on point 6, the gold point, and OK opens its prompt.
			Game.payList(6);
			Game.key(-5);
			assertEquals(99, GameCanvas.screenState);
			Game.sendUntilClosed();
			assertEquals(98, GameCanvas.screenState);
			assertEquals(50000, GameMain.gold);
			// A repeatable point's count is refilled after it pays, so it reads as locked again
			// and can be bought again.
			assertTrue(SmsPayPrompt.isServerConnected(SmsPayPrompt.currentTypeIndex), "repeatable: its messages are back");
		} finally {
			Game.restorePay(found);
		}
	}

	@Test
	void lockedRunPointOpensItsPromptInsteadOfRunning() throws Exception {
		Game.newGame();
		assertTrue(SmsPayPrompt.isServerConnected(GameCanvas.menuHandler.replaceBytes(4)));
		boolean running = GameMain.runMode;
		// Key code 55 is the run key; while point 4 is locked it opens that point's prompt and
		// runMode keeps its value.
		Game.key(55);
		assertEquals(99, GameCanvas.screenState);
		assertEquals(4, SmsPayPrompt.messageTypes[SmsPayPrompt.currentTypeIndex]);
		assertEquals(running, GameMain.runMode, "no run toggle while locked");
		Game.key(-7);
		assertEquals(98, GameCanvas.screenState);
	}

	@Test
	void suitPointGivesItsThreePieces() throws Exception {
		Game.newGame();
		byte[] found = SmsPayPrompt.remainingMessages.clone();
		try {
			Game.payList(30);
			Game.key(-5);
			Game.sendUntilClosed();
			assertEquals(98, GameCanvas.screenState);
			assertArrayEquals(new String[] { "获得罗刹套装" }, GameCanvas.rewardLines);
			// The suit reward adds one kind-0 row each for ids 50, 51 and 52.
			for (int id = 50; id <= 52; id++) assertEquals(1, Game.count(0, id), "equipment " + id);
		} finally {
			Game.restorePay(found);
		}
	}
}
