/*
 * Opens the intro, pauses it with system event 0 while holding the screen's monitor, and checks
 * two things: the pause menu's row 1 calls Bootstrap.check while widget 4 stays shown, and row 0
 * resumes the intro (state 3).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseCheckPointTest {

	@Test
	public void thePauseMenusExtrasCallTheCheckPointAndKeepThePauseMenu() {
		Phone.startToMainMenu();
		Phone.widget(2).select(1);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the intro", () -> DCTuxedo.state == 3);
		synchronized (Phone.screen) {
			GameMidlet.instance.onSystemEvent(0);
		}
		Phone.waitFor("the pause menu", () -> DCTuxedo.state == 0 && DCTuxedo.lastWidget == 4);
		int calls = Bootstrap.checkCalls;
		Phone.widget(4).select(1);
		Phone.press(Phone.FIRE);
		// Nothing on screen changes to wait for, so a fixed 300 ms pause comes before the count is
		// checked.
		Phone.pause(300);
		assertTrue(Bootstrap.checkCalls > calls);
		assertEquals(4, DCTuxedo.lastWidget);
		Phone.widget(4).select(0);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the intro again", () -> DCTuxedo.state == 3);
	}
}
