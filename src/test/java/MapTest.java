/*
 * Checks three readers against bytes the test builds or ships. Map layers are made by layer() and
 * served through Game.resource. The tile image package is parsed independently here to learn what
 * each tile's first pixel must be. The draw queue's record adding and region drawing are checked
 * last. Each test saves the static StageMap or DrawQueue state it replaces and restores it in
 * finally, because those fields are shared by every test in the run.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;

/** The map layer reader with its walkable tiles, the tile image package reader, and the draw queue. */
class MapTest {
	/** A 2x3 layer of 16 px tiles, column by column, then its named tiles with their flags. */
	static byte[] layer(int[] tiles, String[] names, int[] flags) throws Exception {
		// The layout as written is width 2, height 3, tile width and height 16, then one byte per
		// cell, then a short name count, then per name a length byte, its Latin-1 bytes and a
		// short flag word; the length byte is the char count, which matches the byte count only
		// for Latin-1 names.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.write(new byte[] { 2, 3, 16, 16 });
		for (int t : tiles) d.write(t);
		d.writeShort(names.length);
		for (int i = 0; i < names.length; i++) {
			d.write(names[i].length());
			d.write(names[i].getBytes("ISO-8859-1"));
			d.writeShort(flags[i]);
		}
		return b.toByteArray();
	}

	@Test
	void aTileIsWalkableWhenItsUpperTileIsAndTheLowerOneIsEmptyOrWalkable() throws Exception {
		GameMain g = Game.main();
		byte[][] layers = StageMap.tileLayers;
		int[] size = StageMap.mapSize.clone();
		byte tw = StageMap.tileWidth, th = StageMap.tileHeight;
		int sx = StageMap.scrollX, sy = StageMap.scrollY;
		try {
			// A fresh two-slot array lets loadMapLayer fill slots 0 and 1 without touching the
			// game's loaded layers.
			StageMap.tileLayers = new byte[2][];
			// columns (0: rows 0-2) (1: rows 0-2); upper 0x40 is tile 0 turned
			Game.resource("map/zt990a.dat", layer(new int[] { 0, 0, 0, 1, 0xFF, 0x40 }, new String[] { "wall", "grass" }, new int[] { 0x8000, 0 }));
			// Layer b is loaded into slot 0 as the lower layer and layer a into slot 1 as the
			// upper one.
			Game.resource("map/zt990b.dat", layer(new int[] { 0xFF, 0, 1, 0, 0, 0xFF }, new String[] { "floor", "rock" }, new int[] { 0, 0x8001 }));
			StageMap m = new StageMap(g, 240, 320);
			m.loadMapLayer("/map/zt990b.dat", 0);
			m.loadMapLayer("/map/zt990a.dat", 1);
			assertArrayEquals(new String[] { "wall", "grass" }, m.tileNames[1]);
			// Worked cases: column 0 row 0 has upper tile 0 (wall, flag 0x8000) over an empty 0xFF
			// lower cell, giving true; row 1 has the same upper tile over floor (flag 0), giving
			// false; row 2 has it over rock (0x8001), giving true; column 1 row 1 is an empty
			// upper cell over floor, giving false.
			boolean[][] walkable = { { true, false, true }, { false, false, true } };
			// Each probe is the centre of a 16 px cell: x = c*16+8, y = r*16+8.
			for (int c = 0; c < 2; c++)
				for (int r = 0; r < 3; r++)
					assertEquals(walkable[c][r], m.isWalkable(c * 16 + 8, r * 16 + 8), "column " + c + " row " + r);
			// A point left of the map is never walkable.
			assertFalse(m.isWalkable(-1, 8));
		} finally {
			StageMap.tileLayers = layers;
			StageMap.mapSize[0] = size[0];
			StageMap.mapSize[1] = size[1];
			StageMap.tileWidth = tw;
			StageMap.tileHeight = th;
			StageMap.setScroll(sx, sy);
		}
	}

	@Test
	void eachRequestedTileGetsItsOwnImageFromThePackageWhateverTheOrder() throws Exception {
		Game.main();
		// The header is read here independently: a leading short that must equal 0x41, a short
		// name count, length-prefixed UTF-8 names, then two ints per name holding start and end
		// offsets into the bytes that follow.
		DataInputStream d = new DataInputStream(MapTest.class.getResourceAsStream("/imgMapPackage.dat"));
		assertEquals(0x41, d.readShort());
		String[] names = new String[d.readShort()];
		for (int i = 0; i < names.length; i++) {
			byte[] n = new byte[d.readUnsignedByte()];
			d.readFully(n);
			names[i] = new String(n, "UTF-8");
		}
		int[] off = new int[names.length * 2];
		for (int i = 0; i < off.length; i++) off[i] = d.readInt();
		byte[] data = d.readAllBytes();
		assertTrue(names.length >= 3);
		// the last, the first and a middle one, against the package order
		String[] want = { names[names.length - 1], names[0], names[names.length / 2] };
		int[] index = { names.length - 1, 0, names.length / 2 };
		// Game.get reads DrawQueue's tileImages field; loadTileImages fills row 0, so the original
		// row is kept and put back in finally.
		Image[][] images = (Image[][]) Game.get(DrawQueue.class, "tileImages");
		Image[] kept = images[0];
		try {
			DrawQueue.loadTileImages(want, 0);
			int[] seen = new int[3];
			for (int k = 0; k < 3; k++) {
				// Each expected PNG is the byte range from the name's start offset to its end
				// offset, and its decoded top-left pixel must match the loaded image's.
				InputStream png = new ByteArrayInputStream(data, off[index[k] * 2], off[index[k] * 2 + 1] - off[index[k] * 2]);
				int[] px = new int[1];
				images[0][k].getRGB(px, 0, 1, 0, 0, 1, 1);
				seen[k] = px[0];
				assertEquals(ImageIO.read(png).getRGB(0, 0), px[0], want[k]);
			}
			// Three distinct first pixels show the slots did not all receive the same image.
			assertTrue(seen[0] != seen[1] && seen[1] != seen[2] && seen[0] != seen[2], "placeholder colours differ");
			// a name asked for twice fills both its slots, and the tiles after it still load
			DrawQueue.loadTileImages(new String[] { want[1], want[0], want[1] }, 0);
			for (int k = 0; k < 3; k++) {
				int[] px = new int[1];
				images[0][k].getRGB(px, 0, 1, 0, 0, 1, 1);
				// The request was {want[1], want[0], want[1]}, so slots 0 and 2 must show seen[1]
				// and slot 1 must show seen[0].
				assertEquals(seen[k == 1 ? 0 : 1], px[0], "slot " + k);
			}
		} finally {
			images[0] = kept;
		}
	}

	@Test
	void wideRegionsAtTheEdgeAreQueuedAndEffectIdsDrawTheirImage() throws Exception {
		Game.drive();
		int sx = StageMap.scrollX, sy = StageMap.scrollY;
		try {
			StageMap.setScroll(0, 0);
			int slot = DrawQueue.writeIndex;
			// 200 px wide, reaching 150 px into the screen from its left edge
			DrawQueue.addImageBytes(0, -50, 100, new byte[] { 0, 0, (byte) 200, 10 }, 36, (byte) 0, 1);
			assertEquals(-50, DrawQueue.posX[slot]);
			// One record is used: the write index moves up by one, wrapping at MAX_RECORDS.
			assertEquals((slot + 1) % DrawQueue.MAX_RECORDS, DrawQueue.writeIndex);
		} finally {
			StageMap.setScroll(sx, sy);
		}
		Image screen = Image.createImage(240, 320);
		// Id 1000 must resolve to DrawQueue.getImage(0): the pixel it leaves at (5, 5) is compared
		// with that image's top-left pixel.
		DrawQueue.drawImageRegion(screen.getGraphics(), 1000, 5, 5, 0, 0, 1, 1, 20, 0);
		int[] want = new int[1], got = new int[1];
		DrawQueue.getImage(0).getRGB(want, 0, 1, 0, 0, 1, 1);
		screen.getRGB(got, 0, 1, 5, 5, 1, 1);
		assertEquals(want[0], got[0]);
	}
}
