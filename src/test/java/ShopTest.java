/*
 * Buys and sells on scene 53 by talking to the merchant at (128, 128) and the smith at (160, 128).
 * It then checks gold, inventory counts, toasts and screen states. The states are 50 for the
 * buy-or-sell choice, 38 for the item shop, 36 for the equipment shop, 34 for the sell list and 7
 * for the field.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The merchant's item shop and sell list, and the smith's equipment shop on scene 53. */
class ShopTest {
	/** Talks to the merchant and picks choice (0 buy, 1 sell). */
	private static void merchant(int choice) {
		Game.talkTo(128, 128);
		Game.okWhile(10, 5);
		assertEquals(50, GameCanvas.screenState);
		// The talk must end on the choice at screen 50; -4 moves from buy to sell.
		if (choice == 1) Game.key(-4);
		Game.key(-5);
		Game.frames(3);
	}

	/** In an open shop: moves to row, OK, confirms, and runs the purchase frame. */
	private static void buy(int row) {
		for (int i = 0; i < row; i++) Game.key(-2);
		Game.key(-5);
		// The first OK only raises shopConfirm, and the second OK buys.
		assertTrue(GameCanvas.instance.shopConfirm);
		Game.key(-5);
		Game.frames(2);
	}

	@Test
	void buysInTheItemShopAndTheEquipmentShop() throws Exception {
		Game.newGame();
		GameMain.gold = 500;
		merchant(0);
		assertEquals(38, GameCanvas.screenState);
		buy(1);
		assertEquals(450, GameMain.gold, "金创药 costs 50");
		assertEquals(1, Game.count(1, 1));
		Game.key(-7);
		assertEquals(7, GameCanvas.screenState);

		Game.talkTo(160, 128);
		Game.okWhile(10, 5);
		assertEquals(36, GameCanvas.screenState);
		buy(0);
		assertEquals(370, GameMain.gold, "铁剑 costs 80");
		assertEquals(1, Game.count(0, 0));
		Game.key(-7);
		assertEquals(7, GameCanvas.screenState);
	}

	@Test
	void sellsAnInventoryRowForHalfItsPrice() throws Exception {
		Game.newGame();
		GameMain.mergeRow(new byte[] { 2, 1, 1 }, GameMain.slotRows);
		merchant(1);
		assertEquals(34, GameCanvas.screenState);
		Game.key(-5);
		// 25 is half of the 50 price; the stack of 2 drops to 1.
		assertEquals(25, GameMain.gold);
		assertEquals(1, Game.count(1, 1));
		assertEquals("卖出了金创药", Game.toast());
		Game.key(-7);
		assertEquals(7, GameCanvas.screenState);
	}

	@Test
	void purchaseIsRefusedWithoutEnoughGold() throws Exception {
		Game.newGame();
		// 79 is one short of the 80 price, so the purchase is refused with no change to gold or
		// rows.
		GameMain.gold = 79;
		Game.talkTo(160, 128);
		Game.okWhile(10, 5);
		assertEquals(36, GameCanvas.screenState);
		buy(0);
		assertEquals("金钱不足", Game.toast());
		assertEquals(79, GameMain.gold);
		assertEquals(0, Game.count(0, 0));
	}
}
