import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A level's first stage (state 1001), the round on foot: the penguin walks
 * about the field (direction keys) and catches a fish next to it with fire or
 * the pointer, until no fish is left or the stage's time is up. Each fish is
 * one launch in stage two. The stage's section of the level file holds: short
 * seconds, byte fish count, then per fish byte x, byte y (256ths of the field).
 * phase: 1 the round, 2 start menu, 3 the fish go on to stage two, 4 results
 * start, 5 results, 6 their details.
 */
public final class PlayController {

	public static int phase;
	public static Menu menu;
	public static int score;
	public static boolean actionPressed;
	/** How long the round took (ms). */
	public static int time;

	private static int limit;
	private static int[] fish;
	private static int fishLeft;
	// the penguin's place in thousandths of a pixel, and the field's top and bottom
	private static int x;
	private static int y;
	private static int top;
	private static int bottom;
	private static AnimationPlayer penguin;
	private static AnimationPlayer fishSprite;

	/**
	 * Only sets the phase; loadStep(0) fills the round and moves on to the start menu (phase 2).
	 */
	public static void start() {
		phase = 1;
		actionPressed = false;
	}

	public static void loadStep(int step) {
		// The whole load runs in step 0, and every other step does nothing.
		if (step != 0) {
			return;
		}
		int w = DCTuxedo.screenWidth;
		top = DCTuxedo.textPanels[0].getLineHeight() + 8;
		bottom = DCTuxedo.screenHeight - Utility.getCommandBarHeight() - 8;
		// Empty defaults, so a missing or failing section still gives a round with no fish and a
		// limit of 0.
		fish = new int[0];
		fishLeft = 0;
		limit = 0;
		try {
			DataInputStream in = Utility.openResource(65538);
			LevelMap.findSection(in, DCTuxedo.getLevelSection());
			limit = in.readShort() * 1000;
			fish = new int[in.readUnsignedByte() * 2];
			// fishLeft counts the pairs actually read, so a section that ends early keeps the fish
			// read before the exception.
			for (; fishLeft < fish.length >> 1; fishLeft++) {
				// Byte times width over 256: byte 128 on a 240-pixel screen gives x 120.
				fish[fishLeft * 2] = in.readUnsignedByte() * w >> 8;
				// The y byte spreads over the band between top and bottom, never over the bars
				// above or below it.
				fish[fishLeft * 2 + 1] = top + (in.readUnsignedByte() * (bottom - top) >> 8);
			}
		} catch (Exception ex) {
		}
		Utility.closeResource();
		// The total is the number of fish read, not the count byte.
		LevelMap.totalCount = fishLeft;
		score = 0;
		time = 0;
		// The centre of the screen, in thousandths: w * 500 is w / 2 * 1000.
		x = w * 500;
		y = (top + bottom) * 500;
		penguin = new AnimationPlayer(new Frame[] { DCTuxedo.spriteCache[72][0], DCTuxedo.spriteCache[73][0], DCTuxedo.spriteCache[50][0] }, true);
		penguin.setAnimation(2, -1, false);
		fishSprite = new AnimationPlayer(DCTuxedo.spriteCache[56], true);
		menu = DCTuxedo.createTextBox(null, Utility.getText(97) + "\\n" + Utility.getText(111));
		menu.setSoftkey(202, 0);
		menu.setSoftkey(203, 1);
		phase = 2;
	}

	public static void update(int dt) {
		switch (phase) {
		case 1: {
			int keys = DCTuxedo.keyFlags;
			int dx = (keys >> 1 & 1) - (keys & 1);
			int dy = (keys >> 3 & 1) - (keys >> 2 & 1);
			// the shop's Quick Feet (2) and Rocket Feet (4): pixels a second
			int speed = GameController.hasFlag(DCTuxedo.unlockBits, 4) ? 96 : GameController.hasFlag(DCTuxedo.unlockBits, 2) ? 80 : 64;
			// Pixels a second times milliseconds gives thousandths of a pixel: 64 px/s over 50 ms
			// moves 3200, that is 3.2 px.
			x = Math.max(0, Math.min(DCTuxedo.screenWidth * 1000, x + dx * speed * dt));
			y = Math.max(top * 1000, Math.min(bottom * 1000, y + dy * speed * dt));
			// walking right or up 0, left or down 1, standing 2 (as on the map)
			int walk = dx != 0 ? 1 - dx >> 1 : dy != 0 ? 1 + dy >> 1 : 2;
			if (penguin.indexOfSequence() != walk) {
				penguin.setAnimation(walk, -1, false);
			}
			penguin.update(dt);
			if (actionPressed) {
				actionPressed = false;
				for (int i = 0; i < fishLeft; i++) {
					// Both axes must be within 12 px, and the break limits each press to one fish.
					if (Math.abs(fish[i * 2] - x / 1000) < 12 && Math.abs(fish[i * 2 + 1] - y / 1000) < 12) {
						// The last fish moves into the caught one's slot, so the order is not kept
						// but the live ones stay in the first fishLeft pairs.
						fishLeft--;
						fish[i * 2] = fish[fishLeft * 2];
						fish[i * 2 + 1] = fish[fishLeft * 2 + 1];
						score++;
						break;
					}
				}
			}
			// Because of the short-circuit, time stops growing once no fish is left; with a limit
			// of 0 the round ends on its first frame.
			if (fishLeft == 0 || (time += dt) >= limit) {
				if (score > 0) {
					GameController.remaining = LevelMap.carryScore = score;
					phase = 3;
				} else {
					phase = 4;
				}
			}
			break;
		}
		case 2: {
			int[] event = menu.update(dt);
			if (event != null) {
				GameMidlet.instance.handleKeyPress(event[1], 3);
			}
			break;
		}
		case 3:
			DCTuxedo.enterState(1002);
			break;
		case 4:
			LevelMap.showResults(LevelMap.getCount(), LevelMap.totalCount, LevelMap.getTime());
			phase = 5;
			LevelMap.resultMenu.activate();
			break;
		default:
			if (phase == 5) {
				LevelMap.resultTime += dt;
				LevelMap.resultMenu.update(dt);
			} else {
				LevelMap.detailMenu.update(dt);
			}
			LevelMap.menuTime += dt;
			if (actionPressed) {
				Utility.clearCommands();
				DCTuxedo.finishLevel(0);
			}
			break;
		}
	}

	public static void draw(Graphics g) {
		g.setColor(phase >= 5 ? 8237251 : 0xe8f6ff);
		g.fillRect(0, 0, DCTuxedo.screenWidth, DCTuxedo.screenHeight);
		if (phase == 6) {
			LevelMap.drawDetails(g, LevelMap.detailMenu, LevelMap.menuTime);
		} else if (phase == 5) {
			if (LevelMap.resultTime > 512) {
				LevelMap.animateResults(LevelMap.getCount(), LevelMap.totalCount, LevelMap.getTime(), LevelMap.resultTime - 512, false);
			}
			LevelMap.drawResults(g, LevelMap.resultMenu, LevelMap.menuTime, true, false);
		} else {
			for (int i = 0; i < fishLeft; i++) {
				fishSprite.draw(g, fish[i * 2], fish[i * 2 + 1]);
			}
			penguin.draw(g, x / 1000, y / 1000);
			DCTuxedo.textPanels[0].drawString(g, Utility.getText(130) + " " + score + "/" + LevelMap.totalCount, 2, 2, Graphics.LEFT | Graphics.TOP);
			// Seconds rounded up: 1500 ms left shows 2.
			DCTuxedo.textPanels[0].drawString(g, Utility.getText(129) + " " + (limit - time + 999) / 1000, DCTuxedo.screenWidth - 2, 2, Graphics.RIGHT | Graphics.TOP);
			if (phase == 2) {
				menu.draw(g, 0, 0);
			}
		}
	}
}
