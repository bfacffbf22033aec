/*
 * Boots the game's MIDlet once per JVM in a headless MicroEmulator with an in-memory record store,
 * and then drives it one frame at a time. drive slows the host's own repaints and keeps an
 * off-screen Graphics; frames runs paint calls on the host's event thread and blocks until they
 * finish. Every helper above it works through frames: key, until, walking, dialogs, battles, menus
 * and pay prompts. The game keeps its state in statics, so helpers read and set it directly, and
 * they use reflection for private members. A test calls title or newGame (which call drive), or
 * calls main for rules tests that need no frames.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import java.util.function.BooleanSupplier;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Starts the MIDlet once per JVM and reaches the game's own objects. */
final class Game {
	/**
	 * Guarded by the class lock, so Headless.main runs only once even when tests race to start the
	 * game.
	 */
	private static boolean started;

	static synchronized void start() throws Exception {
		if (!started) {
			started = true;
			Headless.main(new String[] { "--rms", "memory", "--device", "org/microemu/device/large/device.xml", "--appclassloader", "system", "GameMIDlet" });
		}
		// Waits up to 200 × 50 ms = 10 s for the canvas. It returns even if the canvas never
		// appears.
		for (int i = 0; i < 200 && GameCanvas.instance == null; i++) Thread.sleep(50);
	}

	// ---- driving the started game with keys and frames ----

	private static Graphics screen;
	private static Display display;

	/**
	 * Starts the game with the host's repaint thread slowed to one repaint in 32 s; the test's
	 * frames run on the host's event thread, so such a repaint can only fall between them.
	 */
	static synchronized void drive() throws Exception {
		start();
		for (int i = 0; i < 100 && GameMIDlet.instance == null; i++) Thread.sleep(50);
		if (screen == null) {
			// Short.MAX_VALUE ms is 32767 ms, the 32 s delay between the host's repaints.
			GameMIDlet.frameDelay = Short.MAX_VALUE;
			Thread.sleep(300);
			display = Display.getDisplay(GameMIDlet.instance);
			// A 240×320 off-screen image, so paint draws without touching the device display.
			screen = Image.createImage(240, 320).getGraphics();
		}
	}

	/** Runs n frames (one paint each) on the host's event thread and waits for them. */
	static void frames(int n) {
		CountDownLatch done = new CountDownLatch(1);
		display.callSerially(() -> {
			try {
				for (int i = 0; i < n; i++) GameCanvas.instance.paint(screen);
			} finally {
				done.countDown();
			}
		});
		try {
			if (!done.await(60, TimeUnit.SECONDS)) throw new AssertionError("frames did not run");
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Presses and releases key k, one frame each. */
	static void key(int k) {
		// A frame after the press and another after the release, so the game sees the key held for
		// exactly one frame.
		GameCanvas.instance.keyPressed(k);
		frames(1);
		GameCanvas.instance.keyReleased(k);
		frames(1);
	}

	static void keys(int... ks) {
		for (int k : ks) key(k);
	}

	/** Runs frames until the condition holds, at most max; returns whether it held. */
	static boolean until(BooleanSupplier c, int max) {
		// Checks before each frame and once more after the last, so at most max frames run. With
		// max 0 it only checks.
		for (int i = 0; i < max; i++) {
			if (c.getAsBoolean()) return true;
			frames(1);
		}
		return c.getAsBoolean();
	}

	static boolean untilScreen(int s, int max) {
		return until(() -> GameCanvas.screenState == s, max);
	}

	/** Presses OK until the screen is no longer s (dialog pages), at most max presses. */
	static void okWhile(int s, int max) {
		for (int i = 0; i < max && GameCanvas.screenState == s; i++) {
			// Three frames before each press let the dialog page settle.
			frames(3);
			key(-5);
		}
	}

	static Npc hero() {
		return GameMain.npcs[GameMain.currentFighter];
	}

	/** Holds direction k until the hero leaves his tile (or 20 frames), then releases it. */
	static void step(int k) {
		Npc h = hero();
		int x = h.spawnX, y = h.spawnY;
		GameCanvas.instance.keyPressed(k);
		// Holds the key for at most 20 frames, so a blocked step, or a press that only turns the
		// hero, does not hang.
		for (int i = 0; i < 20 && h.spawnX == x && h.spawnY == y; i++) frames(1);
		GameCanvas.instance.keyReleased(k);
		frames(6);
	}

	/** Walks x first, then y, one tile at a time. */
	static void walkTo(int x, int y) {
		// At most 40 steps per axis. It stops as soon as the field (screen 7) gives way to a
		// battle or dialog. The key codes are -4 for +x, -3 for -x, -2 for +y and -1 for -y.
		for (int i = 0; i < 40 && hero().spawnX != x && GameCanvas.screenState == 7; i++) step(hero().spawnX < x ? -4 : -3);
		for (int i = 0; i < 40 && hero().spawnY != y && GameCanvas.screenState == 7; i++) step(hero().spawnY < y ? -2 : -1);
	}

	/** Stands below the npc at (x, y) of scene 53, faces it and presses OK. */
	static void talkTo(int x, int y) {
		// 16 pixels below the npc, then an up press to face it.
		walkTo(x, y + 16);
		step(-1);
		key(-5);
		frames(3);
	}

	/** From scene 53's field through its east exit into scene 23, past its hint, below the rocks. */
	static void toDungeon() {
		walkTo(288, 176);
		step(-4);
		// Requires scene 23 loaded with its npcs and screen 15 gone before walking on.
		if (!until(() -> GameMain.sceneId == 23 && GameCanvas.screenState != 15 && GameMain.npcs != null, 400))
			throw new AssertionError("scene 23 did not open");
		until(() -> GameCanvas.screenState == 10, 100);
		okWhile(10, 5);
		walkTo(32, 224);
	}

	/** Walks towards scene 23's waiting enemy at (152, 200) until its battle opens. */
	static void meetEnemy() {
		walkTo(144, 224);
		if (!battleReady(300)) throw new AssertionError("no random battle, screen " + GameCanvas.screenState);
	}

	/** Frames until the battle waits for a command, at most max. */
	static boolean battleReady(int max) {
		return until(() -> {
			try {
				// Reads the private inputReady flag. The wrap in RuntimeException is needed
				// because BooleanSupplier cannot throw checked exceptions.
				return GameCanvas.screenState == 22 && GameMain.controller.state == 2 && (Boolean) get(GameMain.controller, "inputReady");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, max);
	}

	static int enemyHp() {
		int n = 0;
		// Negative hp counts as 0, so a sum of 0 means every enemy is down.
		for (Fighter f : GameMain.controller.enemies) n += Math.max(0, f.hp);
		return n;
	}

	/** Takes the dodge roll out of the enemies' defence (the battle's random rolls stay). */
	static void noDodge() {
		for (Fighter f : GameMain.controller.enemies) f.dodgeChance = 0;
	}

	/** The lead fighter at level lv with full hp and energy. */
	static void lead(int lv) {
		Fighter f = GameMain.fighters[GameMain.party[0]];
		f.level = (byte) lv;
		// Stats are recomputed for the new level before hp and energy are filled to the new
		// maxima.
		f.updateStats();
		f.hp = f.maxHp;
		f.energy = f.maxEnergy;
	}

	/** Switches auto battle on and runs frames until the battle screens close (OK on the result panel), at most max. */
	static boolean autoUntilOver(int max) {
		// Key 57 toggles auto battle, so it is pressed only when auto is off.
		if (!BattleController.autoBattle) key(57);
		boolean over = false;
		// Runs max/10 rounds of up to 10 frames each. The battle is over once the screen is none
		// of 22, 23 or 24.
		for (int i = 0; i < max / 10 && !over; i++) {
			if (GameCanvas.screenState == 22 && GameMain.controller.state == 11) key(-5);
			over = until(() -> GameCanvas.screenState != 22 && GameCanvas.screenState != 24 && GameCanvas.screenState != 23, 10);
		}
		// Clears the static auto flag so the next battle starts in manual control.
		BattleController.autoBattle = false;
		return over;
	}

	/** The start screen as the game shows it (cursor on its first item, no pending keys). */
	static void title() throws Exception {
		drive();
		// Drops input, toasts and rewards left over from the previous test before showing screen
		// 1.
		GameCanvas.takeKeys();
		GameCanvas.toasts.removeAllElements();
		GameCanvas.rewardLines = null;
		BattleController.autoBattle = false;
		GameCanvas.hasProgress = GameCanvas.readStore(GameCanvas.SAVE_STORE) != null;
		GameCanvas.screenState = 1;
		GameCanvas.instance.cursor = 0;
		frames(2);
	}

	/** From the start screen: New game, then frames until scene 53's field runs. */
	static void newGame() throws Exception {
		title();
		key(-5);
		// More than six npcs marks scene 53 as fully built.
		if (!until(() -> GameCanvas.screenState == 7 && GameMain.sceneId == 53 && GameMain.npcs != null && GameMain.npcs.length > 6, 400))
			throw new AssertionError("new game did not reach scene 53, screen " + GameCanvas.screenState);
		frames(5);
	}

	/**
	 * A restart on the same canvas, as GameCanvas's constructor starts: pay points from
	 * payPoint.txt (all locked), then the pay state from the record store; the progress in memory
	 * thrown away (reset, new fighters, gold 12345 as a marker); the start screen offering
	 * Continue only when the progress store exists.
	 */
	static void restart() throws Exception {
		GameCanvas.menuHandler = GameCanvas.features = new SmsPayPrompt();
		GameCanvas.loadPayState();
		GameCanvas.game.resetState();
		GameCanvas.game.createFighters();
		GameMain.gold = 12345;
		title();
	}

	/** Opens the field menu (left soft key) and picks its entry named item. */
	static void menu(String item) {
		key(-6);
		if (GameCanvas.screenState != 2) throw new AssertionError("no field menu, screen " + GameCanvas.screenState);
		// At most one press per menu entry. If no entry matches, OK is still pressed on wherever
		// the cursor stopped.
		for (int i = 0; i < GameCanvas.MENU_ITEMS.length && !GameCanvas.MENU_ITEMS[GameCanvas.instance.cursor].equals(item); i++) key(-2);
		key(-5);
	}

	// ---- pay points ----

	/** Opens the pay-point list from the field (right soft key) and puts the cursor on pay type t. */
	static void payList(int t) {
		key(-7);
		if (GameCanvas.screenState != 98) throw new AssertionError("no pay list, screen " + GameCanvas.screenState);
		// replaceBytes maps the pay type to the list index the cursor must reach.
		int i = GameCanvas.menuHandler.replaceBytes(t);
		for (int n = 0; n < 20 && GameCanvas.instance.cursor != i; n++) key(-2);
	}

	/** In the pay prompt: left soft key, then frames until one message is sent or the prompt closes. */
	static void send() {
		// Remembers how many messages the current pay type has left. The wait ends when that count
		// changes or the prompt (screen 99) closes.
		int i = SmsPayPrompt.currentTypeIndex, left = SmsPayPrompt.remainingMessages[i];
		key(-6);
		until(() -> {
			Thread.yield();
			return GameCanvas.screenState != 99 || SmsPayPrompt.remainingMessages[i] != left;
		}, 400);
	}

	/** Sends until the prompt for the current pay point closes, at most 5 messages. */
	static void sendUntilClosed() {
		for (int n = 0; n < 5 && GameCanvas.screenState == 99; n++) send();
	}

	/** Puts back pay state found before a test, in memory and in the record store. */
	static void restorePay(byte[] found) {
		System.arraycopy(found, 0, SmsPayPrompt.remainingMessages, 0, found.length);
		GameCanvas.saveData();
	}

	/** The last toast's first line, or "". */
	static String toast() {
		// Each toast is a String[] of lines.
		return GameCanvas.toasts.isEmpty() ? "" : ((String[]) GameCanvas.toasts.lastElement())[0];
	}

	/** How many of equipment (kind 0) or item (kind 1) id the inventory holds. */
	static int count(int kind, int id) {
		int n = 0;
		for (byte[] r : GameMain.slotRows)
			if (r[0] > 0 && r[1] == kind && r[2] == id) n += r[0];
		return n;
	}

	/** The started game's GameMain, once GameCanvas has built it and its pay prompt. */
	static GameMain main() throws Exception {
		start();
		// Waits up to 3 s each for the controller's game and the pay prompt, and returns null if
		// the game never appears.
		for (int i = 0; i < 60 && BattleController.game == null; i++) Thread.sleep(50);
		for (int i = 0; i < 60 && GameCanvas.menuHandler == null; i++) Thread.sleep(50);
		return BattleController.game;
	}

	/** A field npc standing at (x, y), built from its scene lines. */
	static Npc npc(GameMain g, int x, int y) {
		// The scene lines put the npc at (x, y).
		return new Npc(g, new String[] { "npc 0", "scriptVar null", "attrib 0," + x + "," + y + ",0,16,2", "defaultPos 0" });
	}

	/** A field of an object, or a static field when o is a class. */
	static Object get(Object o, String name) throws Exception {
		return o instanceof Class ? field((Class<?>) o, name).get(null) : field(o.getClass(), name).get(o);
	}

	static void set(Object o, String name, Object v) throws Exception {
		// Looks only at fields declared by o's own class, not inherited ones, and never at static
		// fields of a Class.
		field(o.getClass(), name).set(o, v);
	}

	static Object call(Object o, String name, Object... args) throws Exception {
		// Takes the first declared method with that name and argument count without checking
		// types. getDeclaredMethods has no fixed order, so overloads with equal counts are
		// ambiguous. Failures inside the method arrive wrapped in InvocationTargetException.
		for (Method m : o.getClass().getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(o, args);
			}
		throw new NoSuchMethodException(name);
	}

	private static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Writes a resource at the root of the test class path, where the game's loaders look. */
	static void resource(String name, byte[] data) throws Exception {
		// Resolves the directory holding Game.class and makes any parent folders that a nested
		// name needs.
		File f = new File(new File(Game.class.getResource("/Game.class").toURI()).getParentFile(), name);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) { out.write(data); }
	}
}
