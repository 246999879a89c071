/*
 * Runs two starts of the game. On the first, moving down in the language question switches texts
 * at once, and answering the sound question saves language 1. The simulated relaunch then skips
 * the language question and restores the saved language. Finally, the settings' language list
 * switches back, reloads the texts in state 23, and saves language 0.
 */
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import org.junit.Test;

public class LanguageTest {

	/**
	 * The settings record "s" holds the volume int and then the language int.
	 */
	private static int savedLanguage() throws Exception {
		DataInputStream s = Phone.record("s");
		s.readInt(); // the volume
		return s.readInt();
	}

	@Test
	public void theFirstStartAsksTheChoiceIsSavedUsedOnTheNextStartAndSettingsChangeIt() throws Exception {
		Phone.start();
		Phone.waitFor("the language question", () -> DCTuxedo.state == 0 && DCTuxedo.lastWidget == 0);
		Phone.press(Phone.DOWN);
		assertEquals("Deutsch", Utility.getText(153)); // the texts change at once
		Phone.press(Phone.FIRE);
		Phone.waitFor("the sound question", () -> DCTuxedo.state == 0 && DCTuxedo.lastWidget == 1);
		assertEquals("Ton einschalten?", ((String[]) Phone.get(Menu.class, Phone.widget(1), "texts"))[1]);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the logos", () -> DCTuxedo.state == 2);
		assertEquals(1, savedLanguage());

		// Resetting the in-memory language lets the check after the relaunch show that the saved
		// value was read back.
		Utility.setLanguage(0); // a new launch starts in English
		synchronized (Phone.screen) {
			GameMidlet.instance.onSystemEvent(2);
		}
		Phone.waitFor("the sound question", () -> DCTuxedo.state == 0 && DCTuxedo.lastWidget == 1);
		assertEquals(1, Utility.getLanguage());
		Phone.answerSoundToMainMenu();
		Phone.widget(2).select(6);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the settings", () -> DCTuxedo.lastWidget == 5);
		assertEquals("Einstellungen", Phone.get(Menu.class, Phone.widget(5), "title"));
		Phone.widget(5).select(7);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the languages", () -> DCTuxedo.lastWidget == 6);
		Phone.widget(6).select(0);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the texts to reload", () -> DCTuxedo.state == 23);
		Phone.waitFor("the settings", () -> DCTuxedo.state == 0 && DCTuxedo.lastWidget == 5);
		assertEquals("Settings", Phone.get(Menu.class, Phone.widget(5), "title"));
		assertEquals("Play", ((String[]) Phone.get(Menu.class, Phone.widget(2), "texts"))[1]);
		assertEquals(0, savedLanguage());
	}
}
