/*
 * Keeps a shared list of short animated effects and draws one frame of each per render call,
 * removing an effect once its frame sequence is used up. Callers queue effects through the static
 * addEntry with a position, type, flip and blend, and render reads the per-type sequence tables in
 * SpriteData and hands each frame to DrawQueue. Everything is static, so the constructor must have
 * run and set context before render is called. Types 11, 12 and 35 use their own sequence tables;
 * every other type goes through effectIds and effectSequences.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class EffectQueue {
	public static final byte TYPE_SPRITE_35 = 35;
	public static final byte TYPE_SPRITE_3 = 3;
	public static final byte TYPE_SPRITE_31 = 31;
	public static final byte TYPE_NONE = 0;
	public static final byte TYPE_SPRITE_1 = 1;
	/**
	 * Shares the value 3 with TYPE_SPRITE_3, so the two match the same entries.
	 */
	public static final byte TYPE_SPRITE_3_ALT = 3;
	public static final byte TYPE_SPRITE_24 = 24;
	public static final byte TYPE_SPRITE_23 = 23;
	/**
	 * Set by the constructor; render needs it for image lookups and random frames.
	 */
	static GameMain context;
	public static final byte TYPE_SPRITE_1_ALT = 1;
	public static final byte TYPE_SPRITE_9 = 9;
	public static final byte TYPE_SPRITE_33 = 33;
	public static final byte TYPE_SPRITE_2 = 2;
	public static final byte TYPE_SPRITE_0 = 0;
	public static final byte TYPE_SPRITE_7 = 7;
	public static final byte TYPE_SPRITE_21 = 21;
	public static final byte TYPE_SPRITE_32 = 32;
	public static final byte TYPE_SPRITE_18 = 18;
	public static final byte TYPE_SPRITE_12 = 12;
	public static final byte TYPE_SPRITE_11 = 11;
	public static final byte TYPE_SPRITE_14 = 14;
	public static final byte TYPE_SPRITE_19 = 19;
	public static final byte TYPE_SPRITE_15 = 15;
	public static final byte TYPE_SPRITE_20 = 20;
	public static final byte TYPE_SPRITE_27 = 27;
	public static final byte TYPE_SPRITE_4 = 4;
	public static final byte TYPE_SPRITE_26 = 26;
	public static final byte TYPE_SPRITE_8 = 8;
	public static final byte TYPE_SPRITE_16 = 16;
	public static final byte TYPE_SPRITE_13 = 13;
	public static final byte TYPE_SPRITE_10 = 10;
	public static final byte TYPE_SPRITE_22 = 22;
	public static final byte TYPE_SPRITE_2_ALT = 2;
	public static final byte TYPE_SPRITE_5 = 5;
	public static final byte TYPE_SPRITE_28 = 28;
	public static final byte TYPE_SPRITE_30 = 30;
	public static final byte TYPE_SPRITE_17 = 17;
	public static final byte TYPE_SPRITE_25 = 25;
	public static final byte TYPE_SPRITE_6 = 6;
	public static final byte TYPE_SPRITE_29 = 29;
	public static final byte TYPE_SPRITE_34 = 34;
	public static final byte TYPE_SPRITE_5_ALT = 5;
	public static final byte TYPE_SPRITE_4_ALT = 4;

	/**
	 * Holds int[6] arrays laid out as addEntry describes, shared by all callers.
	 */
	public static Vector entries = new Vector();

	/**
	 * Each new instance replaces the static context for the whole queue.
	 */
	public EffectQueue(GameMain game) {
		context = game;
	}

	// entry layout: x, y, current frame, type, flip, blend
	public static void addEntry(int x, int y, int type, int flip, int blend) {
		// The frame slot starts at 0 and render advances it by one per call.
		entries.addElement(new int[] { x, y, 0, type, flip, blend });
	}

	/**
	 * An effect is visible for as many render calls as its sequence has rows, then it drops out.
	 */
	public static void render(Graphics graphics) {
		for (int i = 0; i < entries.size(); i++) {
			int[] entry = (int[])entries.elementAt(i);
			if((entry[3] == EffectQueue.TYPE_SPRITE_11) || (entry[3] == EffectQueue.TYPE_SPRITE_12) || (entry[3] == EffectQueue.TYPE_SPRITE_35)) {
				if(entry[3] == EffectQueue.TYPE_SPRITE_11) {
					// Type 11 finds its frame and region tables through the effectIds slot holding
					// 11.
					byte spriteId = context.indexOfByte((byte)11, SpriteData.effectIds);
					short imgId = (short)context.indexOfName("eft"+entry[3]);
					byte frame = (byte)SpriteData.effect11Sequence[entry[2]][0];
					int blend = entry[5];
					boolean flipH;
					// A flipped entry inverts the row's own flip bit with XOR 1, so row bit 1 with
					// entry flip 1 draws unflipped.
					if(entry[4] == 1)
						flipH = (SpriteData.effect11Sequence[entry[2]][1] ^ 1) != 0;
					else
						flipH = SpriteData.effect11Sequence[entry[2]][1] != 0;
					// Columns 3 and 4 hold the horizontal offset for unflipped and flipped
					// drawing, column 5 the vertical one; all are negated, so a column-3 value of
					// 8 draws at entry x minus 8.
					short x2 = (short)(SpriteData.effect11Sequence[entry[2]][3]*-1);
					short x2Flip = (short)(SpriteData.effect11Sequence[entry[2]][4]*-1);
					short y2 = (short)(SpriteData.effect11Sequence[entry[2]][5]*-1);
					DrawQueue.drawFrames(imgId, SpriteData.effectFrames[spriteId], SpriteData.effectRegions[spriteId], entry[0]+(entry[4] == 0 ? x2 : x2Flip), entry[1]+y2, frame, flipH, blend);
					// Advance first, then check the end, so the last row is drawn once before
					// removal.
					entry[2]++;
					if(entry[2] >= SpriteData.effect11Sequence.length) {
						entries.removeElementAt(i);
						// Stepping i back keeps the entry that shifted into slot i from being
						// skipped.
						i--;
					}
				} else if(entry[3] == EffectQueue.TYPE_SPRITE_12) {
					// Type 12 reuses type 11's image and frame tables but steps through its own
					// sequence.
					byte spriteId = context.indexOfByte((byte)11, SpriteData.effectIds);
					short imgId = (short)context.indexOfName("eft11");
					int blend = entry[5];
					byte frame = (byte)SpriteData.effect12Sequence[entry[2]][0];
					boolean flipH;
					if(entry[4] == 1)
						flipH = (SpriteData.effect12Sequence[entry[2]][1] ^ 1) != 0;
					else
						flipH = SpriteData.effect12Sequence[entry[2]][1] != 0;
					short x2 = (short)(SpriteData.effect12Sequence[entry[2]][3]*-1);
					short x2Flip = (short)(SpriteData.effect12Sequence[entry[2]][4]*-1);
					short y2 = (short)(SpriteData.effect12Sequence[entry[2]][5]*-1);
					DrawQueue.drawFrames(imgId, SpriteData.effectFrames[spriteId], SpriteData.effectRegions[spriteId], entry[0]+(entry[4] == 0 ? x2 : x2Flip), entry[1]+y2, frame, flipH, blend);
					entry[2]++;
					if(entry[2] >= SpriteData.effect12Sequence.length) {
						entries.removeElementAt(i);
						i--;
					}
				} else if(entry[3] == EffectQueue.TYPE_SPRITE_35) {
					// Type 35 draws from the eft25 image with regions picked directly by frame,
					// without an effectIds lookup.
					short imgId = (short)context.indexOfName("eft25");
					int blend = entry[5];
					byte frame = SpriteData.effect35Sequence[entry[2]][0];
					byte flipH;
					if(entry[4] == 1)
						flipH = (byte)(SpriteData.effect35Sequence[entry[2]][1] ^ 1);
					else
						flipH = SpriteData.effect35Sequence[entry[2]][1];
					short x2 = (short)(SpriteData.effect35Sequence[entry[2]][3]*-1);
					short x2Flip = (short)(SpriteData.effect35Sequence[entry[2]][4]*-1);
					short y2 = (short)(SpriteData.effect35Sequence[entry[2]][5]*-1);
					DrawQueue.addImageBytes(imgId, entry[0]+(entry[4] == 0 ? x2 : x2Flip), entry[1]+y2, SpriteData.effect35Regions[frame], 36, flipH, blend);
					entry[2]++;
					if(entry[2] >= SpriteData.effect35Sequence.length) {
						entries.removeElementAt(i);
						i--;
					}
				}
			} else {
				// A type with no effectIds slot is dropped without drawing anything.
				byte spriteId = context.indexOfByte((byte)entry[3], SpriteData.effectIds);
				if(spriteId == -1) {
					entries.removeElementAt(i);
					i--;
				} else {
					short imgId = (short)context.indexOfName("eft"+entry[3]);
					// Type 27 takes the eft19 image but keeps its own sequence.
					if(entry[3] == TYPE_SPRITE_27)
						imgId = (short)context.indexOfName("eft19");
					// A missing image also removes the entry at once.
					if(imgId == -1) {
						entries.removeElementAt(i);
						i--;
					} else {
						int blend = entry[5];
						byte frame = SpriteData.effectSequences[spriteId][0][entry[2]][0];
						// For type 25 the first four frames (indices 0 to 3) are replaced by a
						// random frame from randomUpTo(5).
						if((entry[3] == TYPE_SPRITE_25) && (entry[2] <= 3))
							frame = (byte)context.randomUpTo(5);
						byte fx = (byte)(entry[4] == 1 ? SpriteData.effectSequences[spriteId][0][entry[2]][1] ^ 1 : SpriteData.effectSequences[spriteId][0][entry[2]][1]);
						// Results are cast to byte, so negated offsets must fit in the byte range.
						short x1 = (byte)(SpriteData.effectSequences[spriteId][0][entry[2]][3]*-1);
						short x1Alt = (byte)(SpriteData.effectSequences[spriteId][0][entry[2]][4]*-1);
						short y1 = (byte)(SpriteData.effectSequences[spriteId][0][entry[2]][5]*-1);

						// The draw path depends on which tables exist: no regions draws the whole
						// image, regions without frames draws the region for this frame, and both
						// go through drawFrames.
						if(SpriteData.effectRegions[spriteId] == null) {
							DrawQueue.addImage(imgId, entry[0]+(entry[4] == 0 ? x1 : x1Alt), entry[1]+y1, 36, fx, blend);
						} else if(SpriteData.effectFrames[spriteId] == null) {
							DrawQueue.addImageBytes(imgId, entry[0]+(entry[4] == 0 ? x1 : x1Alt), entry[1]+y1, SpriteData.effectRegions[spriteId][frame], 36, fx, blend);
						} else {
							DrawQueue.drawFrames(imgId, SpriteData.effectFrames[spriteId], SpriteData.effectRegions[spriteId], entry[0]+(entry[4] == 0 ? x1 : x1Alt), entry[1]+y1, frame, fx != 0, blend);
						}
						entry[2]++;
						// Lifetime is the length of the sprite's first sequence, index 0.
						if(entry[2] >= SpriteData.effectSequences[spriteId][0].length) {
							entries.removeElementAt(i);
							i--;
						}
					}
				}
			}
		}
	}
}
