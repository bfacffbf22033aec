import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.app.Headless;

/** Starts the MIDlet once per JVM and reaches the game's own objects. */
final class Game {
	private static boolean started;

	static synchronized void start() throws Exception {
		if (!started) {
			started = true;
			Headless.main(new String[] { "--rms", "memory", "--device", "org/microemu/device/large/device.xml", "--appclassloader", "system", "GameMIDlet" });
		}
		for (int i = 0; i < 200 && GameCanvas.instance == null; i++) Thread.sleep(50);
	}

	/** The started game's GameMain, or one built on the started canvas while GameCanvas builds none. */
	static GameMain main() throws Exception {
		start();
		for (int i = 0; i < 60 && BattleController.game == null; i++) Thread.sleep(50);
		if (BattleController.game == null) new GameMain();
		for (int i = 0; i < 60 && GameCanvas.menuHandler == null; i++) Thread.sleep(50);
		if (GameCanvas.menuHandler == null) GameCanvas.menuHandler = GameCanvas.features = new SmsPayPrompt();
		return BattleController.game;
	}

	/** A field npc standing at (x, y), built from its scene lines. */
	static Npc npc(GameMain g, int x, int y) {
		return new Npc(g, new String[] { "npc 0", "scriptVar null", "attrib 0," + x + "," + y + ",0,16,2", "defaultPos 0" });
	}

	/** A field of an object, or a static field when o is a class. */
	static Object get(Object o, String name) throws Exception {
		return o instanceof Class ? field((Class<?>) o, name).get(null) : field(o.getClass(), name).get(o);
	}

	static void set(Object o, String name, Object v) throws Exception {
		field(o.getClass(), name).set(o, v);
	}

	static Object call(Object o, String name, Object... args) throws Exception {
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
		File f = new File(new File(Game.class.getResource("/Game.class").toURI()).getParentFile(), name);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) { out.write(data); }
	}
}
