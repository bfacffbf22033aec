/*
 * Drives the game's screens from shared static state that other classes also read and set:
 * screenState selects both the key handler in press and the frame routine in runScreen, while
 * baseScreen, cursor, gridIndex and the message, toast and caption fields carry data between
 * screens. Lists such as the inventory, the item pack and the shop stock are rows of [count, kind,
 * id] bytes, where kind 0 looks up the equipment table and any other kind the item table. Most
 * drawing goes through the rect, text and drawList helpers into DrawQueue, which flush sorts and
 * draws. Progress and pay state are each kept as a single-record RMS store, and progressBytes and
 * loadProgress must read and write the same fields in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The game's screen: every frame runs inside paint (GameMIDlet only repaints every 55 ms). It
 * counts the frame, runs the current screen and flushes the DrawQueue in layer order. Keys are
 * buffered and handled at the start of the next frame, so game state is only touched from paint.
 */
public class GameCanvas extends Canvas {
	/**
	 * Set by the constructor; static helpers such as drawTextBox and setScreen reach instance
	 * fields through it, so they only work once a canvas exists.
	 */
	static GameCanvas instance;
	/**
	 * Key handlers and other classes change it directly. Keys are handled before runScreen in the
	 * same paint, so a new screen already runs in the frame its key arrived.
	 */
	static byte screenState;
	/**
	 * All three counters advance once per paint. tickCount paces the blinks and the flash,
	 * frameCount times captions, and frameCounter gates the dialog page keys.
	 */
	static int tickCount;
	static int frameCount;
	static int frameCounter;
	static boolean actionPressed;
	static String messageText;
	static String headerText;
	static short headerIcon;
	static byte headerStyle;
	static byte headerLevel;
	static int scrollPage;
	/**
	 * Index in wrappedLines of the first line of each dialog page, filled by wrapMessage; its
	 * length is the page count.
	 */
	static int[] lineMarkers;
	static String[] wrappedLines;
	static int lineColor;
	static String[] messageLines;
	static int messageIndex;
	static boolean verticalChoices;
	static int choiceIndex;
	static String helpText;
	static short logValue;
	/**
	 * Buy prices are base * pricePercent / 100; runScreen and runLoad put it back to 100 after
	 * screens 22 or 23.
	 */
	static int pricePercent = 100;
	static byte shopMax;
	static int lineHeight;
	static SmsPayPrompt menuHandler;
	static SmsPayPrompt features;

	// Screens of this class only: no caller uses these ids.
	static final byte SCREEN_TITLE = 1;
	static final byte SCREEN_MENU = 2;
	static final int DIALOG_LINES = 3;
	static final int DIALOG_CHARS = 13;
	static final int PANEL_COLOR = 0xE5D56F;
	static final int TEXT_COLOR = 0x3C2800;
	static final int SELECT_COLOR = 0x8C5A28;
	static final int UI_LAYER = 9000;
	static final String SAVE_STORE = "progress";
	static final String PAY_STORE = "paystate";

	static Font font;
	static GameMain game;
	/**
	 * lastScreen is the screen when the previous paint started; copied into prevScreen, it lets a
	 * screen detect its first frame, as runOpening does with prevScreen != 23.
	 */
	static byte lastScreen = -1;
	static byte prevScreen = -1;
	/**
	 * The last of screens 7, 15 or 22 that paint saw. Dialogs, choices and the pay list return to
	 * it, and drawBase draws it behind them.
	 */
	static byte baseScreen = 7;
	/**
	 * Screen that closing the help screen goes to; when it is not the title, the field is painted
	 * behind the help.
	 */
	static byte helpReturn = SCREEN_TITLE;
	/**
	 * True from the first frame of screen 15 until runLoadStep reports the load done, so the setup
	 * in runLoad runs once per load.
	 */
	static boolean loadingActive;
	static boolean showBanner;
	/**
	 * Asks the next saveData to also write the progress store; saveData clears it before writing.
	 */
	static boolean progressSave;
	static boolean hasProgress;
	/**
	 * Queue of toast line arrays, oldest first. drawToasts shows only the head, and showMessage
	 * caps it at 8.
	 */
	static Vector toasts = new Vector();
	static int toastTimer;
	static String[] captionLines;
	/**
	 * Starts below frameCount so no caption shows before showCaption is first called.
	 */
	static int captionFrame = -10;
	static String[] rewardLines;
	static int rewardTimer;
	static int openingStep;
	/**
	 * Key events are written here by the event thread and read by paint, both under the class
	 * lock. Events past 32 in one frame are dropped.
	 */
	static int[] keyQueue = new int[32];
	static boolean[] keyUp = new boolean[32];
	static int keyCount;

	MusicPlayer soundController;
	byte[][] frameSprites;
	byte[][] frameTiles;
	int gridIndex;
	int gridCols;
	byte skillIndex;
	int skillCount;
	boolean canUse;
	/**
	 * Rows of the item pack, built by buildPack. Filled entries share their arrays with
	 * GameMain.slotRows.
	 */
	byte[][] packSlots = new byte[48][];
	/**
	 * packRows[i] is the slotRows index of packSlots[i], so a pack choice can be applied to the
	 * real inventory row.
	 */
	byte[] packRows;
	/**
	 * Shop stock as [1, kind, id] rows; empty rows have count 0, which ends the list for
	 * countRows.
	 */
	byte[][] buyList = new byte[48][];
	byte buyAmount;
	byte dialogChoice;
	boolean actionPending;

	String asideText;
	int asideTimer;
	int cursor;
	int menuMode;
	int member;
	int slotCursor;
	byte[] equipRows;
	/**
	 * True while the buy dialog is open; shopKey then steers the dialog instead of the list.
	 */
	boolean shopConfirm;

	public GameCanvas() {
		instance = this;
		setFullScreenMode(true);
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		lineHeight = font.getHeight();
		gridCols = 1;
		soundController = new MusicPlayer();
		for (int i = 0; i < 48; i++) {
			packSlots[i] = new byte[3];
			buyList[i] = new byte[3];
		}
		packRows = new byte[48];
		screenState = SCREEN_TITLE;
		// A failure in any load step is only printed. The later steps are skipped, but the title
		// screen still comes up.
		try {
			game = new GameMain();
			menuHandler = new SmsPayPrompt();
			features = menuHandler;
			loadPayState();
			game.loadItems();
			game.loadSkills();
			game.loadFighters();
			game.loadEquipment();
			game.loadSprites();
			game.createFighters();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The title menu offers the continue entry only when a progress record already exists.
		hasProgress = readStore(SAVE_STORE) != null;
	}

	static void setScreen(byte screen) {
		screenState = screen;
		// The save prompt (11) uses cursor 0 for save, so it always opens on that choice.
		if (screen == 11) {
			instance.cursor = 0;
		}
	}

	// A toast over the running screen; it does not change the screen.
	static void showMessage(String[] lines) {
		// Repeats are skipped only against the newest queued toast, compared by line count and
		// first line. An identical toast already shown and removed can appear again.
		if (lines == null || lines.length == 0) {
			return;
		}
		if (toasts.size() > 0) {
			String[] last = (String[]) toasts.lastElement();
			if (last.length == lines.length && last[0] != null && last[0].equals(lines[0])) {
				return;
			}
		}
		if (toasts.size() < 8) {
			toasts.addElement(lines);
		}
	}

	static void showNotice(String[] lines) {
		showMessage(lines);
	}

	// The script's aside: shown for a while after the call.
	static void showCaption(String[] lines) {
		captionLines = lines;
		// Shown by drawToasts while frameCount <= captionFrame, which is about 41 frames from this
		// call.
		captionFrame = frameCount + 40;
	}

	static void showLines(String[] lines) {
		showMessage(lines);
	}

	// Text of a pay point's reward, shown by the pay list (98) or as a toast elsewhere.
	static void setCutscene(String[] lines) {
		boolean blank = true;
		// A null array or one whose lines are all null or empty counts as blank and clears
		// rewardLines. The timer is reset in either case.
		for (int i = 0; lines != null && i < lines.length; i++) {
			blank &= lines[i] == null || lines[i].length() == 0;
		}
		rewardLines = blank ? null : lines;
		rewardTimer = 60;
	}

	/**
	 * Splits at every newline and after every chars characters, and drops carriage returns. For
	 * example, with chars 13 a 17-char text gives lines of 13 and 4. Null text gives an empty
	 * array, while an empty string gives one empty line. A newline right after a full line
	 * produces an empty line.
	 */
	static String[] wrapText(String text, int chars) {
		Vector v = new Vector();
		if (text != null) {
			if (chars < 1) {
				chars = 1;
			}
			StringBuffer line = new StringBuffer();
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				if (c == '\r') {
					continue;
				}
				if (c == '\n') {
					v.addElement(line.toString());
					line.setLength(0);
					continue;
				}
				line.append(c);
				if (line.length() >= chars) {
					v.addElement(line.toString());
					line.setLength(0);
				}
			}
			// Keeps an unfinished last line, and gives a non-null empty text a single empty line.
			if (line.length() > 0 || v.size() == 0) {
				v.addElement(line.toString());
			}
		}
		String[] lines = new String[v.size()];
		v.copyInto(lines);
		return lines;
	}

	// Wraps the dialog text and marks the first line of each page.
	static void wrapMessage(String text) {
		wrappedLines = wrapText(text, DIALOG_CHARS);
		int pages = (wrappedLines.length + DIALOG_LINES - 1) / DIALOG_LINES;
		// A null text wraps to no lines, but one page starting at 0 is still kept so scrollPage 0
		// stays valid.
		if (pages < 1) {
			pages = 1;
		}
		lineMarkers = new int[pages];
		for (int i = 0; i < pages; i++) {
			lineMarkers[i] = i * DIALOG_LINES;
		}
	}

	static void openSubmenu(int payType) {
		// The pay type is mapped by replaceBytes to the index that selectIndex expects.
		menuHandler.selectIndex(menuHandler.replaceBytes(payType));
	}

	// The script's screen flash: a white screen every other frame.
	static void paintOverlay() {
		// Drawn on even ticks only, on a layer above the whole UI, so the screen blinks.
		if (tickCount % 2 == 0) {
			rect(StageMap.scrollX, StageMap.scrollY, 240, 320, 0xFFFFFF, 9990);
		}
	}

	// Writes the pay state and, when asked for, the progress.
	static void saveData() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);
			// Pay store layout: one length byte, then the remainingMessages bytes; loadPayState
			// reads it back in this layout.
			byte[] rem = SmsPayPrompt.remainingMessages;
			out.writeByte(rem.length);
			out.write(rem);
			writeStore(PAY_STORE, bos.toByteArray());
			// The flag is cleared before writing, so a failed write is not retried by later saves,
			// and hasProgress stays unchanged.
			if (progressSave) {
				progressSave = false;
				writeStore(SAVE_STORE, progressBytes());
				hasProgress = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void showCaption(String text) {
		asideText = text;
		asideTimer = 2;
	}

	// Item rows of the inventory, packed at the front; packRows maps them back to slotRows.
	void buildPack() {
		// Every slot is replaced with an empty row first, so entries past the new count read as
		// count 0 and countRows stops there.
		int n = 0;
		for (int i = 0; i < 48; i++) {
			packSlots[i] = new byte[3];
		}
		for (int i = 0; i < GameMain.slotRows.length && i < GameMain.maxRows; i++) {
			// Only rows that hold something and have kind 1 enter the pack. For example, items at
			// slotRows 2 and 5 give packRows {2, 5}.
			if (GameMain.slotRows[i][0] > 0 && GameMain.slotRows[i][1] == 1) {
				packSlots[n] = GameMain.slotRows[i];
				packRows[n++] = (byte) i;
			}
		}
	}

	void setBuyList(byte[] ids) {
		fillShop(ids, (byte) 1);
	}

	void setEquipList(byte[] ids) {
		fillShop(ids, (byte) 0);
	}

	void fillShop(byte[] ids, byte kind) {
		// All 48 rows are rebuilt, so stock left from a longer previous list is cleared. Ids past
		// 48 are ignored.
		for (int i = 0; i < 48; i++) {
			buyList[i] = new byte[3];
			if (ids != null && i < ids.length) {
				buyList[i][0] = 1;
				buyList[i][1] = kind;
				buyList[i][2] = ids[i];
			}
		}
		// Resets the buy dialog so a new shop opens with amount 1, the first button chosen and no
		// purchase pending.
		buyAmount = 1;
		dialogChoice = 0;
		shopConfirm = false;
		actionPending = false;
	}

	void drawFramedPanel(short imageId, byte[][] cels, int x, int y, int w, int h, int color, int layer, boolean highlight) {
		// Three nested fills draw a dark edge, a light or white frame when highlighted, and the
		// body color, each inset by one pixel.
		rect(x, y, w, h, 0x201008, layer);
		rect(x + 1, y + 1, w - 2, h - 2, highlight ? 0xFFFFFF : 0xA07838, layer);
		rect(x + 2, y + 2, w - 4, h - 4, color, layer);
	}

	// A list of [count, kind, id] rows (one column: gridCols is 1).
	void drawItemGrid(int x, int y, byte[][] slots, int layer) {
		if (drawRows(x, y, slots, false, layer) == 0) {
			text("没有物品", x + 88, y + 8, 17, TEXT_COLOR, layer);
		}
	}

	// The panel with eight of the rows around gridIndex, each with its count or its price; returns
	// how many rows there are.
	int drawRows(int x, int y, byte[][] rows, boolean prices, int layer) {
		int n = countRows(rows);
		// Clamps the cursor here, at draw time. Key handlers may move gridIndex past either end
		// and rely on this to pull it back. With no rows it becomes 0.
		gridIndex = Math.max(0, Math.min(gridIndex, n - 1));
		drawFramedPanel((short) 200, frameTiles, x, y, 176, 8 * 20 + 8, PANEL_COLOR, layer, false);
		// The window keeps the cursor near the fourth row. With 20 rows, cursor 10 shows rows 7 to
		// 14, and cursor 19 shows rows 12 to 19.
		int top = Math.max(0, Math.min(gridIndex - 3, n - 8));
		for (int i = top; i < n && i < top + 8; i++) {
			int ry = y + 4 + (i - top) * 20;
			int c = TEXT_COLOR;
			if (i == gridIndex) {
				rect(x + 3, ry, 170, 20, SELECT_COLOR, layer);
				c = 0xFFFFFF;
			}
			text(rowName(rows[i]), x + 8, ry + 2, 20, c, layer);
			// The right column is right-aligned (anchor 24) and shows the unit price in shops or
			// the count elsewhere.
			text(prices ? String.valueOf(price(rows[i])) : "x" + rows[i][0], x + 170, ry + 2, 24, c, layer);
		}
		return n;
	}

	// Detail of the selected row: mode 1 the item pack, 2 the shop list, 0 the inventory.
	void drawItemDetail(int y, int mode, int layer) {
		byte[][] src = mode == 1 ? packSlots : mode == 2 ? buyList : GameMain.slotRows;
		// Nothing is drawn when the cursor is out of range or on an empty row.
		if (gridIndex < 0 || gridIndex >= src.length || src[gridIndex][0] == 0) {
			return;
		}
		int x = StageMap.scrollX + 32;
		// The detail box starts just below the 168-pixel list drawn at y.
		int y0 = y + 8 * 20 + 8;
		String[] lines = detailLines(src[gridIndex]);
		drawFramedPanel((short) 200, frameTiles, x, y0, 176, 8 + lines.length * (lineHeight + 2), PANEL_COLOR, layer, false);
		for (int i = 0; i < lines.length; i++) {
			text(lines[i], x + 6, y0 + 4 + i * (lineHeight + 2), 20, TEXT_COLOR, layer);
		}
	}

	// One ally's panel at the bottom of the battle: name, hp, energy and gauge.
	void drawStatusPanel(Fighter f, int x, int y, int index, int layer) {
		// The name of the ally the battle controller has selected is drawn in yellow.
		boolean current = GameMain.controller != null && GameMain.controller.selected == index;
		DrawQueue.addOutlinedString((byte) 4, f.name, x + 27, y + 2, 17, 0, current ? 0xFFFF00 : 0xFFFFFF, layer);
		bar(x + 2, y + 22, 50, f.hp, f.maxHp, 0xE03020, layer);
		bar(x + 2, y + 29, 50, f.energy, f.maxEnergy, 0x3070F0, layer);
		// The gauge bar is scaled against 100, the same cap useItem applies to it.
		bar(x + 2, y + 36, 50, f.gauge, 100, 0xF0C020, layer);
		DrawQueue.addOutlinedString((byte) 4, String.valueOf(Math.max(0, f.hp)), x + 27, y + 42, 17, 0, 0xFFFFFF, layer);
	}

	// Background of the skill panel.
	void drawSkillPanel(int x, int y, int layer) {
		drawFramedPanel((short) 200, frameTiles, x, y, 176, 8 * 20 + 8, PANEL_COLOR, layer, false);
	}

	// The skill list of a fighter; sets skillCount and whether the selected skill can be used.
	void drawSkillList(Fighter f, int x, int y, int layer, boolean inBattle) {
		skillCount = f.skills == null ? 0 : f.skills.length;
		canUse = false;
		if (skillCount == 0) {
			text("没有技能", x + 88, y + 8, 17, TEXT_COLOR, layer);
			return;
		}
		// Clamps the cursor after the fighter's skill list has shrunk.
		if (skillIndex >= skillCount) {
			skillIndex = (byte) (skillCount - 1);
		}
		int top = Math.max(0, Math.min(skillIndex - 3, skillCount - 8));
		for (int i = top; i < skillCount && i < top + 8; i++) {
			ActionData a = GameMain.skillTable[f.skills[i]];
			// Rows that fail either check are drawn dimmed. canUse keeps the result for the
			// selected row only, and the window below always contains that row.
			boolean ok = game.canCastSkill(f, a, inBattle) && game.isSkillAvailable(a);
			if (i == skillIndex) {
				canUse = ok;
			}
			int ry = y + 4 + (i - top) * 20;
			int c = ok ? TEXT_COLOR : 0x908060;
			if (i == skillIndex) {
				rect(x + 3, ry, 170, 20, SELECT_COLOR, layer);
				c = ok ? 0xFFFFFF : 0xC0B0A0;
			}
			text(a.name, x + 8, ry + 2, 20, c, layer);
			// Shows the first nonzero cost in the order energy, gauge, hp, divided by damageScale.
			int cost = a.energyCost > 0 ? a.energyCost : a.gaugeCost > 0 ? a.gaugeCost : a.hpCost;
			if (cost > 0) {
				text(String.valueOf(cost / game.damageScale), x + 170, ry + 2, 24, c, layer);
			}
		}
		ActionData a = GameMain.skillTable[f.skills[skillIndex]];
		// The description box shows at most 3 lines of 10 characters; the rest is not shown.
		String[] lines = wrapText(a.description, 10);
		int y0 = y + 8 * 20 + 8;
		int n = Math.min(lines.length, 3);
		drawFramedPanel((short) 200, frameTiles, x, y0, 176, 8 + n * (lineHeight + 2), PANEL_COLOR, layer, false);
		for (int i = 0; i < n; i++) {
			text(lines[i], x + 6, y0 + 4 + i * (lineHeight + 2), 20, TEXT_COLOR, layer);
		}
	}

	// A shop list with prices at pricePercent percent and the gold held.
	void drawShopList(int x, int y, byte[][] list, int layer) {
		int px = x + 32;
		int py = y + 58;
		// The gold box sits 24 pixels above the list, which starts at py.
		drawFramedPanel((short) 200, frameTiles, px, py - 24, 176, 24, PANEL_COLOR, layer, false);
		text("金钱 " + GameMain.gold, px + 8, py - 21, 20, TEXT_COLOR, layer);
		if (drawRows(px, py, list, true, layer) > 0) {
			drawItemDetail(py, 2, layer);
		}
	}

	void drawBuyConfirm(int x, int y, int layer) {
		if (gridIndex < 0 || buyList[gridIndex][0] == 0) {
			return;
		}
		int px = x + 30;
		int py = y + 110;
		drawFramedPanel((short) 200, frameTiles, px, py, 180, 96, PANEL_COLOR, layer, true);
		text("购买 " + rowName(buyList[gridIndex]), px + 90, py + 6, 17, TEXT_COLOR, layer);
		text("数量 " + buyAmount + "  (上下键)", px + 90, py + 28, 17, TEXT_COLOR, layer);
		// The total is the scaled unit price times the chosen amount, the same sum finishPurchase
		// charges.
		text("共 " + price(buyList[gridIndex]) * buyAmount + " 两", px + 90, py + 48, 17, TEXT_COLOR, layer);
		for (int i = 0; i < 2; i++) {
			int bx = px + 30 + i * 70;
			int c = TEXT_COLOR;
			if (dialogChoice == i) {
				rect(bx - 4, py + 69, 48, 20, SELECT_COLOR, layer);
				c = 0xFFFFFF;
			}
			text(i == 0 ? "确定" : "取消", bx + 20, py + 71, 17, c, layer);
		}
	}

	protected void keyPressed(int keyCode) {
		queueKey(keyCode, false);
	}

	protected void keyReleased(int keyCode) {
		queueKey(keyCode, true);
	}

	protected void hideNotify() {
		MusicPlayer.pauseTrack();
	}

	protected void showNotify() {
		MusicPlayer.resumeTrack();
	}

	/**
	 * Called on the event thread, while paint runs the game. The lock keeps the count and both
	 * arrays in step.
	 */
	static synchronized void queueKey(int k, boolean up) {
		if (keyCount < keyQueue.length) {
			keyUp[keyCount] = up;
			keyQueue[keyCount++] = k;
		}
	}

	// Key events since the last frame: [code, 1 when released] pairs.
	static synchronized int[][] takeKeys() {
		// Copies the pending events and empties the queue in one locked step, so an event that
		// arrives during the frame waits for the next one.
		int[][] keys = new int[keyCount][2];
		for (int i = 0; i < keyCount; i++) {
			keys[i][0] = keyQueue[i];
			keys[i][1] = keyUp[i] ? 1 : 0;
		}
		keyCount = 0;
		return keys;
	}

	protected void paint(Graphics g) {
		tickCount++;
		frameCount++;
		frameCounter++;
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setFont(font);
		try {
			// Keys are handled before any screen runs, so game state changes only inside paint.
			int[][] keys = takeKeys();
			for (int i = 0; i < keys.length; i++) {
				if (keys[i][1] != 0) {
					release(keys[i][0]);
				} else {
					press(keys[i][0]);
				}
			}
			// Only these three screens can be returned to, so dialogs, menus and shops never
			// become baseScreen.
			if (screenState == 7 || screenState == 15 || screenState == 22) {
				baseScreen = screenState;
			}
			prevScreen = lastScreen;
			lastScreen = screenState;
			runScreen(g);
			drawToasts();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		g.setClip(0, 0, 240, 320);
		g.setFont(font);
		flush(g);
	}

	static void flush(Graphics g) {
		int n = Math.min(DrawQueue.queueCount, DrawQueue.slotOrder.length);
		int[] order = DrawQueue.slotOrder;
		short[] layer = DrawQueue.layer;
		// Insertion sort of the queued slots by layer. It is stable, so slots on the same layer
		// are drawn in the order they were queued.
		for (int i = 1; i < n; i++) {
			int s = order[i];
			int l = layer[s];
			int j = i - 1;
			while (j >= 0 && layer[order[j]] > l) {
				order[j + 1] = order[j];
				j--;
			}
			order[j + 1] = s;
		}
		for (int i = 0; i < n; i++) {
			try {
				// A slot that fails to draw is skipped; the rest of the frame is still drawn.
				DrawQueue.drawSlot(g, order[i]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Resetting the count empties the queue for the next frame's additions.
		DrawQueue.queueCount = 0;
	}

	void runScreen(Graphics g) {
		int sx = StageMap.scrollX;
		int sy = StageMap.scrollY;
		switch (screenState) {
			case SCREEN_TITLE :
				drawTitle();
				break;
			case 15 :
				runLoad(g);
				break;
			case 7 :
				// Arriving from the battle screens puts shop prices back to full.
				if (prevScreen == 22 || prevScreen == 23) {
					pricePercent = 100;
				}
				game.updateFrame();
				game.paint(g);
				EffectQueue.render(g);
				game.updateFlash();
				// actionPressed is set by fieldKey and cleared after the field update that reads
				// it, so one press acts on one frame only.
				actionPressed = false;
				break;
			case SCREEN_MENU :
				game.paint(g);
				drawMenu();
				break;
			case GameMain.SCREEN_DIALOG :
			case 50 :
				drawBase(g);
				if (screenState == GameMain.SCREEN_DIALOG) {
					drawDialogBox();
				} else {
					drawChoices();
				}
				break;
			case 24 :
				GameMain.controller.drawBattle();
				EffectQueue.render(g);
				drawDialogBox();
				break;
			case 63 :
				if (helpReturn != SCREEN_TITLE) {
					game.paint(g);
				}
				drawHelp();
				break;
			case 23 :
				runOpening();
				break;
			case 22 :
				// A purchase confirmed in the battle's shop is finished here, before the battle
				// update that may leave the buy state.
				if (actionPending) {
					finishPurchase();
				}
				GameMain.controller.updateBattle();
				// updateBattle may switch screens; drawing only while still on 22 or 24 avoids a
				// battle frame under the next screen.
				if (screenState == 22 || screenState == 24) {
					GameMain.controller.drawBattle();
					EffectQueue.render(g);
				}
				if (screenState == 15) {
					pricePercent = 100;
				}
				break;
			case 34 :
			case 36 :
			case 38 :
			case 11 :
				game.paint(g);
				if (screenState == 11) {
					drawSavePoint();
				} else if (screenState == 34) {
					drawSell();
				} else {
					// A confirmed purchase is applied before the list is drawn, so the gold and
					// stock shown are already updated.
					if (actionPending) {
						finishPurchase();
					}
					drawShopList(sx, sy, buyList, UI_LAYER);
					if (shopConfirm) {
						drawBuyConfirm(sx, sy, UI_LAYER + 10);
					}
				}
				break;
			case 98 :
				drawPayList();
				break;
			case 99 :
				menuHandler.drawDialog(g, sx, sy);
				text("确定", sx + 3, sy + 317, 36, 0xFFF8A9, 600);
				text("返回", sx + 237, sy + 317, 40, 0xFFF8A9, 600);
				break;
			default :
				break;
		}
	}

	// The field or the battle behind a dialog, without updating it.
	void drawBase(Graphics g) {
		// The battle is drawn only when the dialog was opened from screen 22 and allies exist;
		// otherwise the field is drawn if it is loaded.
		if (baseScreen == 22 && GameMain.controller.allies != null) {
			GameMain.controller.drawBattle();
		} else if (GameMain.npcs != null) {
			game.paint(g);
		}
	}

	void runLoad(Graphics g) {
		// A game over sends the load screen back to the title and releases the music player.
		if (GameMain.gameOver) {
			GameMain.gameOver = false;
			MusicPlayer.releasePlayer();
			cursor = 0;
			screenState = SCREEN_TITLE;
			return;
		}
		if (!loadingActive) {
			loadingActive = true;
			showBanner = GameMain.loaded;
			game.phase = 0;
			if (prevScreen == 22 || prevScreen == 23) {
				pricePercent = 100;
			}
		}
		// Up to 4 load steps run per frame until game.phase reaches 40. From then on one step per
		// frame runs, with the world updating between steps.
		for (int i = 0; i < 4 && screenState == 15; i++) {
			if (game.phase >= 40) {
				game.updateWorld();
			}
			if (game.runLoadStep()) {
				loadingActive = false;
				// runLoadStep may already have chosen another screen; only a screen still on 15
				// moves on to the field.
				if (screenState == 15) {
					screenState = 7;
				}
				if (showBanner) {
					game.bannerFrame = 0;
					game.showingMapName = true;
				}
				break;
			}
			if (game.phase >= 40) {
				break;
			}
		}
		if (game.phase >= 40 && GameMain.npcs != null) {
			game.paint(g);
			EffectQueue.render(g);
			game.updateFlash();
		} else {
			text("载入中...", StageMap.scrollX + 120, StageMap.scrollY + 150, 17, 0xFFFFFF, UI_LAYER);
		}
		actionPressed = false;
	}

	// Battle opening: the particle trio, then the battle (22).
	void runOpening() {
		// Setup runs on the first frame of this screen only, when prevScreen is not yet 23.
		if (prevScreen != 23) {
			game.startBattle();
			game.spawnParticles();
			openingStep = 0;
		}
		game.updateParticles();
		game.drawAuraParticles(StageMap.scrollX, StageMap.scrollY, UI_LAYER);
		// The particles play for 14 frames before the battle's round-start state begins.
		if (++openingStep >= 14) {
			GameMain.controller.setState(BattleController.STATE_ROUND_START);
			screenState = 22;
		}
	}

	void press(int k) {
		switch (screenState) {
			case SCREEN_TITLE :
				titleKey(k);
				break;
			case 7 :
				fieldKey(k);
				break;
			case SCREEN_MENU :
				menuKey(k);
				break;
			case GameMain.SCREEN_DIALOG :
			case 24 :
				// While frameCounter is below 3, page keys are ignored.
				if (frameCounter < 3) {
					break;
				}
				if (isOk(k) || k == -7) {
					scrollPage++;
					// After the last page the dialog closes and scrollPage goes back to 0. The
					// battle's dialog (24) also advances BattleController.eventIndex before the
					// battle resumes.
					if (lineMarkers == null || scrollPage >= lineMarkers.length) {
						scrollPage = 0;
						if (screenState == 24) {
							BattleController.eventIndex++;
							screenState = 22;
						} else {
							screenState = baseScreen;
						}
					}
				}
				break;
			case 50 :
				// A choice screen without entries closes on any key, and choiceIndex keeps its old
				// value.
				if (messageLines == null || messageLines.length == 0) {
					screenState = baseScreen;
				} else if (isOk(k)) {
					choiceIndex = messageIndex;
					screenState = baseScreen;
				} else {
					int d = dir(k);
					if (d != 0) {
						// Adding the length before the modulo keeps the index in range when moving
						// back from 0.
						messageIndex = (messageIndex + d + messageLines.length) % messageLines.length;
					}
				}
				break;
			case 63 :
				if (isOk(k) || k == -7) {
					String[] lines = wrapText(helpText, DIALOG_CHARS);
					scrollPage++;
					// The help text pages by 12 lines, the count drawHelp shows; key -7 closes it
					// from any page.
					if (k == -7 || scrollPage * 12 >= lines.length) {
						scrollPage = 0;
						screenState = helpReturn;
					}
				}
				break;
			case 22 :
				GameMain.controller.handleKey(k);
				break;
			case 34 :
				sellKey(k);
				break;
			case 36 :
			case 38 :
				shopKey(k);
				break;
			case 11 :
				if (isOk(k)) {
					if (cursor == 0) {
						saveProgress();
					}
					screenState = 7;
				} else if (k == -7) {
					screenState = 7;
				} else if (dir(k) != 0) {
					// The save prompt has two entries, so any direction key toggles between 0 and
					// 1.
					cursor = 1 - cursor;
				}
				break;
			case 98 :
				payListKey(k);
				break;
			case 99 :
				menuHandler.handleKey(k);
				break;
			default :
				break;
		}
	}

	void release(int k) {
		// Releasing a move key outside the load screen stops buffered movement through refreshNpc.
		if (screenState != 15 && isMove(k) && GameMain.npcs != null) {
			game.refreshNpc(k);
		}
	}

	static boolean isOk(int k) {
		return k == -5 || k == 53 || k == -6;
	}

	static boolean isMove(int k) {
		return k == -1 || k == -2 || k == -3 || k == -4 || k == 50 || k == 52 || k == 54 || k == 56;
	}

	// -1 for up or left, 1 for down or right.
	static int dir(int k) {
		// Vertical and horizontal keys both count, so lists can be moved with either pair.
		return k == -1 || k == 50 || k == -3 || k == 52 ? -1 : k == -2 || k == 56 || k == -4 || k == 54 ? 1 : 0;
	}

	static int vdir(int k) {
		return k == -1 || k == 50 ? -1 : k == -2 || k == 56 ? 1 : 0;
	}

	static int hdir(int k) {
		return k == -3 || k == 52 ? -1 : k == -4 || k == 54 ? 1 : 0;
	}

	void fieldKey(int k) {
		if (isMove(k)) {
			// Move keys are buffered for the field update rather than applied here.
			game.addNpcBuffer(k);
		} else if (k == -5 || k == 53) {
			actionPressed = true;
		} else if (k == -6 || k == -7) {
			// Soft keys first stop the hero through refreshNpc, so the field is left standing.
			game.refreshNpc(k);
			if (k == -6) {
				menuMode = 0;
				cursor = 0;
				screenState = SCREEN_MENU;
			} else {
				cursor = 0;
				screenState = 98;
			}
		} else if (k == 48) {
			byte map = GameMain.gameView.mapId;
			// Key 48 opens a pay point only on these maps and only while the given scene flags are
			// 1 and 0.
			if (map == 23 && SceneLoader.flags[53] == 1 && SceneLoader.flags[233] == 0) {
				game.refreshNpc(k);
				openSubmenu(80);
			} else if (map == 35 && SceneLoader.flags[112] == 1 && SceneLoader.flags[234] == 0) {
				game.refreshNpc(k);
				openSubmenu(81);
			}
		} else if (k == 55) {
			// When isServerConnected reports true for pay type 4, key 55 opens that pay prompt.
			// Otherwise it switches between the first and second fighter and flips runMode.
			if (SmsPayPrompt.isServerConnected(menuHandler.replaceBytes(4))) {
				game.refreshNpc(k);
				openSubmenu(4);
			} else if (!GameMain.runMode) {
				GameMain.initSecondFighter();
				GameMain.runMode = true;
			} else {
				GameMain.initFirstFighter();
				GameMain.runMode = false;
			}
		}
	}

	// ---- start screen ----

	String[] titleItems() {
		// The list loses its continue entry when there is no save, so titleKey matches on the
		// label and not on the index.
		return hasProgress ? new String[] { "新游戏", "继续游戏", "帮助", "退出" } : new String[] { "新游戏", "帮助", "退出" };
	}

	void drawTitle() {
		int sx = StageMap.scrollX;
		int sy = StageMap.scrollY;
		rect(sx, sy, 240, 320, 0x101830, 1);
		DrawQueue.addOutlinedString((byte) 4, "主菜单", sx + 120, sy + 70, 17, 0x603000, 0xFFE080, UI_LAYER);
		drawList(titleItems(), sx + 60, sy + 140, 120, cursor, UI_LAYER);
	}

	void titleKey(int k) {
		String[] items = titleItems();
		if (dir(k) != 0) {
			// The cursor wraps at both ends of the title list.
			cursor = (cursor + dir(k) + items.length) % items.length;
		} else if (isOk(k)) {
			String s = items[cursor];
			if (s.equals("新游戏")) {
				game.resetState();
				game.createFighters();
				BattleController.totalExp = 0;
				logValue = 0;
				// A new game resets the state, rebuilds the fighters and clears totalExp and
				// logValue before the opening scene starts.
				GameMain.startScene(GameMain.sceneId);
			} else if (s.equals("继续游戏")) {
				if (!loadProgress()) {
					showMessage(new String[] { "读取存档失败" });
				}
			} else if (s.equals("帮助")) {
				helpReturn = SCREEN_TITLE;
				scrollPage = 0;
				GameMain.showHelp("方向键或2/4/6/8键移动，5键或确定键调查、对话。左软键打开菜单，右软键打开增值功能列表。战斗中9键切换自动战斗。");
			} else {
				GameMIDlet.exitGame();
			}
		}
	}

	void drawHelp() {
		int sx = StageMap.scrollX;
		int sy = StageMap.scrollY;
		String[] lines = wrapText(helpText, DIALOG_CHARS);
		drawFramedPanel((short) 200, frameSprites, sx + 8, sy + 20, 224, 280, PANEL_COLOR, UI_LAYER, false);
		text("帮助", sx + 120, sy + 26, 17, TEXT_COLOR, UI_LAYER);
		// Shows page scrollPage as 12 lines at 20-pixel spacing, the same page size press uses to
		// decide when the help ends.
		for (int i = 0; i < 12 && scrollPage * 12 + i < lines.length; i++) {
			text(lines[scrollPage * 12 + i], sx + 16, sy + 50 + i * 20, 20, TEXT_COLOR, UI_LAYER);
		}
	}

	// ---- dialogs, choices and toasts ----

	void drawDialogBox() {
		int sx = StageMap.scrollX;
		int sy = StageMap.scrollY;
		int y = sy + 320 - 96;
		// The portrait is drawn only for an index inside the image table whose image is loaded.
		if (headerIcon >= 0 && headerIcon < DrawQueue.imageNames.length && DrawQueue.getImage(headerIcon) != null) {
			javax.microedition.lcdui.Image img = DrawQueue.getImage(headerIcon);
			int w = img.getWidth();
			int h = img.getHeight();
			// A wide image is treated as a strip of square frames as tall as the image, and
			// headerLevel picks a frame. For example, a 96x32 strip with level 2 uses x 64, and
			// level 3 does not fit and falls back to frame 0.
			int fw = w > h ? h : w;
			int fx = w > h && (headerLevel + 1) * fw <= w ? headerLevel * fw : 0;
			DrawQueue.addImageRegion(headerIcon, sx + 4, y, fx, 0, fw, h, 36, (byte) 0, UI_LAYER);
		}
		drawFramedPanel((short) 200, frameSprites, sx + 2, y, 236, 94, PANEL_COLOR, UI_LAYER + 1, false);
		if (headerText != null && headerText.length() > 0) {
			// The name tab is 16 pixels plus 16 per character wide, sized for full-width
			// characters.
			drawFramedPanel((short) 200, frameSprites, sx + 8, y - 22, 16 + headerText.length() * 16, 24, 0xF8E8B0, UI_LAYER + 2, false);
			text(headerText, sx + 16, y - 19, 20, TEXT_COLOR, UI_LAYER + 2);
		}
		// Wrapping happens lazily. Code that changes messageText must clear wrappedLines or call
		// wrapMessage, or the old text keeps showing.
		if (wrappedLines == null) {
			wrapMessage(messageText);
		}
		int first = lineMarkers != null && scrollPage < lineMarkers.length ? lineMarkers[scrollPage] : 0;
		for (int i = 0; i < DIALOG_LINES && first + i < wrappedLines.length; i++) {
			text(wrappedLines[first + i], sx + 12, y + 8 + i * (lineHeight + 6), 20, TEXT_COLOR, UI_LAYER + 2);
		}
		// Blinks three frames on and three off: an arrow while more pages follow, a square on the
		// last page.
		if (tickCount % 6 < 3) {
			text(lineMarkers != null && scrollPage < lineMarkers.length - 1 ? "▼" : "■", sx + 228, y + 90, 40, SELECT_COLOR, UI_LAYER + 2);
		}
	}

	void drawChoices() {
		if (messageLines == null) {
			return;
		}
		int sx = StageMap.scrollX;
		int sy = StageMap.scrollY;
		if (verticalChoices) {
			// The vertical list is centered on y 160. For example, 3 entries make a 74-pixel panel
			// starting at 123.
			int h = messageLines.length * 22 + 8;
			drawList(messageLines, sx + 40, sy + 160 - h / 2, 160, messageIndex, UI_LAYER);
		} else {
			// Horizontal choices split 232 pixels equally; 3 choices get 77 pixels each.
			int w = 232 / messageLines.length;
			drawFramedPanel((short) 200, frameSprites, sx + 4, sy + 250, 232, 30, PANEL_COLOR, UI_LAYER, false);
			for (int i = 0; i < messageLines.length; i++) {
				int c = TEXT_COLOR;
				if (i == messageIndex) {
					rect(sx + 6 + i * w, sy + 254, w - 4, 22, SELECT_COLOR, UI_LAYER);
					c = 0xFFFFFF;
				}
				text(messageLines[i], sx + 4 + i * w + w / 2, sy + 257, 17, c, UI_LAYER);
			}
		}
	}

	void drawToasts() {
		int sx = StageMap.scrollX;
		int sy = StageMap.scrollY;
		String[] lines = null;
		if (toasts.size() > 0) {
			lines = (String[]) toasts.elementAt(0);
			// The head toast shows for 31 frames and is then removed. The next toast shows from
			// the following frame.
			if (++toastTimer > 30) {
				toasts.removeElementAt(0);
				toastTimer = 0;
			}
		} else if (rewardTimer > 0 && rewardLines != null && screenState != 98) {
			rewardTimer--;
			lines = rewardLines;
		}
		if (lines != null) {
			drawTextBox(lines, sx + 120, sy + 120, 9900);
		}
		if (captionLines != null && captionFrame >= frameCount) {
			drawTextBox(captionLines, sx + 120, sy + 40, 9800);
		}
		// asideTimer is 2 when set, so the aside line shows for two frames.
		if (asideText != null && asideTimer > 0) {
			asideTimer--;
			DrawQueue.addOutlinedString((byte) 4, asideText, sx + 120, sy + 6, 17, 0, 0xFFFFFF, 9800);
		}
	}

	static void drawTextBox(String[] lines, int cx, int y, int layer) {
		// The box is as wide as the widest line plus 20 pixels, at least 40 and at most 236,
		// centered on cx.
		int w = 40;
		for (int i = 0; i < lines.length; i++) {
			if (lines[i] != null) {
				w = Math.max(w, font.stringWidth(lines[i]) + 20);
			}
		}
		w = Math.min(w, 236);
		instance.drawFramedPanel((short) 200, instance.frameSprites, cx - w / 2, y, w, lines.length * (lineHeight + 4) + 10, PANEL_COLOR, layer, false);
		for (int i = 0; i < lines.length; i++) {
			if (lines[i] != null) {
				text(lines[i], cx, y + 6 + i * (lineHeight + 4), 17, TEXT_COLOR, layer);
			}
		}
	}

	// ---- field menu (SCREEN_MENU) ----

	static final String[] MENU_ITEMS = { "物品", "装备", "保存", "返回" };

	Fighter partyFighter(int i) {
		// party holds indexes into GameMain.fighters.
		return GameMain.fighters[GameMain.party[i]];
	}

	void drawMenu() {
		int sx = StageMap.scrollX;
		int sy = StageMap.scrollY;
		int L = UI_LAYER;
		drawFramedPanel((short) 200, frameSprites, sx + 4, sy + 4, 232, 26, PANEL_COLOR, L, false);
		text("金钱 " + GameMain.gold, sx + 12, sy + 8, 20, TEXT_COLOR, L);
		// menuMode 0 is the main list, 1 the item pack, 2 the member picker for an item, 3 a
		// member's equipment slots, and 4 the equipment picker for the chosen slot.
		if (menuMode == 0) {
			drawList(MENU_ITEMS, sx + 70, sy + 80, 100, cursor, L);
		} else if (menuMode == 1) {
			drawItemGrid(sx + 32, sy + 40, packSlots, L);
			drawItemDetail(sy + 40, 1, L);
		} else if (menuMode == 2) {
			drawItemGrid(sx + 32, sy + 40, packSlots, L);
			drawMembers(sx, sy + 228, L + 10);
		} else if (menuMode == 3 || menuMode == 4) {
			Fighter f = partyFighter(member);
			drawFramedPanel((short) 200, frameSprites, sx + 4, sy + 34, 232, 100, PANEL_COLOR, L, false);
			text("< " + f.name + " >", sx + 120, sy + 38, 17, TEXT_COLOR, L);
			String[] slotNames = { "武器", "防具", "饰品" };
			for (int i = 0; i < 3; i++) {
				int ry = sy + 60 + i * 22;
				int c = TEXT_COLOR;
				if (i == slotCursor) {
					rect(sx + 8, ry - 2, 224, 22, menuMode == 3 ? SELECT_COLOR : 0xB09050, L);
					c = 0xFFFFFF;
				}
				String name = f.equipment[i][0] != 0 ? GameMain.equipTable[f.equipment[i][2]].name : "--";
				text(slotNames[i] + "  " + name, sx + 14, ry, 20, c, L);
			}
			String[] lines;
			if (menuMode == 3) {
				lines = f.equipment[slotCursor][0] != 0 ? detailLines(new byte[] { 1, 0, f.equipment[slotCursor][2] }) : new String[] { "空" };
			} else {
				String[] names = new String[equipRows.length + 1];
				names[0] = "(卸下)";
				for (int i = 0; i < equipRows.length; i++) {
					names[i + 1] = rowName(GameMain.slotRows[equipRows[i]]);
				}
				// Shows six names at a time, keeping the cursor near the fourth row, and passes
				// the cursor relative to that window.
				int top = Math.max(0, Math.min(cursor - 3, names.length - 6));
				String[] shown = new String[Math.min(6, names.length - top)];
				System.arraycopy(names, top, shown, 0, shown.length);
				drawList(shown, sx + 40, sy + 138, 160, cursor - top, L + 10);
				// Entry 0 is the unequip choice and has no details; entry i is equipRows[i - 1].
				lines = cursor > 0 ? detailLines(GameMain.slotRows[equipRows[cursor - 1]]) : new String[0];
			}
			// The detail box is anchored to the bottom of the screen and grows upward with its
			// line count.
			int y0 = sy + 320 - 8 - lines.length * (lineHeight + 2) - 8;
			if (lines.length > 0) {
				drawFramedPanel((short) 200, frameSprites, sx + 4, y0, 232, 8 + lines.length * (lineHeight + 2), PANEL_COLOR, L + 20, false);
				for (int i = 0; i < lines.length; i++) {
					text(lines[i], sx + 12, y0 + 4 + i * (lineHeight + 2), 20, TEXT_COLOR, L + 20);
				}
			}
		}
	}

	void drawMembers(int sx, int y, int layer) {
		String[] names = new String[GameMain.party.length];
		for (int i = 0; i < names.length; i++) {
			Fighter f = partyFighter(i);
			names[i] = f.name + " " + Math.max(0, f.hp) + "/" + f.maxHp;
		}
		drawList(names, sx + 30, y, 180, member, layer);
	}

	void menuKey(int k) {
		int n = GameMain.party.length;
		switch (menuMode) {
			case 0 :
				if (k == -7) {
					screenState = 7;
				} else if (dir(k) != 0) {
					cursor = (cursor + dir(k) + MENU_ITEMS.length) % MENU_ITEMS.length;
				} else if (isOk(k)) {
					member = 0;
					slotCursor = 0;
					if (cursor == 0) {
						// The pack is rebuilt on every opening, so it reflects the current
						// inventory.
						buildPack();
						gridIndex = 0;
						menuMode = 1;
					} else if (cursor == 1) {
						menuMode = 3;
					} else if (cursor == 2) {
						// When isServerConnected reports true for pay type 3, the save entry opens
						// that pay prompt instead of saving.
						if (SmsPayPrompt.isServerConnected(menuHandler.replaceBytes(3))) {
							openSubmenu(3);
						} else {
							saveProgress();
						}
					} else {
						screenState = 7;
					}
				}
				break;
			case 1 :
				if (k == -7) {
					menuMode = 0;
				} else if (dir(k) != 0) {
					// Not clamped here; drawRows clamps gridIndex on the next draw, and an index
					// past the end reads an empty pack row.
					gridIndex += dir(k);
				} else if (isOk(k) && packSlots[Math.max(0, gridIndex)][0] != 0) {
					member = 0;
					menuMode = 2;
				}
				break;
			case 2 :
				if (k == -7) {
					menuMode = 1;
				} else if (dir(k) != 0) {
					member = (member + dir(k) + n) % n;
				} else if (isOk(k)) {
					// packRows maps the pack cursor to the real inventory row. The pack is rebuilt
					// right after, and the menu drops to the main list once it is empty.
					useItem(packRows[gridIndex], member);
					buildPack();
					menuMode = packSlots[0][0] == 0 ? 0 : 1;
				}
				break;
			case 3 :
				if (k == -7) {
					menuMode = 0;
				} else if (hdir(k) != 0) {
					member = (member + hdir(k) + n) % n;
				} else if (vdir(k) != 0) {
					slotCursor = (slotCursor + vdir(k) + 3) % 3;
				} else if (isOk(k)) {
					Vector v = new Vector();
					for (int i = 0; i < GameMain.maxRows && i < GameMain.slotRows.length; i++) {
						// Only equipment rows (kind 0) that hold something are offered, by their
						// slotRows index.
						if (GameMain.slotRows[i][0] > 0 && GameMain.slotRows[i][1] == 0) {
							v.addElement(new Integer(i));
						}
					}
					equipRows = new byte[v.size()];
					for (int i = 0; i < equipRows.length; i++) {
						equipRows[i] = (byte) ((Integer) v.elementAt(i)).intValue();
					}
					cursor = 0;
					menuMode = 4;
				}
				break;
			case 4 :
				if (k == -7) {
					// Setting cursor to 1 makes the main list highlight its second entry when mode
					// 3 is later left with key -7.
					cursor = 1;
					menuMode = 3;
				} else if (dir(k) != 0) {
					// The choice list has equipRows.length + 1 entries because entry 0 is the
					// unequip choice.
					cursor = (cursor + dir(k) + equipRows.length + 1) % (equipRows.length + 1);
				} else if (isOk(k)) {
					equip(partyFighter(member), slotCursor, cursor == 0 ? -1 : equipRows[cursor - 1]);
					cursor = 1;
					menuMode = 3;
				}
				break;
			default :
				break;
		}
	}

	// Uses one item of inventory row "row" on a party member (or on all for the group kinds).
	void useItem(int row, int who) {
		ItemRecord it = GameMain.itemTable[GameMain.slotRows[row][2]];
		// Target kinds 2, 4 and 6 apply to every party member. Kind 5 affects only fallen members
		// (hp <= 0); the others affect only living ones.
		boolean all = it.targetKind == 2 || it.targetKind == 4 || it.targetKind == 6;
		boolean used = false;
		for (int i = 0; i < GameMain.party.length; i++) {
			if (!all && i != who) {
				continue;
			}
			Fighter f = partyFighter(i);
			if (it.targetKind == 5 ? f.hp > 0 : f.hp <= 0) {
				continue;
			}
			int hpGain = game.percentOf(f.maxHp, it.hpPercent, it.hpFlat);
			int energyGain = game.percentOf(f.maxEnergy, it.energyPercent, it.energyFlat);
			int gaugeGain = game.percentOf(100, it.gaugePercent, it.gaugeFlat);
			// A member the item would not change is skipped, unless the item has a cure type.
			if (hpGain == 0 && energyGain == 0 && gaugeGain == 0 && it.cureType == 0) {
				continue;
			}
			f.hp = Math.min(f.hp + hpGain, f.maxHp);
			f.energy = Math.min(f.energy + energyGain, f.maxEnergy);
			f.gauge = (byte) Math.min(f.gauge + gaugeGain, 100);
			game.clearBuff(it.cureType, f);
			used = true;
		}
		// One unit is used up only when the item changed at least one member, however many members
		// it affected.
		if (used) {
			game.consumeRow(row, 1, SCREEN_MENU, false);
			showMessage(new String[] { "使用了" + it.label });
		} else {
			showMessage(new String[] { "无法使用" });
		}
	}

	// Puts inventory row "row" (-1: none) into the fighter's slot; the old piece goes back.
	void equip(Fighter f, int slot, int row) {
		// Unequipping an empty slot does nothing, and unequipping needs a free inventory row for
		// the removed piece.
		if (row < 0 && f.equipment[slot][0] == 0) {
			return;
		}
		if (row < 0 && !game.hasEmptyRow(GameMain.slotRows)) {
			showMessage(new String[] { "物品栏已满" });
			return;
		}
		// The old piece is kept as a [1, 0, id] row and merged back only after the new piece has
		// been taken out of the inventory.
		byte[] old = f.equipment[slot][0] != 0 ? new byte[] { 1, 0, f.equipment[slot][2] } : null;
		if (row >= 0) {
			byte id = GameMain.slotRows[row][2];
			game.consumeRow(row, 1, SCREEN_MENU, false);
			f.equipment[slot] = new byte[] { 1, 0, id };
		} else {
			f.equipment[slot] = new byte[3];
		}
		if (old != null) {
			GameMain.mergeRow(old, GameMain.slotRows);
		}
		// Stats are recalculated from the new equipment, then hp and energy are capped because the
		// maxima may have dropped.
		f.updateStats();
		f.hp = Math.min(f.hp, f.maxHp);
		f.energy = Math.min(f.energy, f.maxEnergy);
	}

	// ---- shops, sell and save point ----

	void shopKey(int k) {
		// The amount limit is shopMax, or 9 when shopMax is not positive.
		int max = shopMax > 0 ? shopMax : 9;
		if (shopConfirm) {
			if (k == -7) {
				shopConfirm = false;
			} else if (isOk(k)) {
				if (dialogChoice == 0) {
					// Confirming only marks the purchase; runScreen applies it through
					// finishPurchase in the same paint.
					actionPending = true;
				} else {
					shopConfirm = false;
				}
			} else if (hdir(k) != 0) {
				dialogChoice = (byte) (1 - dialogChoice);
			} else if (vdir(k) != 0) {
				// Up raises the amount and down lowers it, wrapping within 1..max. For example,
				// with max 9, up from 9 gives (9 - 1 + 1 + 9) % 9 + 1 = 1, and down from 1 gives
				// 9.
				buyAmount = (byte) ((buyAmount - 1 - vdir(k) + max) % max + 1);
			}
		} else if (k == -7) {
			screenState = 7;
		} else if (dir(k) != 0) {
			gridIndex += dir(k);
		} else if (isOk(k) && gridIndex >= 0 && buyList[gridIndex][0] != 0) {
			buyAmount = 1;
			dialogChoice = 0;
			shopConfirm = true;
		}
	}

	// Completes the purchase actionPending marks (field shops and the battle's buy state).
	void finishPurchase() {
		// The flags are cleared first, so a failed purchase also closes the dialog and is not
		// retried.
		actionPending = false;
		shopConfirm = false;
		if (gridIndex >= 0 && gridIndex < 48 && buyList[gridIndex][0] != 0) {
			byte[] row = buyList[gridIndex];
			int cost = price(row) * buyAmount;
			if (GameMain.gold < cost) {
				showMessage(new String[] { "金钱不足" });
			} else if (!game.hasEmptyRow(GameMain.slotRows)) {
				showMessage(new String[] { "物品栏已满" });
			} else {
				GameMain.gold -= cost;
				// Equipment goes in as one [1, 0, id] row per unit, while items are merged as one
				// row carrying the whole amount.
				if (row[1] == 0) {
					for (int i = 0; i < buyAmount; i++) {
						GameMain.mergeRow(new byte[] { 1, 0, row[2] }, GameMain.slotRows);
					}
				} else {
					GameMain.mergeRow(new byte[] { buyAmount, 1, row[2] }, GameMain.slotRows);
				}
				showMessage(new String[] { "购买了" + rowName(row) + "X" + buyAmount });
			}
		}
		// In the battle's buy-confirm state the battle goes back to its buy list after every
		// purchase attempt.
		if (screenState == 22 && GameMain.controller.state == BattleController.STATE_BUY_CONFIRM) {
			GameMain.controller.setState(BattleController.STATE_BUY);
		}
	}

	void drawSell() {
		int sx = StageMap.scrollX;
		int sy = StageMap.scrollY;
		drawFramedPanel((short) 200, frameSprites, sx + 32, sy + 34, 176, 24, PANEL_COLOR, UI_LAYER, false);
		text("出售  金钱 " + GameMain.gold, sx + 40, sy + 37, 20, TEXT_COLOR, UI_LAYER);
		drawItemGrid(sx + 32, sy + 58, GameMain.slotRows, UI_LAYER);
		if (countRows(GameMain.slotRows) > 0) {
			drawItemDetail(sy + 58, 0, UI_LAYER);
			// gridIndex here indexes slotRows directly, equipment and items alike; drawItemGrid
			// has already clamped it.
			text("售价 " + sellPrice(GameMain.slotRows[gridIndex]), sx + 120, sy + 300, 17, 0xFFFFFF, UI_LAYER);
		}
	}

	void sellKey(int k) {
		if (k == -7) {
			screenState = 7;
		} else if (dir(k) != 0) {
			gridIndex += dir(k);
		} else if (isOk(k) && gridIndex >= 0 && GameMain.slotRows[gridIndex][0] > 0) {
			byte[] row = GameMain.slotRows[gridIndex];
			String name = rowName(row);
			// Gold is added before the row is consumed, because consumeRow may change the row that
			// gives the name and the price.
			GameMain.gold += sellPrice(row);
			game.consumeRow(gridIndex, 1, (byte) 34, false);
			showMessage(new String[] { "卖出了" + name });
		}
	}

	void drawSavePoint() {
		int sx = StageMap.scrollX;
		int sy = StageMap.scrollY;
		drawFramedPanel((short) 200, frameSprites, sx + 50, sy + 100, 140, 28, PANEL_COLOR, UI_LAYER, false);
		text("是否保存进度？", sx + 120, sy + 104, 17, TEXT_COLOR, UI_LAYER);
		drawList(new String[] { "保存", "取消" }, sx + 70, sy + 132, 100, cursor, UI_LAYER);
	}

	// ---- pay points ----

	void drawPayList() {
		int sx = StageMap.scrollX;
		int sy = StageMap.scrollY;
		rect(sx, sy, 240, 320, 0x101830, 1);
		int y = sy + 6;
		if (rewardLines != null) {
			drawTextBox(rewardLines, sx + 120, y, UI_LAYER);
			y += rewardLines.length * (lineHeight + 4) + 16;
		}
		String[] titles = SmsPayPrompt.packageTitles;
		if (titles == null || titles.length == 0) {
			text("没有可用的功能", sx + 120, y + 20, 17, 0xFFFFFF, UI_LAYER);
		} else {
			cursor = Math.max(0, Math.min(cursor, titles.length - 1));
			// The rows left under any reward text, at 22 pixels each. With no reward text the list
			// starts 6 pixels down, which gives (320 - 30 - 6) / 22 = 12 rows.
			int rows = (320 - 30 - (y - sy)) / 22;
			// The window keeps the cursor near its middle and does not scroll past the last title.
			int top = Math.max(0, Math.min(cursor - rows / 2, titles.length - rows));
			String[] shown = new String[Math.min(rows, titles.length - top)];
			for (int i = 0; i < shown.length; i++) {
				// Each title's state label follows isServerConnected for that index.
				shown[i] = titles[top + i] + (SmsPayPrompt.isServerConnected(top + i) ? " (未开启)" : " (已开启)");
			}
			drawList(shown, sx + 8, y, 224, cursor - top, UI_LAYER);
		}
		text("确定", sx + 3, sy + 317, 36, 0xFFF8A9, UI_LAYER);
		text("返回", sx + 237, sy + 317, 40, 0xFFF8A9, UI_LAYER);
	}

	void payListKey(int k) {
		int n = SmsPayPrompt.packageTitles == null ? 0 : SmsPayPrompt.packageTitles.length;
		if (k == -7) {
			rewardLines = null;
			// Returning to the load screen (15) would run the load again, so that case goes to the
			// field instead.
			screenState = baseScreen == 15 ? 7 : baseScreen;
		} else if (n > 0 && dir(k) != 0) {
			cursor = (cursor + dir(k) + n) % n;
		} else if (n > 0 && isOk(k)) {
			rewardLines = null;
			menuHandler.selectIndex(cursor);
		}
	}

	// ---- saving ----

	static void saveProgress() {
		// The flag makes saveData write the progress store along with the pay store.
		progressSave = true;
		saveData();
		showMessage(new String[] { "进度已保存" });
	}

	/**
	 * Progress layout: scene, hero spawn point, inventory rows, row limit, scene flags, NPC start
	 * positions, gold, party, current fighter, every fighter's stats, equipment and skills, then
	 * totalExp and logValue. loadProgress reads the same order.
	 */
	static byte[] progressBytes() throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		out.writeByte(GameMain.sceneId);
		Npc hero = GameMain.npcs[GameMain.currentFighter];
		out.writeShort(hero.spawnX);
		out.writeShort(hero.spawnY);
		out.writeShort(hero.facing);
		out.writeBoolean(hero.visible);
		out.writeByte(GameMain.slotRows.length);
		for (int i = 0; i < GameMain.slotRows.length; i++) {
			out.write(GameMain.slotRows[i], 0, 3);
		}
		out.writeByte(GameMain.maxRows);
		writeShorts(out, SceneLoader.flags);
		out.writeByte(SceneLoader.npcInitPositions.length);
		for (int i = 0; i < SceneLoader.npcInitPositions.length; i++) {
			writeShorts(out, SceneLoader.npcInitPositions[i]);
		}
		out.writeInt(GameMain.gold);
		out.writeByte(GameMain.party.length);
		out.write(GameMain.party);
		out.writeByte(GameMain.currentFighter);
		out.writeByte(GameMain.fighters.length);
		for (int i = 0; i < GameMain.fighters.length; i++) {
			Fighter f = GameMain.fighters[i];
			out.writeByte(f.level);
			out.writeInt(f.exp);
			out.writeInt(f.hp);
			out.writeInt(f.energy);
			out.writeByte(f.gauge);
			for (int j = 0; j < 3; j++) {
				out.write(f.equipment[j], 0, 3);
			}
			// -1 marks a fighter with no skill array, so loading can tell it from an empty one.
			out.writeByte(f.skills == null ? -1 : f.skills.length);
			if (f.skills != null) {
				out.write(f.skills);
			}
		}
		out.writeShort(BattleController.totalExp);
		out.writeShort(logValue);
		return bos.toByteArray();
	}

	/**
	 * A short count followed by the values; readShorts reads this back.
	 */
	static void writeShorts(DataOutputStream out, short[] a) throws Exception {
		out.writeShort(a.length);
		for (int i = 0; i < a.length; i++) {
			out.writeShort(a[i]);
		}
	}

	static short[] readShorts(DataInputStream in) throws Exception {
		short[] a = new short[in.readShort()];
		for (int i = 0; i < a.length; i++) {
			a[i] = in.readShort();
		}
		return a;
	}

	// Restores the progress and reloads the scene where the hero stood.
	boolean loadProgress() {
		byte[] data = readStore(SAVE_STORE);
		if (data == null) {
			return false;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			// The game is reset and the fighters rebuilt before any field is read. Fields are
			// assigned as they are read, and a read that fails returns false.
			game.resetState();
			game.createFighters();
			int scene = in.readByte();
			int x = in.readShort();
			int y = in.readShort();
			int facing = in.readShort();
			boolean visible = in.readBoolean();
			byte[][] rows = new byte[in.readByte()][3];
			for (int i = 0; i < rows.length; i++) {
				in.readFully(rows[i]);
			}
			GameMain.slotRows = rows;
			GameMain.maxRows = in.readByte();
			SceneLoader.flags = readShorts(in);
			short[][] tiles = new short[in.readByte()][];
			for (int i = 0; i < tiles.length; i++) {
				tiles[i] = readShorts(in);
			}
			SceneLoader.npcInitPositions = tiles;
			GameMain.gold = in.readInt();
			byte[] party = new byte[in.readByte()];
			in.readFully(party);
			GameMain.party = party;
			GameMain.currentFighter = in.readByte();
			int n = in.readByte();
			for (int i = 0; i < n; i++) {
				// Fighters are matched by index, so the saved count must not exceed
				// GameMain.fighters.
				Fighter f = GameMain.fighters[i];
				f.level = in.readByte();
				int exp = in.readInt();
				int hp = in.readInt();
				int energy = in.readInt();
				byte gauge = in.readByte();
				for (int j = 0; j < 3; j++) {
					in.readFully(f.equipment[j] = new byte[3]);
				}
				int len = in.readByte();
				f.skills = null;
				if (len >= 0) {
					f.skills = new byte[len];
					in.readFully(f.skills);
				}
				// updateStats runs after level and equipment are restored and before hp and
				// energy, which are capped by the recalculated maxima.
				f.updateStats();
				f.exp = exp;
				f.hp = Math.min(hp, f.maxHp);
				f.energy = Math.min(energy, f.maxEnergy);
				f.gauge = gauge;
			}
			BattleController.totalExp = in.readShort();
			logValue = in.readShort();
			// The scene starts first and the hero is placed at the saved spawn point after it.
			GameMain.startScene(scene);
			GameMain.setSpawnPoint(x, y, facing, visible);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	static void loadPayState() {
		byte[] data = readStore(PAY_STORE);
		if (data == null || SmsPayPrompt.remainingMessages == null) {
			return;
		}
		int n = data[0];
		// The stored counts are copied only when their length matches the current
		// remainingMessages array; otherwise the defaults stay.
		if (n == SmsPayPrompt.remainingMessages.length && data.length >= n + 1) {
			System.arraycopy(data, 1, SmsPayPrompt.remainingMessages, 0, n);
		}
	}

	static byte[] readStore(String name) {
		RecordStore rs = null;
		try {
			// Existence is checked by listing the stores, so a missing store returns null without
			// opening or creating it.
			String[] names = RecordStore.listRecordStores();
			boolean found = false;
			for (int i = 0; names != null && i < names.length; i++) {
				found |= names[i].equals(name);
			}
			if (!found) {
				return null;
			}
			rs = RecordStore.openRecordStore(name, false);
			// Each store holds one record with id 1, the first id RMS gives.
			return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}
	}

	static void writeStore(String name, byte[] data) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(name, true);
		try {
			// Adds record 1 when the store is new and overwrites it afterwards, so the store never
			// holds more than one record.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
		} finally {
			rs.closeRecordStore();
		}
	}

	// ---- small drawing helpers (world coordinates) ----

	static void rect(int x, int y, int w, int h, int color, int layer) {
		// Anchor 20 is Graphics.TOP | LEFT, and coordinates are world positions that DrawQueue
		// offsets by the scroll.
		DrawQueue.addFilledShape((byte) 1, x, y, w, h, true, 20, color, layer);
	}

	/**
	 * Anchors follow Graphics: 17 is TOP | HCENTER, 20 TOP | LEFT, 24 TOP | RIGHT, 36 BOTTOM |
	 * LEFT and 40 BOTTOM | RIGHT. Null strings are skipped.
	 */
	static void text(String s, int x, int y, int anchor, int color, int layer) {
		if (s != null) {
			DrawQueue.addString((byte) 4, s, x, y, anchor, color, layer);
		}
	}

	static void bar(int x, int y, int w, int v, int max, int color, int layer) {
		rect(x, y, w, 5, 0x000000, layer);
		if (max > 0 && v > 0) {
			// The fill is (w - 2) * v / max, capped at w - 2. For example, w 50 with 30 of 120
			// gives 12 pixels, and nothing is filled for a zero max or value.
			rect(x + 1, y + 1, Math.min(w - 2, (w - 2) * v / max), 3, color, layer);
		}
	}

	void drawList(String[] items, int x, int y, int w, int sel, int layer) {
		drawFramedPanel((short) 200, frameSprites, x, y, w, items.length * 22 + 8, PANEL_COLOR, layer, false);
		for (int i = 0; i < items.length; i++) {
			int c = TEXT_COLOR;
			if (i == sel) {
				rect(x + 3, y + 4 + i * 22, w - 6, 22, SELECT_COLOR, layer);
				c = 0xFFFFFF;
			}
			text(items[i], x + w / 2, y + 6 + i * 22, 17, c, layer);
		}
	}

	static int countRows(byte[][] rows) {
		int n = 0;
		// Counts only the packed front of the list, ending at the first null or zero-count row or
		// at maxRows.
		while (n < rows.length && n < GameMain.maxRows && rows[n] != null && rows[n][0] != 0) {
			n++;
		}
		return n;
	}

	static String rowName(byte[] row) {
		if (row[1] == 0) {
			return GameMain.equipTable[row[2]].name;
		}
		return GameMain.itemTable[row[2]].label;
	}

	// Price of one unit at pricePercent percent: items' last short, equipment's last short.
	static int price(byte[] row) {
		int base = row[1] == 0 ? GameMain.equipTable[row[2]].price : GameMain.itemTable[row[2]].price;
		// Integer division truncates: base 25 at 80 percent costs 20, and base 5 at 90 percent
		// costs 4.
		return base * pricePercent / 100;
	}

	static int sellPrice(byte[] row) {
		int base = row[1] == 0 ? GameMain.equipTable[row[2]].price : GameMain.itemTable[row[2]].price;
		// Selling ignores pricePercent and pays half the base, rounded down: base 25 sells for 12.
		return base / 2;
	}

	static String[] detailLines(byte[] row) {
		Vector v = new Vector();
		// Equipment gives its name, a line of nonzero stat bonuses and up to two effect lines.
		// Items give their label and at most three 10-character lines of description.
		if (row[1] == 0) {
			BuffTable b = GameMain.equipTable[row[2]];
			v.addElement(b.name);
			StringBuffer s = new StringBuffer();
			if (b.physAttackBonus != 0) {
				s.append("攻+").append(b.physAttackBonus).append(' ');
			}
			if (b.physDefenseBonus != 0) {
				s.append("防+").append(b.physDefenseBonus).append(' ');
			}
			if (b.magicAttackBonus != 0) {
				s.append("法攻+").append(b.magicAttackBonus).append(' ');
			}
			if (b.magicDefenseBonus != 0) {
				s.append("法防+").append(b.magicDefenseBonus);
			}
			if (s.length() > 0) {
				v.addElement(s.toString());
			}
			String d = BuffTable.describeBuff(b.effect1Id, b.effect1Value);
			if (d.length() > 0) {
				v.addElement(d);
			}
			d = BuffTable.describeBuff(b.effect2Id, b.effect2Value);
			if (d.length() > 0) {
				v.addElement(d);
			}
		} else {
			ItemRecord it = GameMain.itemTable[row[2]];
			v.addElement(it.label);
			String[] lines = wrapText(it.description, 10);
			for (int i = 0; i < lines.length && i < 3; i++) {
				v.addElement(lines[i]);
			}
		}
		String[] out = new String[v.size()];
		v.copyInto(out);
		return out;
	}
}
