/*
 * Serves the game's shared resources and settings from static state. Resources are read from
 * "/res/<id>", and only the stream from openResource is tracked, so at most one such stream is
 * open at a time. Texts are the lines of "/lang/<code>.txt", loaded lazily for the chosen
 * language. Each record store holds a single record. At most one sound Player exists at a time,
 * and a sound is queued and then flushed. The two soft-key slots hold command ids, and direction
 * and fire keys are mapped to keypad digits; screen size comes from the main loop's Canvas.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The game's services: resources by numeric id, texts, record stores, sound,
 * soft-key commands, key mapping, application properties and the screen.
 */
public final class Utility {

	// ===== Resources =====
	private static DataInputStream openResource;

	/**
	 * Returns null when no resource has that id. The stream is not tracked, so the caller must
	 * close it.
	 */
	public static DataInputStream openStream(int id) {
		InputStream in = Utility.class.getResourceAsStream("/res/" + id);
		return in == null ? null : new DataInputStream(in);
	}

	/**
	 * Closes the previously tracked stream first, so the stream returned here is closed by the
	 * next openResource or closeResource call; callers must finish reading before then. Returns
	 * null for an unknown id.
	 */
	public static DataInputStream openResource(int id) {
		closeResource();
		openResource = openStream(id);
		return openResource;
	}

	/**
	 * Close errors are ignored and the field is cleared either way, so a second call does nothing.
	 */
	public static void closeResource() {
		try {
			if (openResource != null) {
				openResource.close();
			}
		} catch (Exception ex) {
		}
		openResource = null;
	}

	public static void releaseResources() {
		closeResource();
		ImageCache.purgeUnused();
	}

	/**
	 * Dropping the stream and unused cached images before System.gc lets the collector reclaim
	 * them.
	 */
	public static void finishLoading() {
		releaseResources();
		System.gc();
	}

	/**
	 * Any failure, such as a missing image, gives null rather than an exception.
	 */
	public static Image loadImage(int id) {
		try {
			return Image.createImage("/res/" + id);
		} catch (Exception ex) {
			return null;
		}
	}

	// ===== Texts =====
	private static String[][] languages;
	private static int language;
	private static String[] texts;

	/**
	 * Each line is "<code> <name>" split at the first space, stored as {name, code}; for example
	 * "xx Name" becomes {"Name", "xx"}. The list is read once and then cached.
	 */
	public static String[][] getLanguages() {
		if (languages == null) {
			String[] lines = readLines("/lang/languages.txt");
			languages = new String[lines.length][];
			for (int i = 0; i < lines.length; i++) {
				int space = lines[i].indexOf(' ');
				languages[i] = new String[] { lines[i].substring(space + 1), lines[i].substring(0, space) };
			}
		}
		return languages;
	}

	public static int getLanguage() {
		return language;
	}

	/**
	 * An out-of-range index is ignored. Clearing texts makes the next getText read the new
	 * language's file.
	 */
	public static void setLanguage(int index) {
		if (index >= 0 && index < getLanguages().length) {
			language = index;
			texts = null;
		}
	}

	/**
	 * Codes are compared exactly. With no match the language is left unchanged, and if several
	 * entries match, the last one wins. The loop condition calls getLanguages, which fills the
	 * languages field before it is read.
	 */
	public static void setLocale(String locale) {
		for (int i = 0; i < getLanguages().length; i++) {
			if (languages[i][1].equals(locale)) {
				setLanguage(i);
			}
		}
	}

	/**
	 * A text id is the line index in the language file. Any id outside the file gives an empty
	 * string instead of failing.
	 */
	public static String getText(int id) {
		if (texts == null) {
			texts = readLines("/lang/" + getLanguages()[language][1] + ".txt");
		}
		return id >= 0 && id < texts.length ? texts[id] : "";
	}

	/**
	 * Replaces every "{i}" with values[i], taking i in order; for example "{0} of {1}" with {"3",
	 * "5"} gives "3 of 5".
	 */
	public static String format(String text, String[] values) {
		for (int i = 0; i < values.length; i++) {
			String key = "{" + i + "}";
			int at;
			while ((at = text.indexOf(key)) != -1) {
				text = text.substring(0, at) + values[i] + text.substring(at + key.length());
			}
		}
		return text;
	}

	/**
	 * '\n' ends a line and '\r' is dropped, so both LF and CRLF files work. Empty lines in the
	 * middle are kept as "", so ids stay aligned with line numbers. A trailing line is added only
	 * if it is not empty. Any exception ends reading and keeps the lines read so far.
	 */
	private static String[] readLines(String name) {
		Vector lines = new Vector();
		try {
			InputStreamReader in = new InputStreamReader(Utility.class.getResourceAsStream(name), "UTF-8");
			StringBuffer line = new StringBuffer();
			int c;
			while ((c = in.read()) != -1) {
				if (c == '\n') {
					lines.addElement(line.toString());
					line.setLength(0);
				} else if (c != '\r') {
					line.append((char) c);
				}
			}
			if (line.length() > 0) {
				lines.addElement(line.toString());
			}
			in.close();
		} catch (Exception ex) {
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	// ===== Record stores =====
	private static boolean storageEnabled = true;

	/**
	 * This flag only gates saveRecord; loadRecord still reads.
	 */
	public static void setStorageEnabled(boolean enabled) {
		storageEnabled = enabled;
	}

	/**
	 * Returns record 1, or null if the store is missing, empty or fails to open. The finally block
	 * closes the store even after the return.
	 */
	public static byte[] loadRecord(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			try {
				return store.getNumRecords() > 0 ? store.getRecord(1) : null;
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Null data deletes the whole store. Otherwise the store is created if needed, and record 1 is
	 * added or overwritten. Errors are ignored, and the finally block closes any store that was
	 * opened.
	 */
	public static void saveRecord(String name, byte[] data) {
		if (!storageEnabled) {
			return;
		}
		RecordStore store = null;
		try {
			if (data == null) {
				RecordStore.deleteRecordStore(name);
				return;
			}
			store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} catch (Exception ex) {
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception ex) {
			}
		}
	}

	// ===== Sound: volume 0 (off) to 3 =====
	private static int volume = 3;
	private static Player player;
	/**
	 * Holds the id of the sound being played, or -1 when none is playing.
	 */
	static int playingSound = -1;
	private static int queuedSound = -1;
	private static int queuedLoops;

	public static int getVolume() {
		return volume;
	}

	/**
	 * Level 0 stops and frees the player. Other levels take effect only when the next sound
	 * starts, because applyVolume is not called here.
	 */
	public static void setVolume(int level) {
		volume = level;
		if (level == 0) {
			disableSound();
		}
	}

	/**
	 * Maps levels 0 to 3 onto 0 to 100 by level*100/3: 1 gives 33, 2 gives 66, 3 gives 100. A
	 * player without a volume control is ignored.
	 */
	public static void applyVolume(int level) {
		try {
			if (player != null) {
				((VolumeControl) player.getControl("VolumeControl")).setLevel(level * 100 / 3);
			}
		} catch (Exception ex) {
		}
	}

	public static void playSound(int id, int loops) {
		queueSound(id, loops);
		flushSound();
	}

	/**
	 * Only the last queued request is kept until flushSound runs.
	 */
	public static void queueSound(int id, int loops) {
		queuedSound = id;
		queuedLoops = loops;
	}

	/**
	 * Takes and clears the queued id. It does nothing when no sound is queued, the sound is off,
	 * or the same id is already playing, so repeated requests don't restart a sound.
	 */
	public static void flushSound() {
		int id = queuedSound;
		queuedSound = -1;
		if (id == -1 || volume == 0 || id == playingSound) {
			return;
		}
		// Freeing the previous player first keeps a single player at a time.
		disableSound();
		playingSound = id;
		try {
			player = Manager.createPlayer(Utility.class.getResourceAsStream("/res/" + id), "audio/x-wav");
			player.addPlayerListener(new PlayerListener() {
				public void playerUpdate(Player ended, String event, Object data) {
					// Only an end-of-media event from the current player that is no longer started
					// clears the marker. This keeps a looping sound or a replaced player's late
					// event from clearing it.
					if (END_OF_MEDIA.equals(event) && ended == player && ended.getState() != Player.STARTED) {
						playingSound = -1;
					}
				}
			});
			player.realize();
			// The loop count is set after realize and before start. queuedLoops still holds the
			// value from the queueSound call.
			player.setLoopCount(queuedLoops);
			applyVolume(volume);
			player.start();
		} catch (Throwable t) {
			if (player != null) {
				player.close();
			}
			player = null;
		}
	}

	/** Stops the sound that plays; its player stays for the next start. */
	public static void stopSound() {
		try {
			if (player != null) {
				player.stop();
			}
		} catch (Exception ex) {
		}
		// Clearing the marker lets a later flush of the same id play it again.
		playingSound = -1;
	}

	/** Stops the sound that plays and frees its player. */
	public static void disableSound() {
		stopSound();
		if (player != null) {
			player.close();
			player = null;
		}
	}

	// ===== Soft-key commands: slot 0 left, slot 1 right =====
	private static int[] commandTexts = new int[256];
	/**
	 * Both arrays are indexed by command id, so ids must be 0 to 255.
	 */
	private static int[] commandKinds = new int[256];
	private static int[] commands = { -1, -1 };
	private static TextPanel commandFont;

	public static void defineCommand(int id, int textId, int kind) {
		commandTexts[id] = textId;
		commandKinds[id] = kind;
	}

	public static void addCommand(int id, int slot) {
		commands[slot] = id;
	}

	public static void clearCommands() {
		commands[0] = -1;
		commands[1] = -1;
	}

	static int getCommandKind(int id) {
		// An empty slot holds -1, which gives kind -1.
		return id < 0 ? -1 : commandKinds[id];
	}

	/** The kind of command that the fire key chooses. */
	public static int getSelectCommand() {
		return 0;
	}

	/** The kind of command that goes back. */
	public static int getBackCommand() {
		return 2;
	}

	public static void setCommandFont(TextPanel font) {
		commandFont = font;
	}

	public static int getCommandBarHeight() {
		// Without a command font, the bar is 14 + 4 = 18 pixels high.
		return (commandFont != null ? commandFont.getLineHeight() : 14) + 4;
	}

	static int getSoftKeyCommand(int keyCode) {
		// Key codes -6 and -7 select slots 0 and 1; any other key gives -1.
		return keyCode == -6 ? commands[0] : keyCode == -7 ? commands[1] : -1;
	}

	static int getCommandAt(int x, int y, int width, int height) {
		// Taps above the bottom bar give -1. In the bar, the left half is slot 0 and the right
		// half is slot 1; for example, with width 240, x 100 picks slot 0.
		if (y < height - getCommandBarHeight()) {
			return -1;
		}
		return commands[x < width >> 1 ? 0 : 1];
	}

	static void drawCommands(Graphics g, int width, int height) {
		if (commandFont == null) {
			return;
		}
		int y = height - getCommandBarHeight() + 2;
		for (int slot = 0; slot < 2; slot++) {
			if (commands[slot] >= 0) {
				String label = getText(commandTexts[commands[slot]]);
				// The left label sits 2 pixels from the left edge, and the right label is
				// right-aligned 2 pixels from the right edge, each on a white box.
				int x = slot == 0 ? 2 : width - 2 - commandFont.stringWidth(label);
				g.setColor(0xffffff);
				g.fillRect(x - 2, y - 2, commandFont.stringWidth(label) + 4, getCommandBarHeight());
				commandFont.drawString(g, label, x, y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	// ===== Keys =====
	public static int mapKey(int key) {
		// Digits, '*' and '#' pass unchanged. Up, left, fire, right and down become '2', '4', '5',
		// '6' and '8', so the game handles one key set. Other keys, or a failed lookup, return the
		// code unchanged.
		if (key >= '0' && key <= '9' || key == '*' || key == '#') {
			return key;
		}
		try {
			switch (((Canvas) GameMidlet.mainLoop).getGameAction(key)) {
			case Canvas.UP:
				return '2';
			case Canvas.LEFT:
				return '4';
			case Canvas.FIRE:
				return '5';
			case Canvas.RIGHT:
				return '6';
			case Canvas.DOWN:
				return '8';
			default:
				return key;
			}
		} catch (Exception ex) {
			return key;
		}
	}

	public static void resetKeys() {
		Menu.inputState = 0;
	}

	// ===== Application properties =====
	public static String getAppProperty(String name) {
		return GameMidlet.instance.getAppProperty(name);
	}

	public static String getConfig(int n) {
		// The property name is "DCHOC-CFG-" followed by n; getProperty uses "DCHOC-" followed by
		// n.
		return getAppProperty("DCHOC-CFG-" + n);
	}

	public static String getProperty(int n) {
		return getAppProperty("DCHOC-" + n);
	}

	// ===== Screen and loop =====
	public static int getScreenWidth() {
		return ((Canvas) GameMidlet.mainLoop).getWidth();
	}

	public static int getScreenHeight() {
		return ((Canvas) GameMidlet.mainLoop).getHeight();
	}

	public static int getHudMargin() {
		return getCommandBarHeight();
	}

	public static void suspend() {
		// Frees the sound player and clears the menus' input state.
		disableSound();
		resetKeys();
	}

	public static void setActive(boolean value) {
		GameMidlet.active = value;
	}

	public static void setRunning(boolean value) {
		GameMidlet.running = value;
	}

	// ===== Parts the game creates =====
	private static final Painter painter = new Painter();

	public static Painter getPainter() {
		// A single Painter instance is shared. The two create methods below return a new object on
		// each call.
		return painter;
	}

	public static HighScores createHighScores() {
		return new HighScores();
	}

	public static AdPrompt createAdPrompt() {
		return new AdPrompt();
	}
}
