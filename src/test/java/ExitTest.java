/*
 * Checks the exit question. Answering with the right soft key returns to the main menu. Answering
 * with the left soft key stops the MIDlet, calls the portal exactly once, and lets the emulator
 * host drop the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

	@Test
	public void exitAsksAndYesCallsThePortalAndEndsTheMidlet() {
		Phone.startToMainMenu();
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the exit question", () -> DCTuxedo.lastWidget == 3);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the main menu", () -> DCTuxedo.lastWidget == 2);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the exit question", () -> DCTuxedo.lastWidget == 3);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the MIDlet to end", () -> !GameMidlet.running);
		assertEquals(1, Bootstrap.portalCalls);
		Phone.waitFor("the host to drop the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != GameMidlet.instance);
		assertNotSame(GameMidlet.instance, MIDletBridge.getCurrentMIDlet());
	}
}
