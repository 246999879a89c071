import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlayStageTest {

	private static int intOf(Class<?> type, String name) {
		// The cast only works for int fields, which reflection returns boxed.
		return (Integer) Phone.get(type, null, name);
	}

	/** Holds a key over a frame or two (a press and release at once falls between the game's frames). */
	private static void hold(int key) {
		Phone.screen.keyPressed(key);
		Phone.pause(150);
		Phone.screen.keyReleased(key);
	}

	/** Opens level 1's first stage as the map does and starts the round with soft key 202. */
	private static void startRound() {
		if (Phone.screen == null) {
			Phone.startToMainMenu();
		}
		// The level is loaded and stage one entered under the screen lock, as the map would do it.
		synchronized (Phone.screen) {
			LevelMap.loadMap(Utility.openResource(65538), 44, false, 4);
			DCTuxedo.currentLevel = 1;
			DCTuxedo.enterState(1001);
		}
		Phone.waitFor("the start menu", () -> DCTuxedo.state == 1001 && PlayController.phase == 2);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(1, PlayController.phase);
	}

	@Test
	public void aCaughtFishGoesOnToStageTwoAsOneLaunch() {
		startRound();
		// The penguin's x is kept in thousandths, hence the /1000 below. The walk stops once it is
		// within 6 of the fish.
		int fishX = ((int[]) Phone.get(PlayController.class, null, "fish"))[0]; // on the penguin's right
		Phone.screen.keyPressed(-4);
		Phone.waitFor("the penguin at the fish", () -> intOf(PlayController.class, "x") / 1000 > fishX - 6);
		Phone.screen.keyReleased(-4);
		hold(Phone.FIRE);
		assertEquals(1, PlayController.score);
		DCTuxedo.cheatActivated = true;
		// With the cheat flag set, '*' ends the round.
		Phone.press('*'); // ends the round at once
		Phone.waitFor("stage two", () -> intOf(DCTuxedo.class, "loadPhase") == 1002);
		assertEquals(1, GameController.remaining);
	}

	@Test
	public void withNoFishTheStageShowsItsOwnResultsAndGoesBackToTheMap() {
		startRound();
		synchronized (Phone.screen) {
			// Setting the time past the limit ends the round with no fish caught.
			PlayController.time = 1000000; // the time is up
		}
		Phone.waitFor("the results", () -> PlayController.phase == 5);
		hold(Phone.FIRE);
		Phone.waitFor("the map", () -> intOf(DCTuxedo.class, "loadPhase") == 13);
	}
}
