/*
 * Runs the game: the constructor creates the canvas, publishes itself in instance and starts a
 * thread whose run loop repaints the canvas every frameDelay milliseconds until destroyApp nulls
 * gameThread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {
	GameCanvas canvas;
	static GameMIDlet instance;
	/**
	 * Milliseconds slept before each repaint.
	 */
	static short frameDelay = 55;
	Thread gameThread;

	public GameMIDlet() {
		canvas = new GameCanvas();
		instance = this;
		gameThread = new Thread(this);
		gameThread.start();
	}

	public static void exitGame() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	public void destroyApp(boolean unconditional) {
		gameThread = null;
	}

	public void pauseApp() {
	}

	public void run() {
		while (gameThread != null) {
			try {
				Thread.sleep(frameDelay);
				canvas.repaint();
			} catch (Exception e) {
			}
		}
	}

	public void startApp() {
		Display.getDisplay(this).setCurrent(canvas);
	}
}
