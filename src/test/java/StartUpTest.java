/*
 * Starts a fresh game, declines sound with the right soft key, and checks that the volume is 0 and
 * record "s" holds 0. It also checks the new game's defaults: home level 39 and difficulty 1.
 * System event 2 then restarts the game, and the question shows again with volume 0 already read
 * back. Yes, with the left soft key, sets the volume to 3 and saves 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartUpTest {

	@Test
	public void startUpAsksForSoundSavesTheAnswerAndReadsItBackOnTheNextStart() throws Exception {
		Phone.start();
		Phone.answerLanguage();
		Phone.waitFor("the sound question", () -> DCTuxedo.state == 0 && DCTuxedo.lastWidget == 1);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the logos", () -> DCTuxedo.state == 2);
		assertEquals(0, Utility.getVolume());
		assertEquals(0, Phone.record("s").readInt());
		// no saved game: a new one starts at home
		assertEquals(39, DCTuxedo.currentLevel);
		assertEquals(1, DCTuxedo.difficulty);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the main menu", () -> DCTuxedo.state == 0 && DCTuxedo.lastWidget == 2);
		assertNotNull(Phone.widget(2));

		// the next start reads the answer back before it asks again
		synchronized (Phone.screen) {
			GameMidlet.instance.onSystemEvent(2);
		}
		Phone.waitFor("the sound question again", () -> DCTuxedo.state == 0 && DCTuxedo.lastWidget == 1);
		assertEquals(0, Utility.getVolume());
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the logos", () -> DCTuxedo.state == 2);
		assertEquals(3, Utility.getVolume());
		assertEquals(3, Phone.record("s").readInt());
	}
}
