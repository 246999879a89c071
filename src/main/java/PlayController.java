import javax.microedition.lcdui.Graphics;

/** A level's first stage (state 1001). Declared for the stage-one issue. */
public final class PlayController {

	public static int phase;
	public static Menu menu;
	public static int score;
	public static boolean actionPressed;

	public static void start() {
	}

	public static void loadStep(int step) {
	}

	public static void update(int dt) {
	}

	public static void draw(Graphics g) {
	}
}
