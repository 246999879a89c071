/*
 * Follows the send path from the high-score page through MessageScreen on a fresh start, reading
 * its private state, dialog and session by reflection. The left soft key on the page opens a
 * question (screen state 0) whose second text carries the level number 39. OK with no one signed
 * in leads to the sign-in question (state 1), and yes leads to two fields (state 1000). OK on the
 * fields signs in and sends (state 1001), and then the main menu returns.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MessageScreenTest {

	private static Object highScorePage() {
		return Phone.get(HighScores.class, Phone.get(DCTuxedo.class, null, "highScores"), "menu");
	}

	@Test
	public void theHighScorePageSendsTheLevelAfterSigningInAndReturnsToTheMenu() {
		Phone.startToMainMenu();
		Phone.widget(2).select(5);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the high-score page", () -> DCTuxedo.state == 15 && highScorePage() != null);
		Phone.press(Phone.LEFT_SOFT); // command 206
		MessageScreen screen = (MessageScreen) Phone.get(DCTuxedo.class, null, "messageScreen");
		Phone.waitFor("the question", () -> DCTuxedo.state == 25 && (int) Phone.get(MessageScreen.class, screen, "state") == 0);
		Menu dialog = (Menu) Phone.get(MessageScreen.class, screen, "dialog");
		assertEquals(Utility.format(Utility.getText(162), new String[] { "39" }), ((String[]) Phone.get(Menu.class, dialog, "texts"))[1]);
		Phone.press(Phone.LEFT_SOFT); // OK: not signed in yet
		Phone.waitFor("the sign-in question", () -> (int) Phone.get(MessageScreen.class, screen, "state") == 1);
		Phone.press(Phone.LEFT_SOFT); // yes
		Phone.waitFor("the two fields", () -> (int) Phone.get(MessageScreen.class, screen, "state") == 1000);
		// Two presses of key 6 fill the first field and one press of key 7 fills the second, after
		// DOWN moves between them; the session is then expected to hold "n" and "p".
		Phone.press('6');
		Phone.press('6');
		Phone.press(Phone.DOWN);
		Phone.press('7');
		Phone.press(Phone.LEFT_SOFT); // OK: sign in and send
		Phone.waitFor("the waiting", () -> (int) Phone.get(MessageScreen.class, screen, "state") == 1001);
		Phone.waitFor("the menu", () -> DCTuxedo.state == 0 && DCTuxedo.lastWidget == 2);
		Session session = (Session) Phone.get(MessageScreen.class, screen, "session");
		assertEquals("n", session.getPrimaryText());
		assertEquals("p", session.getSecondaryText());
	}
}
