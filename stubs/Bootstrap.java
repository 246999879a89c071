/*
 * Stand-in for the in-app SDK ("IASDK": ads and the game portal) that the
 * original build linked in. The SDK is not rebuilt: start shows the game's
 * canvas, check and shutdown always succeed, openPortal only records the call.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class Bootstrap {

	public static int portalCalls;
	public static int checkCalls;

	public static byte start(Object canvas) {
		Display.getDisplay(GameMidlet.instance).setCurrent((Displayable) canvas);
		return 0;
	}

	public static int check() {
		checkCalls++;
		return 0;
	}

	public static void shutdown() {
	}

	public static void openPortal() {
		portalCalls++;
	}

	public static Object getCurrentCanvas() {
		return Display.getDisplay(GameMidlet.instance).getCurrent();
	}
}
