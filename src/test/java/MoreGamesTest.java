/*
 * Starts the game with games.jad as its JAD properties and walks through the More Games pages held
 * in LinkMenu. Key 6 turns to the next page, key 4 turns back, and fire on the second page's link
 * opens the info page. Each right soft key press steps back one level: from the info page to the
 * page, and from the first page to the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MoreGamesTest {

	@Test
	public void pagesTurnNolinkShowsTheInfoPageAndBackReturns() {
		Phone.startToMainMenu("--propertiesjad", "games.jad");
		Phone.widget(2).select(7); // More Games, text 33
		Phone.press(Phone.FIRE);
		Phone.waitFor("the first page", () -> DCTuxedo.state == 16 && LinkMenu.current == LinkMenu.pages[0]);
		assertEquals(2, LinkMenu.pages.length); // DCHOC-GMG-2 removes the third link
		Phone.press('6');
		Phone.waitFor("the second page", () -> LinkMenu.current == LinkMenu.pages[1]);
		Phone.press(Phone.FIRE); // its link is "nolink"
		Phone.waitFor("the info page", () -> LinkMenu.current == LinkMenu.infoMenu);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the second page", () -> LinkMenu.current == LinkMenu.pages[1]);
		Phone.press('4');
		Phone.waitFor("the first page", () -> LinkMenu.current == LinkMenu.pages[0]);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the main menu", () -> DCTuxedo.state == 0 && DCTuxedo.lastWidget == 2);
	}
}
