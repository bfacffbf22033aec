/*
 * Calls GameMain's static row helpers directly on local 48-row arrays of [count, kind, id].
 * mergeRow stacks items up to 99 and spills the rest into a new row, gives each piece of equipment
 * its own row, skips zero counts, and adds nothing once maxRows rows are used. consumeRow and
 * removeRow move later rows up and zero the last row.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Inventory rows [count, kind, id]: stacking, the row limit, and using a row up. */
class RowsTest {
	@Test
	void itemsStackTo99ThenSpillWhileEquipmentTakesARowEach() {
		byte[][] rows = new byte[48][3];
		rows[0] = new byte[] { 97, 1, 4 };
		// 97 + 5 = 102 fills the first row to 99 and spills 3 into the next free row.
		GameMain.mergeRow(new byte[] { 5, 1, 4 }, rows);
		GameMain.mergeRow(new byte[] { 1, 0, 9 }, rows);
		GameMain.mergeRow(new byte[] { 1, 0, 9 }, rows);
		// A zero count adds no row, so row 4 stays all zero.
		GameMain.mergeRow(new byte[] { 0, 1, 6 }, rows);
		assertArrayEquals(new byte[][] { { 99, 1, 4 }, { 3, 1, 4 }, { 1, 0, 9 }, { 1, 0, 9 }, { 0, 0, 0 } },
				java.util.Arrays.copyOf(rows, 5));
	}

	@Test
	void nothingIsAddedOnceTheRowsUpToMaxRowsAreFull() {
		byte max = GameMain.maxRows;
		try {
			GameMain.maxRows = 2;
			byte[][] rows = new byte[48][3];
			rows[0] = new byte[] { 99, 1, 4 };
			rows[1] = new byte[] { 1, 0, 9 };
			// With maxRows 2 both rows are in use, so neither the new item nor the equipment lands
			// in row 2, and the stack of 99 is not touched.
			GameMain.mergeRow(new byte[] { 1, 1, 7 }, rows);
			GameMain.mergeRow(new byte[] { 1, 0, 8 }, rows);
			assertArrayEquals(new byte[3], rows[2]);
			assertEquals(99, rows[0][0]);
		} finally {
			GameMain.maxRows = max;
		}
	}

	@Test
	void usingUpARowRemovesItAndPacksTheRowsBelow() throws Exception {
		GameMain g = Game.main();
		byte[][] saved = GameMain.slotRows;
		try {
			byte[][] rows = GameMain.slotRows = new byte[48][3];
			rows[0] = new byte[] { 1, 1, 2 };
			rows[1] = new byte[] { 5, 1, 3 };
			rows[47] = new byte[] { 2, 0, 4 };
			// Using 2 of row 1's 5 leaves 3; using row 0's single item removes it, moving every
			// later row up, so row 47 lands in 46 and 47 is cleared.
			g.consumeRow(1, 2, (byte) 0, false);
			assertArrayEquals(new byte[] { 3, 1, 3 }, rows[1]);
			g.consumeRow(0, 1, (byte) 0, false);
			assertArrayEquals(new byte[] { 3, 1, 3 }, rows[0]);
			assertArrayEquals(new byte[] { 2, 0, 4 }, rows[46]);
			assertArrayEquals(new byte[3], rows[47]);
			// Removing 46 moves the zero row 47 up and removing 47 clears it; findEmptyRow then
			// gives 1, the first row after the one left.
			GameMain.removeRow(46, rows);
			GameMain.removeRow(47, rows);
			assertArrayEquals(new byte[3], rows[46]);
			assertEquals(1, GameMain.findEmptyRow(rows));
		} finally {
			GameMain.slotRows = saved;
		}
	}
}
