/*
 * Plays one game through the map in three tests whose name prefixes fix their order under
 * NAME_ASCENDING, and each test starts where the one before stopped. Test a ends on the map with
 * the cursor on level 1, which b's first pauseTheRound needs, and b ends on the main menu, which c
 * leaves with fire. Running one test alone or renaming a test breaks this chain. pauseTheRound
 * goes from the map through stage one's start menu into the round and opens pause menu widget 4;
 * row 6 of that menu has text only inside a stage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The pause menu on the map and in a stage, the phone's show and size events, and the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseEndingTest {

	@BeforeClass
	public static void start() {
		Phone.startToMainMenu();
		Phone.playToMap();
	}

	/** From the map on a level: Play, Start, then the Menu soft key in the round. */
	private static void pauseTheRound() {
		// Waits 500 ms before the first press, then presses the left soft key three times: Play on
		// the map, Start in stage one's start menu (phase 2 to 1), and Menu in the round.
		Phone.pause(500);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("stage one", () -> DCTuxedo.state == 1001 && PlayController.phase == 2);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the round", () -> PlayController.phase == 1);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the pause menu", () -> DCTuxedo.state == 0 && DCTuxedo.lastWidget == 4);
	}

	private static Object item(int row) {
		// Returns the pause menu's row text from its Menu texts array; null means the row is
		// absent, as restart (row 6) is on the map.
		return ((String[]) Phone.get(Menu.class, Phone.widget(4), "texts"))[row];
	}

	@Test
	public void a_theMapPausesResumesAndKeepsItsPlaceAcrossShowAndSizeEvents() {
		// Key -4 walks the cursor from home (level 39) to level 1, and the 1500 ms pause lets the
		// walk finish before Play is pressed.
		Phone.press(-4);
		Phone.waitFor("the cursor on level 1", () -> DCTuxedo.currentLevel == 1);
		Phone.pause(1500);
		Phone.press(Phone.LEFT_SOFT); // Play
		Phone.waitFor("stage one", () -> DCTuxedo.state == 1001 && PlayController.phase == 2);
		// The right soft key in stage one's start menu goes back to the map instead of starting
		// the round.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the map", () -> DCTuxedo.state == 13);
		pauseTheRound();
		assertTrue("restart is offered in a stage", item(6) != null);
		Phone.widget(4).select(0);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the round again", () -> DCTuxedo.state == 1001 && PlayController.phase == 1);
		// Event 0 pauses the running round; row 6, restart, then reopens stage one at its start
		// menu (phase 2).
		GameMidlet.instance.onSystemEvent(0);
		Phone.waitFor("the pause menu", () -> DCTuxedo.state == 0 && DCTuxedo.lastWidget == 4);
		Phone.widget(4).select(6);
		Phone.press(Phone.FIRE);
		Phone.waitFor("stage one from its start", () -> DCTuxedo.state == 1001 && PlayController.phase == 2);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the map", () -> DCTuxedo.state == 13);
		// After events 1 and 4 on the map, fire on the new pause menu resumes the map, and the
		// cursor is still on level 1.
		GameMidlet.instance.onSystemEvent(1);
		GameMidlet.instance.onSystemEvent(4); // rebuilds the screens and pauses
		Phone.waitFor("the pause menu", () -> DCTuxedo.state == 0 && DCTuxedo.lastWidget == 4);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the map", () -> DCTuxedo.state == 13);
		assertEquals(1, DCTuxedo.currentLevel);
	}

	@Test
	public void b_quitFromAStageAsksAndFromTheMapReturnsToTheMainMenu() {
		pauseTheRound();
		// In a stage the right soft key opens quit question widget 24; there the right soft key
		// returns to the pause menu, and the left soft key quits to the main menu.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the quit question", () -> DCTuxedo.lastWidget == 24);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the pause menu", () -> DCTuxedo.lastWidget == 4);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the quit question", () -> DCTuxedo.lastWidget == 24);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the main menu", () -> DCTuxedo.state == 0 && DCTuxedo.lastWidget == 2);
		// Fire on the main menu leads back to the map, where key -3 walks the cursor home to level
		// 39.
		Phone.press(Phone.FIRE);
		Phone.waitFor("the map", () -> DCTuxedo.state == 13);
		Phone.press(-3);
		Phone.waitFor("the cursor at home", () -> DCTuxedo.currentLevel == 39);
		Phone.pause(1500);
		// On the map the left soft key opens the pause menu directly, and its right soft key goes
		// to the main menu without asking.
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the pause menu", () -> DCTuxedo.lastWidget == 4);
		assertNull("no restart on the map", item(6));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the main menu", () -> DCTuxedo.state == 0 && DCTuxedo.lastWidget == 2);
	}

	@Test
	public void c_theCheatsFinaleAsksToKeepPlayingThenToStartANewGame() {
		Phone.press(Phone.FIRE);
		Phone.waitFor("the map", () -> DCTuxedo.state == 13);
		// With cheatActivated set, key 7 on the map jumps to the finale (state 8). Fire then asks
		// whether to keep playing (7), the right soft key moves on to the new-game question (6),
		// and the left soft key accepts it, clearing level 1's stars and putting the cursor back
		// home at 39.
		DCTuxedo.cheatActivated = true;
		Phone.press('7');
		Phone.waitFor("the finale", () -> DCTuxedo.state == 8);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the keep-playing question", () -> DCTuxedo.state == 7);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the new-game question", () -> DCTuxedo.state == 6);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the main menu", () -> DCTuxedo.state == 0 && DCTuxedo.lastWidget == 2);
		assertEquals(0, DCTuxedo.levelStars[1]);
		assertEquals(39, DCTuxedo.currentLevel);
	}
}
