/*
 * Plays whole menu and save flows through the Game helper's key presses. Each test starts a new
 * game, seeds inventory rows with mergeRow, and checks the hero, inventory counts, toast text and
 * screen state that follow. The save test writes at a stele, restarts, and reads the start list
 * and the Continue result. The music test follows MusicPlayer's trackId from field to dungeon to
 * battle and back.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The field menu's items and equipment, the stele's save with Continue after a restart, the music. */
class MenuAndSaveTest {
	@Test
	void fieldMenuUsesAnItemOnTheHero() throws Exception {
		Game.newGame();
		Fighter hero = GameMain.fighters[0];
		hero.hp = 50;
		// The row is [count 1, kind 1, id 0]: a single item, so using it empties the pack.
		GameMain.mergeRow(new byte[] { 1, 1, 0 }, GameMain.slotRows);
		Game.menu("物品");
		// Two OK presses use the item on the hero, so hp goes from 50 to 110.
		Game.keys(-5, -5);
		assertEquals(110, hero.hp, "止血草 heals 60");
		assertEquals(0, Game.count(1, 0));
		assertEquals("使用了止血草", Game.toast());
		// A menuMode of 0 after the last item is used shows the empty pack closed itself.
		assertEquals(0, GameCanvas.instance.menuMode, "the emptied pack closes");
		Game.key(-7);
		assertEquals(7, GameCanvas.screenState);
	}

	@Test
	void fieldMenuChangesTheHerosWeapon() throws Exception {
		Game.newGame();
		Fighter hero = GameMain.fighters[0];
		assertEquals(6, hero.equipment[0][2], "家传古剑 at the start");
		int attack = hero.physAttack;
		// This adds one kind-0 row with id 1, the weapon to switch to.
		GameMain.mergeRow(new byte[] { 1, 0, 1 }, GameMain.slotRows);
		Game.menu("装备");
		// OK, down, OK equips it: attack rises by 5, the old id 6 returns to the rows, and id 1
		// leaves them.
		Game.keys(-5, -2, -5);
		assertEquals(1, hero.equipment[0][2], "青钢剑 in the weapon slot");
		assertEquals(attack + 5, hero.physAttack, "attack 10 becomes 15");
		assertEquals(1, Game.count(0, 6), "the old sword back in the inventory");
		assertEquals(0, Game.count(0, 1));
		Game.keys(-7, -7);
		assertEquals(7, GameCanvas.screenState);
	}

	@Test
	void steleSavesAndContinueRestoresAfterARestart() throws Exception {
		Game.newGame();
		GameMain.gold = 321;
		GameMain.mergeRow(new byte[] { 4, 1, 2 }, GameMain.slotRows);
		// This opens the pay list with -7, moves down twice and closes it, leaving the shared
		// cursor at 2 before the stele is used.
		Game.keys(-7, -2, -2, -7);
		assertEquals(2, GameCanvas.instance.cursor, "the pay list left on its third point");
		// The stele stands at (192, 128); state 11 is its prompt, and OK saves and returns to the
		// field, state 7.
		Game.talkTo(192, 128);
		assertEquals(11, GameCanvas.screenState);
		Game.key(-5);
		assertEquals(7, GameCanvas.screenState);
		assertEquals("进度已保存", Game.toast());

		Game.restart();
		// After the restart the start list includes Continue, and gold holds the launch value
		// until Continue loads the save.
		assertArrayEquals(new String[] { "新游戏", "继续游戏", "帮助", "退出" }, GameCanvas.instance.titleItems());
		assertEquals(12345, GameMain.gold);
		// Down then OK picks Continue; the wait holds until the field is up with more than six
		// NPCs, bounded by 400 of Game.until's steps.
		Game.keys(-2, -5);
		assertTrue(Game.until(() -> GameCanvas.screenState == 7 && GameMain.npcs != null && GameMain.npcs.length > 6, 400));
		assertEquals(53, GameMain.sceneId);
		assertEquals(192, Game.hero().spawnX);
		assertEquals(144, Game.hero().spawnY);
		assertEquals(321, GameMain.gold);
		assertEquals(4, Game.count(1, 2));
	}

	@Test
	void musicPlaysTheSceneTrackOnTheFieldAndTrackFourInBattle() throws Exception {
		// Releasing the player first means the trackId read next comes from this new game's scene.
		MusicPlayer.releasePlayer();
		Game.newGame();
		assertEquals(1, Game.get(MusicPlayer.class, "trackId"), "scene 53's BGM 1");
		Game.lead(6);
		Game.toDungeon();
		assertEquals(2, Game.get(MusicPlayer.class, "trackId"), "scene 23's BGM 2");
		Game.meetEnemy();
		assertEquals(4, Game.get(MusicPlayer.class, "trackId"), "the battle track");
		assertTrue(Game.autoUntilOver(3000));
		assertTrue(Game.untilScreen(7, 300));
		assertEquals(2, Game.get(MusicPlayer.class, "trackId"), "back to the field's track");
		MusicPlayer.playTrack(99, -1);
		// An unknown track id leaves trackId at -1 rather than keeping the old track.
		assertEquals(-1, Game.get(MusicPlayer.class, "trackId"), "no such track: none plays");
		MusicPlayer.setVolume(50);
	}
}
