import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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
		Phone.press(Phone.FIRE);
		Phone.waitFor("the intro", () -> DCTuxedo.state == 3);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the map intro", () -> DCTuxedo.state == 22);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the map", () -> DCTuxedo.state == 13);
		assertEquals(39, DCTuxedo.currentLevel);
		assertEquals(1, DCTuxedo.levelStars[1]);
		assertEquals(0, DCTuxedo.levelStars[2]);
		Phone.press(Phone.DOWN);
		assertEquals("no link down from home", 39, DCTuxedo.currentLevel);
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
		fly(3);
		assertEquals(0, GameController.remaining);
		assertTrue(LevelMap.getHitCount() > 0);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the details", () -> GameController.phase == 4);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the results", () -> GameController.phase == 3);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the map", () -> DCTuxedo.state == 13);
		assertTrue(DCTuxedo.levelStars[1] >= 2);
		assertEquals(1, DCTuxedo.levelStars[2]);
		assertNotNull(Phone.record("g"));
	}

	/** Starts the flight of the current level as stage one's end does, and launches until none is left. */
	static void fly(int launches) {
		synchronized (Phone.screen) {
			GameController.remaining = LevelMap.carryScore = launches;
			DCTuxedo.enterState(1002);
		}
		Phone.waitFor("the flight", () -> DCTuxedo.state == 1002 && GameController.phase == 1);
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
