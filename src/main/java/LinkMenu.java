import javax.microedition.lcdui.Image;

/** The more-games pages (state 16). Declared for the more-games issue. */
public final class LinkMenu {

	public static Menu current;
	public static Menu[] pages;
	public static Menu errorMenu;
	public static Menu infoMenu;
	public static Image leftArrow;
	public static Image rightArrow;
	public static String link;
	public static String[] links = new String[0];
	public static int okCommand;
	public static int page;
	public static int pageCount;
	public static int savedPage;
	public static int selection;
	public static int timer;

	public static void setup(String[] titles, String[] subtitles, String[] texts, Image[] icons, String[] urls, int ok, int back) {
	}
}
