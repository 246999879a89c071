/*
 * Runs the game for the phone. The first startApp creates the Screen canvas as mainLoop, raises
 * system event 2 and schedules a StartTask. Screen.run then loops: it measures the time since the
 * last pass, calls update, repaints synchronously and sleeps 30 ms. Update, paint, key, pointer
 * and system-event hooks all run under the Screen's monitor, so no two of them overlap. The loop
 * stops when running is cleared or quitRequested is set, and after a quit request end destroys the
 * MIDlet once.
 */
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet base: owns the game canvas and its main loop, and hands the
 * phone's keys, pointer and system events on to the game's hooks.
 */
public abstract class GameMidlet extends MIDlet {

	public static GameMidlet instance;
	public static Runnable mainLoop;
	public static Thread mainThread;
	public static boolean fullRepaint;
	static boolean active = true;
	static boolean running;

	boolean started;
	public boolean quitRequested;
	private boolean ended;
	private int frameTime;
	private long lastTime;
	private Timer timer;

	public GameMidlet() {
		instance = this;
	}

	protected void startApp() {
		if (mainLoop == null) {
			mainLoop = new Screen();
			onSystemEvent(2);
			timer = new Timer();
			timer.schedule(new StartTask(this), 0);
		} else {
			// A later startApp, a resume, only asks for a repaint 100 ms later on the existing
			// timer.
			timer.schedule(new RepaintTask(), 100);
		}
	}

	protected void pauseApp() {
		// Holding the Screen's monitor keeps the pause event from interleaving with update, paint
		// or input.
		synchronized (mainLoop) {
			onSystemEvent(0);
		}
	}

	public void destroyApp(boolean unconditional) {
		running = false;
		quitRequested = true;
		Utility.disableSound();
		if (timer != null) {
			timer.cancel();
		}
	}

	public static boolean openUrl(String url) {
		try {
			instance.platformRequest(url);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	public int getFrameTime() {
		return frameTime;
	}

	public void resetTimer() {
		// Restarts the frame clock, so the next frameTime counts from this moment rather than from
		// before a long pause.
		lastTime = System.currentTimeMillis();
	}

	public abstract void handleKeyPress(int key, int action);

	public abstract void handlePointer(int x, int y, int action);

	public abstract void onSystemEvent(int event);

	public abstract void update(int elapsed);

	public abstract void paint(Graphics g);

	public abstract Menu createMenu();

	public abstract String[][] getLanguageTable();

	public abstract String formatNumber(int value);

	private void end() {
		if (!ended) {
			// The flag makes end run at most once, even though destroyApp can also be called on
			// its own.
			ended = true;
			destroyApp(true);
			notifyDestroyed();
		}
	}

	/** The game canvas: runs the loop and turns input into the hooks' calls. */
	final class Screen extends Canvas implements Runnable {

		Screen() {
			setFullScreenMode(true);
		}

		public void run() {
			lastTime = System.currentTimeMillis();
			running = true;
			while (running && !quitRequested) {
				long now = System.currentTimeMillis();
				// frameTime spans the previous pass, including its 30 ms sleep: 12 ms of work
				// gives about 42.
				frameTime = (int) (now - lastTime);
				lastTime = now;
				// While inactive, nothing is updated or painted, but lastTime keeps advancing, so
				// frameTime stays small when play resumes.
				if (active) {
					synchronized (this) {
						try {
							update(frameTime);
						} catch (Throwable t) {
							t.printStackTrace();
						}
					}
					repaint();
					// serviceRepaints waits until paint finishes, so fullRepaint stays set for
					// exactly one painted frame.
					serviceRepaints();
					fullRepaint = false;
				}
				try {
					Thread.sleep(30);
				} catch (InterruptedException ex) {
				}
			}
			if (quitRequested) {
				end();
			}
		}

		protected void paint(Graphics g) {
			synchronized (this) {
				try {
					GameMidlet.this.paint(g);
					// Resets the clip the game's paint may have narrowed, so the command overlay
					// can draw over the whole canvas.
					g.setClip(0, 0, getWidth(), getHeight());
					Utility.drawCommands(g, getWidth(), getHeight());
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}

		protected void keyPressed(int keyCode) {
			// Soft-key commands go to the game with action 3; codes -6 and -7 are never passed on
			// as plain keys.
			int command = Utility.getSoftKeyCommand(keyCode);
			if (command != -1) {
				input(command, 3);
			} else if (keyCode != -6 && keyCode != -7) {
				input(keyCode, 0);
			}
		}

		protected void keyReleased(int keyCode) {
			if (Utility.getSoftKeyCommand(keyCode) == -1 && keyCode != -6 && keyCode != -7) {
				input(keyCode, 1);
			}
		}

		private synchronized void input(int key, int action) {
			try {
				handleKeyPress(key, action);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		protected void pointerPressed(int x, int y) {
			// A tap on a command area becomes a command. Releases and drags are always passed on
			// as pointer actions 1 and 2.
			int command = Utility.getCommandAt(x, y, getWidth(), getHeight());
			if (command != -1) {
				input(command, 3);
			} else {
				point(x, y, 0);
			}
		}

		protected void pointerReleased(int x, int y) {
			point(x, y, 1);
		}

		protected void pointerDragged(int x, int y) {
			point(x, y, 2);
		}

		private synchronized void point(int x, int y, int action) {
			try {
				handlePointer(x, y, action);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		protected void showNotify() {
			// System events are dropped until started is true.
			if (started) {
				event(1);
			}
		}

		protected void hideNotify() {
			if (started) {
				event(0);
			}
		}

		protected void sizeChanged(int w, int h) {
			if (started) {
				event(4);
			}
		}

		private synchronized void event(int e) {
			try {
				onSystemEvent(e);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
}
