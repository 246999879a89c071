import javax.microedition.lcdui.Image;

/**
 * The more-games pages (state 16): one page per link with its title, text and
 * icon, the arrows that turn them, the error page (a link that fails to open)
 * and the info page ("nolink"). DCTuxedo turns the pages and opens the links.
 */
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

	/** A null url has no page; the last title and text make the info page. DCTuxedo passes no subtitles. */
	public static void setup(String[] titles, String[] subtitles, String[] texts, Image[] icons, String[] urls, int ok, int back) {
		okCommand = ok;
		leftArrow = Utility.loadImage(65542);
		rightArrow = Utility.loadImage(65543);
		pageCount = 0;
		for (int i = 0; i < urls.length && i < titles.length; i++) {
			if (urls[i] != null) {
				pageCount++;
			}
		}
		links = new String[pageCount];
		pages = new Menu[pageCount];
		int width = Utility.getScreenWidth() - (pageCount > 1 ? 2 * (rightArrow.getWidth() + 5) : 0);
		for (int i = 0, k = 0; k < pageCount; i++) {
			if (urls[i] != null) {
				links[k] = urls[i];
				pages[k++] = createPage(titles[i], icons[i], texts[i], width, ok, back);
			}
		}
		errorMenu = createPage(Utility.getText(2), null, null, Utility.getScreenWidth(), -1, back);
		infoMenu = createPage(titles[titles.length - 1], icons[icons.length - 1], texts[texts.length - 1], Utility.getScreenWidth(), -1, back);
	}

	private static Menu createPage(String title, Image icon, String text, int width, int ok, int back) {
		Menu menu = GameMidlet.instance.createMenu();
		menu.init(1, 1, 1);
		menu.setSize(width, Utility.getScreenHeight());
		menu.setTitle(title, icon);
		menu.setText(0, 1, text, null, -1);
		if (ok >= 0) {
			menu.setSoftkey(ok, 0);
		}
		menu.setSoftkey(back, 1);
		return menu;
	}
}
