import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The world: the map of levels, a level's flight and its effects, the
 * results screens, and the main menu's other mode (state 1004).
 */
public final class LevelMap {

	// ===== The world map =====
	public static int levelCount = 40;
	public static int[][] levels;
	public static int[] drawOrder;
	public static int[] decorations;
	public static int mapWidth;
	public static int mapHeight;
	public static int tileWidth;
	public static int tileHeight;
	public static int tileColumns;
	public static boolean gameCompleted;
	public static short[] cheatData;
	public static short[] pathNodes;

	// ===== Theme =====
	public static int[] skyColors;
	public static AnimationPlayer[] cloudSprites;
	public static AnimationPlayer frameSprite;
	public static AnimationPlayer markerIcon;
	public static AnimationPlayer badgeIcon;
	public static AnimationPlayer scoreIcon;

	// ===== A level's flight =====
	public static AnimationPlayer player;
	public static AnimationPlayer target;
	public static AnimationPlayer targetAnim;
	public static AnimationPlayer pulseAnim;
	public static AnimationPlayer counterAnim;
	public static AnimationPlayer sparkAnim;
	public static AnimationPlayer goalAnim;
	public static AnimationPlayer pointerAnim;
	public static AnimationPlayer finishSprite;
	public static AnimationPlayer weatherSprite;
	public static int[] physics;
	public static int[] headings;
	public static boolean[] tryFlags;
	public static int stepIndex;
	public static int stepCounter;
	public static int startCount;
	public static int spawnX;
	public static int spawnY;
	public static int spawnPosX;
	public static int spawnPosY;
	public static int startX;
	public static int startY;
	public static int scrollX;
	public static int scrollY;
	public static int viewX;
	public static int viewY;
	public static int scaleX;
	public static int scaleY;
	public static int velocityX;
	public static int velocityY;
	public static int moveX;
	public static int moveY;
	public static int normalX;
	public static int normalY;
	public static int prevX;
	public static int prevY;
	public static int airTime;
	public static int flightState;
	public static int flightTimer;
	public static int bounce;
	public static int friction;
	public static boolean sliding;
	public static int bounceCount;
	public static int boostCount;
	public static int hitIndex;
	public static int hitPoints;
	public static int comboCount;
	public static int smallBonus;
	public static int mediumBonus;
	public static int largeBonus;
	public static int baseScore;
	public static int maxTries;
	public static boolean bonusActive;
	public static int bonusLevel;
	public static boolean bonusCollected;
	public static int playerWidth;
	public static int playerHeight;
	public static int meterValue;
	public static int meterMax;
	public static int pendingEffects;
	public static int exploded;
	public static boolean scrolling;

	// ===== Results =====
	public static Menu resultMenu;
	public static Menu detailMenu;
	public static int menuTime;
	public static int resultTime;
	public static int totalCount;
	public static int carryScore;

	// ===== The other mode (state 1004) =====
	public static int phase;
	public static Menu phaseMenu;
	public static Menu messageMenu;
	public static int resultType;
	public static int attempt;
	public static int selectedLevel;
	public static boolean selectionLocked;

	private static Random random;
	private static int shownCount;

	// a level's surfaces: x, y, width, height, type (0 snow, 1 ice, 2 snowbank, 3 rock), slope (0 flat, 1 down right, 2 down left)
	private static int[][] surfaces;
	// a level's targets: x, y, hit
	private static int[][] targets = new int[0][];
	private static int hitCount;
	private static AnimationPlayer[] effects = new AnimationPlayer[24];
	private static int fromX;
	private static int fromY;
	private static int toX;
	private static int toY;
	private static int panTime;
	private static int panDuration;
	// per surface type: kept along the surface (bounce), kept from the rebound (friction), out of 256
	private static final int[] SURFACES = { 60, 40, 250, 20, 200, 210, 80, 120 };
	/**
	 * Per slope, the top face's normal (x, y) out of 256: flat points straight up, the other two
	 * lean right or left.
	 */
	private static final int[] SLOPES = { 0, -256, 160, -200, -160, -200 };
	private static final int[] SURFACE_COLORS = { 0xf8f8ff, 0xa8e0ff, 0xe0e8f0, 0x807870 };

	// sky colours of each theme: upper gradient from, to; lower gradient from, to
	private static final int[][] THEME_COLORS = {
			{ 0x4f9fe8, 0xb8e0ff, 0xe8f6ff, 0xffffff },
			{ 0x30508c, 0xf0a070, 0xf8d8c0, 0xffffff },
			{ 0x0c1440, 0x3c4c90, 0xa0b0d8, 0xe8ecf8 },
			{ 0x4f9fe8, 0xd0ecff, 0xf0f8ff, 0xffffff } };
	// spriteCache indexes of each theme's two cloud rows (-1: none)
	private static final int[][] THEME_CLOUDS = { { 126, 125 }, { 128, 127 }, { 129, -1 }, { 126, 125 } };
	private static final int FRAME_SPRITE = 131100;

	public static void init() {
		random = new Random();
		levels = new int[levelCount][];
		drawOrder = new int[levelCount + 20];
		decorations = new int[60];
		skyColors = THEME_COLORS[0];
		cloudSprites = new AnimationPlayer[2];
	}

	public static void setMarker(AnimationPlayer marker) {
		pointerAnim = marker;
	}

	/** Sets the sky colours, the clouds of the menus' sky and the message frame of a theme. */
	public static void loadTheme(int theme) {
		if (theme < 0 || theme >= THEME_COLORS.length) {
			theme = 0;
		}
		skyColors = THEME_COLORS[theme];
		for (int i = 0; i < 2; i++) {
			int index = THEME_CLOUDS[theme][i];
			// When a cloud sprite is absent, the first row keeps its previous player and the
			// second row gets none.
			if (index == -1 || DCTuxedo.spriteCache[index] == null) {
				cloudSprites[i] = i == 0 ? cloudSprites[0] : null;
			} else {
				cloudSprites[i] = new AnimationPlayer(DCTuxedo.spriteCache[index], true);
			}
		}
		// Made once and kept for every later theme.
		if (frameSprite == null) {
			frameSprite = new AnimationPlayer(AnimationPlayer.createSequence(FRAME_SPRITE), false);
		}
	}

	public static int random(int range) {
		// The mask clears the sign bit, so the result lies in 0..range-1; a range of 0 throws
		// ArithmeticException.
		return (random.nextInt() & 0x7fffffff) % range;
	}

	/**
	 * Skips the level file (sections of: short id, int length, length bytes)
	 * to the section with this id and returns its length.
	 */
	public static int findSection(DataInputStream in, int id) throws IOException {
		// Loops until the id turns up; without it the reads run past the end and throw
		// EOFException.
		for (;;) {
			int sectionId = in.readShort();
			int length = in.readInt();
			if (sectionId == id) {
				return length;
			}
			// Each skipped section is read into a fresh array of its own length.
			in.readFully(new byte[length]);
		}
	}

	// ===== The level file, the world map and the flight =====

	/**
	 * Reads a section of the level file: the world map (size 4) or a level's
	 * flight (size 2). Reading the map also opens the levels next to the
	 * finished ones and the world part after a finished part's last level.
	 */
	public static void loadMap(DataInputStream in, int section, boolean flag, int size) {
		try {
			findSection(in, section);
			// Any size other than 4 reads a level's flight.
			if (size != 4) {
				mapWidth = in.readShort();
				mapHeight = in.readShort();
				// The start moves into 16.16 fixed point: 100 becomes 6553600.
				startX = in.readShort() << 16;
				startY = in.readShort() << 16;
				headings = new int[] { in.readShort() };
				DCTuxedo.timedMode = DCTuxedo.showTimer = in.readByte() != 0;
				// The counts are signed bytes, so a section holds at most 127 surfaces or targets.
				surfaces = new int[in.readByte()][];
				for (int i = 0; i < surfaces.length; i++) {
					// Java evaluates the initialiser left to right, so the order is x, y, width,
					// height, type, slope.
					surfaces[i] = new int[] { in.readShort(), in.readShort(), in.readShort(), in.readShort(), in.readByte(), in.readByte() };
				}
				targets = new int[in.readByte()][];
				for (int i = 0; i < targets.length; i++) {
					targets[i] = new int[] { in.readShort(), in.readShort(), 0 };
				}
				spawnX = spawnY = 50;
				return;
			}
			// Per level, a presence byte, then four shorts (map x, map y, and flight section in
			// slot 3), then six bytes: kind, world part and the links in the order of keys 2, 6,
			// 8, 4.
			for (int i = 0; i < levelCount; i++) {
				levels[i] = null;
				if (in.readByte() != 0) {
					levels[i] = new int[10];
					for (int j = 0; j < 4; j++) {
						levels[i][j] = in.readShort();
					}
					for (int j = 4; j < 10; j++) {
						levels[i][j] = in.readByte();
					}
				}
			}
			mapWidth = in.readShort();
			mapHeight = in.readShort();
			tileWidth = in.readByte();
			tileHeight = in.readByte();
			int count = in.readByte();
			for (int i = 0; i < count * 3; i++) {
				// Decorations are triples of one byte and two shorts; 60 slots allow 20 of them.
				decorations[i] = i % 3 == 0 ? in.readByte() : in.readShort();
			}
			count = in.readByte();
			for (int i = 1; i <= count; i++) {
				// The draw order starts at index 1; index 0 is never written here.
				drawOrder[i] = in.readShort();
			}
		} catch (IOException ex) {
		}
		// Runs even when reading failed, on whatever levels were read.
		if (size == 4) {
			openLevels(DCTuxedo.levelStars);
		}
	}

	/** Home and the paths count as finished; a finished level opens its neighbours and, as a part's last level, the next part. */
	private static void openLevels(byte[] stars) {
		// Level 39 always counts as finished, so opening starts from it.
		if (stars[39] < 2) {
			stars[39] = 2;
		}
		// Repeats until a pass opens nothing, so a chain opens whatever the order of its indexes.
		for (boolean opened = true; opened;) {
			opened = false;
			for (int i = 1; i < levelCount; i++) {
				if (levels[i] != null && stars[i] >= 2) {
					for (int link = 6; link < 10; link++) {
						int next = levels[i][link];
						if (next > 0 && stars[next] == 0) {
							// A newly reached level of kind 0 counts as finished at once and
							// passes the opening on; others become open (1).
							stars[next] = (byte) (levels[next][4] == 0 ? 2 : 1);
							opened = true;
						}
					}
					// Finishing a kind 2 level lifts difficulty to its part plus 2; finishing part
					// 1's last level gives 3, which shows parts 0 to 2.
					if (levels[i][4] == 2 && DCTuxedo.difficulty < levels[i][5] + 2) {
						DCTuxedo.difficulty = (byte) (levels[i][5] + 2);
						gameCompleted = true;
					}
				}
			}
		}
	}

	/** Starts a level's flight: the level's size (the camera starts at its right end) and no hits yet. */
	public static void initMap() {
		try {
			DataInputStream in = Utility.openResource(65538);
			findSection(in, DCTuxedo.getLevelSection());
			mapWidth = in.readShort();
			mapHeight = in.readShort();
			Utility.closeResource();
		} catch (Exception ex) {
		}
		hitCount = 0;
		smallBonus = mediumBonus = largeBonus = comboCount = baseScore = exploded = 0;
		for (int i = 0; i < effects.length; i++) {
			effects[i] = null;
		}
		pendingEffects = 0;
	}

	public static void loadTiles() {
		tileWidth = tileHeight = 16;
		// With a 640 pixel wide level this gives 39, and the finish flag stands at 624.
		tileColumns = (mapWidth >> 4) - 1;
	}

	public static void initObjects() {
		target = new AnimationPlayer(DCTuxedo.spriteCache[78], false);
		// The goal stands on the last target, so the level needs at least one target, and player
		// must be set before this runs.
		target.x = targets[targets.length - 1][0];
		target.y = targets[targets.length - 1][1];
		finishSprite = new AnimationPlayer(DCTuxedo.spriteCache[38], false);
		playerWidth = LevelMap.player.getWidth() - 4;
		playerHeight = LevelMap.player.getHeight() - 4;
	}

	/** The cheat's jump to the finale: the world counts as crossed, all three parts shown. */
	public static void initCheat() {
		DCTuxedo.difficulty = 4;
	}

	/** The third world part's weather. */
	public static void setupAlternateMode() {
		weatherSprite = new AnimationPlayer(DCTuxedo.spriteCache[129], true);
	}

	/** The physics of a world part: drag, lift while gliding, gravity, top falling speed. */
	public static void applyLevelKind(int kind) {
		physics = new int[24];
		physics[1] = 2000 - kind * 300;
		physics[2] = -4;
		physics[4] = 12 + kind * 2;
		physics[23] = 20000;
		scaleX = scaleY = 65536;
	}

	/** The first launch: launches counted from stage one, the bonus launches, the meter. */
	public static void startLevel() {
		maxTries = GameController.remaining;
		tryFlags = new boolean[maxTries + 1];
		// Flags launches 2, 5, 8 and so on; the array has one slot more than there are launches.
		for (int i = 2; i < maxTries; i += 3) {
			tryFlags[i] = true;
		}
		totalCount = meterMax = targets.length;
		meterValue = 0;
		baseScore = bonusCollected ? 50 : 0;
	}

	public static int distanceTo(int x, int y) {
		return length(x - (startX >> 16), y - (startY >> 16));
	}

	/** Pans the camera to (x, y) in duration ms; scrolling while it pans. */
	public static void scrollTo(int x, int y, int duration) {
		fromX = scrollX;
		fromY = scrollY;
		toX = x;
		toY = y;
		panTime = 0;
		// At least 1, so updateCamera never divides by zero.
		panDuration = Math.max(duration, 1);
		scrolling = true;
	}

	public static void updateCamera(int dt) {
		if (scrolling) {
			if ((panTime += dt) >= panDuration) {
				panTime = panDuration;
				scrolling = false;
			}
			// A straight line over the pan: from 0 to 300 over 300 ms is at 150 after 150 ms.
			setScroll(fromX + (toX - fromX) * panTime / panDuration, fromY + (toY - fromY) * panTime / panDuration);
		}
	}

	/** The camera follows (x, y) unless it pans. */
	public static void updateView(int dt, int x, int y) {
		if (!scrolling) {
			setScroll(x, y);
		}
	}

	private static void setScroll(int x, int y) {
		// Max is applied last, so a map smaller than the screen keeps the camera at 0.
		scrollX = Math.max(0, Math.min(x, mapWidth - DCTuxedo.screenWidth));
		scrollY = Math.max(0, Math.min(y, mapHeight - DCTuxedo.screenHeight));
	}

	/** Moves the effects on and ends the finished ones; pendingEffects counts the live ones. */
	public static void updateEffects(int dt) {
		// Recounted from zero each update.
		pendingEffects = 0;
		for (int i = 0; i < effects.length; i++) {
			if (effects[i] != null) {
				effects[i].update(dt);
				if ((effects[i].life -= dt) <= 0) {
					effects[i] = null;
				} else {
					pendingEffects++;
				}
			}
		}
	}

	/** A short effect at a place of the level; the kind picks its sprite. */
	public static void spawnEffect(int x, int y, int kind) {
		// Takes the first free slot of 24; when all are busy the effect is dropped. The kind must
		// not be negative, and kinds 0 and 5 share a sprite.
		for (int i = 0; i < effects.length; i++) {
			if (effects[i] == null) {
				effects[i] = new AnimationPlayer(DCTuxedo.spriteCache[13 + kind % 5], true);
				effects[i].x = x;
				effects[i].y = y;
				effects[i].life = 400;
				pendingEffects++;
				return;
			}
		}
	}

	public static void spawnImpact(int x, int y) {
		spawnEffect(x, y, 5);
	}

	/** The goal blows up: a ring of effects around it. */
	public static void explode(int x, int y) {
		for (int i = 0; i < 8; i++) {
			// Steps of 32 are eighths of the circle; the sine out of 1024, shifted by 6, puts the
			// ring 16 pixels out.
			spawnEffect(x + (cos(i << 5) >> 6), y + (sin(i << 5) >> 6), i);
		}
	}

	/** Kind 7: the next target not hit yet is hit. */
	public static void addEvent(int kind, int value) {
		// Other kinds do nothing; the value is stored as the target's hit mark.
		for (int i = 0; i < targets.length && kind == 7; i++) {
			if (targets[i][2] == 0) {
				hitTarget(i, value);
				return;
			}
		}
	}

	private static void hitTarget(int index, int value) {
		targets[index][2] = value;
		hitIndex = index;
		hitCount++;
		comboCount++;
		meterValue = hitCount;
		// Each hit scores bonusLevel times 10, or times 20 with unlock bit 64.
		baseScore += bonusLevel * (GameController.hasFlag(DCTuxedo.unlockBits, 64) ? 20 : 10);
		spawnEffect(targets[index][0], targets[index][1], 1);
	}

	/**
	 * Moves the box (x, y in 16.16, w x h) by (dx, dy): mode 0 only asks whether it
	 * touches a surface now. Otherwise the move stops at the surface it meets (moveX, moveY),
	 * whose normal (normalX, normalY, out of 256), bounce and friction it sets; the
	 * targets it passes are hit, a rock costs a hit point. Returns 1 when it meets a surface.
	 */
	public static int collide(int x, int y, int w, int h, int dx, int dy, int mode) {
		int px = x >> 16;
		int py = y >> 16;
		// The move is added before the shift, so nx, ny are the box's pixel position after it.
		int nx = x + dx >> 16;
		int ny = y + dy >> 16;
		int result = 0;
		if (mode == 0) {
			nx = px;
			ny = py;
		} else {
			moveX = dx;
			moveY = dy;
			sliding = false;
		}
		for (int i = 0; i < surfaces.length; i++) {
			int[] s = surfaces[i];
			if (!intersects(nx, ny, w, h, s[0], s[1], s[2], s[3])) {
				continue;
			}
			if (mode == 0) {
				return 1;
			}
			// The box was above the surface: it lands on the top face, which takes the slope's
			// normal.
			if (py + h <= s[1]) {
				normalX = SLOPES[s[5] << 1];
				normalY = SLOPES[(s[5] << 1) + 1];
				moveY = s[1] - h - py << 16;
			} else if (py >= s[1] + s[3]) {
				normalX = 0;
				normalY = 256;
				moveY = s[1] + s[3] - py << 16;
			} else {
				// Otherwise it came from the side, and is put back against that face.
				normalX = px + w <= s[0] ? -256 : 256;
				normalY = 0;
				moveX = (normalX < 0 ? s[0] - w : s[0] + s[2]) - px << 16;
			}
			bounce = SURFACES[s[4] << 1];
			friction = SURFACES[(s[4] << 1) + 1];
			if (s[4] == 1 && GameController.hasFlag(DCTuxedo.unlockBits, 8)) {
				bounce = 256;
			}
			// Only ice, at 250, slides; unlock bit 8 lifts ice to 256.
			sliding = bounce >= 240;
			// Every rock touched in a move costs one hit point.
			if (s[4] == 3 && --hitPoints <= 0) {
				bounceCount = 99;
			}
			// The loop does not stop at the first surface, so the last overlapping one in the
			// array sets the normal, the move, bounce and friction.
			result = 1;
		}
		// Targets are hit only by a real move, at its end position, with a 16 by 16 box centred on
		// each target.
		for (int i = 0; i < targets.length && mode != 0; i++) {
			if (targets[i][2] == 0 && intersects(nx, ny, w, h, targets[i][0] - 8, targets[i][1] - 8, 16, 16)) {
				hitTarget(i, 1);
			}
		}
		return result;
	}

	public static int getHitCount() {
		return hitCount;
	}

	public static int getTargetCount() {
		return targets.length;
	}

	/** Stage one's fish caught, and the time it took. */
	public static int getCount() {
		return PlayController.score;
	}

	public static int getTime() {
		return PlayController.time;
	}

	/** The stars of a result: 3 for all of the total, 2 for two thirds, 1 for any, 0 for none. */
	public static byte rateStars(int count, int total, int time) {
		if (count <= 0) {
			return 0;
		}
		if (count >= total) {
			return 3;
		}
		// Compared without division: 4 of 6 gives 12 >= 12, two stars; 3 of 6 gives one.
		return (byte) (count * 3 >= total * 2 ? 2 : 1);
	}

	/** The results (soft keys OK and details) and the details (combos, launches left, bonus; back). */
	public static void showResults(int count, int total, int time) {
		resultMenu = createPanel(Utility.getText(count > 0 ? 137 : 138), Utility.getText(DCTuxedo.state == 1001 ? 130 : 116) + ": " + count + "/" + total, 1, 200);
		detailMenu = createPanel(Utility.getText(20), Utility.getText(131) + ": " + smallBonus + "\\n" + Utility.getText(132) + ": " + mediumBonus + "\\n"
				+ Utility.getText(133) + ": " + largeBonus + "\\n" + Utility.getText(117) + ": " + GameController.remaining + "\\n" + Utility.getText(134) + ": " + baseScore, -1, 5);
		menuTime = 0;
		resultTime = 0;
		shownCount = 0;
	}

	private static Menu createPanel(String title, String text, int left, int right) {
		Menu menu = new Menu();
		menu.init(1, 1, 1);
		menu.setTitle(title, null);
		menu.setText(0, 1, text, null, -1);
		menu.setFonts(DCTuxedo.textPanels[0], DCTuxedo.textPanels[0], DCTuxedo.textPanels[0]);
		menu.setStyle(2);
		menu.setBounds(8, 8, DCTuxedo.screenWidth - 16, DCTuxedo.screenHeight * 2 / 3);
		menu.setSoftkey(left, 0);
		menu.setSoftkey(right, 1);
		return menu;
	}

	/** Counts the result up, one every 200 ms (at once when skipped); returns the time it needs. */
	public static int animateResults(int count, int total, int time, int elapsed, boolean skip) {
		// Five items show fully after 1000 ms, and the whole takes 512 + 5 * 200 = 1512 ms.
		shownCount = skip ? count : Math.min(count, elapsed / 200);
		return 512 + count * 200;
	}

	/** The sine of an angle (256 to the circle), times 1024. */
	public static int sin(int angle) {
		// 64 is a quarter turn, so sin(64) is 1024; the cast truncates toward zero.
		return (int) (Math.sin(angle * Math.PI / 128) * 1024);
	}

	public static int cos(int angle) {
		return sin(angle + 64);
	}

	public static int sqrt(int value) {
		return (int) Math.sqrt(value);
	}

	public static int length(int x, int y) {
		// Squared as doubles, so large offsets do not overflow int.
		return (int) Math.sqrt((double) x * x + (double) y * y);
	}

	public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		// Half-open boxes: boxes that only share an edge do not intersect.
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	public static boolean isVisible(int x, int y, int w, int h, int sx, int sy, AnimationPlayer sprite) {
		return intersects(x, y, w, h, sx - sprite.getAnchor(), sy - sprite.getHeight(), sprite.getWidth(), sprite.getHeight() << 1);
	}

	/** The map's ground: the theme's light colour with a tile grid that moves with the camera. */
	public static void drawBackground(Graphics g, int layer, int w, int h, int camX, int camY) {
		g.setClip(0, 0, w, h);
		g.setColor(skyColors[2]);
		g.fillRect(0, 0, w, h);
		g.setColor(skyColors[1]);
		// Lines every four tiles, 64 pixels at 16; starting at minus the camera's remainder moves
		// them with the camera.
		for (int x = -(camX % (tileWidth << 2)); x < w; x += tileWidth << 2) {
			g.drawLine(x, 0, x, h);
		}
		for (int y = -(camY % (tileHeight << 2)); y < h; y += tileHeight << 2) {
			g.drawLine(0, y, w, y);
		}
	}

	/** A menu over the map, rising from the bottom during its first second. */
	public static void drawPanel(Graphics g, Menu menu, int time) {
		if (menu != null) {
			// Starts a screen height down and rises linearly: half a screen at 500 ms, in place
			// from 1000 ms.
			menu.draw(g, 0, time < 1000 ? (1000 - time) * DCTuxedo.screenHeight / 1000 : 0);
		}
	}

	/** The star counter: the icon, then the stars and the next threshold. */
	public static void drawScore(Graphics g, int score, int goal, boolean flag, AnimationPlayer icon) {
		icon.draw(g, 4 + icon.getAnchor(), 4 + (icon.getHeight() >> 1));
		DCTuxedo.textPanels[0].drawString(g, score + "/" + goal, 8 + icon.getWidth(), 4, Graphics.LEFT | Graphics.TOP);
	}

	/** The targets counter: the icon, then the hits and the targets. */
	public static void drawCounter(Graphics g, int total, int count, boolean flag, AnimationPlayer icon) {
		drawScore(g, hitCount, total, flag, icon);
	}

	/** The sky, the level's surfaces and the weather, as the camera sees them. */
	public static void drawWorld(Graphics g) {
		int w = DCTuxedo.screenWidth;
		int h = DCTuxedo.screenHeight;
		g.setClip(0, 0, w, h);
		Menu.fillGradient(g, 0, 0, w, h, skyColors[0], skyColors[3], 8);
		for (int i = 0; i < surfaces.length; i++) {
			int[] s = surfaces[i];
			g.setColor(SURFACE_COLORS[s[4]]);
			g.fillRect(s[0] - scrollX, s[1] - scrollY, s[2], s[3]);
			g.setColor(0x6080a0);
			g.drawRect(s[0] - scrollX, s[1] - scrollY, s[2] - 1, s[3] - 1);
		}
		// Weather shows only on levels of world part 2.
		if (weatherSprite != null && levels[DCTuxedo.currentLevel][5] == 2) {
			weatherSprite.draw(g, w >> 1, h >> 2);
		}
	}

	/** The targets not hit yet, the goal of a timed level and the finish flag. */
	public static void drawObjects(Graphics g) {
		for (int i = 0; i < targets.length; i++) {
			if (targets[i][2] == 0) {
				targetAnim.draw(g, targets[i][0] - scrollX, targets[i][1] - scrollY);
			}
		}
		if (DCTuxedo.timedMode && exploded == 0) {
			goalAnim.draw(g, target.x - scrollX, target.y - scrollY);
		}
		finishSprite.draw(g, (tileWidth * tileColumns) - scrollX, (startY >> 16) - scrollY);
	}

	public static void drawEffects(Graphics g) {
		for (int i = 0; i < effects.length; i++) {
			if (effects[i] != null) {
				effects[i].draw(g, effects[i].x - scrollX, effects[i].y - scrollY);
			}
		}
	}

	/** The level's clock, minutes and seconds, at the top right. */
	public static void drawTimer(Graphics g, int time) {
		int seconds = time / 1000;
		// 65400 ms gives 65 seconds, shown as 1:05.
		DCTuxedo.textPanels[0].drawString(g, seconds / 60 + (seconds % 60 < 10 ? ":0" : ":") + seconds % 60, DCTuxedo.screenWidth - 4, 4, Graphics.RIGHT | Graphics.TOP);
	}

	/** The results panel, and under it the count so far with its stars. */
	public static void drawResults(Graphics g, Menu menu, int time, boolean flag, boolean flag2) {
		drawPanel(g, menu, time);
		int stars = rateStars(shownCount, totalCount, 0);
		String text = shownCount + "/" + totalCount + "  " + Utility.getText(136) + ": " + stars;
		DCTuxedo.textPanels[0].drawString(g, text, DCTuxedo.screenWidth >> 1, DCTuxedo.screenHeight * 3 / 4, Graphics.HCENTER | Graphics.TOP);
	}

	public static void drawDetails(Graphics g, Menu menu, int time) {
		drawPanel(g, menu, time);
	}

	// ===== The other mode (state 1004): the challenge =====
	// Choose a level of the map, then hit all its targets with throws, one throw an attempt; the targets
	// stay hit. The level's kind is the challenge's type (resultType): on a bonus level (3) the attempts
	// are counted until every target is hit, any other level gives three attempts.

	private static AnimationPlayer targetSprite;
	private static AnimationPlayer cursor;
	// the throw's angle (256 to the circle, 0..64) and speed, kept from one attempt to the next
	private static int aimAngle = 32;
	private static int power = 12000;

	public static void loadStep(int step) {
		if (step == 0) {
			open(44, 4);
			loadTheme(1);
			player = new AnimationPlayer(DCTuxedo.spriteCache[95], true);
			targetSprite = new AnimationPlayer(DCTuxedo.spriteCache[96], true);
			cursor = new AnimationPlayer(DCTuxedo.spriteCache[33], true);
			phase = 0;
			// Level 1 first, so a level is chosen even when the current level can't be.
			selectLevel(1);
			selectLevel(DCTuxedo.currentLevel);
		}
	}

	/** The soft keys of the phase (also when the pause menu resumes the mode). */
	public static void enter() {
		if (phase == 3 || phase == 8) {
			messageMenu.activate();
		} else {
			Utility.clearCommands();
			Utility.addCommand(9, 0);
		}
	}

	public static void update(int dt) {
		if (phase == 0) {
			updateCamera(dt);
			selectionLocked = scrolling;
			int flags = DCTuxedo.keyFlags;
			// Key 5 sets bit 0x10; clearing the flags makes one press start one challenge.
			if ((flags & 0x10) != 0) {
				DCTuxedo.keyFlags = 0;
				startChallenge();
			} else if (flags != 0) {
				scrolling = false;
				// Bits 0 to 3 are left, right, up, down; the map moves dt / 4 pixels, 10 for 40
				// ms, and any key stops a pan.
				setScroll(scrollX + ((flags >> 1 & 1) - (flags & 1)) * dt / 4, scrollY + ((flags >> 3 & 1) - (flags >> 2 & 1)) * dt / 4);
			}
		} else if ((phase == 3 || phase == 8) && messageMenu.update(dt) != null) {
			if (phase == 3) {
				phase = 4;
				enter();
			} else {
				phase = 13;
				refreshPhaseMenu();
				phaseMenu.activate();
			}
		} else if (phase == 13) {
			int[] event = phaseMenu.update(dt);
			if (event != null && event[1] == 126) {
				startChallenge();
			} else if (event != null && event[1] == 114) {
				open(44, 4);
				phase = 0;
				selectLevel(selectedLevel);
				enter();
			}
		}
		// the throw flies in steps of 10 ms: gravity of the level's world part, targets, surfaces
		for (int t = dt; t > 0 && phase == 5; t -= 10) {
			int step = Math.min(t, 10);
			// Falling speed, in 16.16 per ms, never passes physics[23].
			velocityY = Math.min(velocityY + physics[4] * step, physics[23]);
			player.x += velocityX * step;
			player.y += velocityY * step;
			// A 12 by 12 box centred on the player.
			int x = (player.x >> 16) - 6;
			int y = (player.y >> 16) - 6;
			for (int i = 0; i < targets.length; i++) {
				if (targets[i][2] == 0 && intersects(x, y, 12, 12, targets[i][0] - 8, targets[i][1] - 8, 16, 16)) {
					targets[i][2] = 1;
					hitCount++;
				}
			}
			// Touching any surface or leaving the level left, right or at the bottom ends the
			// throw; there is no top limit.
			if (collide(x << 16, y << 16, 12, 12, 0, 0, 0) != 0 || x < 0 || x > mapWidth || y > mapHeight) {
				attempt++;
				// The challenge ends when every target is hit, or on a level of another kind than
				// 3 after the third attempt.
				showMessage(hitCount == targets.length || resultType != 3 && attempt == 3 ? 8 : 3);
			}
		}
		if (phase >= 3 && phase <= 5) {
			updateView(dt, (player.x >> 16) - (DCTuxedo.screenWidth >> 1), (player.y >> 16) - (DCTuxedo.screenHeight >> 1));
		}
	}

	public static void drawMapScreen(Graphics g) {
		int w = DCTuxedo.screenWidth;
		int h = DCTuxedo.screenHeight;
		if (phase == 0) {
			drawBackground(g, 0, w, h, scrollX, scrollY);
			for (int pass = 0; pass < 2; pass++) {
				// Only levels of parts already reached; pass 0 draws the links and pass 1 the
				// squares over them.
				for (int i = 1; i < levelCount; i++) {
					if (levels[i] != null && levels[i][5] < DCTuxedo.difficulty) {
						int x = levels[i][0] - scrollX;
						int y = levels[i][1] - scrollY;
						// Only links 7 and 8 are drawn, so a link between two levels is drawn from
						// one of them.
						for (int link = 7; link <= 8 && pass == 0; link++) {
							if (levels[i][link] > 0) {
								g.setColor(0x8a6a40);
								g.drawLine(x + 8, y + 8, levels[levels[i][link]][0] - scrollX + 8, levels[levels[i][link]][1] - scrollY + 8);
							}
						}
						if (pass == 1) {
							// Grey for no flight or kind 0, gold for kind 3, blue for the rest.
							g.setColor(levels[i][3] == 0 || levels[i][4] == 0 ? 0xa0a0a0 : levels[i][4] == 3 ? 0xffd000 : 0x30508c);
							g.fillRect(x, y, tileWidth, tileHeight);
						}
					}
				}
			}
			cursor.draw(g, levels[selectedLevel][0] - scrollX + (tileWidth >> 1), levels[selectedLevel][1] - scrollY - 6);
			DCTuxedo.textPanels[0].drawString(g, Utility.getText(15) + ": " + Utility.getText(113) + " " + selectedLevel, w >> 1, 4, Graphics.HCENTER | Graphics.TOP);
			return;
		}
		drawWorld(g);
		for (int i = 0; i < targets.length; i++) {
			if (targets[i][2] == 0) {
				targetSprite.draw(g, targets[i][0] - scrollX, targets[i][1] - scrollY);
			}
		}
		int x = (player.x >> 16) - scrollX;
		int y = (player.y >> 16) - scrollY;
		player.draw(g, x, y);
		g.setColor(0x203060);
		for (int k = 1; k < 5 && phase == 4; k++) {
			// Four aim dots spread with the throw's speed: at power 12000 and angle 0 they lie 12,
			// 24, 36 and 48 pixels right.
			g.fillRect(x + (cos(aimAngle) * power >> 10) * k / 1000 - 1, y - (sin(aimAngle) * power >> 10) * k / 1000 - 1, 3, 3);
		}
		drawCounter(g, targets.length, 0, true, targetSprite);
		DCTuxedo.textPanels[0].drawString(g, Utility.getText(113) + " " + selectedLevel, w - 4, 4, Graphics.RIGHT | Graphics.TOP);
		if (phase == 3 || phase == 8) {
			messageMenu.draw(g, 0, 0);
		} else if (phase == 13) {
			phaseMenu.draw(g, 0, 0);
		}
	}

	/** Soft key 9 pauses; arrows walk the map's links (choosing) or aim (up/down angle, left/right speed); 5 chooses or throws. */
	public static void handleKey(int key, int action) {
		// Releasing soft key 9 pauses in every phase.
		if (action == 3 && key == 9) {
			DCTuxedo.queueState(4);
		} else if (phase == 3 || phase == 8) {
			messageMenu.keyEvent(key, action);
		} else if (phase == 13) {
			phaseMenu.keyEvent(key, action);
		} else if (action == 0) {
			int code = Utility.mapKey(key);
			// Keys 2, 6, 8, 4 give dir 0 to 3, matching links 6 to 9.
			int dir = "2684".indexOf(code);
			if (phase == 0 && code == '5') {
				DCTuxedo.keyFlags |= 0x10;
			} else if (phase == 0 && dir >= 0) {
				int next = levels[selectedLevel][6 + dir];
				// Levels of kind 0 are passed over in the same direction.
				while (next > 0 && levels[next][4] == 0) {
					next = levels[next][6 + dir];
				}
				if (next > 0) {
					selectLevel(next);
				}
			} else if (phase == 4 && code == '5') {
				velocityX = cos(aimAngle) * power >> 10;
				// Negative, since screen y grows downward.
				velocityY = -(sin(aimAngle) * power >> 10);
				phase = 5;
			} else if (phase == 4 && dir >= 0) {
				// Key 2 raises the angle and 8 lowers it, by 4 within 0..64; 6 and 4 change the
				// speed by 1000 within 6000..20000.
				aimAngle = Math.max(0, Math.min(64, aimAngle + (dir == 0 ? 4 : dir == 2 ? -4 : 0)));
				power = Math.max(6000, Math.min(20000, power + (dir == 1 ? 1000 : dir == 3 ? -1000 : 0)));
			}
		}
	}

	/** Selects a level that has a flight, in a world part already reached, and pans the map to it (locked while it pans). */
	public static void selectLevel(int index) {
		// Leaves the choice unchanged for a level without a flight, of kind 0, or in a part not
		// yet reached.
		if (levels[index][3] == 0 || levels[index][4] == 0 || levels[index][5] >= DCTuxedo.difficulty) {
			return;
		}
		selectedLevel = index;
		// In phase 0, update sets this back to false once the pan ends.
		selectionLocked = true;
		scrollTo(levels[index][0] - (DCTuxedo.screenWidth >> 1), levels[index][1] - (DCTuxedo.screenHeight >> 1), 300);
	}

	/** The mode's menu after a challenge: complete or failed, the targets hit, try again or another level. */
	public static void refreshPhaseMenu() {
		phaseMenu = new Menu();
		phaseMenu.init(0, 3, 1);
		phaseMenu.setTitle(Utility.getText(hitCount == targets.length ? 124 : 125), null);
		phaseMenu.setText(0, 1, Utility.getText(116) + ": " + hitCount + "/" + targets.length, null, -1);
		// The item ids 126 and 114 are what update checks for.
		phaseMenu.addItem(1, Utility.getText(126), null, 126);
		phaseMenu.addItem(2, Utility.getText(114), null, 114);
		phaseMenu.setStyle(2);
		phaseMenu.setSoftkey(0, 0);
		phaseMenu.setSoftkey(9, 1);
		DCTuxedo.addLayout(phaseMenu, DCTuxedo.screenHeight >> 3, DCTuxedo.screenWidth - 10, DCTuxedo.screenHeight * 2 / 3);
	}

	/** The chosen level's flight section: its surfaces and targets (none hit), the physics of its world part. */
	private static void startChallenge() {
		resultType = levels[selectedLevel][4];
		open(levels[selectedLevel][3], 2);
		applyLevelKind(levels[selectedLevel][5]);
		hitCount = attempt = 0;
		scrolling = false;
		showMessage(3);
	}

	/** Phase 3, before an attempt (from the level's start), or 8, after the last one, with its message (the texts onSystemEvent rebuilds). */
	private static void showMessage(int next) {
		phase = next;
		if (next == 3) {
			player.x = startX;
			player.y = startY;
		}
		String text = Utility.getText(next == 3 ? 120 : 121);
		if (resultType == 3) {
			// Before an attempt it shows the attempt to come, after the last one the count made.
			text = Utility.format(Utility.getText(next == 3 ? 122 : 123), new String[] { "" + (next == 3 ? attempt + 1 : attempt) });
		}
		messageMenu = DCTuxedo.createTextBox(null, text);
		messageMenu.activate();
	}

	private static void open(int section, int size) {
		loadMap(Utility.openResource(65538), section, false, size);
		Utility.closeResource();
	}
}
