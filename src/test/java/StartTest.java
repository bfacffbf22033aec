/*
 * Starts the MIDlet through Game.start and polls, up to 100 times at 50 ms each, until
 * GameMIDlet.instance appears and then the Display's current screen. The MIDlet's canvas must be
 * the shared GameCanvas.instance, current on the display, and 240 by 320.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Display;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

class StartTest {
	@Test
	void hostStartsTheMidletAndShowsTheCanvas() throws Exception {
		Game.start();
		for (int i = 0; i < 100 && GameMIDlet.instance == null; i++) Thread.sleep(50);
		assertNotNull(GameMIDlet.instance);
		assertSame(GameMIDlet.instance.canvas, GameCanvas.instance);
		for (int i = 0; i < 100 && Display.getDisplay(GameMIDlet.instance).getCurrent() == null; i++) Thread.sleep(50);
		assertSame(GameCanvas.instance, Display.getDisplay(GameMIDlet.instance).getCurrent());
		assertEquals(240, GameCanvas.instance.getWidth());
		assertEquals(320, GameCanvas.instance.getHeight());
	}
}
