/*
 * Starts the game: the constructor makes a GameCanvas the current display and launches a thread
 * that calls canvas.refresh about once every frameDelay milliseconds until stopped is set, then
 * destroys the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet implements Runnable {
	public static GameMIDlet instance = null;
	public static GameCanvas canvas;
	public static boolean stopped = false;
	public static int frameDelay = 100;

	public GameMIDlet() {
		instance = this;
		canvas = new GameCanvas();
		Display.getDisplay(instance).setCurrent(canvas);
		Thread thread = new Thread(this);
		thread.start();
	}

	public final void startApp() {
	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean uncond) {
		this.notifyDestroyed();
	}

	public final void run() {
		try {
			while (!stopped) {
				long frameStart = System.currentTimeMillis();
				if (canvas != null) {
					canvas.refresh();
				}
				long elapsedTime = System.currentTimeMillis() - frameStart;
				// Sleeps only for the remainder, so a frame taking 120 ms against the default 100
				// ms starts the next one at once.
				if (elapsedTime < frameDelay) {
					Thread.sleep(frameDelay - elapsedTime);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		destroyApp(true);
	}
}
