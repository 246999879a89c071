/*
 * Launches with trial.jad and checks that the trial panel (state 18) comes before the sound
 * question on three launches; restart makes each one by turning storage on and sending system
 * event 2. On the first launch the panel has a link, and its second text ends with text 155 filled
 * in with "2". Row 0 of the main menu opens the buy page. The third launch records the count 3 in
 * "pc", and the right soft key ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrialPanelTest {

	private static void restart() {
		Utility.setStorageEnabled(true); // as a new launch of the MIDlet starts
		synchronized (Phone.screen) {
			GameMidlet.instance.onSystemEvent(2);
		}
	}

	@Test
	public void theTrialCountsPlaysIsNotSavedAndPastTheLimitOnlyLeavingRemains() {
		Phone.start("--propertiesjad", "trial.jad");
		Phone.answerLanguage();
		Phone.waitFor("the trial panel", () -> DCTuxedo.state == 18);
		AdPrompt panel = (AdPrompt) Phone.get(DCTuxedo.class, null, "adPrompt");
		assertTrue(panel.hasUrl);
		Phone.waitFor("the panel's page", () -> panel.menu != null);
		String text = ((String[]) Phone.get(Menu.class, panel.menu, "texts"))[1];
		assertTrue(text, text.endsWith(Utility.format(Utility.getText(155), new String[] { "2" })));
		Phone.press(Phone.LEFT_SOFT);
		Phone.answerSoundToMainMenu();
		Phone.widget(2).select(0); // the buy page, text 35
		Phone.press(Phone.FIRE);
		Phone.waitFor("the buy page", () -> DCTuxedo.state == 18);
		Phone.waitFor("the buy page's menu", () -> panel.menu != null);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the main menu", () -> DCTuxedo.state == 0 && DCTuxedo.lastWidget == 2);
		// Writing record "g" and reading back null shows that the trial keeps no progress.
		Utility.saveRecord("g", new byte[] { 1 });
		assertEquals(null, Utility.loadRecord("g")); // the trial saves no progress

		restart(); // the second play
		Phone.waitFor("the trial panel", () -> DCTuxedo.state == 18);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the sound question", () -> DCTuxedo.state == 0 && DCTuxedo.lastWidget == 1);

		restart(); // past the limit: buy or leave
		Phone.waitFor("the trial panel", () -> DCTuxedo.state == 18);
		AdPrompt last = (AdPrompt) Phone.get(DCTuxedo.class, null, "adPrompt");
		Phone.waitFor("the panel's page", () -> last.menu != null);
		// The first byte of record "pc" counts the launches: 3 after the third start.
		assertEquals(3, Utility.loadRecord("pc")[0]);
		// Past the limit, fire leaves the panel in place (still state 18 after 300 ms); only the
		// right soft key acts, and it stops the MIDlet instead of reaching the menu.
		Phone.press(Phone.FIRE);
		Phone.pause(300);
		assertEquals(18, DCTuxedo.state);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the MIDlet to end", () -> !GameMidlet.running);
		assertFalse(DCTuxedo.state == 0);
	}
}
