import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HighScoresTest {

	/**
	 * Checks that submit returns a 1-based rank, or -1 when the score doesn't place, and that a
	 * new HighScores reads back the saved top five.
	 */
	@Test
	public void theTableKeepsTheFiveBestInOrderAcrossRestarts() {
		Phone.startToMainMenu();
		HighScores table = (HighScores) Phone.get(DCTuxedo.class, null, "highScores");
		int[] totals = { 50, 40, 30, 20, 10 };
		for (int i = 0; i < totals.length; i++) {
			assertEquals(i + 1, table.submit(0, new int[] { totals[i] }, ""));
		}
		// The table is now 60, 50, 40, 30, 20. 45 then ranks third, giving 60, 50, 45, 40, 30, and
		// 15 falls below 30.
		assertEquals(1, table.submit(0, new int[] { 60 }, ""));
		assertEquals(3, table.submit(0, new int[] { 45 }, ""));
		assertEquals(-1, table.submit(0, new int[] { 15 }, ""));
		new HighScores();
		String[] expected = { "1. 60 ", "2. 50 ", "3. 45 ", "4. 40 ", "5. 30 " };
		for (int i = 0; i < 5; i++) {
			assertEquals(expected[i], HighScores.formatEntry(0, i + 1));
		}
	}
}
