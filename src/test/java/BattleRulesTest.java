/*
 * Checks the battle rules one at a time on hand-built fighters, outside any running battle. The
 * first test equips a fighter from a made-up equipment table and stat row and reads the stats that
 * updateStats derives. The second test feeds one action through applyActionEffects once per action
 * type, and then as a critical, against a huge defence and as a miss. The third test clamps stats
 * through adjustStats and checks that applyActionStatus skips an immune target. Each test swaps in
 * its own static tables and puts the old ones back in a finally block, because every test class
 * shares the one game in the JVM.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Stats from equipment, the damage and heal formulas, escape and the battle rewards. */
class BattleRulesTest {
	/**
	 * Builds an equipment entry with the given attack and defence bonuses, effect 1 with its
	 * value, and effect 2 with no value. In this test, id 7 with value v1 shows up as
	 * physDamageBonus, and id 14 makes escape certain.
	 */
	static BuffTable equip(GameMain g, int atk, int def, int id1, int v1, int id2) {
		BuffTable b = new BuffTable(g);
		b.physAttackBonus = (short) atk;
		b.physDefenseBonus = (short) def;
		b.effect1Id = (byte) id1;
		b.effect1Value = (byte) v1;
		b.effect2Id = (byte) id2;
		return b;
	}

	@Test
	void activeEquipmentAddsItsBonusesOnceAndEscapeEquipmentMakesEscapeCertain() throws Exception {
		GameMain g = Game.main();
		BuffTable[] table = GameMain.equipTable;
		short[][] rows = SpriteData.fighterStats;
		Fighter[] party = GameMain.fighters;
		try {
			// Entry 0 is the one worn: +10 attack and +4 defence, damage bonus 20 and escape
			// effect 14. Entry 1's 1000s must never appear, because the asserted 70 and 34 leave
			// no room for them.
			GameMain.equipTable = new BuffTable[] { equip(g, 10, 4, 7, 20, 14), equip(g, 1000, 1000, 7, 100, 0) };
			SpriteData.fighterStats = new short[][] { { 0, 1, 100, 50, 0, 60, 30, 40, 20, 5, 5, 9 } };
			Fighter f = new Fighter(g);
			GameMain.fighters = new Fighter[] { f };
			f.status = new short[8][2];
			// Row 0, column 0 holds 1, which selects entry 0. The stray 1 at row 1, column 2 must
			// add nothing.
			f.equipment = new byte[][] { { 1, 0, 0 }, { 0, 0, 1 }, { 0, 0, 0 } };
			// Called twice so the asserts prove that a second update does not add the bonuses
			// again: 60 + 10 = 70, not 80.
			f.updateStats();
			f.updateStats();
			assertEquals(70, f.physAttack);
			assertEquals(34, f.physDefense);
			assertEquals(20, f.physDamageBonus);
			assertEquals(100, f.escapeChance);
			// attack power: 70 * (100 + row 5 strength 0 + damage bonus 20) / 100
			assertEquals(84, new BattleController(g).calcPhysicalAttack(f));
			// With escapeChance 100, fifty rolls in a row must all succeed.
			for (int i = 0; i < 50; i++) assertTrue(DrawQueue.rollChance(f.escapeChance));
			// Taking the item off drops attack back to the row's 60, clears the damage bonus and
			// returns escape to 55.
			f.equipment[0][0] = 0;
			f.updateStats();
			assertEquals(60, f.physAttack);
			assertEquals(0, f.physDamageBonus);
			assertEquals(55, f.escapeChance);
		} finally {
			GameMain.equipTable = table;
			SpriteData.fighterStats = rows;
			GameMain.fighters = party;
		}
	}

	@Test
	void eachActionTypeTakesItsOwnFormulaAndStats() throws Exception {
		GameMain g = Game.main();
		BattleController bc = new BattleController(g);
		Fighter o = SlipTest.unit(g, 100), t = SlipTest.unit(g, 500);
		o.physAttack = 60; o.status[5][1] = 10; o.physDamageBonus = 20; // attack 78
		o.magicAttack = 80; o.magicDamageBonus = 25; // magic 100
		t.physDefense = 40; t.physAbsorb = 10; t.status[6][1] = 10; // defence 40, absorb 20%
		t.magicDefense = 60; t.magicAbsorb = 20; // magic defence 60, absorb 20%
		ActionData a = new ActionData(g);
		a.values = new short[] { 150, 0 };
		t.damages = new short[2];
		// Type 0 passes the action's first value (150) through unchanged. Types 1 and 2 give the
		// same physical result (69), type 3 uses the magic stats (84), and type 4 gives 750 from
		// the same value.
		int[][] expect = { { 150, 0 }, { 69, 0 }, { 69, 0 }, { 84, 0 }, { 750, 0 } };
		for (byte type = 0; type <= 4; type++) {
			a.actionType = type;
			Game.call(bc, "applyActionEffects", o, t, a);
			assertArrayEquals(new short[] { (short) expect[type][0], 0 }, t.damages, "type " + type);
		}
		o.isCritical = true; // a critical doubles after the truncating steps
		a.actionType = 2;
		Game.call(bc, "applyActionEffects", o, t, a);
		// 69 doubled is 138.
		assertEquals(138, t.damages[0]);
		// 400 is more than twice the attack of 78, which is 156, yet the damage still floors at 1.
		t.physDefense = 400; // defence past twice the attack still hurts by 1
		Game.call(bc, "applyActionEffects", o, t, a);
		assertEquals(1, t.damages[0]);
		// When the target is not hit, even type 4 deals 0.
		t.isHit = false;
		a.actionType = 4;
		Game.call(bc, "applyActionEffects", o, t, a);
		assertEquals(0, t.damages[0]);
	}

	@Test
	void levelStepsClampStatsWithoutWrappingAndAStatusActionSkipsOnlyTheTargetsItFails() throws Exception {
		GameMain g = Game.main();
		Fighter[] party = GameMain.fighters;
		byte[] members = GameMain.party;
		try {
			// Two party members at levels 20 and 2 give the average level that adjustStats steps
			// against.
			Fighter f = SlipTest.unit(g, 100), low = SlipTest.unit(g, 100);
			f.level = 20; low.level = 2; // average 11: step 5
			GameMain.fighters = new Fighter[] { f, low };
			GameMain.party = new byte[] { 0, 1 };
			// Crit chance 80 and speed 100 are pushed past 100, and dodge 120 starts above it. All
			// three must end at exactly 100, not wrap around through the byte or short range.
			f.critChance = 80; f.speed = 100; f.dodgeChance = 120;
			f.adjustStats();
			assertEquals(100, f.critChance);
			assertEquals(100, f.speed);
			assertEquals(100, f.dodgeChance);
		} finally {
			GameMain.fighters = party;
			GameMain.party = members;
		}
		BattleController bc = new BattleController(g);
		ActionData a = new ActionData(g);
		// A certain status action that writes value 7 for 3 turns into status slot 2.
		a.statIndex = 2; a.chance = 100; a.value = 7; a.turns = 3;
		// The controller reads the action from its private field, so it is set by reflection.
		Game.set(bc, "action", a);
		Fighter[] t = { SlipTest.unit(g, 90), SlipTest.unit(g, 90), SlipTest.unit(g, 90) };
		t[0].poisonImmune = true; // immune to status 2
		// The cast passes the array as the single argument rather than spreading it across the
		// varargs.
		Game.call(bc, "applyActionStatus", (Object) t);
		assertEquals(0, t[0].status[2][0]);
		assertArrayEquals(new short[] { 7, 3 }, t[1].status[2]);
		assertArrayEquals(new short[] { 7, 3 }, t[2].status[2]);
	}
}
