import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/** Runs the game in MicroEmulator's windowless host and presses its keys. */
final class Phone {

	static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	/**
	 * Tests also lock on this screen while they change game state from the test thread.
	 */
	static GameMidlet.Screen screen;

	/** Starts the game once per test class (after the host's options) and answers nothing. */
	static synchronized void start(String... options) {
		// Once screen is set, later calls do nothing, and their options are ignored.
		if (screen == null) {
			String[] args = new String[options.length + 2];
			System.arraycopy(options, 0, args, 0, options.length);
			// The options go ahead of these two arguments, and the MIDlet class comes last.
			args[options.length] = "--usesystemclassloader";
			args[options.length + 1] = "DCTuxedo";
			Thread host = new Thread(() -> Headless.main(args));
			// The host runs on a daemon thread so that the test thread goes on and the JVM can
			// exit after the tests.
			host.setDaemon(true);
			host.start();
			waitFor("the game canvas", () -> GameMidlet.mainLoop != null);
			screen = (GameMidlet.Screen) GameMidlet.mainLoop;
		}
	}

	/** Starts the game and answers the start-up until the main menu shows. */
	static void startToMainMenu(String... options) {
		start(options);
		answerLanguage();
		answerSoundToMainMenu();
	}

	/** Answers the sound question with yes and goes on past the logos to the main menu. */
	static void answerSoundToMainMenu() {
		waitFor("the sound question", () -> DCTuxedo.state == 0 && DCTuxedo.lastWidget == 1);
		press(LEFT_SOFT);
		waitFor("the logos", () -> DCTuxedo.state == 2);
		// Two FIRE presses get past the logos.
		press(FIRE);
		press(FIRE);
		waitFor("the main menu", () -> DCTuxedo.state == 0 && DCTuxedo.lastWidget == 2);
	}

	/** Chooses Play on the main menu of a new game and goes on past the intro and the map intro to the map. */
	static void playToMap() {
		press(FIRE);
		waitFor("the intro", () -> DCTuxedo.state == 3);
		press(FIRE);
		waitFor("the map intro", () -> DCTuxedo.state == 22);
		press(FIRE);
		waitFor("the map", () -> DCTuxedo.state == 13);
	}

	/** The first start asks for the language when there are two or more: English. */
	static void answerLanguage() {
		if (Utility.getLanguages().length > 1) {
			waitFor("the language question", () -> DCTuxedo.state == 0 && DCTuxedo.lastWidget == 0);
			press(FIRE);
		}
	}

	/**
	 * Press and release come at once. Keys read per frame need PlayStageTest's hold instead.
	 */
	static void press(int key) {
		screen.keyPressed(key);
		screen.keyReleased(key);
		pause(120);
	}

	static void tap(int x, int y) {
		screen.pointerPressed(x, y);
		screen.pointerReleased(x, y);
		pause(120);
	}

	static void pause(int ms) {
		try {
			// An interrupt only ends the pause early.
			Thread.sleep(ms);
		} catch (InterruptedException ex) {
		}
	}

	/**
	 * Polls every 20 ms and fails after 15 s, naming the state and widget where the game stopped.
	 */
	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what + " (state " + DCTuxedo.state + ", widget " + DCTuxedo.lastWidget + ")");
			}
			pause(20);
		}
	}

	static Menu widget(int n) {
		// widgets is static, so the owner passed is null.
		return ((Menu[]) get(DCTuxedo.class, null, "widgets"))[n];
	}

	static Object get(Class<?> type, Object owner, String name) {
		try {
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (Exception ex) {
			throw new AssertionError(ex);
		}
	}

	static DataInputStream record(String name) {
		byte[] data = Utility.loadRecord(name);
		// Gives null when no record of that name is saved.
		return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
	}
}
