import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the map and the flight rest on: stars, opening levels and parts, collisions. */
public class LevelRulesTest {

	@Test
	public void starsRateTheCountAgainstTheTotal() {
		// Stars count fish against the total: 2 of 3 gives 2.
		assertEquals(0, LevelMap.rateStars(0, 3, 3));
		assertEquals(1, LevelMap.rateStars(1, 3, 3));
		assertEquals(2, LevelMap.rateStars(2, 3, 3));
		assertEquals(3, LevelMap.rateStars(3, 3, 3));
	}

	@Test
	public void finishedLevelsOpenTheirNeighboursAndAPartsLastLevelTheNextPart() {
		DCTuxedo.levelStars = new byte[LevelMap.levelCount];
		DCTuxedo.difficulty = 1;
		LevelMap.init();
		LevelMap.loadMap(Utility.openResource(65538), 44, false, 4);
		// levelStars: 0 shut, 1 open, 2 and up finished.
		assertEquals("home counts as finished", 2, DCTuxedo.levelStars[39]);
		assertEquals(1, DCTuxedo.levelStars[1]);
		assertEquals(0, DCTuxedo.levelStars[2]);
		assertFalse(LevelMap.gameCompleted);
		for (int i = 1; i <= 25; i++) {
			// All levels of the first two parts are marked finished with 4.
			DCTuxedo.levelStars[i] = 4;
		}
		LevelMap.loadMap(Utility.openResource(65538), 44, false, 4);
		assertEquals("past the second part's last level", 3, DCTuxedo.difficulty);
		assertTrue(LevelMap.gameCompleted);
		assertEquals("a path is passed once it is reached", 2, DCTuxedo.levelStars[26]);
		assertEquals("and opens the level after it", 1, DCTuxedo.levelStars[27]);
	}

	@Test
	public void iceSlidesSnowStopsWallsTurnBack() {
		LevelMap.levels = new int[LevelMap.levelCount][];
		LevelMap.loadMap(Utility.openResource(65538), 201, false, 2);
		// falling onto the ice ramp (100, 160, 140 x 12, sloping down to the right)
		assertEquals(1, LevelMap.collide(130 << 16, 140 << 16, 16, 16, 0, 8 << 16, 1));
		assertEquals(160, LevelMap.normalX);
		assertEquals(-200, LevelMap.normalY);
		// The 8-pixel fall is cut to the 4 pixels left above the ramp.
		assertEquals("stops on the surface", 4 << 16, LevelMap.moveY);
		assertTrue(LevelMap.sliding);
		// onto the snow floor
		assertEquals(1, LevelMap.collide(60 << 16, 200 << 16, 16, 16, 0, 8 << 16, 1));
		assertEquals(-256, LevelMap.normalY);
		assertFalse(LevelMap.sliding);
		// Snow stops the penguin and damps the bounce below 240.
		assertTrue(LevelMap.bounce < 240);
		// into the right wall
		assertEquals(1, LevelMap.collide(490 << 16, 100 << 16, 16, 16, 8 << 16, 0, 1));
		assertEquals(-256, LevelMap.normalX);
		// in the open air: nothing to meet, and nothing touched where it is
		assertEquals(0, LevelMap.collide(40 << 16, 60 << 16, 16, 16, 4 << 16, 4 << 16, 1));
		// With no move and a last argument of 0, nothing counts as met even where a move would
		// hit.
		assertEquals(0, LevelMap.collide(40 << 16, 60 << 16, 16, 16, 0, 0, 0));
	}
}
