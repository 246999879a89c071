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
	public static int heading;
	public static int speed;
	public static int accelX;
	public static int accelY;
	public static int pushX;
	public static int pushY;
	public static int spinTicks;
	public static int jumpTicks;
	public static int fallTicks;
	public static int hitTicks;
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
			if (index == -1 || DCTuxedo.spriteCache[index] == null) {
				cloudSprites[i] = i == 0 ? cloudSprites[0] : null;
			} else {
				cloudSprites[i] = new AnimationPlayer(DCTuxedo.spriteCache[index], true);
			}
		}
		if (frameSprite == null) {
			frameSprite = new AnimationPlayer(AnimationPlayer.createSequence(FRAME_SPRITE), false);
		}
	}

	public static int random(int range) {
		return (random.nextInt() & 0x7fffffff) % range;
	}

	/**
	 * Skips the level file (sections of: short id, int length, length bytes)
	 * to the section with this id and returns its length.
	 */
	public static int findSection(DataInputStream in, int id) throws IOException {
		for (;;) {
			int sectionId = in.readShort();
			int length = in.readInt();
			if (sectionId == id) {
				return length;
			}
			in.readFully(new byte[length]);
		}
	}

	// ===== Declared for the map, flight and mode issues =====

	/**
	 * Reads a section of the level file: the world map (size 4) or a level's
	 * flight (size 2). Reading the map also opens the levels next to the
	 * finished ones and the world part after a finished part's last level.
	 */
	public static void loadMap(DataInputStream in, int section, boolean flag, int size) {
		try {
			findSection(in, section);
			if (size != 4) {
				return;
			}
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
				decorations[i] = i % 3 == 0 ? in.readByte() : in.readShort();
			}
			count = in.readByte();
			for (int i = 1; i <= count; i++) {
				drawOrder[i] = in.readShort();
			}
		} catch (IOException ex) {
		}
		if (size == 4) {
			openLevels(DCTuxedo.levelStars);
		}
	}

	/** Home and the paths count as finished; a finished level opens its neighbours and, as a part's last level, the next part. */
	private static void openLevels(byte[] stars) {
		if (stars[39] < 2) {
			stars[39] = 2;
		}
		for (boolean opened = true; opened;) {
			opened = false;
			for (int i = 1; i < levelCount; i++) {
				if (levels[i] != null && stars[i] >= 2) {
					for (int link = 6; link < 10; link++) {
						int next = levels[i][link];
						if (next > 0 && stars[next] == 0) {
							stars[next] = (byte) (levels[next][4] == 0 ? 2 : 1);
							opened = true;
						}
					}
					if (levels[i][4] == 2 && DCTuxedo.difficulty < levels[i][5] + 2) {
						DCTuxedo.difficulty = (byte) (levels[i][5] + 2);
						gameCompleted = true;
					}
				}
			}
		}
	}

	public static void initMap() {
	}

	public static void loadTiles() {
	}

	public static void initObjects() {
	}

	public static void initCheat() {
	}

	public static void setupAlternateMode() {
	}

	public static void applyLevelKind(int kind) {
	}

	public static void startLevel() {
	}

	public static int distanceTo(int x, int y) {
		return 0;
	}

	public static void scrollTo(int x, int y, int duration) {
	}

	public static void updateCamera(int dt) {
	}

	public static void updateView(int dt, int x, int y) {
	}

	public static void updateEffects(int dt) {
	}

	public static void spawnEffect(int x, int y, int kind) {
	}

	public static void spawnImpact(int x, int y) {
	}

	public static void explode(int x, int y) {
	}

	public static void addEvent(int kind, int value) {
	}

	public static int collide(int x, int y, int w, int h, int dx, int dy, int mode) {
		return 0;
	}

	public static int getHitCount() {
		return 0;
	}

	public static int getTargetCount() {
		return 0;
	}

	public static int getCount() {
		return 0;
	}

	public static int getTime() {
		return 0;
	}

	/** The stars of a result: 3 for all of the total, 2 for two thirds, 1 for any, 0 for none. */
	public static byte rateStars(int count, int total, int time) {
		if (count <= 0) {
			return 0;
		}
		if (count >= total) {
			return 3;
		}
		return (byte) (count * 3 >= total * 2 ? 2 : 1);
	}

	public static void showResults(int count, int total, int time) {
	}

	public static int animateResults(int count, int total, int time, int elapsed, boolean skip) {
		return 0;
	}

	/** The sine of an angle (256 to the circle), times 1024. */
	public static int sin(int angle) {
		return (int) (Math.sin(angle * Math.PI / 128) * 1024);
	}

	public static int cos(int angle) {
		return sin(angle + 64);
	}

	public static int sqrt(int value) {
		return (int) Math.sqrt(value);
	}

	public static int length(int x, int y) {
		return (int) Math.sqrt((double) x * x + (double) y * y);
	}

	public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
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
			menu.draw(g, 0, time < 1000 ? (1000 - time) * DCTuxedo.screenHeight / 1000 : 0);
		}
	}

	/** The star counter: the icon, then the stars and the next threshold. */
	public static void drawScore(Graphics g, int score, int goal, boolean flag, AnimationPlayer icon) {
		icon.draw(g, 4 + icon.getAnchor(), 4 + (icon.getHeight() >> 1));
		DCTuxedo.textPanels[0].drawString(g, score + "/" + goal, 8 + icon.getWidth(), 4, Graphics.LEFT | Graphics.TOP);
	}

	public static void drawCounter(Graphics g, int total, int count, boolean flag, AnimationPlayer icon) {
	}

	public static void drawWorld(Graphics g) {
	}

	public static void drawObjects(Graphics g) {
	}

	public static void drawEffects(Graphics g) {
	}

	public static void drawTimer(Graphics g, int time) {
	}

	public static void drawResults(Graphics g, Menu menu, int time, boolean flag, boolean flag2) {
	}

	public static void drawDetails(Graphics g, Menu menu, int time) {
	}

	public static void loadStep(int step) {
	}

	public static void enter() {
	}

	public static void update(int dt) {
	}

	public static void drawMapScreen(Graphics g) {
	}

	public static void handleKey(int key, int action) {
	}

	public static void selectLevel(int index) {
	}

	public static void refreshPhaseMenu() {
	}
}
