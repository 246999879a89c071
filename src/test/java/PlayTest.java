/*
 * Plays one game in four tests whose order NAME_ASCENDING fixes, and each test starts where the
 * one before stopped. Test a goes from the intro to the map and into stage one, and b flies level
 * 1 to its results and back to the map. Test c declines a replay, walks to level 2, flies it while
 * hitting every target and buys in the shop, and d restarts the MIDlet and checks the saved
 * progress. fly and c enter the flight directly: they set the launch count and state 1002 while
 * holding the screen's monitor, then drive fire by watching LevelMap.flightState and
 * GameController.phase.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Play from the main menu: the intro, the world map, a level's flight, progress and the shop. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

	@BeforeClass
	public static void start() {
		Phone.startToMainMenu();
	}

	@Test
	public void a_firstPlayShowsTheIntroThenTheMapWhereTheCursorWalksToLevelOne() {
		((Image[]) Phone.get(DCTuxedo.class, null, "images"))[3] = null; // a title image that failed to load
		Phone.playToMap();
		// A new game starts with the cursor at home (level 39), level 1 open with one star and
		// level 2 not yet open.
		assertEquals(39, DCTuxedo.currentLevel);
		assertEquals(1, DCTuxedo.levelStars[1]);
		assertEquals(0, DCTuxedo.levelStars[2]);
		Phone.press(Phone.DOWN);
		assertEquals("no link down from home", 39, DCTuxedo.currentLevel);
		// Key -4 follows the link left to level 1, and keyFlags 0 shows the key is no longer held;
		// the second -4, after 1500 ms, finds no open level, so the cursor stays.
		Phone.press(-4);
		Phone.waitFor("the cursor on level 1", () -> DCTuxedo.currentLevel == 1 && DCTuxedo.keyFlags == 0);
		Phone.pause(1500);
		Phone.press(-4);
		Phone.pause(1500);
		assertEquals("level 2 is not open yet", 1, DCTuxedo.currentLevel);
		Phone.press(Phone.FIRE);
		Phone.waitFor("stage one", () -> DCTuxedo.state == 1001);
	}

	@Test
	public void b_theFlightsLaunchesEndInResultsAndTheFinishOpensTheNextLevel() {
		// After three launches the results show with no launches left and at least one hit counted
		// by LevelMap.
		fly(3);
		assertEquals(0, GameController.remaining);
		assertTrue(LevelMap.getHitCount() > 0);
		// In the results the right soft key opens the details (phase 4), a second press returns to
		// the results (phase 3), and the left soft key goes back to the map.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the details", () -> GameController.phase == 4);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the results", () -> GameController.phase == 3);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the map", () -> DCTuxedo.state == 13);
		// Finishing opens level 2 with one star and writes record "g"; the level's score becomes
		// the best total at HighScores.scores[0][0][0].
		assertTrue(DCTuxedo.levelStars[1] >= 2);
		assertEquals(1, DCTuxedo.levelStars[2]);
		assertNotNull(Phone.record("g"));
		assertEquals("the level's score is the best total", DCTuxedo.levelScores[1], HighScores.scores[0][0][0]);
	}

	@Test
	public void c_hittingEveryTargetEndsTheFlightWithLaunchesLeftAndThreeStarsOpenTheShop() {
		// Fire on the finished level 1 asks whether to replay it (state 21), and the right soft
		// key declines.
		Phone.pause(500);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the replay question", () -> DCTuxedo.state == 21);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the map", () -> DCTuxedo.state == 13);
		// A 40-pixel pointer drag to the right walks the cursor from level 1 to level 2.
		Phone.screen.pointerPressed(60, 100); // a drag to the right walks right
		Phone.screen.pointerDragged(100, 100);
		Phone.screen.pointerReleased(100, 100);
		Phone.waitFor("the cursor on level 2", () -> DCTuxedo.currentLevel == 2);
		Phone.pause(1500);
		synchronized (Phone.screen) {
			// Enters level 2's flight with three launches, skipping stage one; the one assignment
			// fills both counters, as fly does.
			GameController.remaining = LevelMap.carryScore = 3;
			DCTuxedo.enterState(1002);
		}
		Phone.waitFor("the flight", () -> DCTuxedo.state == 1002 && GameController.phase == 1);
		synchronized (Phone.screen) {
			// Posts event 7 once for each target while holding the screen's monitor, so the next
			// fire ends the flight with launches still left.
			for (int i = LevelMap.getTargetCount(); i > 0; i--) {
				LevelMap.addEvent(7, 1);
			}
		}
		Phone.screen.keyPressed(Phone.FIRE);
		Phone.waitFor("the results", () -> GameController.phase == 3);
		Phone.screen.keyReleased(Phone.FIRE);
		assertTrue(GameController.remaining > 0);
		Phone.press(Phone.LEFT_SOFT);
		// The results raise levelStars[2] to 4 and open the shop (state 20, subState 1); fire on
		// its second row returns to the map with unlockBits set to 2.
		Phone.waitFor("the shop", () -> DCTuxedo.state == 20 && (Byte) Phone.get(DCTuxedo.class, null, "subState") == 1);
		assertEquals(4, DCTuxedo.levelStars[2]);
		Menu shop = (Menu) Phone.get(DCTuxedo.class, null, "upgradeMenu");
		Phone.press(Phone.DOWN);
		assertEquals(1, shop.getSelected());
		Phone.press(Phone.FIRE);
		Phone.waitFor("the map", () -> DCTuxedo.state == 13);
		assertEquals("Quick Feet", 2, DCTuxedo.unlockBits);
	}

	@Test
	public void d_aRestartResumesOnTheMapWithTheSameProgress() {
		// Storage is turned back on before event 2 restarts the game; levelStars[3] is changed
		// only after the last save, so the restart reads 1 back.
		Utility.setStorageEnabled(true);
		synchronized (Phone.screen) {
			DCTuxedo.levelStars[3] = 4;
			GameMidlet.instance.onSystemEvent(2);
		}
		Phone.answerSoundToMainMenu();
		assertEquals("as saved, not as changed after", 1, DCTuxedo.levelStars[3]);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the map", () -> DCTuxedo.state == 13);
		// Play from the restarted main menu returns to the map on level 2, with that level's four
		// stars and the bought upgrade restored from the save.
		assertEquals(2, DCTuxedo.currentLevel);
		assertEquals(4, DCTuxedo.levelStars[2]);
		assertEquals(2, DCTuxedo.unlockBits);
	}

	/** Starts the flight of the current level as stage one's end does, and launches until none is left. */
	static void fly(int launches) {
		// Sets the launch count in both GameController.remaining and LevelMap.carryScore and
		// enters state 1002 while holding the screen's monitor.
		synchronized (Phone.screen) {
			GameController.remaining = LevelMap.carryScore = launches;
			DCTuxedo.enterState(1002);
		}
		Phone.waitFor("the flight", () -> DCTuxedo.state == 1002 && GameController.phase == 1);
		// For each launch: wait for flightState 0, hold fire until the state changes, then release
		// it and wait for 0 again. Every wait also ends once the phase leaves 1, so the loop stops
		// after the last launch.
		while (GameController.phase == 1) {
			Phone.waitFor("the slide", () -> LevelMap.flightState == 0 || GameController.phase != 1);
			Phone.screen.keyPressed(Phone.FIRE);
			Phone.waitFor("the jump", () -> LevelMap.flightState != 0 || GameController.phase != 1);
			Phone.screen.keyReleased(Phone.FIRE);
			Phone.waitFor("the launch's end", () -> LevelMap.flightState == 0 || GameController.phase != 1);
		}
		Phone.waitFor("the results", () -> GameController.phase == 3);
	}
}
