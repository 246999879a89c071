/*
 * Drives the main menu's items on one game that start opens once for the whole class: the help
 * topics and the page on row 9, the sound setting, the reset question, the extras and the high
 * scores. JUnit fixes no order for these tests, so each one must leave the game back on the main
 * menu. choose waits for state 0 with widget 2 before it picks a row, so a test that stops
 * anywhere else makes the next one time out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuScreensTest {

	@BeforeClass
	public static void start() {
		Phone.startToMainMenu();
	}

	/**
	 * Selects the row on main menu widget 2, presses fire, then waits for state 0 with the given
	 * widget as the last one shown; waitFor fails after 15 seconds and reports the state and
	 * widget it found.
	 */
	private static void choose(int row, int widget) {
		Phone.waitFor("the main menu", () -> DCTuxedo.state == 0 && DCTuxedo.lastWidget == 2);
		Phone.widget(2).select(row);
		Phone.press(Phone.FIRE);
		Phone.waitFor("widget " + widget, () -> DCTuxedo.state == 0 && DCTuxedo.lastWidget == widget);
	}

	@Test
	public void helpTopicsOpenTheirPagesAndBackReturns() {
		choose(4, 10);
		// Help topics 0 to 4 open widgets 11 to 15 through page = 11 + topic; for example, topic 2
		// waits for widget 13, and the right soft key brings back widget 10.
		for (int topic = 0; topic < 5; topic++) {
			Phone.widget(10).select(topic);
			Phone.press(Phone.FIRE);
			int page = 11 + topic;
			Phone.waitFor("help page " + page, () -> DCTuxedo.lastWidget == page);
			Phone.press(Phone.RIGHT_SOFT);
			Phone.waitFor("the help topics", () -> DCTuxedo.lastWidget == 10);
		}
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the main menu", () -> DCTuxedo.lastWidget == 2);
		// Row 9 opens widget 22, and its right soft key returns to the main menu.
		choose(9, 22);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the main menu", () -> DCTuxedo.lastWidget == 2);
	}

	@Test
	public void theSoundOptionSwitchesSoundAndIsSaved() throws Exception {
		choose(6, 5);
		// Reads the current setting first, so the checks hold whichever value the sound had
		// before.
		int on = Phone.widget(5).getOptionValue();
		Phone.widget(5).select(3);
		Phone.press(Phone.FIRE);
		// Each fire on row 3 flips the volume between on and 1 - on; for example, from 1 it goes
		// to 0 and then back to 1.
		assertEquals(1 - on, Utility.getVolume());
		Phone.press(Phone.FIRE);
		assertEquals(on, Utility.getVolume());
		assertEquals(131073, Utility.playingSound);
		// The third fire leaves the setting at 1 - on, and leaving the settings writes that value
		// to record "s" as an int.
		Phone.press(Phone.FIRE);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the main menu", () -> DCTuxedo.state == 0 && DCTuxedo.lastWidget == 2);
		assertEquals(1 - on, Phone.record("s").readInt());
	}

	@Test
	public void resetAsksThenErasesTheProgress() {
		// Progress is set before the reset, so the cancel path can show that it is kept and the
		// confirm path that both the stars and record "g" are cleared.
		DCTuxedo.levelStars[1] = 4;
		Utility.saveRecord("g", new byte[] { 1 });
		choose(6, 5);
		Phone.widget(5).select(6);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the reset question", () -> DCTuxedo.lastWidget == 20);
		// The right soft key on question widget 20 cancels and returns to the settings with the
		// stars unchanged.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the settings", () -> DCTuxedo.lastWidget == 5);
		assertEquals(4, DCTuxedo.levelStars[1]);
		Phone.widget(5).select(6);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the reset question", () -> DCTuxedo.lastWidget == 20);
		// The left soft key confirms the reset and goes straight to the main menu, not back to the
		// settings.
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the main menu", () -> DCTuxedo.lastWidget == 2);
		assertEquals(0, DCTuxedo.levelStars[1]);
		assertNull(Utility.loadRecord("g"));
	}

	@Test
	public void extrasCallTheCheckPointAndComeBack() {
		// Counts Bootstrap.check calls first, so any call made while opening row 3 shows up as an
		// increase; choose(3, 2) expects the main menu to come back afterwards.
		int calls = Bootstrap.checkCalls;
		choose(3, 2);
		assertTrue(Bootstrap.checkCalls > calls);
	}

	@Test
	public void highScoresShowTheTitleAndFiveTotals() {
		// The high scores are not a widget: state 15 together with a non-null menu in the
		// HighScores object, read by reflection, shows that the page has been built.
		Phone.waitFor("the main menu", () -> DCTuxedo.state == 0 && DCTuxedo.lastWidget == 2);
		Phone.widget(2).select(5);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the high scores", () -> DCTuxedo.state == 15 && Phone.get(HighScores.class, Phone.get(DCTuxedo.class, null, "highScores"), "menu") != null);
		Menu page = (Menu) Phone.get(HighScores.class, Phone.get(DCTuxedo.class, null, "highScores"), "menu");
		assertEquals(Utility.getText(142), Phone.get(Menu.class, page, "title"));
		String text = ((String[]) Phone.get(Menu.class, page, "texts"))[0];
		// Five totals of 0, separated in the text by a literal backslash and n; startsWith allows
		// more text to follow them.
		assertTrue(text, text.startsWith("1. 0 \\n2. 0 \\n3. 0 \\n4. 0 \\n5. 0"));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the main menu", () -> DCTuxedo.state == 0 && DCTuxedo.lastWidget == 2);
	}
}
