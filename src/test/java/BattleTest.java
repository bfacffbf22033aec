/*
 * Plays whole battles through the running game, using keys and frames from Game. One test wins the
 * scripted duel with an attack, a skill, an item and then auto battle. The others fight scene 23's
 * battle, win it on auto, escape from it, or lose it. Each test starts with newGame, so it begins
 * from the title screen whatever the previous test left behind. Screen 22 is the battle screen, 7
 * the field, 10 a dialog and 99 the pay prompt.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The trainer's scripted duel and scene 23's random battles: commands, auto, escape, defeat. */
class BattleTest {
	@Test
	void duelIsWonWithAttackSkillItemAndAuto() throws Exception {
		Game.newGame();
		Game.lead(6);
		// Adds a row of 2 of item 0 (kind 1), so that the item command has one to use. The row
		// layout is count, kind, id, as in Game.count.
		GameMain.mergeRow(new byte[] { 2, 1, 0 }, GameMain.slotRows);
		Game.talkTo(224, 128);
		assertEquals("来切磋一下！", GameCanvas.messageText);
		// Pages through the challenge dialog until the battle takes over.
		Game.okWhile(10, 5);
		assertTrue(Game.battleReady(300), () -> "screen " + GameCanvas.screenState + " state " + GameMain.controller.state + " msg " + GameCanvas.messageText);
		// Removes dodge so the attack below cannot miss and the hp drop is certain.
		Game.noDodge();
		Fighter hero = GameMain.controller.allies[0];

		int hp = Game.enemyHp();
		// OK twice takes the first command on the first target.
		Game.keys(-5, -5);
		assertTrue(Game.battleReady(600), () -> "screen " + GameCanvas.screenState + " state " + GameMain.controller.state + " hp " + hero.hp + " enemies " + Game.enemyHp());
		assertTrue(Game.enemyHp() < hp, "the attack hurts");

		int energy = hero.energy;
		// One right moves to the second command, then OK picks it, its first skill and the target.
		Game.keys(-4, -5, -5, -5);
		assertTrue(Game.battleReady(600));
		assertEquals(energy - 10, hero.energy, "回春术 costs 10 energy");

		// Two rights reach the third command. With the 2 items added above, using one leaves 1.
		Game.keys(-4, -4, -5, -5, -5);
		assertTrue(Game.battleReady(600));
		assertEquals(1, Game.count(1, 0), "one 止血草 used");

		assertTrue(Game.autoUntilOver(3000));
		assertEquals(1, BattleController.battleResult);
		// Waits for the trainer's closing line on the dialog screen, then pages past it back to
		// the field (screen 7).
		assertTrue(Game.until(() -> "好身手！".equals(GameCanvas.messageText) && GameCanvas.screenState == 10, 300));
		Game.okWhile(10, 5);
		assertEquals(7, GameCanvas.screenState);
		assertTrue(GameMain.gold >= 200, "the trainer's 200 and the enemies' gold");
	}

	@Test
	void randomBattleIsWonOnAuto() throws Exception {
		Game.newGame();
		Game.lead(6);
		Game.toDungeon();
		Game.meetEnemy();
		assertEquals(23, GameMain.sceneId);
		int exp = GameMain.fighters[0].exp;
		assertTrue(Game.autoUntilOver(3000));
		assertEquals(1, BattleController.battleResult);
		assertTrue(Game.untilScreen(7, 300), () -> "screen " + GameCanvas.screenState + " msg " + GameCanvas.messageText);
		assertTrue(GameMain.gold > 0, "enemies' gold");
		// Either check passes, since gaining a level may lower the exp value.
		assertTrue(GameMain.fighters[0].exp > exp || GameMain.fighters[0].level > 6, "enemies' exp");
	}

	@Test
	void escapeLeavesTheBattleWithTheEnemiesAlive() throws Exception {
		Game.newGame();
		Game.lead(6);
		Game.toDungeon();
		Game.meetEnemy();
		// An escape may fail, so the test tries up to 10 times. Each try waits until either the
		// battle screen closes or the next command prompt comes up.
		for (int i = 0; i < 10 && GameCanvas.screenState == 22; i++) {
			Game.keys(-4, -4, -4, -4, -5);
			// After four rights the controller's chosen action must be skill 21.
			assertSame(GameMain.skillTable[21], Game.get(GameMain.controller, "action"), "the fifth command is 逃跑");
			Game.until(() -> GameCanvas.screenState != 22 || Game.battleReady(1), 600);
		}
		assertTrue(Game.untilScreen(7, 300));
		assertEquals(23, GameMain.sceneId);
		assertTrue(Game.enemyHp() > 0, "not won: the enemies still stand");
		// Holds because a new game starts with no gold and a fled battle gives none.
		assertEquals(0, GameMain.gold, "no reward");
	}

	@Test
	void defeatOpensTheRevivePrompt() throws Exception {
		Game.newGame();
		Game.toDungeon();
		Game.meetEnemy();
		Fighter hero = GameMain.controller.allies[0];
		// With 1 hp, no energy and no dodge against enemies of 30000 hp, the battle can only end
		// in defeat.
		hero.hp = 1;
		hero.energy = 0;
		hero.dodgeChance = 0;
		for (Fighter f : GameMain.controller.enemies) f.hp = f.maxHp = 30000;
		assertTrue(Game.autoUntilOver(3000));
		assertEquals(99, GameCanvas.screenState);
		assertEquals(2, SmsPayPrompt.messageTypes[SmsPayPrompt.currentTypeIndex], "pay type 2: revive");
	}
}
