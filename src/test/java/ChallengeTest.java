/*
 * Plays a Challenge run through the live game. It picks a level by keys and then by pointer taps,
 * plays the three attempts, checks the closing message, and quits through the pause menu and the
 * quit question back to the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChallengeTest {

	@Test
	public void chooseALevelByKeysAndPointerPlayItsAttemptsAndGoBack() {
		Phone.startToMainMenu();
		Phone.widget(2).select(2); // Challenge, text 15, command 112
		Phone.press(Phone.FIRE);
		Phone.waitFor("the challenge's map", () -> DCTuxedo.state == 1004 && LevelMap.phase == 0);
		assertEquals(1, LevelMap.selectedLevel);
		for (char key : "66668".toCharArray()) {
			// Each press moves the map selection; the assertion below checks where it ends.
			Phone.press(key); // along the map's links: levels 2, 3, 4, 5, then down to bonus level 7
		}
		assertEquals(7, LevelMap.selectedLevel);
		// A tap on an unselected level only selects it, and a second tap on the same level chooses
		// it.
		tapLevel(6); // selects
		assertEquals(6, LevelMap.selectedLevel);
		tapLevel(6); // chooses
		Phone.waitFor("the first message", () -> LevelMap.phase == 3);
		for (int attempt = 1; attempt <= 3; attempt++) {
			assertEquals("Get ready!", text(LevelMap.messageMenu));
			Phone.press(Phone.FIRE);
			Phone.waitFor("the aim", () -> LevelMap.phase == 4);
			Phone.press(Phone.FIRE); // throws
			// The attempt number is copied into a local variable so the lambda can capture it.
			int done = attempt;
			Phone.waitFor("the attempt's end", () -> LevelMap.attempt == done && LevelMap.phase != 5);
		}
		assertEquals(8, LevelMap.phase);
		assertEquals("Challenge over!", text(LevelMap.messageMenu));
		Phone.press(Phone.FIRE);
		Phone.waitFor("the mode's menu", () -> LevelMap.phase == 13);
		Phone.press(Phone.RIGHT_SOFT); // Menu: pause
		Phone.waitFor("the pause menu", () -> DCTuxedo.lastWidget == 4);
		Phone.press(Phone.RIGHT_SOFT); // Quit
		Phone.waitFor("the quit question", () -> DCTuxedo.lastWidget == 25);
		Phone.press(Phone.LEFT_SOFT); // Yes
		Phone.waitFor("the main menu", () -> DCTuxedo.state == 0 && DCTuxedo.lastWidget == 2);
	}

	private static void tapLevel(int i) {
		Phone.waitFor("the map's pan", () -> !LevelMap.selectionLocked);
		// Taps 8 pixels in from the level's map corner, in screen terms; for example, a level at
		// (120, 40) with scroll (100, 0) is tapped at (28, 48).
		Phone.tap(LevelMap.levels[i][0] - LevelMap.scrollX + 8, LevelMap.levels[i][1] - LevelMap.scrollY + 8);
	}

	private static String text(Menu menu) {
		// Reads the menu's private texts array reflectively; entry 1 holds the message shown.
		return ((String[]) Phone.get(Menu.class, menu, "texts"))[1];
	}
}
