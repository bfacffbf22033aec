/*
 * Drives the game through the Game test helper and checks the static state it leaves behind. Each
 * test first starts a new game or opens the title screen. It then feeds key codes and frame ticks
 * and checks fields on GameCanvas and GameMain, such as screenState, cursor, messageText, gold,
 * party and the hero's spawn coordinates. That state and the save record store are shared across
 * tests, so each test resets what it relies on.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

/** The start screen, walking on scene 53, its npcs' actions and talking to its village chief. */
class TitleAndFieldTest {
	@Test
	void startScreenOffersContinueOnlyWhenASaveExists() throws Exception {
		Game.drive();
		// The existing save is read first so the finally block can put it back, because the menu
		// without a continue item needs the store deleted.
		byte[] saved = GameCanvas.readStore(GameCanvas.SAVE_STORE);
		try {
			if (saved != null) RecordStore.deleteRecordStore(GameCanvas.SAVE_STORE);
			Game.title();
			assertArrayEquals(new String[] { "新游戏", "帮助", "退出" }, GameCanvas.instance.titleItems());
			// Key -1 moves up, so from item 0 of three the cursor wraps to index 2, and -2 moves
			// it back down to 0.
			Game.key(-1);
			assertEquals(2, GameCanvas.instance.cursor, "up from the first item wraps to the last");
			Game.key(-2);
			assertEquals(0, GameCanvas.instance.cursor);

			// Any stored bytes make the continue item appear; with no earlier save, a one-byte
			// record is written instead.
			GameCanvas.writeStore(GameCanvas.SAVE_STORE, saved != null ? saved : new byte[] { 53 });
			Game.title();
			assertArrayEquals(new String[] { "新游戏", "继续游戏", "帮助", "退出" }, GameCanvas.instance.titleItems());
		} finally {
			// No save before the test means none is left after it.
			if (saved == null) RecordStore.deleteRecordStore(GameCanvas.SAVE_STORE);
			else GameCanvas.writeStore(GameCanvas.SAVE_STORE, saved);
		}
	}

	@Test
	void newGameOpensSceneFiftyThreeWithTheHeroAtHisStart() throws Exception {
		// Gold is set high first to show that newGame resets it to zero.
		GameMain.gold = 999;
		Game.newGame();
		assertEquals(7, GameCanvas.screenState);
		assertEquals("青石村", GameMain.gameView.mapName);
		assertEquals(160, Game.hero().spawnX);
		assertEquals(208, Game.hero().spawnY);
		assertEquals(0, GameMain.gold);
		assertArrayEquals(new byte[] { 0 }, GameMain.party);
	}

	@Test
	void heroWalksOneTileAndStopsWhenTheKeyIsReleased() throws Exception {
		Game.newGame();
		// Key -3 moves the hero one 16-pixel tile left, from 160 to 144.
		Game.step(-3);
		assertEquals(144, Game.hero().spawnX);
		Game.frames(30);
		assertEquals(144, Game.hero().spawnX, "released key: no further step");
		assertEquals(208, Game.hero().spawnY);
	}

	@Test
	void heroDoesNotEnterABlockedTile() throws Exception {
		Game.newGame();
		// (160, 144) is the tile just below the smith, so a step up with -1 cannot be taken.
		Game.walkTo(160, 144);
		Game.step(-1);
		assertEquals(144, Game.hero().spawnY, "the smith at (160, 128) blocks the way");
		Game.walkTo(16, 144);
		Game.step(-3);
		assertEquals(16, Game.hero().spawnX, "the wall at x 0 blocks the way");
	}

	@Test
	void eastExitLeadsIntoTheDungeon() throws Exception {
		Game.newGame();
		Game.walkTo(288, 176);
		Game.step(-4);
		// Waits up to 400 ticks for the scene change to end, that is, screen 15 left, sceneId 23
		// set and its npcs loaded.
		assertTrue(Game.until(() -> GameCanvas.screenState != 15 && GameMain.sceneId == 23 && GameMain.npcs != null, 400));
		assertEquals("地牢", GameMain.gameView.mapName);
		assertEquals(32, Game.hero().spawnX);
		assertEquals(176, Game.hero().spawnY);
	}

	@Test
	void chiefsGiftDependsOnTheChoiceAndGivesItemsAndGold() throws Exception {
		Game.newGame();
		Game.talkTo(96, 128);
		assertEquals(10, GameCanvas.screenState);
		assertEquals("要收下这份礼物吗？", GameCanvas.messageText);
		// Confirms through the chief's message until the choice screen 50 opens.
		Game.okWhile(10, 5);
		assertEquals(50, GameCanvas.screenState);
		// -4 then -5 picks the second choice, which declines, so gold and item count(1, 0) stay 0.
		Game.key(-4);
		Game.key(-5);
		Game.frames(3);
		assertEquals("改主意了再来。", GameCanvas.messageText, "the second choice declines");
		Game.okWhile(10, 5);
		assertEquals(7, GameCanvas.screenState);
		assertEquals(0, GameMain.gold);
		assertEquals(0, Game.count(1, 0));

		// Talking again reopens the same question, and -5 on the first choice accepts: gold
		// becomes 500 and count(1, 0) becomes 3.
		Game.key(-5);
		Game.frames(3);
		Game.okWhile(10, 5);
		assertEquals(50, GameCanvas.screenState);
		Game.key(-5);
		Game.frames(3);
		assertEquals("多谢村长！", GameCanvas.messageText);
		Game.okWhile(10, 5);
		assertEquals(7, GameCanvas.screenState);
		assertEquals(500, GameMain.gold);
		assertEquals(3, Game.count(1, 0), "three 止血草");
	}

	@Test
	void aScriptsGameOverEndsAtTheStartScreen() throws Exception {
		Game.newGame();
		// Serves a scene 100 whose single common event runs gameOver.
		Game.resource("scene/100.txt", ("scene\nid 100\ndat m9\nendScene\nnpc 0\nscriptVar null\nattrib 0,112,592,0,16,1\ndefaultPos 0\nendNpc\n"
				+ "event end\ntype commonEvent\nid 200\ncondition null\nkeyOK false\n1. gameOver\nendEvent\n").getBytes("UTF-8"));
		GameMain.startScene(100);
		assertTrue(Game.untilScreen(1, 400), () -> "screen " + GameCanvas.screenState);
		// Twenty more frames show that the start screen is not left again.
		Game.frames(20);
		assertEquals(1, GameCanvas.screenState, "the start screen stays");
		assertEquals(0, GameCanvas.instance.cursor);
	}

	@Test
	void everySceneLoadsWithItsMapThroughTheGamesOwnStart() throws Exception {
		Game.newGame();
		String[] names = { "青石村", "地牢", "教堂" };
		int[] ids = { 53, 23, 9 };
		for (int i = 0; i < ids.length; i++) {
			GameMain.startScene(ids[i]);
			assertTrue(Game.untilScreen(7, 400), "scene " + ids[i] + " reaches the field");
			assertEquals(names[i], GameMain.gameView.mapName);
			// enemyIds must be null for every scene except 23.
			assertTrue(GameMain.gameView.enemyIds == null == (ids[i] != 23), "only the dungeon lists enemies");
		}
	}

	@Test
	void anActionWithoutAnAnimationRowPlaysOnTheLengthOfTheStandRow() throws Exception {
		GameMain g = Game.main();
		Npc n = Game.npc(g, 96, 96);
		byte[][][] rows = SpriteData.frameData[n.spriteType];
		try {
			// Gives this sprite type eight empty rows apart from a two-frame stand row, so
			// ANIM_FLY has no row of its own.
			SpriteData.frameData[n.spriteType] = new byte[8][][];
			SpriteData.frameData[n.spriteType][Npc.ANIM_STAND] = new byte[][] { { 0, 0, 1, 0, 0, 0 }, { 1, 0, 1, 0, 0, 0 } };
			n.setAction(Npc.ANIM_FLY);
			// After three updates the npc keeps ANIM_FLY, and frame index 1 lies within the stand
			// row's two frames.
			for (int i = 0; i < 3; i++) n.update();
			assertEquals(Npc.ANIM_FLY, n.state);
			assertEquals(1, n.frameIndex);
		} finally {
			// Restores the shared table so that other tests see the real rows.
			SpriteData.frameData[n.spriteType] = rows;
		}
	}
}
