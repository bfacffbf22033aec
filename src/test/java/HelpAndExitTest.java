/*
 * Drives the start screen through the shared Game helper. One test opens Help, checks its text,
 * and closes it first with OK and then with the other soft key. The other test picks Exit while
 * the emulator host is swapped for a recording proxy. The exit test changes process-wide state:
 * the bridge's host, the MIDlet context, GameMIDlet.instance and the MIDlet's destroyed flag. Its
 * finally block puts each of these back so later tests still find a live MIDlet on the start
 * screen.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.microedition.midlet.MIDlet;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;

/** The start screen's Help and Exit. */
class HelpAndExitTest {
	/** Moves the start screen's cursor to the entry named item and presses OK. */
	private static void pick(String item) {
		String[] items = GameCanvas.instance.titleItems();
		// The loop is bounded by the item count, so a name that is not on the list stops after at
		// most items.length presses of -2, and OK is then pressed on whatever entry the cursor
		// reached.
		for (int i = 0; i < items.length && !items[GameCanvas.instance.cursor].equals(item); i++) Game.key(-2);
		Game.key(-5);
	}

	@Test
	void helpShowsTheControlsAndReturnsToTheStartScreen() throws Exception {
		Game.title();
		pick("帮助");
		// Screen state 63 is the help page here and 1 the start screen it returns to.
		assertEquals(63, GameCanvas.screenState);
		assertTrue(GameCanvas.helpText.contains("9键切换自动战斗"), GameCanvas.helpText);
		Game.key(-5);
		assertEquals(1, GameCanvas.screenState, "the text fits one page: OK closes it");
		pick("帮助");
		// The -7 key also closes Help, so both keys lead back to the start screen.
		Game.key(-7);
		assertEquals(1, GameCanvas.screenState);
	}

	@Test
	void exitDestroysTheMidletAndTellsTheHost() throws Exception {
		Game.title();
		GameMIDlet midlet = GameMIDlet.instance;
		MicroEmulator host = MIDletBridge.getMicroEmulator();
		MIDletContext context = MIDletBridge.getMIDletContext(midlet);
		boolean[] told = new boolean[1];
		// The host's own notifyDestroyed may end the JVM, and its context teardown would leave the
		// later tests without the MIDlet's resources: record the call instead of passing them on.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(), new Class<?>[] { MicroEmulator.class }, (p, m, a) -> {
			if (m.getName().equals("notifyDestroyed")) {
				told[0] = true;
				return null;
			}
			// Dropping the context teardown keeps the MIDlet's context registered; every other
			// host call goes through to the real emulator unchanged.
			if (m.getName().equals("destroyMIDletContext")) return null;
			return m.invoke(host, a);
		}));
		try {
			pick("退出");
			assertTrue(told[0], "notifyDestroyed reached the host");
			assertNull(GameMIDlet.instance);
		} finally {
			MIDletBridge.setMicroEmulator(host);
			// This undoes the exit: it re-registers the context, puts the instance back, and
			// clears MIDlet's private destroyed field by reflection so the same object acts as if
			// never destroyed.
			MIDletBridge.registerMIDletContext(context);
			GameMIDlet.instance = midlet;
			Field destroyed = MIDlet.class.getDeclaredField("destroyed");
			destroyed.setAccessible(true);
			destroyed.setBoolean(midlet, false);
			// The test returns to the start screen so the next test begins from a known state.
			Game.title();
		}
	}
}
