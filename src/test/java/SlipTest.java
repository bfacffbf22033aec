/*
 * Checks single battle, script and object-update behaviours by building minimal fighters with
 * unit(). Controller internals are driven through Game.set and Game.call. Each test saves the
 * GameMain and StageMap statics it swaps and restores them in finally.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The slips mended in e7187e4 and after: each test fails on the code before it. */
class SlipTest {
	/**
	 * This fills only what these tests' battle code reads: equal hp and maxHp, an 8 by 2 status
	 * table, one damage slot, and isHit true so actions count as landing.
	 */
	static Fighter unit(GameMain g, int hp) {
		Fighter f = new Fighter(g);
		f.hp = f.maxHp = hp;
		f.status = new short[8][2];
		f.damages = new short[1];
		f.isHit = true;
		return f;
	}

	@Test
	void usingAnItemInBattleConsumesOneFromItsRow() throws Exception {
		GameMain g = Game.main();
		byte[][] rows = GameMain.slotRows;
		short sx = GameMain.spawnX;
		try {
			GameMain.slotRows = new byte[48][3];
			GameMain.slotRows[2] = new byte[] { 3, 1, 5 };
			BattleController bc = new BattleController(g);
			bc.allies = new Fighter[] { unit(g, 50) };
			bc.enemies = new Fighter[] { unit(g, 50) };
			// packRows maps grid position to inventory row: grid 1 is row 2, which holds 3 of item
			// 5.
			bc.view.packRows = new byte[] { 0, 2 };
			bc.view.gridIndex = 1;
			bc.state = 7; // STATE_ITEM: choose the item, then the target
			// Moving to state 4 from state 7 with actionKind 1 and then pressing -6 uses the item,
			// dropping its row to 2 and reaching state 9.
			bc.setState((byte) 4);
			Game.set(bc, "actionKind", (byte) 1);
			bc.handleKey(-6);
			assertArrayEquals(new byte[] { 2, 1, 5 }, GameMain.slotRows[2]);
			// The hero's spawnX must be left as it was.
			assertEquals(sx, GameMain.spawnX);
			assertEquals(9, bc.state); // STATE_USE
		} finally {
			GameMain.slotRows = rows;
			GameMain.spawnX = sx;
		}
	}

	@Test
	void theFirstHitOfAMultiTargetActionCreditsEveryTarget() throws Exception {
		GameMain g = Game.main();
		BattleController bc = new BattleController(g);
		ActionData a = new ActionData(g);
		a.frames = new byte[] { 0 };
		a.values = new short[] { 0 };
		a.actionType = 1;
		Game.set(bc, "action", a);
		Fighter[] t = { unit(g, 90), unit(g, 90), unit(g, 90) };
		t[1].isHit = false; // a miss: no gauge for it, none for the attacker from it
		Game.set(bc, "targets", t);
		Fighter c = unit(g, 90);
		Game.call(bc, "applyActionFrame", c);
		// Each hit target gains 3 gauge and the caster c gains 10; the missed target gains
		// nothing.
		assertEquals(3, t[0].gauge);
		assertEquals(0, t[1].gauge);
		assertEquals(3, t[2].gauge);
		assertEquals(10, c.gauge);
	}

	@Test
	void changeFrequencySetsTheNpcFrameDurationNotItsSpeed() throws Exception {
		GameMain g = Game.main();
		Npc[] npcs = GameMain.npcs;
		try {
			Npc n = Game.npc(g, 100, 100);
			GameMain.npcs = new Npc[] { n, Game.npc(g, 0, 0) };
			// frameDelay is read first to show changeFrequency 0,2 sets frameDuration from
			// FRAME_DURATION_TABLE[2] and leaves frameDelay alone.
			int delay = n.frameDelay;
			new EventScript(new String[] { "event test", "1. changeFrequency 0,2" }).advance();
			assertEquals(Npc.FRAME_DURATION_TABLE[2], n.frameDuration);
			assertEquals(delay, n.frameDelay);
		} finally {
			GameMain.npcs = npcs;
		}
	}

	@Test
	void aRaisedObjectTouchingOnlyTheHerosTopLeftCornerStaysRaised() throws Exception {
		GameMain g = Game.main();
		Npc[] npcs = GameMain.npcs;
		short[][] objects = StageMap.objects;
		byte cur = GameMain.currentFighter;
		try {
			GameMain.npcs = new Npc[] { Game.npc(g, 100, 100) };
			GameMain.currentFighter = 0;
			// box x 90..105, y 75..89: holds (101, 85) only of the probes (101|115, 85|99)
			StageMap.objects = new short[][] { { 1, 90, 90, 0, 1, 1 } };
			// Touching one probe keeps field 4 at 1; an object far away at (20, 20) gets lowered
			// to 0.
			GameMain.gameView.updateObjects();
			assertEquals(1, StageMap.objects[0][4]);
			StageMap.objects = new short[][] { { 1, 20, 20, 0, 1, 1 } };
			GameMain.gameView.updateObjects();
			assertEquals(0, StageMap.objects[0][4]);
			// at index 1, a box x 100..115, y 85..99 holding all four probes
			StageMap.objects = new short[][] { { 1, 20, 20, 0, 1, 1 }, { 1, 100, 100, 0, 1, 1 } };
			GameMain.gameView.updateObjects();
			assertEquals(1, StageMap.objects[1][4]);
		} finally {
			GameMain.npcs = npcs;
			StageMap.objects = objects;
			GameMain.currentFighter = cur;
		}
	}
}
