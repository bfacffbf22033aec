/*
 * Unlocks pay points by driving a fresh SmsPayPrompt's own send loop. It then checks the game
 * rules each point gates: the halved skill cost, the level cap, tripled experience and gold, and a
 * repeatable gold point. fresh() builds a new prompt for every test so each point starts unpaid.
 * restore() puts back the static remainingMessages array, the screen state and the gold that
 * sending changes.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Pay points as the prompt's own send flow unlocks them, and the rules they gate. */
class PayRulesTest {
	GameMain g;
	SmsPayPrompt sp;
	byte[] found;
	byte screen;
	int gold;

	@BeforeEach
	void fresh() throws Exception {
		g = Game.main();
		// The reference is kept, not a copy; restore() puts this same array back after the new
		// prompt's sends.
		found = SmsPayPrompt.remainingMessages;
		screen = GameCanvas.screenState;
		gold = GameMain.gold;
		sp = new SmsPayPrompt(); // a launch: every point unpaid
	}

	@AfterEach
	void restore() {
		SmsPayPrompt.remainingMessages = found;
		GameCanvas.screenState = screen;
		GameMain.gold = gold;
	}

	/** Sends one message of the point of this type: the send key, then the prompt's frames. */
	void send(int type) throws Exception {
		// This selects the point's index and presses -6, which must start sending.
		sp.selectIndex(sp.replaceBytes(type));
		sp.handleKey(-6);
		assertTrue(sp.isSendingMessage);
		// Up to 2000 prompt frames run until sending ends; the queue count is zeroed each frame so
		// drawDialog never fills DrawQueue, and every tenth frame sleeps 1 ms.
		for (int k = 0; k < 2000 && sp.isSendingMessage; k++) {
			DrawQueue.queueCount = 0; // the frame's queue, flushed
			sp.drawDialog(null, 0, 0);
			Thread.sleep(k % 10 == 0 ? 1 : 0);
		}
		assertFalse(sp.isSendingMessage);
	}

	static int left(int type) {
		// The count is read through the canvas's menuHandler, not sp, because both index the same
		// static array.
		return SmsPayPrompt.remainingMessages[GameCanvas.menuHandler.replaceBytes(type)];
	}

	@Test
	void skillCostsHalveOnlyOnceEveryMessageOfPoint82IsSent() throws Exception {
		int i = sp.replaceBytes(82);
		assertEquals(82, SmsPayPrompt.messageTypes[i]);
		// n, the sends the point takes, is paymentAmounts over quantityTexts; it must exceed 1 so
		// the loop shows the rule waits for the last send.
		int n = SmsPayPrompt.paymentAmounts[i] / SmsPayPrompt.quantityTexts[i];
		assertTrue(n > 1);
		Fighter f = SlipTest.unit(g, 10);
		ActionData s = new ActionData(g);
		s.mode = 3;
		s.hpCost = 15;
		for (int m = 0; m < n; m++) {
			assertEquals(n - m, left(82));
			// f has 10 hp and the skill costs 15 hp, so casting is refused until every message is
			// sent; after that the cost is 15 / 2 = 7, leaving 3 hp.
			assertFalse(g.canCastSkill(f, s, true));
			send(82);
		}
		assertEquals(0, left(82));
		assertTrue(g.canCastSkill(f, s, true));
		g.applySkillCost(f, s);
		assertEquals(3, f.hp);
	}

	@Test
	void skillModesGateTheFieldAndTheBattleAndCostsMustBeCovered() throws Exception {
		Fighter f = SlipTest.unit(g, 10);
		f.energy = 20;
		ActionData s = new ActionData(g);
		s.energyCost = 20;
		// By this table, bit 0 of mode allows the field and bit 1 the battle: mode 0 allows
		// neither, 1 the field, 2 the battle, 3 both.
		boolean[][] may = { { false, false }, { true, false }, { false, true }, { true, true } };
		for (byte mode = 0; mode < 4; mode++) {
			s.mode = mode;
			assertEquals(may[mode][0], g.canCastSkill(f, s, false), "mode " + mode + " field");
			assertEquals(may[mode][1], g.canCastSkill(f, s, true), "mode " + mode + " battle");
		}
		// Energy 19 against a cost of 20 is refused even in mode 3, which allows the battle.
		f.energy = 19;
		assertFalse(g.canCastSkill(f, s, true));
	}

	@Test
	void theLevelCapIs12UntilPoint20IsPaidThen35() throws Exception {
		byte cap = Fighter.levelCap;
		int phase = g.phase;
		try {
			// With phase 1, runLoadStep sets levelCap from the point's state; the point takes two
			// sends, and the cap stays 12 after only the first.
			g.phase = 1;
			g.runLoadStep();
			assertEquals(12, Fighter.levelCap);
			send(20);
			g.phase = 1;
			g.runLoadStep();
			assertEquals(12, Fighter.levelCap);
			send(20);
			g.phase = 1;
			g.runLoadStep();
			assertEquals(35, Fighter.levelCap);
		} finally {
			g.phase = phase;
			Fighter.levelCap = cap;
		}
	}

	@Test
	void expAndGoldTripleWhileTheirPointsArePaidAndOnlyLivingAlliesGainExp() throws Exception {
		Fighter[] party = GameMain.fighters;
		short total = BattleController.totalExp;
		try {
			BattleController bc = new BattleController(g);
			Fighter a = SlipTest.unit(g, 10), dead = SlipTest.unit(g, 0), e = SlipTest.unit(g, 0);
			GameMain.fighters = new Fighter[] { a };
			e.exp = 10;
			e.gold = 7;
			bc.allies = new Fighter[] { a, dead };
			bc.enemies = new Fighter[] { e };
			// phaseStep is reset before each grantRewards call so both calls begin alike.
			BattleController.phaseStep = 0;
			Game.call(bc, "grantRewards");
			// With nothing paid, gold rises by 7 and only the living ally gets the 10 exp; the
			// ally at 0 hp gets none.
			assertEquals(gold + 7, GameMain.gold);
			assertEquals(10, a.exp);
			assertEquals(0, dead.exp);
			// Two sends each of points 0 and 1 pay both; the second call then gives 7 * 3 = 21
			// gold and 10 * 3 = 30 exp.
			for (int m = 0; m < 2; m++) { send(0); send(1); }
			BattleController.phaseStep = 0;
			Game.call(bc, "grantRewards");
			assertEquals(gold + 7 + 21, GameMain.gold);
			assertEquals(10 + 30, a.exp);
		} finally {
			GameMain.fighters = party;
			BattleController.totalExp = total;
			BattleController.phaseStep = 0;
		}
	}

	@Test
	void aRepeatablePointGrantsItsRewardAndGetsItsCountBack() throws Exception {
		int i = sp.replaceBytes(6);
		assertNotEquals(0, SmsPayPrompt.unitQuantities[i]);
		int n = SmsPayPrompt.paymentAmounts[i] / SmsPayPrompt.quantityTexts[i];
		// After n sends gold is up 50000, and the count is back at n instead of 0.
		for (int m = 0; m < n; m++) send(6);
		assertEquals(gold + 50000, GameMain.gold);
		assertEquals(n, left(6));
		assertTrue(SmsPayPrompt.isServerConnected(i));
	}
}
