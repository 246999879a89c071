/*
 * Drives the whole game through one integer state machine: `state` picks the input branch, the
 * per-tick branch in `update` and the drawing branch in `paint`. Callers request a change by
 * writing `nextState`, plus `nextWidget` for menu screens in state 0, and `update` applies it on
 * its next call and then runs that state's entry code. Heavy screens go through `enterState`,
 * which flags the sprite-cache slots a phase needs so loading state 1000 can build one per tick
 * and then run the phase's setup steps before switching. Progress is written to the "g" record
 * each time the level map is entered and read back during start-up loading, and settings go to the
 * "s" record through state 17. Key and pointer handlers mostly set `keyFlags` bits or controller
 * flags and forward events to the active Menu, leaving the timed work to `update`. Nearly all
 * fields are static and are also read and written by LevelMap, GameController and PlayController.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCTuxedo extends GameMidlet {

	/**
	 * Screen size in pixels, refreshed during start-up, on the resume and size-change events, and
	 * (height only) at the top of every update.
	 */
	public static int screenHeight;
	public static int screenWidth;

	/**
	 * Text wrapped and centred on the second logo screen when neither images[1] nor images[3] was
	 * loaded.
	 */
	private static String messageText;
	/**
	 * Four image slots: 0 is shown for the first 3000 ms of the logo screen, 1 (or 3 as fallback)
	 * after that, 3 is also the main-menu title and 2 is the picture on widget 1; slots 0 and 2
	 * are dropped when the logo screen ends.
	 */
	private static Image[] images;

	// ===== Cheat =====
	public static boolean cheatActivated = false;

	/**
	 * Number of cheatSequence entries matched so far in state 0; a wrong key puts it back to 0,
	 * and completing the sequence also wraps it to 0.
	 */
	private static int cheatIndex;
	// key codes that unlock the cheat mode when typed on the first screen
	private static byte[] cheatSequence = { 50, 54, 56, 50, 55, 50, 56, 52, 50 };

	// ===== Logo / Splash / Help =====
	private static AnimationPlayer[] spriteSets;
	/**
	 * Animation drawn in the middle of states 6 to 9, built from cache slot 147 when the loading
	 * phases 6 to 9 finish.
	 */
	private static AnimationPlayer bigSprite;
	/**
	 * Which of the nine spriteSets plays in state 3; it moves on each time the current one
	 * finishes, and index 7 is the last one played.
	 */
	private static int spriteIndex;

	/**
	 * Text 83 wrapped to three quarters of the screen width, drawn as a centred block over
	 * bigSprite.
	 */
	private static String[] textLines;

	// ===== State machine =====
	private static int nextState;
	/**
	 * Current state: values below 100 are menu and screen states, 1000 is the loading screen, and
	 * 1001, 1002 and 1004 hand play to PlayController, GameController and LevelMap respectively.
	 */
	public static int state;

	/**
	 * State that was active before the last transition; rebuildMenu swaps a 0 here for savedState
	 * so the pause menu still knows which play state it came from.
	 */
	private static int previousState;
	/**
	 * State to return to when a pause or confirm screen is left, kept separately because
	 * previousState is overwritten on every transition.
	 */
	private static int savedState;
	/**
	 * Slot of spriteCache the loading state is working on, running from 0 up to 149.
	 */
	private static int loadIndex;
	/**
	 * Slots built so far and slots flagged for this load; together with loadStepIndex they drive
	 * the loading bar in paint.
	 */
	private static int loadedCount;
	private static int loadTotal;

	/**
	 * Set by paint while a loading screen is drawn, so state 1000 starts building sprites only
	 * after one frame showing the bar has been painted.
	 */
	private static boolean loadingDone;
	/**
	 * Phase requested from enterState; it picks the setup work done in state 1000 and becomes the
	 * new state once loading completes.
	 */
	private static int loadPhase;
	/**
	 * Setup step run after all sprites are built, 0 to 12; phases with no per-step loader jump
	 * straight to 12.
	 */
	private static int loadStepIndex;
	/**
	 * Tells state 18 to leave through enterState, so the target gets its sprites loaded, instead
	 * of writing nextState directly.
	 */
	private static boolean pendingFlag;

	/**
	 * Menu screens by id; the same ids appear as item commands 1 to 25 in handleMenuInput, which
	 * open the widget of that number.
	 */
	private static Menu[] widgets;
	/**
	 * Widget each screen returns to on the back command 5, looked up by handleMenuInput.
	 */
	private static int[] widgetCodes;
	/**
	 * Widget to show once state 0 is active, or -1; update applies it only while state is 0.
	 */
	private static int nextWidget;

	/**
	 * Widget currently shown in state 0, -1 before the first one is opened.
	 */
	private static int activeWidget = -1;
	/**
	 * Copy of activeWidget taken at the start of every update.
	 */
	public static int lastWidget = -1;

	/**
	 * Four frame sequences for the rising menu particles, loaded once during start-up loading.
	 */
	private static Frame[][] particleFrames;
	/**
	 * Fixed pool of five particle slots; null marks a free slot and particleCount counts the used
	 * ones.
	 */
	private static AnimationPlayer[] particles;
	private static int particleCount;
	/**
	 * Twenty menu icons built during start-up loading and shared by all menus.
	 */
	private static AnimationPlayer[] iconSprites;

	/**
	 * Held directions and action as bits: 1 for code 52 or a leftward drag, 2 for 54 or rightward,
	 * 4 for 50 or upward, 8 for 56 or downward, 0x10 for 53 and several confirm commands; it is
	 * cleared on every state change.
	 */
	public static int keyFlags;

	/**
	 * High-score storage and its menus, created by Utility on the first buildMenus call.
	 */
	private static HighScores highScores;
	/**
	 * Prompt created at start-up step 10; its hasUrl flag and handleSoftKey results decide whether
	 * state 18 is entered.
	 */
	private static AdPrompt adPrompt;
	private static MessageScreen messageScreen;

	// ===== Timers =====
	private static int stateTimer;
	/**
	 * Shared scratch values: [0] menu sound (0 idle, 1 requested, 2 started), [1] step progress of
	 * states 1, 17, 23 and 24, [2] set when saved settings or config 7 exist, [3] set when the
	 * sound option changed and must be saved, [4] and [5] targets after the settings save, [6] and
	 * [7] targets after state 18, [8] the language index last applied.
	 */
	private static int[] stateVars = new int[9];
	/**
	 * While true progress is not saved on entering the map, and storage is switched off again
	 * right after the settings record is written.
	 */
	private static boolean noPersist;
	/**
	 * Set by update after a tick that changed something; paint in most states draws only when it
	 * is set and then clears it.
	 */
	private boolean needsRedraw;

	/**
	 * Milliseconds gathered until more than 20 have passed, then handed on as one step capped at
	 * 200, so a long stall cannot feed a huge step into the physics.
	 */
	private static int tickAccum;

	/**
	 * Play time counted only on levels that show a timer, drawn by LevelMap.drawTimer; animTime
	 * always runs and drives the cloud scrolling in drawSky.
	 */
	public static int scoreTicks;
	public static int animTime;

	/**
	 * Face, style and size for the three fonts built at start-up step 30, largest first.
	 */
	private static final int[][] fontParams = {
			{ Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE },
			{ Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM },
			{ Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL } };

	public static Font[] fonts;

	/**
	 * Text renderers: 0 and 1 are built from image and resource pairs at step 50, 3 has no image;
	 * 0 serves as the title font and 1 as the body font in most menus.
	 */
	public static TextPanel[] textPanels;

	// ===== Sprite cache =====
	public static Frame[][] spriteCache;

	// 0 = not needed, 1 = to load, 2 = loaded
	private static byte[] loadFlags;
	/**
	 * Resource ids of the 149 sprite slots, read at start-up from one table resource into slots 1
	 * to 148; spriteCache holds the built frames for the same indices and loadFlags tracks each
	 * slot's state.
	 */
	private static int[] loadIds;

	// ===== Map / Camera (16.16 fixed point) =====
	private static int cameraX;
	/**
	 * The camera is the top-left corner of the map view; clampCamera keeps x between 0 and the map
	 * width minus the screen, and y between tileHeight and the map height minus the screen.
	 */
	private static int cameraY;
	/**
	 * Pan velocity per millisecond in 16.16 units, and milliseconds of panning left;
	 * setCameraTarget sets all three and clampCamera consumes them.
	 */
	private static int panSpeedX;
	private static int panSpeedY;
	private static int panTimer;
	/**
	 * Camera position that centres the current level on screen, in 16.16.
	 */
	private static int destX;
	private static int destY;
	/**
	 * Index into LevelMap.levels of the level the map cursor stands on; 39 is excluded from
	 * playing from the map and gets its own marker and reminder text.
	 */
	public static int currentLevel;
	/**
	 * Decoration sprites indexed by decoration type minus 1.
	 */
	private static AnimationPlayer[] decorationSprites;
	/**
	 * Map marker sprites; which slot is drawn depends on a level's stars and its type in
	 * levels[i][4].
	 */
	private static AnimationPlayer[] mapSprites;
	/**
	 * Fade-in clock: the map uncovers itself until it reaches 512, play state 1002 until 900.
	 */
	public static int introTimer;
	/**
	 * Map cursor position in 16.16 map pixels; while the cursor moves it runs towards targetX and
	 * targetY.
	 */
	private static int mapX;
	private static int mapY;
	private static int targetX;
	private static int targetY;
	/**
	 * Cursor motion: -1 idle, 0 moving up, 1 right, 2 down, 3 left.
	 */
	private static int moveDir;
	private static AnimationPlayer cursorSprite;
	/**
	 * Idle animation pause: above 0 it counts down, below 0 it triggers one random animation, and
	 * 0 waits for the current animation to end.
	 */
	private static int waitTimer;
	/**
	 * While set, the cheat skip key 42 has no effect in the play states.
	 */
	public static boolean confirmed;
	public static boolean startInFlight;
	public static boolean flagD;
	/**
	 * Selects the timed ending in state 1002: the cheat skip plays the target explosion, and the
	 * results end through finishLevel(2).
	 */
	public static boolean timedMode;
	public static boolean flagF;
	/**
	 * Draws the level timer on levels whose theme is not 2, and counts scoreTicks.
	 */
	public static boolean showTimer;

	// ===== Save / Persistence =====
	public static byte[] levelStars;
	/**
	 * Per level: levelStars is 0 or 1 before the level is rated (markers and paths are drawn only
	 * for non-zero values), starRank+1 once rated and 5 after a mode-2 finish; levelScores keeps
	 * the best score, and their sum goes to the high-score table.
	 */
	public static int[] levelScores;
	/**
	 * Sum of the star ranks held in levelStars, compared with getStarGoal to decide when the
	 * upgrade shop opens.
	 */
	private static int totalStars;
	/**
	 * Running sum of star ranks awarded, added to even when a level is not improved.
	 */
	private static int scoreDelta;
	/**
	 * Levels with levels[i][5] below this value are shown on the map; resetGame sets 1, and
	 * finishing the game at 4 leads to state 8.
	 */
	public static byte difficulty;
	/**
	 * Milliseconds spent in states 6 to 9, 21 and 22, used for the panel animations and for the
	 * 5000 ms map intro timeout.
	 */
	private static int levelTimer;
	/**
	 * Upgrades bought so far; it indexes the star goals and caps the shop at nine purchases.
	 */
	private static int unlockCount;
	/**
	 * Bit n is set when upgrade n was bought, tested with GameController.hasFlag.
	 */
	public static int unlockBits;
	public static boolean reloadPending;

	/**
	 * Set on events 0 and 2 when the screen is wider than tall; update then does nothing at all,
	 * not even transitions, until event 1 clears it.
	 */
	private boolean paused;

	// ===== Shop, message box and hints =====
	private static boolean hintPending = false;
	/**
	 * Shop list built in loading phase 20; its selection is the upgrade index passed to addUnlock.
	 */
	private static Menu upgradeMenu;
	/**
	 * Shop step: 0 brief wait, 1 choosing, 5 leaving after 500 ms; subStateTimer holds the
	 * milliseconds spent in the current step.
	 */
	private static byte subState;
	private static int subStateTimer;
	/**
	 * Upgrade whose description is in the message box, so a change of selection refreshes the text
	 * only once.
	 */
	private static int shownUpgrade;
	/**
	 * -1 when off; otherwise milliseconds since a hint appeared, counted up to 15000, during which
	 * drawHud blinks the star count.
	 */
	private static int hintTimer = -1;
	/**
	 * Message box animation: 0 hidden, 1 sliding in, 2 shown, 3 sliding out; menuScroll is the
	 * clock for both the slide and the squash pulse in mode 2.
	 */
	public static int menuMode;
	/**
	 * Height of the message box, one body line plus 36 pixels, set at start-up step 90.
	 */
	private static int messageBoxHeight = 0;
	/**
	 * Set after the first-level reminder was shown, so moving the cursor left or right swaps in
	 * text 99 or 100 to match.
	 */
	private static boolean triedLevel;
	public static int menuScroll;
	/**
	 * Message box form; its title holds the text, and updateMenu and drawMenu animate it.
	 */
	private static Menu textForm;
	/**
	 * One flag per one-time hint, 33 in all, saved together with progress.
	 */
	public static boolean[] hintShown;

	/**
	 * Four loading-screen animations; currentSprite is the one drawn on the current loading
	 * screen, picked at random when a load starts.
	 */
	private static AnimationPlayer[] extraSprites;
	private static AnimationPlayer currentSprite;
	/**
	 * Set when event 0 arrives in state 21 so its music starts again when that screen is
	 * re-entered.
	 */
	private static boolean replayMusic = false;
	/**
	 * Set by exitGame; the next key or pointer event clears it and asks for the music to restart.
	 */
	public static boolean interrupted = false;
	/**
	 * Screen point of the last press; dragged records that the pointer moved 25 pixels from it
	 * since.
	 */
	private int pressX = -1;
	private int pressY = -1;
	private boolean dragged = false;
	/**
	 * Asks update to restart the current state's music once no transition is pending.
	 */
	private static boolean restartMusic = false;

	/**
	 * Star total that opens the next upgrade, rising with each purchase; for example after three
	 * purchases the goal is 30, and from eight purchases on it stays at 96.
	 */
	private static int getStarGoal() {
		switch (unlockCount) {
		case 0:
			return 5;
		case 1:
			return 10;
		case 2:
			return 20;
		case 3:
			return 30;
		case 4:
			return 40;
		case 5:
			return 50;
		case 6:
			return 65;
		case 7:
			return 80;
		default:
			return 96;
		}
	}

	/**
	 * True while fewer than nine upgrades are owned, matching the nine bits addUnlock can set.
	 */
	private static boolean hasMoreUpgrades() {
		if (unlockCount > 8) {
			return false;
		}
		return true;
	}

	/**
	 * Factory used by GameMidlet; returns a plain Menu with no setup.
	 */
	public final Menu createMenu() {
		return new Menu();
	}

	// ===== Keyboard event dispatcher =====
	public final void handleKeyPress(int key, int action) {
		// Keys dispatch on state. The first key after an interruption clears the flag and re-arms
		// sound: stateVars[0] ends at 1 so the menu music restarts, and outside state 0
		// restartMusic makes update replay the state's track.
		if (interrupted) {
			if (interrupted) {
				stateVars[0] = 0;
				interrupted = false;
				if (state != 0) {
					restartMusic = true;
				}
			}
			if (stateVars[0] == 0) {
				stateVars[0] = 1;
			}
		}
		// code is the key mapped by Utility.mapKey; the raw key of an action 3 event is one of the
		// command ids registered in registerKeys, while actions 0 and 1 are press and release.
		int code = Utility.mapKey(key);
		// Command 206 works from every state: it shows the message screen with the current level
		// number filled into text 162 and switches to state 25.
		if (key == 206) {
			String text = Utility.getText(162);
			messageScreen.show(Utility.format(text, new String[] { "" + currentLevel }));
			nextState = 25;
			return;
		}
		switch (state) {
		case 0:
			if (action == 0) {
				// Only presses count; each must equal the next cheatSequence entry or the count
				// starts over.
				if (key == cheatSequence[cheatIndex]) {
					if (++cheatIndex == cheatSequence.length) {
						cheatIndex = 0;
						cheatActivated = true;
						// Opens widget 9, the notice menu built in buildLevelMenus.
						queueState(9);
					}
				} else {
					cheatIndex = 0;
				}
			}
			// Any press on a menu screen asks for the menu music if it is idle.
			if (stateVars[0] == 0) {
				stateVars[0] = 1;
			}
			if (activeWidget != -1) {
				widgets[activeWidget].keyEvent(key, action);
				return;
			}
			break;
		case 1:
			return;
		case 2:
			// On the logo screen codes 53 and 42 set the action bit, which update turns into a
			// skip.
			if (action == 0 && (code == 53 || code == 42)) {
				keyFlags |= 0x10;
				return;
			}
			break;
		case 3:
			// Command 14 or code 53 ends the intro animation through the same bit.
			if (action == 3 && key == 14) {
				keyFlags |= 0x10;
			}
			if (action == 0 && code == 53) {
				keyFlags |= 0x10;
				return;
			}
			break;
		case 6:
		case 7:
		case 8:
		case 9:
			// Text screens 6 to 9: command 7 sets bit 1 and commands 1 and 2 the action bit;
			// update treats the action bit as confirm and any other bit as cancel.
			if (action == 3 && key == 7) {
				keyFlags |= 1;
				return;
			}
			if (action == 3 && key == 2) {
				keyFlags |= 0x10;
				return;
			}
			if (action == 3 && key == 1) {
				keyFlags |= 0x10;
				return;
			}
			// Other events scroll the text box of the current screen: widget 16 for 6, 17 for 7,
			// 19 for 9 and 18 for 8.
			if (state == 6) {
				widgets[16].keyEvent(key, action);
			} else if (state == 7) {
				widgets[17].keyEvent(key, action);
			} else if (state == 9) {
				widgets[19].keyEvent(key, action);
			} else {
				widgets[18].keyEvent(key, action);
			}
			if (action == 0 && code == 53) {
				keyFlags |= 0x10;
				return;
			}
			break;
		case 13:
			if (action == 0) {
				switch (code) {
				case 42:
					// Cheat: marks the current level done when it is not rated yet; a bonus level
					// (type 3) becomes 5 with no stars, any other becomes 4 and adds three stars.
					// Because cheatActivated is set, the enterState(13) reload does not save this.
					if (cheatActivated && levelStars[currentLevel] < 2) {
						if (LevelMap.levels[currentLevel][4] == 3) {
							levelStars[currentLevel] = 5;
						} else {
							levelStars[currentLevel] = 4;
							totalStars += 3;
							scoreDelta += 3;
						}
						enterState(13);
					}
					break;
				case 50:
					// Arrows move the cursor along the map links and 53 plays the level;
					// moveCursor ignores them while the cursor is still moving.
					moveCursor(2);
					break;
				case 52:
					moveCursor(0);
					break;
				case 53:
					moveCursor(4);
					break;
				case 54:
					moveCursor(1);
					break;
				case 55:
					// Cheat: creates LevelMap.cheatData once, 32 shorts filled by initCheat, then
					// opens state 8.
					if (cheatActivated) {
						if (LevelMap.cheatData == null) {
							LevelMap.cheatData = new short[32];
							LevelMap.initCheat();
						}
						enterState(8);
					}
					break;
				case 56:
					moveCursor(3);
					break;
				default:
					break;
				}
			}
			if (action == 3) {
				// Command 9 opens the pause menu, widget 4.
				if (key == 9) {
					queueState(4);
				}
				// Command 205 uses the same test as moveCursor(4): cursor idle, level below 39 and
				// a non-zero type. A rated level goes to the replay prompt 21, any other loads
				// play state 1001.
				if (key == 205 && moveDir == -1 && currentLevel < 39 && LevelMap.levels[currentLevel][4] > 0) {
					menuMode = 0;
					menuScroll = 0;
					triedLevel = false;
					if (levelStars[currentLevel] >= 2) {
						nextState = 21;
						return;
					}
					enterState(1001);
					return;
				}
			}
			break;
		case 14:
			return;
		case 15:
			// The high-score screen hands every event to its current menu, once built.
			if (highScores.menu != null) {
				highScores.menu.keyEvent(key, action);
			}
			return;
		case 16:
			// With a link page shown (selection 0 or more), codes 52 and 54 step through the pages
			// and wrap at both ends, e.g. backwards from page 0 to the last page.
			if (LinkMenu.current != null) {
				if (LinkMenu.pages != null) {
					int pageKey = 0;
					if (action == 0) {
						pageKey = Utility.mapKey(key);
					}
					if (LinkMenu.selection >= 0) {
						if (pageKey == 52) {
							if (--LinkMenu.page < 0) {
								LinkMenu.page = LinkMenu.pages.length - 1;
							}
						} else if (pageKey == 54 && ++LinkMenu.page > LinkMenu.pages.length - 1) {
							LinkMenu.page = 0;
						}
					}
				}
				LinkMenu.current.keyEvent(key, action);
			}
			return;
		case 17:
			return;
		case 18:
			// Ad prompt events reach its menu only while it has a url and quit was not requested.
			if (adPrompt.hasUrl && !adPrompt.quitRequested) {
				if (adPrompt.menu != null) {
					adPrompt.menu.keyEvent(key, action);
				}
				break;
			}
			return;
		case 20: {
			// Shop: code 53 buys the selected upgrade, shows a hint and returns to the map with
			// nextState 13 directly, while command 201 buys and returns through enterState(13),
			// which reloads map sprites and saves. Command 5 while choosing leaves through step 5
			// without buying.
			if (subState == 1) {
				upgradeMenu.keyEvent(key, action);
			}
			if (action == 0) {
				switch (code) {
				case 53:
					menuScroll = 0;
					menuMode = 0;
					Utility.clearCommands();
					addUnlock(upgradeMenu.getSelected());
					showHint(3);
					nextState = 13;
					break;
				default:
					break;
				}
			}
			if (action == 3 && key != 0) {
				if (key == 201) {
					menuScroll = 0;
					menuMode = 0;
					Utility.clearCommands();
					addUnlock(upgradeMenu.getSelected());
					enterState(13);
				} else if (key == 5 && subState == 1) {
					menuScroll = 0;
					menuMode = 0;
					enterSubState(5);
				}
			}
			// When the selection moved, the message box shows the new upgrade's description and
			// menuScroll 1 starts the squash pulse in drawMenu.
			int selected = upgradeMenu.getSelected();
			if (shownUpgrade != selected) {
				showMessage(Utility.getText(getUpgradeTextId(selected)));
				menuScroll = 1;
				shownUpgrade = selected;
				return;
			}
			break;
		}
		case 21:
			// Replay prompt: command 2 and code 53 set the action bit (replay), command 7 sets bit
			// 8 (back); every event also reaches widget 21.
			if (action == 3 && key == 2) {
				keyFlags |= 0x10;
				return;
			}
			if (action == 3 && key == 7) {
				keyFlags |= 8;
				return;
			}
			if (action == 0) {
				switch (code) {
				case 53:
					keyFlags |= 0x10;
					break;
				default:
					break;
				}
			}
			widgets[21].keyEvent(key, action);
			return;
		case 22:
			// Map intro: command 14 or code 53 sets the bit that ends the 5000 ms pan early;
			// command 9 pauses.
			if (action == 3 && key == 14) {
				keyFlags |= 0x10;
			}
			if (action == 0 && code == 53) {
				keyFlags |= 0x10;
			}
			if (action == 3 && key == 9) {
				queueState(4);
				return;
			}
			break;
		case 24:
			return;
		case 25:
			messageScreen.keyEvent(key, action);
			return;
		// PlayController state: phase 2 is its start menu, 5 the results and 6 the details, each
		// with its own Menu taking the events.
		case 1001:
			if (PlayController.phase == 2) {
				PlayController.menu.keyEvent(key, action);
			} else if (LevelMap.resultMenu != null) {
				if (PlayController.phase == 5) {
					LevelMap.resultMenu.keyEvent(key, action);
				} else if (PlayController.phase == 6) {
					LevelMap.detailMenu.keyEvent(key, action);
				}
			}
			if (action == 0) {
				switch (code) {
				case 42:
					// Cheat: ends the round at once, copying the current score into
					// GameController.remaining and LevelMap.carryScore and moving to phase 3.
					if (cheatActivated && !confirmed) {
						closeMenuIfOpen();
						GameController.remaining = LevelMap.carryScore = PlayController.score;
						PlayController.phase = 3;
					}
					break;
				case 50:
					// Presses set bits and releases clear them, so held directions persist between
					// ticks; 53 also drives actionPressed.
					keyFlags |= 4;
					break;
				case 52:
					keyFlags |= 1;
					break;
				case 53:
					keyFlags |= 0x10;
					PlayController.actionPressed = true;
					break;
				case 54:
					keyFlags |= 2;
					break;
				case 56:
					keyFlags |= 8;
					break;
				default:
					break;
				}
			}
			if (action == 1) {
				switch (code) {
				case 50:
					keyFlags &= ~4;
					break;
				case 52:
					keyFlags &= ~1;
					break;
				case 53:
					keyFlags &= ~0x10;
					PlayController.actionPressed = false;
					break;
				case 54:
					keyFlags &= ~2;
					break;
				case 56:
					keyFlags &= ~8;
					break;
				default:
					break;
				}
			}
			// Start menu: command 202 starts the round, 203 returns to the map; both leave only
			// the pause command on the command bar.
			if (PlayController.phase == 2) {
				if (action == 3 && key == 202) {
					Utility.clearCommands();
					Utility.addCommand(9, 0);
					PlayController.start();
					keyFlags &= ~0x10;
					return;
				}
				if (action == 3 && key == 203) {
					Utility.clearCommands();
					Utility.addCommand(9, 0);
					enterState(13);
					return;
				}
				break;
			}
			// Outside the start menu and result phases, command 9 pauses.
			if (PlayController.phase != 5 && PlayController.phase != 6) {
				if (action == 3 && key == 9) {
					queueState(4);
					return;
				}
				break;
			}
			// Results phases: command 1 continues, 200 opens the details, and 5 goes back from
			// details to the results, restarting their count-up animation from 0.
			if (key == 1) {
				PlayController.actionPressed = true;
			}
			if (key == 200) {
				LevelMap.menuTime = 0;
				LevelMap.detailMenu.activate();
				PlayController.phase = 6;
			}
			if (key == 5) {
				LevelMap.resultTime = LevelMap.animateResults(LevelMap.getCount(), LevelMap.totalCount, LevelMap.getTime(), 0, true);
				LevelMap.menuTime = 0;
				LevelMap.resultMenu.activate();
				PlayController.phase = 5;
				return;
			}
			break;
		// GameController state: phase 3 shows results and 4 details, mirroring state 1001.
		case 1002:
			if (LevelMap.resultMenu != null) {
				if (GameController.phase == 3) {
					LevelMap.resultMenu.keyEvent(key, action);
				} else if (GameController.phase == 4) {
					LevelMap.detailMenu.keyEvent(key, action);
				}
			}
			if (action == 3) {
				if (key == 9) {
					queueState(4);
				}
				if (GameController.phase == 3 || GameController.phase == 4) {
					if (key == 1) {
						GameController.actionPressed = true;
					}
					if (key == 200) {
						LevelMap.menuTime = 0;
						LevelMap.detailMenu.activate();
						GameController.phase = 4;
					}
					if (key == 5) {
						LevelMap.resultTime = LevelMap.animateResults(LevelMap.getHitCount(), LevelMap.totalCount, LevelMap.getTargetCount(), 0, true);
						LevelMap.menuTime = 0;
						LevelMap.resultMenu.activate();
						GameController.phase = 3;
					}
				}
			}
			if (action == 0) {
				switch (code) {
				case 42:
					// Cheat: records every target as hit through event 7; timed levels jump to
					// phase 5, which explodes the target, others go straight to the results.
					if (cheatActivated && !confirmed) {
						closeMenuIfOpen();
						int targets = LevelMap.getTargetCount();
						for (int i = 0; i < targets; i++) {
							LevelMap.addEvent(7, 1);
						}
						if (timedMode) {
							GameController.timer = 0;
							GameController.phase = 5;
							int x = LevelMap.target.x;
							int y = LevelMap.target.y;
							// Scrolls so the target sits at the screen centre, taking 3500 ms.
							LevelMap.scrollTo(x - (screenWidth >> 1), y - (screenHeight >> 1), 3500);
							break;
						}
						GameController.phase = 2;
					}
					break;
				case 50:
					keyFlags |= 4;
					break;
				case 52:
					keyFlags |= 1;
					break;
				case 53:
					keyFlags |= 0x10;
					GameController.actionPressed = true;
					break;
				case 54:
					keyFlags |= 2;
					break;
				case 56:
					keyFlags |= 8;
					break;
				default:
					break;
				}
			}
			// Releases of direction codes return at once; only the release of 53 falls through,
			// also clearing actionPressed.
			if (action == 1) {
				switch (code) {
				case 50:
					keyFlags &= ~4;
					return;
				case 52:
					keyFlags &= ~1;
					return;
				case 53:
					keyFlags &= ~0x10;
					GameController.actionPressed = false;
					break;
				case 54:
					keyFlags &= ~2;
					return;
				case 56:
					keyFlags &= ~8;
					return;
				default:
					break;
				}
				return;
			}
			break;
		case 1004:
			// Level map state 1004 handles its own keys entirely.
			LevelMap.handleKey(key, action);
			return;
		default:
			break;
		}
	}

	/**
	 * Suspends the Utility layer and marks the game interrupted, then asks Bootstrap.check and
	 * destroys the midlet when it returns non-zero; any exception from that check is ignored. When
	 * the flag is true, Utility is inactive during the check and active again after it; garbage
	 * collection runs either way.
	 */
	private static void exitGame(boolean safe) {
		Utility.suspend();
		stateVars[0] = 0;
		interrupted = true;
		if (safe) {
			Utility.setActive(false);
		}
		try {
			if (Bootstrap.check() != 0) {
				System.out.println("retVal != 0 (which means failuire)");
				GameMidlet.instance.destroyApp(true);
				GameMidlet.instance.notifyDestroyed();
			}
		} catch (Exception ex) {
		}
		System.gc();
		if (safe) {
			Utility.setActive(true);
		}
	}

	/**
	 * Aims the camera and cursor at the current level: destX/destY centre the level,
	 * targetX/targetY are its own position, and the speed covers the distance in duration ms. For
	 * example camera at 0, level x 300 and screen width 240 give destX 180<<16 = 11796480 and,
	 * over 1024 ms, panSpeedX 11520 per ms.
	 */
	private static final void setCameraTarget(int duration) {
		destX = LevelMap.levels[currentLevel][0] - (screenWidth >> 1) << 16;
		destY = LevelMap.levels[currentLevel][1] - (screenHeight >> 1) << 16;
		targetX = LevelMap.levels[currentLevel][0] << 16;
		targetY = LevelMap.levels[currentLevel][1] << 16;
		panSpeedX = (destX - cameraX) / duration;
		panSpeedY = (destY - cameraY) / duration;
		panTimer = duration;
	}

	// ===== Pointer event (touch input) =====
	public final void handlePointer(int x, int y, int action) {
		// Pointer input dispatches on state, with actions 0 press, 1 release and 2 drag; like
		// keys, the first event after an interruption re-arms sound first.
		if (interrupted) {
			if (interrupted) {
				stateVars[0] = 0;
				interrupted = false;
				if (state != 0) {
					restartMusic = true;
				}
			}
			if (stateVars[0] == 0) {
				stateVars[0] = 1;
			}
		}
		switch (state) {
		case 0:
			// Menu screens pass pointer events straight to the active widget.
			widgets[activeWidget].pointerEvent(x, y, action);
			return;
		case 2:
			// A tap skips the logo screen the same way a key does.
			if (action == 0) {
				keyFlags |= 0x10;
				return;
			}
			break;
		case 6:
		case 7:
		case 8:
		case 9:
			// Of the text screens only state 7 forwards pointer events to its box.
			if (state == 7) {
				widgets[17].pointerEvent(x, y, action);
				return;
			}
			break;
		case 13:
			if (action == 0) {
				// A press within a 60 by 60 box around the cursor's drawn point (map position
				// minus camera, plus 22 and 8) plays the level; the press point is always kept for
				// drag detection.
				if (LevelMap.intersects(x, y, 1, 1, (mapX - cameraX >> 16) + 22 - 30, (mapY - cameraY >> 16) + 8 - 30, 60, 60)) {
					moveCursor(4);
				}
				pressX = x;
				pressY = y;
				return;
			}
			// Lifting after a drag drops all held bits and ends the drag.
			if (action == 1 && dragged) {
				keyFlags = 0;
				dragged = false;
				return;
			}
			// A drag turns into a cursor move once it is 25 pixels from the press on either axis,
			// the longer axis choosing the direction. For example press (100,100) and drag to
			// (130,110): dx 30, dy 10, so the cursor moves right.
			if (action == 2) {
				int dy = Math.abs(y - pressY);
				int dx;
				if (Math.max(dx = Math.abs(x - pressX), dy) >= 25) {
					dragged = true;
					if (dx > dy) {
						if (x > pressX) {
							moveCursor(1);
							return;
						}
						if (x < pressX) {
							moveCursor(0);
							return;
						}
						break;
					}
					if (y > pressY) {
						moveCursor(3);
						return;
					}
					moveCursor(2);
				}
			}
			break;
		case 14:
			return;
		case 15:
			if (highScores.menu != null) {
				highScores.menu.pointerEvent(x, y, action);
			}
			return;
		case 16:
			if (LinkMenu.current != null) {
				// Taps in a band two arrow heights tall around the vertical centre turn pages when
				// within the arrow width plus 25 pixels of either edge, wrapping at both ends.
				if (action == 0 && LinkMenu.selection != -1 && LinkMenu.links.length > 1
						&& y >= (Utility.getScreenHeight() >> 1) - LinkMenu.leftArrow.getHeight()
						&& y <= (Utility.getScreenHeight() >> 1) + LinkMenu.leftArrow.getHeight()) {
					if (x <= LinkMenu.leftArrow.getWidth() + 5 + 20) {
						if (--LinkMenu.page < 0) {
							LinkMenu.page = LinkMenu.pages.length - 1;
						}
						return;
					}
					if (x >= Utility.getScreenWidth() - LinkMenu.rightArrow.getWidth() - 5 - 20) {
						if (++LinkMenu.page > LinkMenu.pages.length - 1) {
							LinkMenu.page = 0;
						}
						return;
					}
				}
				LinkMenu.current.pointerEvent(x, y, action);
			}
			return;
		case 18:
			if (adPrompt.hasUrl && !adPrompt.quitRequested) {
				if (adPrompt.menu != null) {
					adPrompt.menu.pointerEvent(x, y, action);
				}
				return;
			}
			return;
		case 20: {
			if (subState == 1) {
				upgradeMenu.pointerEvent(x, y, action);
			}
			int selected = upgradeMenu.getSelected();
			if (shownUpgrade != selected) {
				showMessage(Utility.getText(getUpgradeTextId(selected)));
				menuScroll = 1;
				shownUpgrade = selected;
				return;
			}
			break;
		}
		case 21:
			widgets[21].pointerEvent(x, y, action);
			return;
		case 25:
			return;
		case 1001:
			// In play, outside its menus, press and release drive actionPressed.
			if (PlayController.phase == 2) {
				PlayController.menu.pointerEvent(x, y, action);
			} else if (LevelMap.resultMenu != null) {
				if (PlayController.phase == 5) {
					LevelMap.resultMenu.pointerEvent(x, y, action);
					return;
				}
				if (PlayController.phase == 6) {
					LevelMap.detailMenu.pointerEvent(x, y, action);
					return;
				}
			}
			if (action == 0) {
				PlayController.actionPressed = true;
				return;
			}
			if (action == 1) {
				PlayController.actionPressed = false;
				return;
			}
			break;
		case 1002:
			if (LevelMap.resultMenu != null) {
				if (GameController.phase == 3) {
					LevelMap.resultMenu.pointerEvent(x, y, action);
					return;
				}
				if (GameController.phase == 4) {
					LevelMap.detailMenu.pointerEvent(x, y, action);
					return;
				}
			}
			if (action == 0) {
				GameController.actionPressed = true;
				return;
			}
			if (action == 1) {
				GameController.actionPressed = false;
				return;
			}
			break;
		case 1004:
			// Level map: in phase 13 events go to its menu; in phase 0 taps pick levels and drags
			// set direction bits.
			if (LevelMap.phase == 13) {
				LevelMap.phaseMenu.pointerEvent(x, y, action);
				return;
			}
			if (LevelMap.phase == 0) {
				if (action == 0) {
					pressX = x;
					pressY = y;
					// Converts the tap to map coordinates and tests each level's tile rectangle
					// with exclusive bounds. Tapping the selected level acts as confirm, another
					// level becomes selected unless selection is locked, and a shown message (mode
					// 2) starts sliding out.
					int worldX = x + LevelMap.scrollX;
					int worldY = y + LevelMap.scrollY;
					for (int i = 1; i < LevelMap.levels.length; i++) {
						int left = LevelMap.levels[i][0];
						int top = LevelMap.levels[i][1];
						if (worldX > left && worldX < left + LevelMap.tileWidth && worldY > top && worldY < top + LevelMap.tileHeight) {
							if (menuMode == 2) {
								menuMode = 3;
							}
							if (LevelMap.selectedLevel == i) {
								keyFlags |= 0x10;
								return;
							}
							if (!LevelMap.selectionLocked) {
								LevelMap.selectLevel(i);
								return;
							}
							return;
						}
					}
					return;
				}
				if (action == 1) {
					if (dragged) {
						keyFlags = 0;
						dragged = false;
						return;
					}
					break;
				}
				// Drags set direction bits rather than moving the cursor, with the same 25 pixel
				// threshold as the main map.
				if (action == 2) {
					int dy = Math.abs(y - pressY);
					int dx;
					if (Math.max(dx = Math.abs(x - pressX), dy) >= 25) {
						dragged = true;
						if (dx > dy) {
							if (x > pressX) {
								keyFlags |= 2;
								return;
							}
							if (x < pressX) {
								keyFlags |= 1;
								return;
							}
							break;
						}
						if (y > pressY) {
							keyFlags |= 8;
							return;
						}
						keyFlags |= 4;
						return;
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Handles platform events by number: 2 restarts the start-up sequence (state 24), 0 drops
	 * input and moves play screens to the pause menu, 1 resumes, 4 redoes layouts after a size
	 * change, and 5 frees sprites and opens the ad prompt. On 0 and 2 a screen wider than tall
	 * sets paused, which stops update until event 1.
	 */
	public final void onSystemEvent(int event) {
		if (event == 2) {
			if (Utility.getScreenWidth() > Utility.getScreenHeight()) {
				paused = true;
			}
			nextState = 24;
		}
		if (event == 0) {
			if (Utility.getScreenWidth() > Utility.getScreenHeight()) {
				paused = true;
			}
			stateVars[0] = 0;
			Menu.inputState = 0;
			// Loading and start-up states are left alone; the logo screen jumps to the main menu
			// and every other non-menu screen to the pause menu, with the replay prompt
			// remembering to restart its music.
			if (state != 1 && state != 1000 && state != 24) {
				if (state != 0 && state != 16 && state != 14 && state != 15 && state != 1 && state != 24 && state != 18 && state != 2
						&& state != 25) {
					queueState(4);
					if (state == 21) {
						replayMusic = true;
					}
				} else if (state == 2) {
					queueState(2);
				}
			}
		}
		if (event == 1) {
			paused = false;
			screenWidth = Utility.getScreenWidth();
			screenHeight = Utility.getScreenHeight();
			Menu.inputState = 0;
			keyFlags = 0;
		}
		if (event == 5) {
			// When the prompt ends, state 18 sees stateVars[6] 0 and opens widget stateVars[7],
			// the main menu.
			releaseSprites();
			nextState = 18;
			stateVars[6] = 0;
			stateVars[7] = 2;
		}
		if (event == 4) {
			screenWidth = Utility.getScreenWidth();
			screenHeight = Utility.getScreenHeight();
			// Rebuilds every menu at the new size, runs the event 0 handling (which may open the
			// pause menu), then refreshes whatever the current state shows: the active widget, the
			// result screens or LevelMap's message boxes.
			buildMenus(true);
			onSystemEvent(0);
			highScores.buildMenus();
			adPrompt.buildMenus();
			setupLinkMenu();
			if (state == 0) {
				widgets[activeWidget].activate();
				return;
			}
			if (state == 1001) {
				if (PlayController.phase == 4 || PlayController.phase == 5 || PlayController.phase == 6) {
					LevelMap.showResults(LevelMap.getCount(), LevelMap.totalCount, LevelMap.getTime());
					return;
				}
			} else if (state == 1004) {
				if (LevelMap.phase == 13) {
					LevelMap.refreshPhaseMenu();
					return;
				}
				if (LevelMap.phase == 8) {
					// For result type 3 the message carries the attempt number, unchanged in phase
					// 8 and plus one in phase 3.
					String text;
					if (LevelMap.resultType == 3) {
						text = Utility.format(Utility.getText(123), new String[] { "" + LevelMap.attempt });
					} else {
						text = Utility.getText(121);
					}
					LevelMap.messageMenu = createTextBox(null, text);
					return;
				}
				if (LevelMap.phase == 3) {
					String text;
					if (LevelMap.resultType == 3) {
						text = Utility.format(Utility.getText(122), new String[] { "" + (LevelMap.attempt + 1) });
					} else {
						text = Utility.getText(120);
					}
					LevelMap.messageMenu = createTextBox(null, text);
					return;
				}
			} else if (state == 1002 && (GameController.phase == 2 || GameController.phase == 3 || GameController.phase == 4)) {
				LevelMap.showResults(LevelMap.getHitCount(), LevelMap.totalCount, LevelMap.getTargetCount());
			}
		}
	}

	/**
	 * Builds the link screen: four title, text and icon triples, command 34, and one link per
	 * "!.!" segment of config 5, or the single "none" when that config is missing.
	 */
	private static void setupLinkMenu() {
		Sound.stop(true);
		Utility.clearCommands();
		String[] titles = { Utility.getText(26), Utility.getText(28), Utility.getText(30), Utility.getText(33) };
		String[] texts = { Utility.getText(27), Utility.getText(29), Utility.getText(31), Utility.getText(62) };
		Image[] icons = { Utility.loadImage(65548), Utility.loadImage(65549), Utility.loadImage(65550), null };
		Utility.defineCommand(34, 151, 0);
		String config;
		String[] links;
		if ((config = Utility.getConfig(5)) != null) {
			// links are separated by "!.!"
			int count = 0;
			int separator;
			// Counts segments: each loop pass starts one and the loop ends when no separator
			// follows. For example "a!.!b" counts 2, "a!.!" counts 1 because the empty tail is
			// never started, and an empty config counts 0.
			for (int pos = 0; pos < config.length(); pos = separator + "!.!".length()) {
				count++;
				if ((separator = config.indexOf("!.!", pos)) == -1) {
					break;
				}
			}
			String[] parsed = new String[count];
			int pos = 0;
			String language = Utility.getText(152);
			for (int i = 0; i < count; i++) {
				int end;
				if ((end = config.indexOf("!.!", pos)) == -1) {
					end = config.length();
				}
				// A segment "none" becomes null and "nolink" stays as the marker that opens the
				// info page; any other text gets aid, clk, car and lng query parameters appended
				// when absent. An empty segment also becomes "nolink".
				if (pos < end) {
					String link = config.substring(pos, end);
					if ("none".equals(link)) {
						parsed[i] = null;
					} else if (!"nolink".equals(link)) {
						if (link.indexOf("aid=") == -1) {
							link = link + "&aid=AID_PLACEHOLDER";
						}
						if (link.indexOf("clk=") == -1) {
							link = link + "&clk=0";
						}
						if (link.indexOf("car=") == -1) {
							link = link + "&car=" + Utility.getConfig(2);
						}
						if (link.indexOf("lng") == -1) {
							link = link + "&lng=" + language;
						}
						parsed[i] = link;
					} else {
						parsed[i] = "nolink";
					}
				} else {
					parsed[i] = "nolink";
				}
				String override;
				// A non-empty app property for this index replaces the parsed link; a trimmed
				// "none" or a value equal to config 25 becomes null.
				if ((override = Utility.getAppProperty("DCHOC-GMG-" + i)) != null && !override.equals("")) {
					String trimmed;
					if ((trimmed = override.trim()).equals("none") || trimmed.equals(Utility.getConfig(25))) {
						trimmed = null;
					}
					parsed[i] = trimmed;
				}
				pos = end + "!.!".length();
			}
			links = parsed;
		} else {
			links = new String[] { "none" };
		}
		LinkMenu.setup(titles, null, texts, icons, links, 34, 5);
	}

	/**
	 * A single language entry, the text with id 142.
	 */
	public final String[][] getLanguageTable() {
		return new String[][] { { Utility.getText(142) } };
	}

	/**
	 * Plain decimal text with no grouping.
	 */
	public final String formatNumber(int value) {
		return "" + value;
	}

	public final void resetTimer() {
		System.currentTimeMillis();
	}

	/**
	 * Runs once per frame with the milliseconds since the last call: applies a pending transition
	 * and its entry code, then advances the current state. Any exception is printed and swallowed,
	 * leaving state as it was for the next frame.
	 */
	public final void update(int elapsed) {
		if (screenHeight != Utility.getScreenHeight()) {
			screenHeight = Utility.getScreenHeight();
		}
		lastWidget = activeWidget;
		// States other than the four play and map states request a full repaint every frame.
		if (state != 1002 && state != 13 && state != 1004 && state != 1001) {
			GameMidlet.fullRepaint = true;
		}
		try {
			if (paused) {
				return;
			}
			if (nextState == -1) {
				// With no transition, an interruption restarts the music of the play and map
				// states; state 0 restarts its own music through stateVars[0].
				if (state != 0 && restartMusic) {
					switch (state) {
					case 13:
						Sound.play(131074);
						break;
					case 1001:
						Sound.play(131075);
						break;
					case 1002:
						Sound.play(131072);
						break;
					case 1004:
						Sound.play(131076);
						break;
					default:
						break;
					}
					restartMusic = false;
				}
			} else {
				// Transition: held input is dropped, previousState recorded and the pause menu
				// rebuilt first, because its items depend on previousState.
				keyFlags = 0;
				previousState = state;
				state = nextState;
				nextState = -1;
				rebuildMenu();
				switch (state) {
				case 0:
					stateTimer = 0;
					keyFlags = 0;
					if (reloadPending) {
						buildMenus(true);
						reloadPending = false;
					}
					// Coming back from the link screen the menu music starts here unless
					// hintPending is set; that flag, set while the link screen runs, delays it
					// until widget 10 or 22 is shown.
					if (previousState == 16 && !hintPending) {
						Sound.play(131072);
					}
					// Only the main, pause and replay widgets load the difficulty sprites and
					// theme.
					if (activeWidget != 2 && activeWidget != 4 && activeWidget != 21) {
						break;
					}
					loadDifficultySprites();
					break;
				case 23:
					// Falls into state 1's reset, since both step through stateVars[1] from 0.
					Sound.stop(false);
					// fall through
				case 1:
					stateVars[1] = 0;
					stateTimer = 0;
					keyFlags = 0;
					GameMidlet.instance.resetTimer();
					Utility.clearCommands();
					break;
				case 2:
					Sound.play(131072);
					stateVars[0] = 2;
					stateTimer = 0;
					keyFlags = 0;
					break;
				case 3:
					Utility.clearCommands();
					Utility.addCommand(14, 0);
					stateTimer = 0;
					keyFlags = 0;
					// Rewinds all nine intro animations so a replay starts from the first frame.
					for (int i = 0; i < 9; i++) {
						spriteSets[i].setFrame(0);
					}
					spriteIndex = 0;
					Sound.play(131072);
					break;
				case 5:
					stateVars[1] = 0;
					// fall through
				case 1000:
					keyFlags = 0;
					Utility.clearCommands();
					Sound.stop(false);
					break;
				case 6:
				case 7:
				case 8:
				case 9:
					stateTimer = 0;
					keyFlags = 0;
					levelTimer = 0;
					if (state == 8) {
						widgets[18].activate();
						break;
					}
					if (state == 6) {
						widgets[16].activate();
						break;
					}
					if (state == 7) {
						widgets[17].activate();
						break;
					}
					if (state == 9) {
						widgets[19].activate();
					}
					break;
				// Entering the map saves progress unless a cheat was used or saving is off. The
				// field order must match the reader in updateLoadingTick: difficulty and
				// totalStars as bytes, unlockCount and unlockBits as ints, one byte per level, one
				// int per level, 33 booleans, then currentLevel; a failed write clears the record.
				case 13: {
					LevelMap.resultMenu = null;
					LevelMap.detailMenu = null;
					if (!cheatActivated && !noPersist) {
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						DataOutputStream out = new DataOutputStream(bytes);
						try {
							out.writeByte(difficulty);
							out.writeByte(totalStars);
							out.writeInt(unlockCount);
							out.writeInt(unlockBits);
							for (int i = 0; i < levelStars.length; i++) {
								out.writeByte(levelStars[i]);
							}
							for (int i = 0; i < levelScores.length; i++) {
								out.writeInt(levelScores[i]);
							}
							for (int i = 0; i < hintShown.length; i++) {
								out.writeBoolean(hintShown[i]);
							}
							out.writeByte(currentLevel);
							Utility.saveRecord("g", bytes.toByteArray());
						} catch (Exception ex) {
							Utility.saveRecord("g", null);
						}
					}
					// After the last level, difficulty 4 leads to state 8 and any other to state
					// 22, whose loading pans from the first unrated bonus level back to the
					// cursor.
					Utility.releaseResources();
					if (LevelMap.gameCompleted) {
						LevelMap.gameCompleted = false;
						if (difficulty == 4) {
							enterState(8);
							exitGame(true);
							break;
						}
						enterState(22);
						break;
					}
					Sound.play(131074);
					setMapCommands();
					break;
				}
				case 15:
					Utility.clearCommands();
					highScores.dirty = false;
					highScores.menu = null;
					// With exactly one score table the table view (menu 1) opens at once,
					// otherwise the list of tables (menu 0).
					if (HighScores.dims[0] != 1) {
						HighScores.dims[3] = 0;
						break;
					}
					HighScores.dims[3] = 1;
					break;
				case 16:
					setupLinkMenu();
					break;
				case 18:
				case 25:
					Sound.stop(true);
					stateVars[0] = 1;
					Utility.clearCommands();
					break;
				case 20:
					if (subState == 1) {
						upgradeMenu.activate();
					}
					break;
				case 21:
					levelTimer = 0;
					keyFlags = 0;
					widgets[21].activate();
					if (replayMusic) {
						Sound.play(131074);
						replayMusic = false;
					}
					break;
				case 22:
					Utility.clearCommands();
					Utility.addCommand(14, 0);
					stateTimer = 0;
					keyFlags = 0;
					levelTimer = 0;
					break;
				case 24:
					stateVars[1] = 0;
					break;
				case 1001:
					// The theme is reloaded only when arriving from the menu, the settings save or
					// a restart, not when resuming from pause; then the menu for the current
					// PlayController phase is reactivated, or just the pause command during play.
					if (previousState == 0 || previousState == 17 || previousState == 1001) {
						LevelMap.loadTheme(3);
					}
					if (PlayController.phase == 2) {
						PlayController.menu.activate();
					} else if (PlayController.phase != 4 && PlayController.phase != 5) {
						if (PlayController.phase == 6) {
							LevelMap.detailMenu.activate();
						} else {
							Utility.clearCommands();
							Utility.addCommand(9, 0);
						}
					} else {
						LevelMap.resultMenu.activate();
					}
					Sound.play(131075);
					break;
				case 1002:
					if (previousState == 0 || previousState == 17 || previousState == 1002) {
						LevelMap.loadTheme(LevelMap.levels[currentLevel][5]);
					}
					if (GameController.phase != 2 && GameController.phase != 3) {
						if (GameController.phase == 4) {
							LevelMap.detailMenu.activate();
						} else {
							Utility.clearCommands();
							Utility.addCommand(9, 0);
						}
					} else {
						LevelMap.resultMenu.activate();
					}
					Sound.play(131072);
					break;
				case 1004:
					if (previousState == 0 || previousState == 17 || previousState == 1004) {
						LevelMap.loadTheme(1);
					}
					LevelMap.enter();
					if (LevelMap.phase == 13) {
						LevelMap.phaseMenu.activate();
					}
					Sound.play(131076);
					break;
				default:
					break;
				}
				// Starts the new state's tick clock from zero so the time spent in entry code is
				// not counted.
				tickAccum = 0;
				GameMidlet.instance.resetTimer();
			}
			// Widget changes wait for state 0. Widget 0, the language list, stores its selection
			// as the applied language; widgets 4 and 5 stop the music and re-arm it.
			if (nextWidget != -1 && state == 0) {
				activeWidget = nextWidget;
				widgets[activeWidget].activate();
				nextWidget = -1;
				if (activeWidget == 0) {
					stateVars[8] = widgets[activeWidget].getSelected();
				}
				// The condition reduces to widgets 4 and 5.
				if (activeWidget != 1 && activeWidget != 0 && (activeWidget == 4 || activeWidget == 5)) {
					Sound.stop(false);
					stateVars[0] = 1;
				}
				keyFlags = 0;
				Menu.inputState = 0;
			}
			// Menu music starts on widgets other than 0, 1, 3, 4 and 5 once armed; the value 2
			// records the start so Sound.play is not called again.
			if (state == 0 && activeWidget != 4 && activeWidget != 5 && activeWidget != 1 && activeWidget != 0 && activeWidget != 3
					&& stateVars[0] == 1 && Sound.play(131072)) {
				stateVars[0] = 2;
			}
			if (hintPending && (activeWidget == 10 || activeWidget == 22)) {
				Sound.play(131072);
				hintPending = false;
			}
			switch (state) {
			case 0:
				// Widgets 2 and up have the animated sky, so they update only after more than 20
				// ms, with the gathered time capped at 200; widgets 0 and 1 update every frame.
				// For example two 15 ms frames give one step of 30 ms.
				if (activeWidget >= 2) {
					if ((tickAccum += elapsed) > 20) {
						if (tickAccum > 200) {
							tickAccum = 200;
						}
						handleMenuInput();
						updateParticles(tickAccum);
						needsRedraw = true;
						tickAccum = 0;
						return;
					}
					return;
				}
				handleMenuInput();
				needsRedraw = true;
				return;
			case 1:
				updateLoadingTick(elapsed);
				return;
			case 2:
				// Logo timeline: the first image until 3000 ms, the second until 6000 ms, then the
				// main menu.
				stateTimer += elapsed;
				if (keyFlags != 0) {
					// a key skips to the second logo, then to the end
					if (stateTimer < 3000) {
						stateTimer = 3000;
					} else {
						stateTimer = 6000;
					}
					keyFlags = 0;
				}
				if (stateTimer >= 6000) {
					images[0] = null;
					images[2] = null;
					queueState(2);
					return;
				}
				return;
			case 3: {
				stateTimer += elapsed;
				// Each intro animation plays to its end; finishing index 6 resets stateTimer so
				// paint can slide index 7 in, and finishing index 7 or any key leads to the map
				// intro.
				spriteSets[spriteIndex].update(elapsed);
				boolean done = false;
				if (spriteSets[spriteIndex].isFinished()) {
					switch (spriteIndex) {
					case 6:
						stateTimer = 0;
						spriteIndex++;
						break;
					case 7:
						done = true;
						break;
					default:
						spriteIndex++;
						break;
					}
				}
				if (keyFlags != 0) {
					done = true;
				}
				if (done) {
					enterState(22);
					return;
				}
				return;
			}
			case 5:
				return;
			case 6:
			case 7:
			case 8:
			case 9:
				// Text screen keys: in state 8 any bit leads to 9 when all 96 stars are held and
				// to 7 otherwise; in 6 the action bit wipes all progress and any bit returns to
				// the main menu; in 7 and 9 the action bit finishes the level in mode 2 and
				// anything else goes to 6.
				if ((tickAccum += elapsed) > 20) {
					if (tickAccum > 200) {
						tickAccum = 200;
					}
					bigSprite.update(tickAccum);
					if (state == 6) {
						widgets[16].update(tickAccum);
					} else if (state == 9) {
						widgets[19].update(tickAccum);
					} else if (state == 8) {
						widgets[18].update(tickAccum);
					} else {
						widgets[17].update(tickAccum);
					}
					clampCamera(tickAccum);
					levelTimer += tickAccum;
					if (keyFlags != 0) {
						if (state == 8) {
							if (totalStars >= 96) {
								enterState(9);
							} else {
								enterState(7);
							}
						} else if (state != 7 && state != 9) {
							if (state == 6) {
								if ((keyFlags & 0x10) != 0) {
									resetGame();
								}
								stateVars[0] = 1;
								queueState(2);
								exitGame(false);
							} else {
								enterState(22);
							}
						} else if ((keyFlags & 0x10) != 0) {
							finishLevel(2);
						} else {
							nextState = 6;
						}
					}
					needsRedraw = true;
					tickAccum = 0;
				}
				return;
			case 13:
				break;
			case 14:
				return;
			case 15: {
				// High scores: menus are built on demand and dims[3] picks the one shown.
				// Switching to the table view fills it with entries 1 to 5 of table dims[2],
				// joined by the literal backslash-n sequence, and sets its back target to the list
				// (0), or to -7, which ends the screen, when only one table exists.
				HighScores menu = highScores;
				GameMidlet.fullRepaint = true;
				boolean finished = false;
				if (menu.menus == null) {
					menu.buildMenus();
				}
				if (menu.menu != menu.menus[HighScores.dims[3]]) {
					menu.menu = menu.menus[HighScores.dims[3]];
					if (HighScores.dims[3] == 1) {
						if (HighScores.dims[0] > 1) {
							menu.menuIds[1] = 0;
						} else {
							menu.menuIds[1] = -7;
						}
						menu.menu.setTitle(HighScores.names[HighScores.dims[2]][0], null);
						String text = "";
						for (int i = 1; i <= 5; i++) {
							text = text + HighScores.formatEntry(HighScores.dims[2], i);
							if (i < 5) {
								text = text + "\\n";
							}
						}
						menu.menu.setText(0, 1, text, null, -1);
						menu.menu.setSoftkey(206, 0);
						menu.menu.setSize(Utility.getScreenWidth(), Utility.getScreenHeight());
					}
					menu.menu.activate();
				} else {
					int[] event;
					// A back command (type 0, id 5) follows menuIds to the next view, and -7 drops
					// the menus and returns to the main menu; choosing an entry in the list opens
					// that table.
					if ((event = menu.menu.update(elapsed)) != null) {
						if (event[0] == 0) {
							if (event[1] == 5) {
								HighScores.dims[3] = menu.menuIds[HighScores.dims[3]];
								if (HighScores.dims[3] == -7) {
									finished = true;
									menu.menu = null;
									menu.menus = null;
								}
							}
						} else if (event[0] == 1 && HighScores.dims[3] == 0) {
							HighScores.dims[2] = event[1];
							HighScores.dims[3] = 1;
						}
					}
				}
				if (finished) {
					queueState(2);
					exitGame(false);
					return;
				}
				return;
			}
			case 16: {
				// Link screen: page values 0 and up are link pages, -1 the error page and -2 the
				// info page. When the page changed, the new menu is activated first and selection
				// takes the page number, so selection is negative while the error or info page is
				// shown.
				hintPending = true;
				GameMidlet.fullRepaint = true;
				int result = 0;
				LinkMenu.timer += elapsed;
				int outcome;
				if (LinkMenu.links.length == 0) {
					outcome = 2;
				} else {
					Menu page = null;
					if (LinkMenu.page >= 0) {
						page = LinkMenu.pages[LinkMenu.page];
					} else if (LinkMenu.page == -1) {
						page = LinkMenu.errorMenu;
					} else if (LinkMenu.page == -2) {
						page = LinkMenu.infoMenu;
					}
					if (LinkMenu.current != null && LinkMenu.current == page) {
						int[] event;
						if ((event = LinkMenu.current.update(elapsed)) != null) {
							// Any event on the info page returns to the saved link page, on the
							// error page it closes the screen; on a link page the OK command opens
							// the link ("nolink" shows the info page, a failed open the error
							// page) and any other command closes the screen.
							if (LinkMenu.selection < 0) {
								if (LinkMenu.selection == -2) {
									LinkMenu.page = LinkMenu.savedPage;
								} else {
									result = 2;
								}
							} else if (event[1] == LinkMenu.okCommand) {
								if ((LinkMenu.link = LinkMenu.links[LinkMenu.selection]).equals("nolink")) {
									LinkMenu.savedPage = LinkMenu.selection;
									LinkMenu.page = -2;
								} else if (GameMidlet.openUrl(LinkMenu.link)) {
									result = 1;
								} else {
									LinkMenu.page = -1;
								}
							} else {
								result = 2;
							}
						}
					} else {
						LinkMenu.selection = LinkMenu.page;
						LinkMenu.current = page;
						page.activate();
					}
					// Result 1 (link opened) and 2 (closed) both reset the link screen and drop
					// its menus and images before returning to the main menu.
					if (result != 0) {
						LinkMenu.selection = 0;
						LinkMenu.page = 0;
						Utility.clearCommands();
						LinkMenu.current = null;
						LinkMenu.pages = null;
						LinkMenu.errorMenu = null;
						LinkMenu.infoMenu = null;
						LinkMenu.leftArrow = null;
						LinkMenu.rightArrow = null;
					}
					outcome = result;
				}
				if (outcome != 0) {
					queueState(2);
					exitGame(false);
					return;
				}
				return;
			}
			case 17: {
				// Settings save: the first tick only sets progress to 50 so one frame is drawn;
				// the next queues the target (state [4], or widget [5] in state 0 when [4] is 0)
				// and writes the volume and, with several languages, the language index.
				if (stateVars[1] == 0) {
					stateVars[1] = 50;
					return;
				}
				if (stateVars[4] == 0) {
					queueState(stateVars[5]);
				} else {
					nextState = stateVars[4];
				}
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				try {
					out.writeInt(Utility.getVolume());
					if (Utility.getLanguages().length > 1) {
						out.writeInt(Utility.getLanguage());
					}
				} catch (Exception ex) {
				}
				// Storage is forced on for this write and then set back to follow noPersist.
				Utility.setStorageEnabled(true);
				Utility.saveRecord("s", bytes.toByteArray());
				stateVars[3] = 0;
				Utility.setStorageEnabled(!noPersist);
				return;
			}
			case 18: {
				int result;
				// Ad prompt result: 4 turns saving off, and 3 on the way to the map goes to the
				// main menu instead. Otherwise target 17 runs the settings save then start-up
				// loading, 0 opens widget stateVars[7], and other targets go through enterState
				// when pendingFlag was set.
				if ((result = adPrompt.handleInput(elapsed)) != 0) {
					noPersist = result == 4;
					if (result == 3 && stateVars[6] == 13) {
						queueState(2);
						return;
					}
					if (stateVars[6] == 17) {
						queueStepArgs(1, 0);
						return;
					}
					if (stateVars[6] == 0) {
						queueState(stateVars[7]);
						return;
					}
					if (pendingFlag) {
						enterState(stateVars[6]);
						pendingFlag = false;
						return;
					}
					nextState = stateVars[6];
					return;
				}
				return;
			}
			case 20: {
				// The shop draws over the map, so the camera is clamped the same way as in
				// clampCamera, without panning.
				if (cameraX < 0) {
					cameraX = 0;
				} else if (LevelMap.mapWidth > screenWidth && cameraX >> 16 > LevelMap.mapWidth - screenWidth) {
					cameraX = LevelMap.mapWidth - screenWidth << 16;
				}
				if (cameraY >> 16 < LevelMap.tileHeight) {
					cameraY = LevelMap.tileHeight << 16;
				} else if (LevelMap.mapHeight > screenHeight && cameraY >> 16 > LevelMap.mapHeight - screenHeight) {
					cameraY = LevelMap.mapHeight - screenHeight << 16;
				}
				updateMenu(elapsed);
				// Step 0 waits 500 ms before opening the list; step 5 waits 500 ms while the
				// message box slides, then returns to the map.
				switch (subState) {
				case 0:
					if ((subStateTimer += elapsed) > 500) {
						enterSubState(1);
					}
					break;
				case 1:
					subStateTimer += elapsed;
					upgradeMenu.update(elapsed);
					break;
				case 2:
					if ((subStateTimer += elapsed) > 1000) {
						enterSubState(3);
					}
					((Menu) null).update(elapsed);
					break;
				case 3:
					subStateTimer += elapsed;
					((Menu) null).update(elapsed);
					break;
				case 4:
					if ((subStateTimer += elapsed) > 1000) {
						enterSubState(1);
					}
					((Menu) null).update(elapsed);
					break;
				case 5:
					if ((subStateTimer += elapsed) > 500) {
						nextState = 13;
					}
					break;
				default:
					upgradeMenu.update(elapsed);
					break;
				}
				updateMenu(elapsed);
				return;
			}
			case 21:
				levelTimer += elapsed;
				widgets[21].update(elapsed);
				// Replay prompt: the action bit replays the level; any other bit returns to the
				// map, first showing the first-level reminder when level 1 is not yet rated.
				if (keyFlags != 0) {
					if ((keyFlags & 0x10) != 0) {
						enterState(1001);
						return;
					}
					if (levelStars[1] < 2) {
						if (currentLevel != 39) {
							showMessage(Utility.getText(100));
						} else {
							showMessage(Utility.getText(99));
						}
						openMenu();
						triedLevel = true;
					}
					nextState = 13;
					return;
				}
				return;
			case 22:
				// The map intro skips the fade-in and uses the shared map update after the switch.
				introTimer = 512;
				break;
			case 23:
				// Language change, one stage per tick: re-register commands with the new texts,
				// rebuild the menus, then save settings and return to settings widget 5.
				if (stateVars[1] == 100) {
					queueStepArgs(0, 5);
					return;
				}
				if (stateVars[1] == 75) {
					buildMenus(true);
					stateVars[1] = 100;
					return;
				}
				if (stateVars[1] == 25) {
					registerKeys();
					stateVars[1] = 75;
					return;
				}
				stateVars[1] = 25;
				return;
			case 24: {
				// start-up sequence, one step every ten percent
				int step;
				// Step 0 records the screen size.
				if ((step = stateVars[1]) == 0) {
					screenWidth = Utility.getScreenWidth();
					screenHeight = Utility.getScreenHeight();
				} else if (step == 10) {
					// Step 10 reads saved settings with a default volume of 3; a record or config
					// 7 marks settings as present so the language screen is skipped. Read errors
					// keep whatever was applied before them.
					byte[] settings = Utility.loadRecord("s");
					Utility.setVolume(3);
					if (settings != null) {
						try {
							DataInputStream in = new DataInputStream(new ByteArrayInputStream(settings));
							int volume = in.readInt();
							Utility.setVolume(volume);
							Utility.applyVolume(volume);
							if (Utility.getLanguages().length > 1) {
								Utility.setLanguage(in.readInt());
							}
						} catch (Exception ex) {
						}
						stateVars[2] = 1;
					}
					if (Utility.getConfig(7) != null) {
						stateVars[2] = 1;
					}
					adPrompt = Utility.createAdPrompt();
					messageScreen = new MessageScreen();
				} else if (step != 20) {
					if (step == 30) {
						Utility.loadImage(65543);
						fonts = new Font[3];
						fonts[0] = Font.getFont(fontParams[0][0], fontParams[0][1], fontParams[0][2]);
						fonts[1] = Font.getFont(fontParams[1][0], fontParams[1][1], fontParams[1][2]);
						fonts[2] = Font.getFont(fontParams[2][0], fontParams[2][1], fontParams[2][2]);
					} else if (step == 40) {
						Menu.setArrows(new AnimationPlayer(AnimationPlayer.loadFrames(new int[] { 131128, 131099 })),
								new AnimationPlayer(AnimationPlayer.loadFrames(new int[] { 131143, 131152 })));
					} else if (step == 50) {
						// Step 50: text panels from image and resource pairs; failures are ignored
						// and the panels stay null.
						textPanels = new TextPanel[4];
						Image image = Utility.loadImage(65544);
						Image image1 = Utility.loadImage(65545);
						try {
							textPanels[0] = new TextPanel(image, Utility.openResource(65536), fonts[0], 0, -1);
							textPanels[1] = new TextPanel(image1, Utility.openResource(65537), fonts[1], 0, -1);
							textPanels[3] = new TextPanel(null, null, fonts[0], 0, -1);
						} catch (Exception ex) {
						}
						Menu.setDefaultFonts(textPanels[0], textPanels[1], textPanels[0]);
					} else if (step != 60) {
						if (step == 70) {
							registerKeys();
						} else if (step == 80) {
							buildIntroMenus();
						} else if (step == 90) {
							// Step 90: the message box form used by showMessage, placed above the
							// command bar.
							textForm = new Menu();
							textForm.init(1, 0, 0);
							textForm.setTitle("", null);
							textForm.setStyle(8);
							textForm.setBounds(0, getMessageBoxY(), screenWidth, screenHeight);
							textForm.setFonts(textPanels[1], null, null);
							messageBoxHeight = textPanels[1].getLineHeight() + 20 + 16;
							textForm.layout();
							menuMode = 0;
							menuScroll = 0;
						}
					}
				}
				stateVars[1] += 10;
				// At 100: several languages with no saved settings open the language list;
				// otherwise the ad prompt may take over, turning saving off and returning to
				// widget 1 afterwards; else widget 1 opens directly.
				if (stateVars[1] >= 100) {
					if (Utility.getLanguages().length > 1 && stateVars[2] == 0) {
						queueState(0);
						return;
					}
					if (adPrompt.handleSoftKey(2)) {
						noPersist = true;
						nextState = 18;
						stateVars[6] = 0;
						stateVars[7] = 1;
						return;
					}
					queueState(1);
				}
				return;
			}
			case 25: {
				// Any non-zero result from the message screen returns to state 0 with the widget
				// it last showed.
				int result = messageScreen.update(elapsed);
				if (result != 0) {
					nextState = 0;
					return;
				}
				return;
			}
			case 1000:
				// Loading waits until paint has set loadingDone. The tick at loadIndex 0 first
				// picks a random loading animation (none for phase 3) and returns, the next tick
				// moves on; after that each tick builds at most one flagged slot and skips ahead
				// to the next flagged one.
				if (loadingDone) {
					if (loadedCount < loadTotal && loadIndex < 149) {
						if (loadIndex == 0) {
							if (extraSprites == null) {
								extraSprites = new AnimationPlayer[4];
							}
							if (loadPhase == 3) {
								currentSprite = null;
							} else if (currentSprite == null) {
								int pick;
								// The chosen animation is built straight from its resource id in
								// loadIds 132 to 135, not through spriteCache.
								switch (pick = LevelMap.random(4)) {
								case 0:
									extraSprites[pick] = new AnimationPlayer(AnimationPlayer.createSequence(loadIds[132]), false);
									break;
								case 1:
									extraSprites[pick] = new AnimationPlayer(AnimationPlayer.createSequence(loadIds[133]), false);
									break;
								case 2:
									extraSprites[pick] = new AnimationPlayer(AnimationPlayer.createSequence(loadIds[134]), false);
									break;
								case 3:
									extraSprites[pick] = new AnimationPlayer(AnimationPlayer.createSequence(loadIds[135]), false);
									break;
								default:
									break;
								}
								currentSprite = extraSprites[pick];
								return;
							}
							loadIndex++;
							return;
						}
						if (loadFlags[loadIndex] == 1) {
							if (spriteCache[loadIndex] == null) {
								spriteCache[loadIndex] = AnimationPlayer.createSequence(loadIds[loadIndex]);
							}
							loadedCount++;
							loadFlags[loadIndex] = 2;
						}
						if (loadedCount < loadTotal) {
							while (loadIndex < 149 && loadFlags[loadIndex] != 1) {
								loadIndex++;
							}
						}
						return;
					}
					// When all slots are built, one setup step runs per tick; phases without a
					// step loader finish in one step, while 1001, 1002 and 1004 call their
					// controller's loadStep for steps 0 to 11.
					int step = loadStepIndex;
					boolean finished = true;
					switch (loadPhase) {
					case 3:
						if (spriteSets == null) {
							spriteSets = new AnimationPlayer[9];
							spriteSets[0] = new AnimationPlayer(spriteCache[116], false);
							spriteSets[1] = new AnimationPlayer(spriteCache[117], false);
							spriteSets[2] = new AnimationPlayer(spriteCache[118], false);
							spriteSets[3] = new AnimationPlayer(spriteCache[119], false);
							spriteSets[4] = new AnimationPlayer(spriteCache[120], false);
							spriteSets[5] = new AnimationPlayer(spriteCache[121], false);
							spriteSets[6] = new AnimationPlayer(spriteCache[122], false);
							spriteSets[7] = new AnimationPlayer(spriteCache[123], false);
							spriteSets[8] = new AnimationPlayer(spriteCache[124], false);
						}
						break;
					case 6:
					case 7:
					case 8:
					case 9:
						bigSprite = new AnimationPlayer(spriteCache[147], true);
						textLines = Menu.wrapText(Utility.getText(83), textPanels[0], screenWidth - (screenWidth >> 2));
						break;
					case 13:
					case 20:
					case 22:
						// Map phases show the first-level reminder when level 1 is not rated, then
						// share step 0 with play phase 1001.
						if (levelStars[1] < 2) {
							if (currentLevel != 39) {
								showMessage(Utility.getText(100));
							} else {
								showMessage(Utility.getText(99));
							}
							openMenu();
							triedLevel = true;
						}
						// fall through
					case 1001: {
						// Step 0 loads the map resource; for map phases it also builds the cursor
						// from eight cached frames, places it on the current level and centres the
						// camera there, clamped to the map.
						if (step == 0) {
							try {
								LevelMap.loadMap(Utility.openResource(65538), 44, false, 4);
								Utility.releaseResources();
							} catch (Exception ex) {
							}
							if (loadPhase != 1001) {
								if (cursorSprite == null) {
									cursorSprite = new AnimationPlayer(new Frame[] { spriteCache[72][0], spriteCache[73][0], spriteCache[50][0],
											spriteCache[54][0], spriteCache[55][0], spriteCache[52][0], spriteCache[53][0], spriteCache[51][0] }, true);
								}
								if (LevelMap.levels[currentLevel] != null) {
									int startX = LevelMap.levels[currentLevel][0] << 16;
									int startY = LevelMap.levels[currentLevel][1] << 16;
									mapX = startX;
									mapY = startY;
									destX = LevelMap.levels[currentLevel][0] - (screenWidth >> 1) << 16;
									destY = LevelMap.levels[currentLevel][1] - (screenHeight >> 1) << 16;
									targetX = LevelMap.levels[currentLevel][0] << 16;
									targetY = LevelMap.levels[currentLevel][1] << 16;
									// screenWidth << 15 is half the screen width in 16.16, so the
									// camera starts with the level at the centre.
									cameraX = mapX - (screenWidth << 15);
									cameraY = mapY - (screenHeight << 15);
									setCameraTarget(1024);
									if (cameraX < 0) {
										cameraX = 0;
									} else if (LevelMap.mapWidth > screenWidth && cameraX >> 16 > LevelMap.mapWidth - screenWidth) {
										cameraX = LevelMap.mapWidth - screenWidth << 16;
									}
									if (cameraY >> 16 < LevelMap.tileHeight) {
										cameraY = LevelMap.tileHeight << 16;
									} else if (LevelMap.mapHeight > screenHeight && cameraY >> 16 > LevelMap.mapHeight - screenHeight) {
										cameraY = LevelMap.mapHeight - screenHeight << 16;
									}
								}
								moveDir = -1;
								cursorSprite.setAnimation(2, -1, false);
								if (mapSprites == null) {
									mapSprites = new AnimationPlayer[16];
									mapSprites[0] = new AnimationPlayer(spriteCache[81], false);
									mapSprites[1] = new AnimationPlayer(spriteCache[82], false);
									mapSprites[2] = new AnimationPlayer(spriteCache[84], true);
									mapSprites[3] = new AnimationPlayer(spriteCache[83], false);
									mapSprites[4] = new AnimationPlayer(spriteCache[85], false);
									mapSprites[6] = new AnimationPlayer(spriteCache[89], false);
									mapSprites[7] = new AnimationPlayer(spriteCache[136], false);
									mapSprites[8] = new AnimationPlayer(spriteCache[137], false);
									mapSprites[9] = new AnimationPlayer(spriteCache[138], false);
									mapSprites[10] = new AnimationPlayer(spriteCache[139], false);
									mapSprites[13] = new AnimationPlayer(spriteCache[86], true);
									mapSprites[14] = new AnimationPlayer(spriteCache[12], true);
									mapSprites[11] = new AnimationPlayer(spriteCache[90], false);
									mapSprites[12] = new AnimationPlayer(spriteCache[87], true);
									mapSprites[15] = new AnimationPlayer(spriteCache[88], true);
								}
								if (decorationSprites == null) {
									decorationSprites = new AnimationPlayer[4];
									decorationSprites[0] = new AnimationPlayer(spriteCache[91], false);
									decorationSprites[1] = new AnimationPlayer(spriteCache[92], false);
									decorationSprites[2] = new AnimationPlayer(spriteCache[93], false);
									decorationSprites[3] = new AnimationPlayer(spriteCache[94], true);
								}
								new AnimationPlayer(spriteCache[27], false);
								LevelMap.scoreIcon = new AnimationPlayer(spriteCache[148], false);
								if (LevelMap.markerIcon == null || LevelMap.badgeIcon == null) {
									LevelMap.markerIcon = new AnimationPlayer(spriteCache[78], false);
									LevelMap.badgeIcon = new AnimationPlayer(spriteCache[33], false);
								}
							}
						}
						if (loadPhase == 1001) {
							finished = false;
							if (step == 0) {
								Utility.releaseResources();
							}
							PlayController.loadStep(step);
						} else if (loadPhase == 20) {
							// Shop list: each row offers the next upgrade of a chain not yet
							// owned, for example bit 2 first and bit 4 only after it, and some
							// rows need difficulty 2 or 3. Item ids equal the upgrade index taken
							// by addUnlock and getUpgradeTextId.
							upgradeMenu = new Menu();
							upgradeMenu.backgroundColor = 9688060;
							upgradeMenu.init(0, 9, 0);
							upgradeMenu.setTitle(Utility.getText(63), null);
							upgradeMenu.setFonts(textPanels[0], null, null);
							if (!GameController.hasFlag(unlockBits, 1)) {
								upgradeMenu.addItem(0, Utility.getText(64), loadSprite(196620), 0);
							} else if (difficulty >= 2 && !GameController.hasFlag(unlockBits, 128)) {
								upgradeMenu.addItem(7, Utility.getText(80), loadSprite(196623), 7);
							}
							if (!GameController.hasFlag(unlockBits, 2)) {
								upgradeMenu.addItem(1, Utility.getText(66), loadSprite(196621), 1);
							} else if (!GameController.hasFlag(unlockBits, 4)) {
								upgradeMenu.addItem(2, Utility.getText(68), loadSprite(196617), 2);
							}
							if (!GameController.hasFlag(unlockBits, 8)) {
								upgradeMenu.addItem(3, Utility.getText(72), loadSprite(196619), 3);
							}
							if (!GameController.hasFlag(unlockBits, 16)) {
								upgradeMenu.addItem(4, Utility.getText(70), loadSprite(196622), 4);
							} else if (!GameController.hasFlag(unlockBits, 64)) {
								upgradeMenu.addItem(6, Utility.getText(76), loadSprite(196616), 6);
							}
							if (difficulty >= 2) {
								if (!GameController.hasFlag(unlockBits, 32)) {
									upgradeMenu.addItem(5, Utility.getText(74), loadSprite(196624), 5);
								} else if (difficulty >= 3 && !GameController.hasFlag(unlockBits, 256)) {
									upgradeMenu.addItem(8, Utility.getText(78), loadSprite(196618), 8);
								}
							}
							upgradeMenu.setStyle(2);
							upgradeMenu.select(0);
							int selected;
							shownUpgrade = selected = upgradeMenu.getSelected();
							showMessage(Utility.getText(getUpgradeTextId(selected)));
							// The list is at most half the screen high and must end 5 pixels above
							// the message box; when half the screen fits, it is centred in the
							// free space. For example with height 320 and the box at 250:
							// available 245, height 160, top (245-160)>>1 = 42.
							int height = screenHeight >> 1;
							int available;
							if ((available = getMessageBoxY() - 5) < height) {
								height = available;
							}
							int top = available == height ? 0 : available - height >> 1;
							addLayout(upgradeMenu, top, screenWidth - 10, height);
							upgradeMenu.setSoftkey(201, 0);
							upgradeMenu.setSoftkey(-1, 1);
							enterSubState(1);
						} else if (loadPhase == 22) {
							levelTimer = 0;
							// pan towards the first unfinished bonus level
							for (int i = 1; i < LevelMap.levelCount; i++) {
								if (LevelMap.levels[i] != null && (levelStars[i] == 1 || levelStars[i] == 0) && LevelMap.levels[i][4] == 3) {
									// The camera starts centred on that level, clamped to the map,
									// and setCameraTarget then pans it back to the cursor's level
									// over 5000 ms.
									cameraX = LevelMap.levels[i][0] - (screenWidth >> 1) << 16;
									cameraY = LevelMap.levels[i][1] - (screenHeight >> 1) << 16;
									if (cameraX < 0) {
										cameraX = 0;
									} else if (LevelMap.mapWidth > screenWidth && cameraX >> 16 > LevelMap.mapWidth - screenWidth) {
										cameraX = LevelMap.mapWidth - screenWidth << 16;
									}
									if (cameraY >> 16 < LevelMap.tileHeight) {
										cameraY = LevelMap.tileHeight << 16;
									} else if (LevelMap.mapHeight > screenHeight && cameraY >> 16 > LevelMap.mapHeight - screenHeight) {
										cameraY = LevelMap.mapHeight - screenHeight << 16;
									}
									setCameraTarget(5000);
									break;
								}
							}
						}
						break;
					}
					case 1002:
						finished = false;
						GameController.loadStep(step);
						break;
					case 1004:
						Utility.clearCommands();
						finished = false;
						LevelMap.loadStep(step);
						Utility.clearCommands();
						break;
					default:
						break;
					}
					// Once the step index reaches 12 loading ends and the requested phase becomes
					// the next state.
					if (finished) {
						loadStepIndex = 12;
					} else {
						loadStepIndex++;
					}
					if (loadStepIndex >= 12) {
						Utility.finishLoading();
						nextState = loadPhase;
						currentSprite = null;
					}
					return;
				}
				return;
			case 1001:
				// Play states advance in steps of more than 20 ms, capped at 200, like the menus.
				if ((tickAccum += elapsed) > 20) {
					if (tickAccum > 200) {
						tickAccum = 200;
					}
					PlayController.update(tickAccum);
					needsRedraw = true;
					tickAccum = 0;
					return;
				}
				return;
			case 1002:
				if ((tickAccum += elapsed) > 20) {
					if (tickAccum > 200) {
						tickAccum = 200;
					}
					int dt = tickAccum;
					// Theme 2 levels animate their weather sprite.
					if (LevelMap.levels[currentLevel][5] == 2) {
						LevelMap.weatherSprite.update(dt);
					}
					switch (GameController.phase) {
					case 0:
						// Phase 0: the view moves to the start point; play begins once the 900 ms
						// fade is over and no effects are pending.
						LevelMap.updateEffects(dt);
						LevelMap.updateCamera(dt);
						LevelMap.updateView(dt, (LevelMap.startX >> 16) - LevelMap.viewX, (LevelMap.startY >> 16) - LevelMap.viewY);
						if (introTimer < 900) {
							introTimer += dt;
						}
						if (LevelMap.pendingEffects == 0 && introTimer >= 900) {
							GameController.phase = 1;
						}
						break;
					case 1:
						updateMenu(dt);
						LevelMap.updateEffects(dt);
						switch (LevelMap.flightState) {
						case 1:
							if (LevelMap.player.isFinished()) {
								LevelMap.player.setAnimation(2, 1000, false);
							}
							// fall through
						case 0:
						case 2: {
							// Effect timers count down per tick; while the shield runs a trail
							// effect spawns every 50 ms.
							if (GameController.effectTimer > 0) {
								GameController.effectTimer -= dt;
							}
							if (GameController.shieldTimer > 0) {
								GameController.shieldTimer -= dt;
								if (GameController.effectTimer <= 0) {
									LevelMap.spawnEffect((LevelMap.player.x >> 16) + LevelMap.random(4) - 2,
											(LevelMap.player.y >> 16) + LevelMap.random(4) - 2, 14);
									GameController.effectTimer = 50;
								}
							}
							// Action on the ground launches when the player box is clear (flight
							// state 1 with a 1024 ms view blend); in the air, upgrade bit 32 and a
							// boost left enter aiming state 4. Unless a message is held, the
							// action also replaces the message box with any pending message.
							if (GameController.actionPressed) {
								if (LevelMap.flightState == 0) {
									if (LevelMap.flightState == 0 && LevelMap.collide(LevelMap.player.x - (LevelMap.playerWidth << 16 >> 1),
											LevelMap.player.y - (LevelMap.playerHeight << 16 >> 1), LevelMap.playerWidth, LevelMap.playerHeight, 0, 0, 0) == 0) {
										LevelMap.player.setAnimation(1, 1, false);
										LevelMap.flightState = 1;
										LevelMap.flightTimer = 1024;
									}
								} else if (LevelMap.boostCount > 0 && GameController.hasFlag(unlockBits, 32)) {
									LevelMap.boostCount--;
									LevelMap.flightState = 4;
									if (GameController.messageLocked) {
										closeMenuIfOpen();
										GameController.messageLocked = false;
									}
								}
								if (!GameController.messageLocked) {
									closeMenuIfOpen();
									if (GameController.pendingMessage != null) {
										showMessage(GameController.pendingMessage);
										openMenu();
										if (GameController.holdMessage) {
											GameController.messageLocked = true;
										}
										GameController.pendingMessage = null;
									}
								}
								GameController.actionPressed = false;
							}
							LevelMap.velocityY += LevelMap.physics[4] * dt;
							int stepX = 0;
							int stepY = 0;
							// Flight state 0 rolls horizontally with the view an eighth of the
							// screen in; passing the map's right edge ends the flight.
							if (LevelMap.flightState == 0) {
								LevelMap.viewX = screenWidth >> 3;
								LevelMap.viewY = screenHeight >> 3;
								if (LevelMap.player.x >> 16 > LevelMap.tileWidth * LevelMap.tileColumns) {
									GameController.endFlight(false);
								}
								LevelMap.velocityY = 0;
								LevelMap.moveX = stepX = LevelMap.velocityX * (LevelMap.scaleX * dt >> 16);
							} else if (LevelMap.flightState == 1) {
								// State 1 loses horizontal speed in proportion to dt over
								// physics[1] and gains vertical speed physics[2] times dt, never
								// moving backwards.
								LevelMap.velocityX -= (LevelMap.velocityX >> 1) * dt / LevelMap.physics[1];
								LevelMap.velocityY += LevelMap.physics[2] * dt;
								if (LevelMap.velocityX < 0) {
									LevelMap.velocityX = 0;
								}
								stepX = LevelMap.velocityX * (LevelMap.scaleX * dt >> 16);
								stepY = LevelMap.velocityY * (LevelMap.scaleY * dt >> 16);
							} else if (LevelMap.flightState == 2) {
								LevelMap.velocityY += LevelMap.physics[4] * dt;
								stepX = LevelMap.velocityX * (LevelMap.scaleX * dt >> 16);
								stepY = LevelMap.velocityY * (LevelMap.scaleY * dt >> 16);
							}
							if (LevelMap.flightState != 0) {
								// The view offset blends from an eighth of the screen to the
								// centre while flightTimer runs down from 1024. For example width
								// 240: rangeX 90, so viewX is 30 at 1024, 75 at 512 and 120 once
								// the timer is negative.
								if (LevelMap.flightTimer >= 0) {
									int rangeX = (screenWidth >> 1) - (screenWidth >> 3);
									int rangeY = (screenHeight >> 1) - (screenHeight >> 3);
									LevelMap.viewX = (screenWidth >> 1) - (rangeX * LevelMap.flightTimer >> 10);
									LevelMap.viewY = (screenHeight >> 1) - (rangeY * LevelMap.flightTimer >> 10);
									LevelMap.flightTimer -= dt;
								} else {
									LevelMap.viewX = screenWidth >> 1;
									LevelMap.viewY = screenHeight >> 1;
								}
							}
							// Collision outputs are cleared before collide refills them for this
							// tick.
							LevelMap.normalX = 0;
							LevelMap.normalY = 0;
							LevelMap.hitIndex = -1;
							GameController.impactShown = false;
							int hit = 0;
							if (LevelMap.flightState != 0) {
								hit = LevelMap.collide(LevelMap.player.x - (LevelMap.playerWidth << 15), LevelMap.player.y - (LevelMap.playerHeight << 15),
										LevelMap.playerWidth, LevelMap.playerHeight, stepX, stepY, 1);
							}
							if (hit != 0) {
								LevelMap.airTime = 0;
								if (LevelMap.flightState == 1) {
									LevelMap.flightState = 2;
									LevelMap.player.setAnimation(3, 1, false);
									LevelMap.spawnEffect(LevelMap.player.x >> 16, LevelMap.player.y >> 16, 2);
								}
								// split the velocity along the surface normal (8-bit fixed point)
								int length = LevelMap.sqrt(LevelMap.normalX * LevelMap.normalX + LevelMap.normalY * LevelMap.normalY) | 1;
								int nx = (LevelMap.normalX << 8) / length;
								int ny;
								int tx = -(ny = (LevelMap.normalY << 8) / length);
								int ty = nx;
								int tangent;
								int tangentX = (tangent = (LevelMap.velocityX * tx >> 8) + (LevelMap.velocityY * ty >> 8)) * tx >> 8;
								int tangentY = tangent * ty >> 8;
								int keptX = LevelMap.bounce * tangentX >> 8;
								int keptY = LevelMap.bounce * tangentY >> 8;
								int normal;
								int normalX = -((normal = (LevelMap.velocityX * nx >> 8) + (LevelMap.velocityY * ny >> 8)) * nx >> 8);
								int normalY = -(normal * ny >> 8);
								int reflectX = LevelMap.friction * normalX >> 8;
								int reflectY = LevelMap.friction * normalY >> 8;
								LevelMap.velocityX = keptX + reflectX;
								LevelMap.velocityY = keptY + reflectY;
								// High bounce with low friction counts as sliding: the pose
								// follows the surface normal, the shield stops, and below speed
								// 550 the stall timer runs down, crashing once negative. Otherwise
								// it is an impact: upgrade bit 1 gives a 900 ms shield, the bounce
								// count rises and one impact marker spawns.
								if (LevelMap.bounce >= 240 && LevelMap.friction <= 35) {
									GameController.shieldTimer = 0;
									if (LevelMap.velocityX < 0) {
										if (LevelMap.normalX == -160 && LevelMap.normalY == -200) {
											LevelMap.player.setAnimation(9, 0, false);
										} else if (LevelMap.normalY == -256) {
											LevelMap.player.setAnimation(7, 0, false);
										}
									} else if (LevelMap.normalX == 160 && LevelMap.normalY == -200) {
										LevelMap.player.setAnimation(8, 0, false);
									} else if (LevelMap.normalY == -256) {
										LevelMap.player.setAnimation(6, 0, false);
									}
									if (LevelMap.length(LevelMap.velocityX, LevelMap.velocityY) < 550) {
										GameController.stallTimer -= dt;
									} else {
										GameController.stallTimer = 500;
									}
									if (GameController.effectTimer <= 0) {
										LevelMap.spawnEffect((LevelMap.player.x >> 16) + LevelMap.random(4) - 2,
												(LevelMap.player.y >> 16) + LevelMap.random(4) - 2, 13);
										GameController.effectTimer = 40;
									}
								} else {
									if (GameController.hasFlag(unlockBits, 1)) {
										GameController.shieldTimer = 900;
									}
									LevelMap.bounceCount++;
									LevelMap.player.setAnimation(3 + LevelMap.random(3), -1, false);
									if (!GameController.impactShown) {
										GameController.impactShown = true;
										LevelMap.spawnImpact((LevelMap.player.x >> 16) + LevelMap.moveX, (LevelMap.player.y >> 16) + LevelMap.moveY);
									}
								}
							}
							LevelMap.prevX = LevelMap.player.x;
							LevelMap.prevY = LevelMap.player.y;
							LevelMap.player.x += LevelMap.moveX;
							LevelMap.player.y += LevelMap.moveY;
							int speedY;
							// Vertical speed is capped at plus or minus physics[23].
							if ((speedY = LevelMap.velocityY) < -LevelMap.physics[23]) {
								LevelMap.velocityY = -LevelMap.physics[23];
							} else if (speedY > LevelMap.physics[23]) {
								LevelMap.velocityY = LevelMap.physics[23];
							}
							LevelMap.player.update(dt);
							if ((LevelMap.flightState == 0 || LevelMap.flightState == 1) && LevelMap.sliding && GameController.effectTimer <= 0) {
								LevelMap.spawnEffect((LevelMap.player.x >> 16) + LevelMap.random(4) - 2, (LevelMap.player.y >> 16) + LevelMap.random(4) - 2, 15);
								GameController.effectTimer = 50;
							}
							// Allowed impacts: 3, plus 2 for each of upgrade bits 1 and 128, so 3,
							// 5 or 7; one more impact, or a stall, crashes.
							int maxBounces = 3;
							if (GameController.hasFlag(unlockBits, 1)) {
								maxBounces += 2;
							}
							if (GameController.hasFlag(unlockBits, 128)) {
								maxBounces += 2;
							}
							if (LevelMap.bounceCount > maxBounces || GameController.stallTimer < 0) {
								LevelMap.flightTimer = 0;
								LevelMap.flightState = 3;
								LevelMap.spawnEffect(LevelMap.player.x >> 16, LevelMap.player.y >> 16, 6);
								LevelMap.spawnEffect(LevelMap.player.x >> 16, LevelMap.player.y >> 16, 3);
							}
							break;
						}
						case 3:
							// Crash: after 500 ms the view zooms out, and after 1300 ms with no
							// effects pending the flight ends.
							if ((LevelMap.flightTimer += dt) > 1300 && LevelMap.pendingEffects == 0) {
								GameController.endFlight(true);
								break;
							}
							if (LevelMap.flightTimer > 500 && LevelMap.pendingEffects != 1 && !GameController.isZooming()) {
								GameController.zoomOut(1000);
							}
							break;
						case 4:
							// Aiming turns the angle by dt times 8192 in 16.16 each tick, an
							// eighth of a unit per millisecond, masked to stay positive; action
							// launches along it at the current speed, at least 8500.
							GameController.angle = GameController.angle + (dt << 16 >> 3) & 0x7fffffff;
							if (GameController.actionPressed) {
								int dirX = 256 * LevelMap.sin(GameController.angle >> 16) >> 10;
								int dirY = 256 * LevelMap.cos(GameController.angle >> 16) >> 10;
								int speed;
								if ((speed = LevelMap.length(LevelMap.velocityX, LevelMap.velocityY)) < 8500) {
									speed = 8500;
								}
								LevelMap.player.setAnimation(5, -1, false);
								LevelMap.velocityX = dirX * speed >> 8;
								LevelMap.velocityY = dirY * speed >> 8;
								LevelMap.flightState = 2;
								LevelMap.airTime = 0;
								GameController.actionPressed = false;
							}
							break;
						default:
							break;
						}
						LevelMap.updateCamera(dt);
						LevelMap.updateView(dt, (LevelMap.player.x >> 16) - LevelMap.viewX, (LevelMap.player.y >> 16) - LevelMap.viewY);
						if (!LevelMap.finishSprite.isFinished()) {
							LevelMap.finishSprite.update(dt);
						}
						break;
					case 2:
						// Phase 2 builds the result screen once and goes to 3.
						LevelMap.showResults(LevelMap.getHitCount(), LevelMap.totalCount, LevelMap.getTargetCount());
						GameController.phase = 3;
						LevelMap.resultMenu.activate();
						break;
					case 3:
						LevelMap.resultTime += dt;
						// fall through
					case 4:
						LevelMap.menuTime += dt;
						if (GameController.phase == 4) {
							LevelMap.detailMenu.update(dt);
						} else {
							LevelMap.resultMenu.update(dt);
						}
						updateMenu(dt);
						// Action on the results ends the level: finishLevel(2) for timed levels,
						// otherwise 1.
						if (GameController.actionPressed) {
							Utility.clearCommands();
							if (timedMode) {
								finishLevel(2);
							} else {
								finishLevel(1);
							}
						}
						break;
					case 5:
						LevelMap.updateEffects(dt);
						LevelMap.updateCamera(dt);
						LevelMap.updateView(dt, LevelMap.scrollX, LevelMap.scrollY);
						// Phase 5: once effects settle the target explodes exactly once; after
						// 5500 ms the results follow.
						if (LevelMap.pendingEffects == 0 && LevelMap.exploded == 0) {
							int x = LevelMap.target.x;
							int y = LevelMap.target.y;
							LevelMap.spawnEffect(x, y, 6);
							LevelMap.spawnEffect(x, y, 3);
							LevelMap.explode(x, y);
							LevelMap.exploded = 1;
						}
						if ((GameController.timer += dt) > 5500) {
							GameController.phase = 2;
						}
						break;
					default:
						break;
					}
					// scoreTicks counts only on timer levels; animTime always.
					if (showTimer || LevelMap.levels[currentLevel][5] == 2) {
						scoreTicks += tickAccum;
					}
					animTime += tickAccum;
					needsRedraw = true;
					tickAccum = 0;
					return;
				}
				return;
			case 1004:
				if ((tickAccum += elapsed) > 20) {
					if (tickAccum > 200) {
						tickAccum = 200;
					}
					LevelMap.update(tickAccum);
					needsRedraw = true;
					tickAccum = 0;
					return;
				}
				return;
			default:
				return;
			}
			// level map (states 13 and 22)
			if ((tickAccum += elapsed) > 20) {
				if (tickAccum > 200) {
					tickAccum = 200;
				}
				// Map: the first 512 ms uncover the screen; in state 22 the pan ends after 5000 ms
				// or on any key by snapping to the cursor's level and switching to 13.
				if (introTimer < 512) {
					introTimer += tickAccum;
				} else {
					if (state == 22 && ((levelTimer += tickAccum) > 5000 || keyFlags != 0)) {
						cameraX = LevelMap.levels[currentLevel][0] - (screenWidth >> 1) << 16;
						cameraY = LevelMap.levels[currentLevel][1] - (screenHeight >> 1) << 16;
						panSpeedX = 0;
						panSpeedY = 0;
						panTimer = 0;
						nextState = 13;
					}
					if (state == 13) {
						updateMenu(tickAccum);
						// hintTimer counts the raw frame time, not tickAccum, and switches off
						// after 15000 ms.
						if (hintTimer > 0) {
							if (hintTimer > 15000) {
								hintTimer = -1;
							} else {
								hintTimer += elapsed;
							}
						}
					}
					mapSprites[2].update(tickAccum);
					mapSprites[13].update(tickAccum);
					mapSprites[14].update(tickAccum);
					mapSprites[15].update(tickAccum);
					mapSprites[12].update(tickAccum);
					if (decorationSprites != null && decorationSprites[3] != null) {
						decorationSprites[3].update(tickAccum);
					}
					clampCamera(tickAccum);
					// Idle: a looping animation plays for 1000 plus random(3000) ms, then one
					// random animation, and again. Moving: the cursor covers 4500 16.16 units per
					// ms, about one pixel per 14.6 ms, and on arrival snaps to the target,
					// restores the commands and plays a random animation.
					switch (moveDir) {
					case -1:
						if (cursorSprite.isFinished() && waitTimer == 0) {
							cursorSprite.setAnimation(2, -1, false);
							waitTimer = 1000 + LevelMap.random(3000);
							break;
						}
						if (waitTimer < 0) {
							cursorSprite.setAnimation(2 + LevelMap.random(4), 1, false);
							waitTimer = 0;
							break;
						}
						if (waitTimer > 0) {
							waitTimer -= elapsed;
						}
						break;
					case 0:
						if ((mapY -= 4500 * tickAccum) < targetY) {
							mapY = targetY;
							moveDir = -1;
							setMapCommands();
							cursorSprite.setAnimation(2 + LevelMap.random(4), 1, false);
						}
						break;
					case 1:
						if ((mapX += 4500 * tickAccum) > targetX) {
							mapX = targetX;
							moveDir = -1;
							setMapCommands();
							cursorSprite.setAnimation(2 + LevelMap.random(4), 1, false);
						}
						break;
					case 2:
						if ((mapY += 4500 * tickAccum) > targetY) {
							mapY = targetY;
							moveDir = -1;
							setMapCommands();
							cursorSprite.setAnimation(2 + LevelMap.random(4), 1, false);
						}
						break;
					case 3:
						if ((mapX -= 4500 * tickAccum) < targetX) {
							mapX = targetX;
							moveDir = -1;
							setMapCommands();
							cursorSprite.setAnimation(2 + LevelMap.random(4), 1, false);
						}
						break;
					default:
						break;
					}
					cursorSprite.update(tickAccum);
				}
				needsRedraw = true;
				tickAccum = 0;
				return;
			}
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
	}

	/**
	 * Keeps two particles rising over the menu sky. When fewer than two exist it fills free slots,
	 * with no movement that tick; otherwise each particle moves, gravity adds 25 per ms to its
	 * speed, and it is freed when its life of 3000 plus random(2000) ms runs out.
	 */
	private static void updateParticles(int dt) {
		int width = screenWidth;
		int height = screenHeight;
		animTime += dt;
		if (particleCount < 2) {
			int need = 2 - particleCount;
			particleCount += need;
			for (int n = 0; n < need; n++) {
				int slot = 0;
				while (slot < particles.length) {
					if (particles[slot] != null) {
						slot++;
						continue;
					}
					particles[slot] = new AnimationPlayer(particleFrames[LevelMap.random(3)], true);
					particles[slot].life = 3000 + LevelMap.random(2000);
					particles[slot].x = LevelMap.random(screenWidth) << 16;
					particles[slot].y = screenHeight + LevelMap.random(30) << 16;
					particles[slot].vx = LevelMap.random(5000) - 2500;
					particles[slot].vy = -24500;
					break;
				}
			}
		} else if (particleCount > 0) {
			for (int i = 0; i < particles.length; i++) {
				if (particles[i] != null) {
					particles[i].life -= dt;
					if (particles[i].life > 0) {
						// x changes by width times vx times dt >> 7 and y by height times vy times
						// dt >> 8, so motion scales with the screen. For example width 240, vx
						// 2500 and dt 20 move about 1.4 pixels, while height 320 and vy -24500
						// move up about 9.3 pixels.
						particles[i].x += width * particles[i].vx * dt >> 7;
						particles[i].y += height * particles[i].vy * dt >> 8;
						particles[i].vy += dt * 25;
						particles[i].update(dt);
					} else {
						particleCount--;
						particles[i] = null;
					}
				}
			}
		}
	}

	/**
	 * Advances any pan and keeps the camera on the map; panning stops once its time is used up.
	 * The upper limit is tileHeight, so the top tile row is never shown, and the far limits apply
	 * only when the map is larger than the screen.
	 */
	private static void clampCamera(int dt) {
		if (panTimer > 0 && (panTimer -= dt) <= 0) {
			panSpeedX = 0;
			panSpeedY = 0;
			panTimer = 0;
		}
		cameraX += panSpeedX * dt;
		cameraY += panSpeedY * dt;
		if (cameraX < 0) {
			cameraX = 0;
		} else if (LevelMap.mapWidth > screenWidth && cameraX >> 16 > LevelMap.mapWidth - screenWidth) {
			cameraX = LevelMap.mapWidth - screenWidth << 16;
		}
		if (cameraY >> 16 < LevelMap.tileHeight) {
			cameraY = LevelMap.tileHeight << 16;
			return;
		}
		if (LevelMap.mapHeight > screenHeight && cameraY >> 16 > LevelMap.mapHeight - screenHeight) {
			cameraY = LevelMap.mapHeight - screenHeight << 16;
		}
	}

	/**
	 * Switches to menu state 0 and names the widget it should open.
	 */
	public static final void queueState(int widget) {
		nextState = 0;
		nextWidget = widget;
	}

	/**
	 * Clears stars, scores, hints, unlocks and every high-score entry, sets difficulty 1 and level
	 * 39, and deletes the saved progress.
	 */
	private static void resetGame() {
		for (int i = 0; i < levelStars.length; i++) {
			levelStars[i] = 0;
			levelScores[i] = 0;
		}
		for (int i = 0; i < hintShown.length; i++) {
			hintShown[i] = false;
		}
		difficulty = 1;
		totalStars = 0;
		unlockCount = 0;
		unlockBits = 0;
		currentLevel = 39;
		if (highScores != null) {
			for (int i = 0; i < HighScores.dims[0]; i++) {
				for (int j = 0; j < 5; j++) {
					for (int k = 0; k < HighScores.dims[1]; k++) {
						HighScores.scores[i][j][k] = 0;
					}
				}
			}
			HighScores.save();
		}
		Utility.saveRecord("g", null);
	}

	/**
	 * Reads one event from the active widget. Type 1 events carry item commands: 1 to 25 open the
	 * widget of that number, higher ids start actions. Type 0 events carry softkey commands,
	 * handled per widget below.
	 */
	private static final void handleMenuInput() {
		int[] event = widgets[activeWidget].update(GameMidlet.instance.getFrameTime());
		int selected;
		// On the language list, moving the selection switches the locale at once.
		if (activeWidget == 0 && (selected = widgets[0].getSelected()) != stateVars[8]) {
			Utility.setLocale(Utility.getLanguages()[selected][1]);
			stateVars[8] = selected;
		}
		if (state == 0 && activeWidget != 1 && activeWidget != 0 && activeWidget != 4 && activeWidget != 5 && nextWidget == -1
				&& stateVars[0] == 1) {
			Sound.play(131072);
		}
		if (event != null) {
			if (event[0] == 1) {
				int command;
				// The target widget's selection is reset to its first row.
				if ((command = event[1]) > 0 && command < 26) {
					queueState(command);
					if (widgets[command] != null) {
						widgets[command].select(0);
					}
				}
				if (command == 103) {
					nextState = 15;
				}
				if (command == 104) {
					nextState = 16;
				}
				// 111 opens the ad prompt only when it asks to, returning to the main menu
				// afterwards.
				if (command == 111 && adPrompt.handleSoftKey(4)) {
					stateVars[6] = 0;
					stateVars[7] = 2;
					nextState = 18;
				}
				if (command == 109) {
					nextState = 1;
				}
				// 106 applies the sound option, plays a test sound and marks settings for saving.
				if (command == 106) {
					Menu menu = widgets[activeWidget];
					Utility.applyVolume(menu.getOptionValue());
					Utility.setVolume(menu.getOptionValue());
					Utility.playSound(131073, 1);
					stateVars[3] = 1;
					updateSoundOption();
				}
				if (Utility.getLanguages().length > 1) {
					// 100 is the start-up language pick; 101 a later change, rebuilt step by step
					// in state 23.
					if (command == 100) {
						Utility.setLanguage(widgets[0].getSelected());
						registerKeys();
						buildIntroMenus();
						if (adPrompt.handleSoftKey(2)) {
							nextState = 18;
							stateVars[6] = 0;
							stateVars[7] = 1;
						} else {
							nextState = 0;
							queueState(1);
						}
					}
					if (command == 101) {
						Utility.setLanguage(widgets[6].getSelected());
						stateVars[1] = 0;
						nextState = 23;
					}
				}
				// 102 starts the game: the intro animation when level 1 is at 0, the shop when an
				// upgrade is due, otherwise the map; an ad prompt may run first and then forwards
				// through enterState via pendingFlag.
				if (command == 102) {
					if (adPrompt.handleSoftKey(3)) {
						pendingFlag = true;
						if (levelStars[1] == 0) {
							stateVars[6] = 3;
						} else if (hasMoreUpgrades() && getStarGoal() <= totalStars) {
							stateVars[6] = 20;
						} else {
							stateVars[6] = 13;
						}
						nextState = 18;
					} else if (levelStars[1] == 0) {
						enterState(3);
					} else if (hasMoreUpgrades() && getStarGoal() <= totalStars) {
						enterState(20);
					} else {
						enterState(13);
					}
				}
				if (command == 112) {
					enterState(1004);
				}
				// 113 reloads play state 1001; with changed settings they are saved first and
				// state 17 then continues to the state enterState chose.
				if (command == 113) {
					enterState(1001);
					if (stateVars[3] == 1) {
						queueStepArgs(nextState, -1);
					}
					exitGame(true);
				}
				// 108 resumes the paused state, saving changed settings on the way.
				if (command == 108) {
					if (stateVars[3] == 1) {
						queueStepArgs(previousState, -1);
					} else {
						savedState = previousState;
						nextState = previousState;
					}
					exitGame(true);
				}
				if (command == 114) {
					exitGame(false);
					queueState(2);
				}
				if (command == 115) {
					savedState = previousState;
					exitGame(false);
					queueState(4);
				}
			}
			if (event[0] == 0) {
				int command;
				// Back (5): help pages skip exitGame; the settings widgets with changed settings
				// save through state 17 before returning to their parent.
				if ((command = event[1]) == 5) {
					if (activeWidget != 12 && activeWidget != 13 && activeWidget != 11 && activeWidget != 14 && activeWidget != 15) {
						exitGame(false);
					}
					if (activeWidget != 4 && activeWidget != 5 || stateVars[3] != 1) {
						queueState(widgetCodes[activeWidget]);
					} else {
						queueStepArgs(0, widgetCodes[activeWidget]);
					}
					if (activeWidget == 5) {
						stateVars[0] = 1;
					}
				}
				// 13 leaves play: from 1004 to confirm widget 25, from 1001 or 1002 to 24,
				// otherwise straight to the main menu with the music re-armed.
				if (command == 13) {
					menuMode = 0;
					menuScroll = 0;
					triedLevel = false;
					if (previousState == 1004) {
						savedState = previousState;
						queueState(25);
					} else if (previousState != 1001 && previousState != 1002) {
						stateVars[0] = 1;
						queueStepArgs(0, 2);
						exitGame(false);
					} else {
						savedState = previousState;
						queueState(24);
					}
				}
				switch (activeWidget) {
				case 1:
					// Widget 1: command 2 turns sound on at volume 3 if it was off, anything else
					// mutes; settings are saved and start-up loading follows.
					if (command == 2) {
						if (Utility.getVolume() == 0) {
							Utility.setVolume(3);
						}
					} else {
						Utility.setVolume(0);
					}
					queueStepArgs(1, 0);
					return;
				case 2:
					if (command == 6) {
						queueState(3);
						return;
					}
					break;
				case 3:
					// Quit confirm: command 2 calls Bootstrap.openPortal and asks the midlet to
					// quit; anything else returns to the main menu.
					if (command == 2) {
						try {
							Bootstrap.openPortal();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						GameMidlet.instance.quitRequested = true;
						return;
					}
					queueState(2);
					return;
				case 7:
					if (command == 1) {
						queueState(5);
						exitGame(false);
					}
					break;
				case 9:
					if (command == 5) {
						queueState(widgetCodes[activeWidget]);
						return;
					}
					break;
				// Reset confirm: 7 cancels, 2 wipes progress and returns to the main menu.
				case 20:
					if (command == 7) {
						queueState(widgetCodes[activeWidget]);
						return;
					}
					if (command == 2) {
						resetGame();
						queueState(2);
						exitGame(false);
						return;
					}
					break;
				// Quit confirms 24 and 25: 7 returns to the pause menu with previousState restored
				// so resume still works; 2 goes to the main menu.
				case 24:
				case 25:
					if (command == 7) {
						queueState(widgetCodes[activeWidget]);
						previousState = savedState;
						rebuildMenu();
						return;
					}
					if (command == 2) {
						stateVars[0] = 1;
						queueStepArgs(0, 2);
						exitGame(false);
						return;
					}
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Start-up loading in state 1, one stage per call, stateVars[1] stepping 0, 25, 50, 75, 80 and
	 * then the logo state.
	 */
	private static final void updateLoadingTick(int elapsed) {
		if (elapsed > 0) {
			stateTimer += elapsed;
		}
		if (stateVars[1] == 0) {
			stateVars[1] = 25;
			return;
		}
		if (stateVars[1] == 25) {
			messageText = Utility.getText(4);
			images[0] = Utility.loadImage(65539);
			images[1] = Utility.loadImage(65540);
			images[3] = Utility.loadImage(65541);
			stateVars[0] = 1;
			if (particles == null) {
				particleFrames = new Frame[4][];
				particleFrames[0] = AnimationPlayer.createSequence(131097);
				particleFrames[1] = AnimationPlayer.createSequence(131080);
				particleFrames[2] = AnimationPlayer.createSequence(131140);
				particleFrames[3] = AnimationPlayer.createSequence(131125);
			}
			if (iconSprites == null) {
				iconSprites = new AnimationPlayer[20];
				iconSprites[0] = loadSprite(131079);
				iconSprites[1] = loadSprite(131129);
				iconSprites[2] = loadSprite(131077);
				iconSprites[3] = loadSprite(131138);
				iconSprites[4] = loadSprite(131137);
				iconSprites[5] = loadSprite(131091);
				iconSprites[6] = loadSprite(131098);
				iconSprites[7] = loadSprite(131134);
				iconSprites[8] = loadSprite(131102);
				iconSprites[9] = loadSprite(131085);
				iconSprites[10] = loadSprite(131110);
				iconSprites[11] = loadSprite(131105);
				iconSprites[12] = loadSprite(131108);
				iconSprites[13] = loadSprite(131115);
				iconSprites[14] = loadSprite(131133);
				iconSprites[15] = loadSprite(131090);
				iconSprites[16] = loadSprite(131130);
				iconSprites[17] = loadSprite(131116);
				iconSprites[18] = loadSprite(131147);
				iconSprites[19] = loadSprite(131148);
			}
			if (particles == null) {
				particles = new AnimationPlayer[5];
			}
			stateVars[1] = 50;
			return;
		}
		if (stateVars[1] == 50) {
			// Progress arrays are sized from the level count, and the reader expects the same
			// layout the save writes; a missing or short record resets progress.
			levelStars = new byte[LevelMap.levelCount];
			levelScores = new int[LevelMap.levelCount];
			hintShown = new boolean[33];
			load: {
				byte[] data;
				if ((data = Utility.loadRecord("g")) != null) {
					try {
						DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
						difficulty = in.readByte();
						totalStars = in.readByte();
						unlockCount = in.readInt();
						unlockBits = in.readInt();
						for (int i = 0; i < levelStars.length; i++) {
							levelStars[i] = in.readByte();
						}
						for (int i = 0; i < levelScores.length; i++) {
							levelScores[i] = in.readInt();
						}
						for (int i = 0; i < hintShown.length; i++) {
							hintShown[i] = in.readBoolean();
						}
						currentLevel = in.readByte();
						break load;
					} catch (Exception ex) {
					}
				}
				resetGame();
			}
			Utility.releaseResources();
			buildMenus(false);
			keyFlags = 0;
			stateVars[1] = 75;
			return;
		}
		if (stateVars[1] == 75) {
			buildLevelMenus();
			// The sprite table fills loadIds 1 to 148; slot 0 stays 0.
			spriteCache = new Frame[149][];
			loadFlags = new byte[149];
			loadIds = new int[149];
			DataInputStream in = Utility.openResource(852069);
			try {
				for (int i = 1; i < 149; i++) {
					loadIds[i] = in.readInt();
				}
				in.close();
			} catch (IOException ex) {
			}
			Utility.releaseResources();
			LevelMap.init();
			LevelMap.setMarker(new AnimationPlayer(AnimationPlayer.createSequence(131093), false));
			// Loads the difficulty's sprites and theme before the logos start.
			loadDifficultySprites();
			stateVars[1] = 80;
			return;
		}
		if (stateVars[1] == 80) {
			stateVars[1] = 100;
			nextState = 2;
		}
	}

	/**
	 * Builds the cache slots for the current difficulty outside the loader and marks them 2.
	 * difficulty minus 1 is clamped to 0..2, so difficulty 4 uses the same set as 3, and the same
	 * index picks the theme.
	 */
	private static void loadDifficultySprites() {
		int d;
		if ((d = difficulty - 1) < 0) {
			d = 0;
		}
		if (d > 2) {
			d = 2;
		}
		switch (d) {
		case 0:
			spriteCache[126] = AnimationPlayer.createSequence(131166);
			spriteCache[125] = AnimationPlayer.createSequence(131167);
			loadFlags[126] = 2;
			loadFlags[125] = 2;
			break;
		case 1:
			spriteCache[128] = AnimationPlayer.createSequence(131178);
			spriteCache[127] = AnimationPlayer.createSequence(131177);
			loadFlags[128] = 2;
			loadFlags[127] = 2;
			break;
		default:
			spriteCache[129] = AnimationPlayer.createSequence(131187);
			loadFlags[129] = 2;
			break;
		}
		LevelMap.loadTheme(d);
	}

	/**
	 * Routes through settings-save state 17, which then goes to targetState, or to widget
	 * afterState in state 0 when targetState is 0.
	 */
	private static final void queueStepArgs(int targetState, int afterState) {
		stateVars[4] = targetState;
		stateVars[5] = afterState;
		stateVars[1] = 0;
		nextState = 17;
	}

	/**
	 * Widgets 4 and 5 show sound off at volume 0 and on at any other volume.
	 */
	private static final void updateSoundOption() {
		if (widgets != null && widgets[5] != null) {
			int volume = Utility.getVolume();
			int value = Math.min(volume, 1);
			widgets[5].setOptionValue(value);
			widgets[4].setOptionValue(value);
			return;
		}
	}

	/**
	 * Draws the current state; the play and map states draw only when update set needsRedraw, then
	 * clear it. Exceptions are printed and the frame left as is.
	 */
	public final void paint(Graphics graphics) {
		try {
			switch (state) {
			case 0:
				if (needsRedraw) {
					if (activeWidget >= 2) {
						drawSky(graphics);
					}
					widgets[activeWidget].draw(graphics, 0, 0);
					return;
				}
				break;
			case 1:
				drawLoading(graphics);
				return;
			case 2:
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				// After 3000 ms the second image is shown, falling back to images[3] and then to
				// messageText centred line by line.
				if (stateTimer > 3000) {
					if (images[1] != null) {
						graphics.drawImage(images[1], screenWidth >> 1, screenHeight >> 1, 3);
						return;
					}
					if (images[3] != null) {
						graphics.drawImage(images[3], screenWidth >> 1, screenHeight >> 1, 3);
						return;
					}
					String[] lines = Menu.wrapText(messageText, textPanels[0], screenWidth);
					int y = (screenHeight >> 1) - (lines.length * textPanels[0].getLineHeight() >> 1);
					for (int i = 0; i < lines.length; i++) {
						textPanels[0].drawString(graphics, lines[i], screenWidth >> 1, y, 17);
						y += textPanels[0].getLineHeight();
					}
					break;
				}
				if (images != null && images[0] != null) {
					graphics.drawImage(images[0], screenWidth >> 1, screenHeight >> 1, 3);
					return;
				}
				break;
			case 3:
				graphics.setColor(5226992);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				if (spriteIndex == 7) {
					// The last intro sprite slides left from the centre by one screen width every
					// 3300 ms; at 1650 ms on a 240-pixel screen it is at x 0.
					int x = (screenWidth >> 1) - stateTimer * screenWidth / 3300;
					spriteSets[8].draw(graphics, screenWidth >> 1, screenHeight >> 1);
					spriteSets[7].draw(graphics, x, screenHeight >> 1);
					return;
				}
				if (spriteIndex == 0) {
					int y;
					if (stateTimer < 3300) {
						// The first intro sprite rises from below the screen to the centre over
						// 3300 ms: at 0 ms y is 1.5 times the height, at 1650 ms it equals the
						// height.
						y = (screenHeight >> 1) + (3300 - stateTimer) * screenHeight / 3300;
					} else {
						y = screenHeight >> 1;
					}
					spriteSets[0].draw(graphics, screenWidth >> 1, y);
					return;
				}
				spriteSets[spriteIndex].draw(graphics, screenWidth >> 1, screenHeight >> 1);
				break;
			case 5:
			case 23:
			case 1000: {
				// Progress counts built slots plus setup steps against loadTotal plus 12; state 23
				// shows stateVars[1] out of 100. Drawing here also sets loadingDone.
				int progress = loadedCount + loadStepIndex;
				int total = loadTotal + 12;
				if (state == 23) {
					progress = stateVars[1];
					total = 100;
				}
				graphics.setColor(5226992);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				if (loadPhase == 3) {
					if (images[3] != null) {
						graphics.drawImage(images[3], screenWidth >> 1, screenHeight >> 1, 3);
					}
				} else if (currentSprite != null) {
					currentSprite.draw(graphics, screenWidth >> 1, screenHeight >> 1);
				}
				int barY = screenHeight - (screenHeight >> 3) - 4;
				graphics.setColor(16777215);
				graphics.drawRect(25, barY, screenWidth - 50, 4);
				graphics.setColor(16552004);
				graphics.fillRect(26, barY + 1, (screenWidth - 50 - 1) * progress / total, 3);
				loadingDone = true;
				return;
			}
			case 6:
			case 7:
			case 8:
			case 9:
				if (needsRedraw) {
					graphics.setColor(5226992);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
					bigSprite.draw(graphics, screenWidth >> 1, screenHeight >> 1);
					int centerX = screenWidth >> 1;
					int centerY = screenHeight >> 1;
					// Lines are stacked from half the block's height above the centre, each line
					// height plus 2 apart.
					int count = textLines.length;
					int lineHeight = textPanels[0].getLineHeight() + 2;
					int y = centerY - lineHeight * (count >> 1);
					for (int i = 0; i < count; i++) {
						textPanels[0].drawString(graphics, textLines[i], centerX, y, 65);
						y += lineHeight;
					}
					if (state == 7) {
						LevelMap.drawPanel(graphics, widgets[17], levelTimer);
					} else if (state == 6) {
						LevelMap.drawPanel(graphics, widgets[16], levelTimer);
					} else if (state == 9) {
						LevelMap.drawPanel(graphics, widgets[19], levelTimer);
					}
					needsRedraw = false;
					return;
				}
				break;
			case 13:
			case 22:
				if (needsRedraw) {
					// While introTimer is below 512 the wipe uses introTimer squared over 1024 as
					// progress: 256 gives 64, and 512 gives 256, fully uncovered.
					if (introTimer < 512) {
						drawMap(graphics);
						drawHud(graphics);
						drawBackground(graphics, introTimer * introTimer << 8 >> 18, 0);
					} else {
						drawMap(graphics);
						if (state == 13) {
							drawMenu(graphics);
						}
						drawHud(graphics);
					}
					needsRedraw = false;
					return;
				}
				break;
			case 14:
				return;
			case 15:
				drawFrame(graphics);
				if (highScores.menu != null) {
					highScores.menu.draw(graphics, 0, 0);
				}
				return;
			case 16:
				drawFrame(graphics);
				// Negative selection means the error or info page is showing instead of a link
				// page.
				if (LinkMenu.selection < 0) {
					if (LinkMenu.selection == -1) {
						LinkMenu.errorMenu.draw(graphics, 0, 0);
					}
					if (LinkMenu.selection == -2) {
						LinkMenu.infoMenu.draw(graphics, 0, 0);
					}
					return;
				}
				if (LinkMenu.current != null) {
					int offset = 0;
					if (LinkMenu.pageCount > 1) {
						offset = LinkMenu.rightArrow.getWidth() + 5;
					}
					LinkMenu.current.draw(graphics, offset, 0);
					if (LinkMenu.selection > -1 && LinkMenu.pageCount > 1) {
						// Page arrows bob outward by 0 to 4 pixels, one pixel per 120 ms.
						int bob = LinkMenu.timer / 120 % 5;
						graphics.drawImage(LinkMenu.leftArrow, 5 - bob, Utility.getScreenHeight() / 2, 6);
						graphics.drawImage(LinkMenu.rightArrow, Utility.getScreenWidth() - 5 + bob, Utility.getScreenHeight() / 2, 10);
					}
				}
				return;
			case 17:
				return;
			case 18:
				drawFrame(graphics);
				if (adPrompt.hasUrl && adPrompt.menu != null) {
					adPrompt.menu.draw(graphics, 0, 0);
				}
				return;
			case 20:
				drawMap(graphics);
				switch (subState) {
				case 2:
					// Shop panels vary by step; the default draws the upgrade list.
					LevelMap.drawPanel(graphics, null, 1001);
					break;
				case 3:
					LevelMap.drawPanel(graphics, null, subStateTimer);
					break;
				case 4:
					LevelMap.drawPanel(graphics, null, 10001 - subStateTimer);
					break;
				default:
					LevelMap.drawPanel(graphics, upgradeMenu, 1001);
					break;
				}
				drawMenu(graphics);
				return;
			case 21:
				drawSky(graphics);
				LevelMap.drawPanel(graphics, widgets[21], levelTimer);
				return;
			case 24:
				drawLoading(graphics);
				return;
			case 25:
				drawFrame(graphics);
				messageScreen.paint(graphics);
				return;
			case 1001:
				if (needsRedraw) {
					PlayController.draw(graphics);
					needsRedraw = false;
					return;
				}
				break;
			case 1002:
				if (needsRedraw) {
					switch (GameController.phase) {
					case 0:
						LevelMap.drawWorld(graphics);
						LevelMap.drawObjects(graphics);
						LevelMap.drawEffects(graphics);
						if (LevelMap.levels[currentLevel][5] != 2 && showTimer) {
							LevelMap.drawTimer(graphics, scoreTicks);
						}
						GameController.drawHud(graphics);
						if (introTimer < 900) {
							// Play intro: the column wipe reveals the level over 900 ms.
							drawBackground(graphics, (introTimer << 8) / 900, 3);
						}
						break;
					case 1:
						LevelMap.drawWorld(graphics);
						LevelMap.drawObjects(graphics);
						GameController.drawPlayer(graphics);
						LevelMap.drawEffects(graphics);
						if (LevelMap.levels[currentLevel][5] != 2 && showTimer) {
							LevelMap.drawTimer(graphics, scoreTicks);
						}
						GameController.drawHud(graphics);
						drawMenu(graphics);
						break;
					case 3:
						graphics.setColor(8237251);
						graphics.fillRect(0, 0, screenWidth, screenHeight);
						if (LevelMap.resultTime > 512) {
							int hits = LevelMap.getHitCount();
							int targets = LevelMap.getTargetCount();
							LevelMap.animateResults(hits, LevelMap.totalCount, targets, LevelMap.resultTime - 512, false);
						}
						LevelMap.drawResults(graphics, LevelMap.resultMenu, LevelMap.menuTime, true, false);
						drawMenu(graphics);
						break;
					case 4:
						graphics.setColor(8237251);
						graphics.fillRect(0, 0, screenWidth, screenHeight);
						LevelMap.drawDetails(graphics, LevelMap.detailMenu, LevelMap.menuTime);
						break;
					case 5:
						LevelMap.drawWorld(graphics);
						LevelMap.drawObjects(graphics);
						GameController.drawPlayer(graphics);
						LevelMap.drawEffects(graphics);
						if (LevelMap.levels[currentLevel][5] != 2 && showTimer) {
							LevelMap.drawTimer(graphics, scoreTicks);
						}
						GameController.drawHud(graphics);
						break;
					default:
						break;
					}
					needsRedraw = false;
					return;
				}
				break;
			case 1004:
				if (needsRedraw) {
					LevelMap.drawMapScreen(graphics);
					needsRedraw = false;
					return;
				}
				break;
			default:
				break;
			}
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
	}

	/**
	 * Draws the map: background, the links between visible levels, then levels and decorations in
	 * draw order with the cursor slotted in by y. Without map sprites only a flat colour is drawn.
	 */
	private static void drawMap(Graphics graphics) {
		if (mapSprites == null) {
			graphics.setColor(5232383);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			return;
		}
		int camX = cameraX >> 16;
		int camY = cameraY >> 16;
		LevelMap.drawBackground(graphics, 0, screenWidth, screenHeight, camX, camY);
		int segW = mapSprites[9].getWidth();
		int segDoubleW = segW << 1;
		int segH = mapSprites[9].getHeight();
		int roadW = mapSprites[7].getWidth();
		int roadH = mapSprites[7].getHeight();
		int roadDoubleH = roadH << 1;
		// paths between levels
		for (int i = 1; i < LevelMap.levelCount; i++) {
			if (LevelMap.levels[i] != null) {
				// Only levels below the current difficulty are drawn.
				if (LevelMap.levels[i][5] < difficulty) {
					int sx = LevelMap.levels[i][0] - camX;
					int sy = LevelMap.levels[i][1] - camY;
					// Link 7 goes right and link 8 down; each is drawn when either end is near the
					// screen, tiled and clipped to its span, in the finished style when both ends
					// have non-zero stars.
					for (int link = 7; link <= 8; link++) {
						if (LevelMap.levels[i][link] > 0 && LevelMap.levels[LevelMap.levels[i][link]] != null) {
							boolean visible = LevelMap.intersects(0, 0, screenWidth, screenHeight, sx - segW, sy - roadH, segDoubleW, roadDoubleH);
							int spanX;
							int spanY;
							boolean shown;
							if (link == 8) {
								spanX = 1;
								spanY = LevelMap.levels[LevelMap.levels[i][link]][1] - sy - camY;
								shown = visible | LevelMap.intersects(0, 0, screenWidth, screenHeight, sx - segW, sy + spanY - roadH, segDoubleW, roadDoubleH);
							} else {
								spanX = LevelMap.levels[LevelMap.levels[i][link]][0] - sx - camX;
								spanY = 1;
								shown = visible | LevelMap.intersects(0, 0, screenWidth, screenHeight, sx + spanX - segW, sy - roadH, segDoubleW, roadDoubleH);
							}
							if (shown) {
								if (levelStars[i] != 0 && levelStars[LevelMap.levels[i][link]] != 0) {
									if (link != 6 && link != 8) {
										graphics.setClip(sx, 0, spanX, screenHeight);
										for (int x = sx; x < sx + spanX; x += roadW) {
											mapSprites[7].draw(graphics, x, sy);
										}
									} else {
										graphics.setClip(0, sy, screenWidth, spanY);
										for (int y = sy; y < sy + spanY; y += segH) {
											mapSprites[9].draw(graphics, sx, y);
										}
									}
								} else if (link != 6 && link != 8) {
									graphics.setClip(sx, 0, spanX, screenHeight);
									for (int x = sx; x < sx + spanX; x += roadW) {
										mapSprites[8].draw(graphics, x, sy);
									}
								} else {
									graphics.setClip(0, sy, screenWidth, spanY);
									for (int y = sy; y < sy + spanY; y += segH) {
										mapSprites[10].draw(graphics, sx, y);
									}
								}
							}
						}
					}
				}
			}
		}
		// drawOrder has 20 more entries than levels: values below 256 are levels, others
		// decorations whose type, x and y sit at (value-256) times 3 in LevelMap.decorations.
		int orderCount = LevelMap.levelCount;
		orderCount += 20;
		graphics.setClip(0, 0, screenWidth, screenHeight);
		for (int i = 1; i < orderCount; i++) {
			int levelIndex;
			if ((levelIndex = LevelMap.drawOrder[i]) < 256 && LevelMap.levels[levelIndex] != null && LevelMap.levels[levelIndex][5] < difficulty
					&& levelStars[levelIndex] != 0) {
				int sx = LevelMap.levels[levelIndex][0] - camX;
				int sy = LevelMap.levels[levelIndex][1] - camY;
				// First pass: the base sprite under type-0 levels that have stars.
				if (LevelMap.levels[levelIndex][4] == 0 && LevelMap.isVisible(0, 0, screenWidth, screenHeight, sx, sy, mapSprites[0])) {
					mapSprites[0].draw(graphics, sx, sy);
				}
			}
		}
		// The cursor is drawn 22 right and 9 down from its map position.
		int plyrX = (mapX - cameraX >> 16) + 22;
		int plyrY = (mapY - cameraY >> 16) + 1 + 8;
		boolean plyr = false;
		int plyrPrvY = 0;
		// draw sorted by y so the cursor goes behind lower objects
		for (int i = 1; i < orderCount; i++) {
			int levelIndex;
			if ((levelIndex = LevelMap.drawOrder[i]) >= 256) {
				int base = (levelIndex - 256) * 3;
				if (LevelMap.decorations[base] != 0) {
					int sx = LevelMap.decorations[base + 1] - camX;
					int sy = LevelMap.decorations[base + 2] - camY;
					// The cursor goes in when the previous object's y was at or above it and this
					// one is lower; if that never happens it is drawn after the loop.
					if (!plyr && cursorSprite != null && plyrPrvY <= plyrY && sy > plyrY) {
						cursorSprite.draw(graphics, plyrX, plyrY);
						plyr = true;
					}
					plyrPrvY = sy;
					if (LevelMap.isVisible(0, 0, screenWidth, screenHeight, sx, sy, decorationSprites[LevelMap.decorations[base] - 1])) {
						decorationSprites[LevelMap.decorations[base] - 1].draw(graphics, sx, sy);
					}
				}
			} else if (LevelMap.levels[levelIndex] != null && LevelMap.levels[levelIndex][5] < difficulty && LevelMap.levels[levelIndex][4] != 0) {
				int sx = LevelMap.levels[levelIndex][0] - camX;
				int sy = LevelMap.levels[levelIndex][1] - camY;
				// The marker depends on stars and type: unrated bonus levels use sprite 13, rated
				// level 39 uses 15, and rated levels with 2 to 4 also show frame stars-1 of sprite
				// 6; type 3 gets an overlay, 14 when unrated and 12 once rated.
				switch (levelStars[levelIndex]) {
				case 0:
					if (LevelMap.levels[levelIndex][4] == 3) {
						if (LevelMap.isVisible(0, 0, screenWidth, screenHeight, sx, sy, mapSprites[13])) {
							mapSprites[13].draw(graphics, sx, sy);
						}
						break;
					}
					if (LevelMap.isVisible(0, 0, screenWidth, screenHeight, sx, sy, mapSprites[3])) {
						mapSprites[3].draw(graphics, sx, sy);
					}
					break;
				case 1:
					if (LevelMap.levels[levelIndex][4] == 2) {
						if (LevelMap.isVisible(0, 0, screenWidth, screenHeight, sx, sy, mapSprites[13])) {
							mapSprites[13].draw(graphics, sx, sy);
						}
						break;
					}
					if (LevelMap.levels[levelIndex][4] == 3) {
						if (LevelMap.isVisible(0, 0, screenWidth, screenHeight, sx, sy, mapSprites[13])) {
							mapSprites[13].draw(graphics, sx, sy);
						}
						break;
					}
					if (LevelMap.isVisible(0, 0, screenWidth, screenHeight, sx, sy, mapSprites[2])) {
						mapSprites[2].draw(graphics, sx, sy);
					}
					break;
				case 2:
				case 3:
				case 4:
				case 5:
					if (levelIndex == 39) {
						if (LevelMap.isVisible(0, 0, screenWidth, screenHeight, sx, sy, mapSprites[15])) {
							mapSprites[15].draw(graphics, sx, sy);
						}
						break;
					}
					if (LevelMap.levels[levelIndex][4] == 2) {
						if (LevelMap.isVisible(0, 0, screenWidth, screenHeight, sx, sy, mapSprites[13])) {
							mapSprites[13].draw(graphics, sx, sy);
						}
						if (LevelMap.isVisible(0, 0, screenWidth, screenHeight, sx, sy, mapSprites[11])) {
							mapSprites[11].draw(graphics, sx, sy);
						}
					} else if (LevelMap.isVisible(0, 0, screenWidth, screenHeight, sx, sy, mapSprites[4])) {
						mapSprites[4].draw(graphics, sx, sy);
					}
					if (LevelMap.levels[levelIndex][4] != 3 && levelStars[levelIndex] >= 2 && levelStars[levelIndex] <= 4) {
						mapSprites[6].setFrame(levelStars[levelIndex] - 1);
						if (LevelMap.isVisible(0, 0, screenWidth, screenHeight, sx, sy, mapSprites[6])) {
							mapSprites[6].draw(graphics, sx, sy);
						}
					}
					break;
				default:
					break;
				}
				if (LevelMap.levels[levelIndex][4] == 3) {
					if (levelStars[levelIndex] != 1 && levelStars[levelIndex] != 0) {
						if (LevelMap.isVisible(0, 0, screenWidth, screenHeight, sx, sy, mapSprites[12])) {
							mapSprites[12].draw(graphics, sx, sy);
						}
					} else if (LevelMap.isVisible(0, 0, screenWidth, screenHeight, sx, sy, mapSprites[14])) {
						mapSprites[14].draw(graphics, sx, sy);
					}
				}
				if (levelIndex != 39 && LevelMap.levels[levelIndex][4] == 2
						&& LevelMap.isVisible(0, 0, screenWidth, screenHeight, sx, sy, mapSprites[11])) {
					mapSprites[11].draw(graphics, sx, sy);
				}
				if (!plyr && cursorSprite != null && plyrPrvY <= plyrY && sy > plyrY) {
					cursorSprite.draw(graphics, plyrX, plyrY);
					plyr = true;
				}
				plyrPrvY = sy;
			}
		}
		if (!plyr && cursorSprite != null) {
			cursorSprite.draw(graphics, plyrX, plyrY);
		}
	}

	/**
	 * Full-screen gradient behind the high-score, link, ad and message screens.
	 */
	private static void drawFrame(Graphics g) {
		Menu.fillGradient(g, 0, 0, screenWidth, screenHeight, 16746538, 16774535, 10);
	}

	/**
	 * Sky behind menus: solid bands above and below a horizon at four fifths of the height, two
	 * 137 pixel gradients, two cloud layers and the particles. Layer 0 moves one image width per
	 * 4000 ms and layer 1 per 10000 ms; for example width 100 at animTime 1000 starts layer 0 at x
	 * -25 and tiles to the right edge.
	 */
	private static void drawSky(Graphics graphics) {
		int menuH = screenHeight - screenHeight / 5;
		int startY = menuH - 110;
		if (startY > 0) {
			graphics.setColor(LevelMap.skyColors[0]);
			graphics.fillRect(0, 0, screenWidth, startY);
		}
		int endY = menuH + 110;
		if (endY < screenHeight) {
			graphics.setColor(LevelMap.skyColors[3]);
			graphics.fillRect(0, endY, screenWidth, screenHeight - endY);
		}
		Menu.fillGradient(graphics, 0, startY, screenWidth, 137, LevelMap.skyColors[0], LevelMap.skyColors[1], 5);
		Menu.fillGradient(graphics, 0, menuH, screenWidth, 137, LevelMap.skyColors[2], LevelMap.skyColors[3], 5);
		int imgW = LevelMap.cloudSprites[0].getWidth();
		int anchor = LevelMap.cloudSprites[0].getAnchor();
		int slev;
		for (slev = -imgW * (animTime % 4000) / 4000; slev + imgW < 0; slev += imgW) {
		}
		for (; slev - anchor < screenWidth; slev += imgW) {
			LevelMap.cloudSprites[0].draw(graphics, slev, menuH);
		}
		if (LevelMap.cloudSprites[1] != null) {
			int slev2;
			for (slev2 = -imgW * (animTime % 10000) / 10000; slev2 + imgW < 0; slev2 += imgW) {
			}
			for (; slev2 - anchor < screenWidth; slev2 += imgW) {
				LevelMap.cloudSprites[1].draw(graphics, slev2, menuH);
			}
		}
		if (particleCount > 0) {
			for (int i = 0; i < particles.length; i++) {
				if (particles[i] != null) {
					particles[i].draw(graphics, particles[i].x >> 16, particles[i].y >> 16);
				}
			}
		}
	}

	/**
	 * White screen with a 42 by 6 bar 12 pixels from the bottom, filled to stateVars[1] percent.
	 */
	private static final void drawLoading(Graphics g) {
		int barX = (screenWidth >> 1) - 21;
		int barY = screenHeight - 12;
		g.setColor(16777215);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (stateVars[1] <= 100) {
			g.setColor(0);
			g.drawRect(barX, barY, 42, 6);
			g.fillRect(barX + 2, barY + 2, 39 * stateVars[1] / 100, 3);
		}
	}

	/**
	 * Registers the command ids that arrive as action 3 keys, each with a text id and a type; 9 is
	 * the pause command, 205 play and 206 the level message.
	 */
	private static final void registerKeys() {
		Utility.defineCommand(1, 52, 0);
		Utility.defineCommand(0, 54, 0);
		Utility.defineCommand(2, 55, 0);
		Utility.defineCommand(5, 56, 2);
		Utility.defineCommand(6, 57, 3);
		Utility.defineCommand(14, 18, 0);
		Utility.defineCommand(7, 58, 2);
		Utility.loadImage(65542);
		Utility.defineCommand(9, 59, 2);
		Utility.defineCommand(13, 60, 2);
		Utility.defineCommand(200, 20, 0);
		Utility.defineCommand(201, 3, 0);
		Utility.defineCommand(202, 48, 0);
		Utility.defineCommand(203, 114, 2);
		Utility.defineCommand(204, 19, 0);
		Utility.defineCommand(205, 21, 0);
		Utility.defineCommand(206, 161, 0);
		Utility.defineCommand(21, 52, 0);
		Utility.defineCommand(11, 50, 2);
	}

	/**
	 * Builds the main menu (2), quit confirm (3), pause (4, through rebuildMenu), settings (5) and
	 * info (22); it needs images, iconSprites, adPrompt and widgetCodes from earlier start-up
	 * steps. withLevelMenus also rebuilds the rest.
	 */
	private static final void buildMenus(boolean withLevelMenus) {
		if (widgets == null) {
			widgets = new Menu[26];
		}
		if (highScores == null) {
			highScores = Utility.createHighScores();
		}
		widgets[2] = new Menu();
		widgets[2].init(0, 11, 0);
		if (images[3] != null) {
			widgets[2].setTitle(null, images[3]);
		} else {
			widgets[2].setTitle(Utility.getText(4), images[3]);
		}
		widgets[2].setSoftkey(0, 0);
		widgets[2].setSoftkey(6, 1);
		String panelHint;
		// The ad item appears only when the prompt has a url.
		if ((panelHint = !adPrompt.hasUrl ? null : Utility.getText(35)) != null) {
			widgets[2].addItem(0, panelHint, iconSprites[2], 111);
		}
		widgets[2].addItem(1, Utility.getText(5), iconSprites[10], 102);
		widgets[2].addItem(2, Utility.getText(15), iconSprites[17], 112);
		widgets[2].addItem(3, Utility.getText(42), iconSprites[16], 114);
		widgets[2].addItem(4, Utility.getText(7), iconSprites[3], 10);
		widgets[2].addItem(6, Utility.getText(8), iconSprites[13], 5);
		widgets[2].addItem(5, Utility.getText(34), iconSprites[7], 103);
		if (Utility.getConfig(5) != null) {
			widgets[2].addItem(7, Utility.getText(33), iconSprites[2], 104);
		}
		widgets[2].addItem(9, Utility.getText(14), iconSprites[0], 22);
		widgets[2].setSize(Utility.getScreenWidth(), Utility.getScreenHeight());
		widgets[2].select(0);

		widgets[3] = new Menu();
		widgets[3].init(1, 1, 3);
		widgets[3].setSoftkey(2, 0);
		widgets[3].setSoftkey(7, 1);
		widgets[3].setText(0, 1, Utility.getText(13), null, -1);
		widgets[3].setTitle(Utility.getText(57), null);
		widgets[3].setSize(Utility.getScreenWidth(), Utility.getScreenHeight());

		if (widgets[4] == null) {
			widgets[4] = new Menu();
		}
		rebuildMenu();

		widgets[5] = new Menu();
		widgetCodes[5] = 2;
		widgets[5].init(0, 8, 2);
		widgets[5].setSoftkey(0, 0);
		widgets[5].setSoftkey(5, 1);
		widgets[5].setTitle(Utility.getText(8), null);
		addSettingsMenu(widgets[5]);
		if (Utility.getLanguages().length > 1) {
			widgets[5].addItem(7, Utility.getText(11), iconSprites[4], 6);
		}
		widgets[5].setSize(Utility.getScreenWidth(), Utility.getScreenHeight());

		widgets[22] = new Menu();
		widgets[22].init(1, 3, 0);
		widgets[22].setTitle(Utility.getText(14), null);
		if (noPersist) {
			widgets[22].setText(0, 1, Utility.getText(24), null, -1);
		} else {
			widgets[22].setText(0, 1, Utility.getText(23), null, -1);
		}
		widgets[22].setText(2, 1, Utility.getText(25), null, -1);
		widgets[22].setSoftkey(5, 1);
		widgetCodes[22] = 2;
		widgets[22].setSize(Utility.getScreenWidth(), Utility.getScreenHeight());
		if (withLevelMenus) {
			buildLevelMenus();
		}
	}

	/**
	 * Builds the language menus when there is more than one language, the text boxes for states 6
	 * to 9 and 21, help list 10 with its pages 11 to 15, and confirm widgets 20, 24 and 25, each
	 * with its parent in widgetCodes.
	 */
	private static final void buildLevelMenus() {
		if (Utility.getLanguages().length > 1) {
			String[][] langs = Utility.getLanguages();
			widgets[6] = new Menu();
			widgetCodes[6] = 5;
			widgets[6].init(0, langs.length, 3);
			widgets[6].setSoftkey(0, 0);
			widgets[6].setSoftkey(5, 1);
			widgets[6].setTitle(Utility.getText(11), null);
			for (int i = 0; i < langs.length; i++) {
				widgets[6].setText(i, 0, langs[i][0], null, 101);
			}
			widgets[6].setSize(Utility.getScreenWidth(), Utility.getScreenHeight());

			widgets[7] = new Menu();
			widgets[7].init(1, langs.length, 0);
			widgets[7].setSoftkey(1, 0);
			widgets[7].setText(0, 1, Utility.getText(12), null, -1);
			widgets[7].setSize(Utility.getScreenWidth(), Utility.getScreenHeight());
		}

		widgets[18] = createTextBox(null, "");

		widgets[17] = createTextBox(null, Utility.getText(82));
		widgets[17].setSoftkey(2, 0);
		widgets[17].setSoftkey(7, 1);

		widgets[19] = createTextBox(null, Utility.getText(141));
		widgets[19].setSoftkey(2, 0);
		widgets[19].setSoftkey(7, 1);

		widgets[16] = createTextBox(null, Utility.getText(17));
		widgets[16].setSoftkey(2, 0);
		widgets[16].setSoftkey(7, 1);

		widgets[10] = new Menu();
		widgets[10].init(0, 5, 3);
		widgets[10].setTitle(Utility.getText(7), null);
		widgets[10].setText(0, 0, Utility.getText(90), null, 11);
		widgets[10].setText(1, 0, Utility.getText(93), null, 12);
		widgets[10].setText(2, 0, Utility.getText(91), null, 13);
		widgets[10].setText(3, 0, Utility.getText(92), null, 14);
		widgets[10].setText(4, 0, Utility.getText(94), null, 15);
		widgets[10].setSoftkey(0, 0);
		widgets[10].setSoftkey(5, 1);
		widgetCodes[10] = 2;
		widgets[10].setSize(Utility.getScreenWidth(), Utility.getScreenHeight());
		widgets[10].select(0);

		widgets[11] = new Menu();
		widgets[11].init(1, 1, 0);
		widgets[11].setTitle(Utility.getText(90), null);
		String firstPart = Utility.getText(84);
		String fullText = firstPart + "\\n\\n" + Utility.getText(85);
		widgets[11].setText(0, 1, fullText, null, 0);
		widgetCodes[11] = 10;
		widgets[11].setSoftkey(5, 1);
		widgets[11].setSize(Utility.getScreenWidth(), Utility.getScreenHeight());

		widgets[12] = new Menu();
		widgets[12].init(1, 1, 0);
		widgets[12].setTitle(Utility.getText(93), null);
		widgets[12].setText(0, 1, Utility.getText(87), null, 0);
		widgetCodes[12] = 10;
		widgets[12].setSoftkey(5, 1);
		widgets[12].setSize(Utility.getScreenWidth(), Utility.getScreenHeight());

		widgets[13] = new Menu();
		widgets[13].init(1, 1, 0);
		widgets[13].setTitle(Utility.getText(91), null);
		widgets[13].setText(0, 1, Utility.getText(88), null, 0);
		widgetCodes[13] = 10;
		widgets[13].setSoftkey(5, 1);
		widgets[13].setSize(Utility.getScreenWidth(), Utility.getScreenHeight());

		widgets[14] = new Menu();
		widgets[14].init(1, 1, 0);
		widgets[14].setTitle(Utility.getText(92), null);
		widgets[14].setText(0, 1, Utility.getText(89), null, 0);
		widgetCodes[14] = 10;
		widgets[14].setSoftkey(5, 1);
		widgets[14].setSize(Utility.getScreenWidth(), Utility.getScreenHeight());

		widgets[15] = new Menu();
		widgets[15].init(1, 1, 0);
		widgets[15].setTitle(Utility.getText(94), null);
		widgets[15].setText(0, 1, Utility.getText(86), null, 0);
		widgetCodes[15] = 10;
		widgets[15].setSoftkey(5, 1);
		widgets[15].setSize(Utility.getScreenWidth(), Utility.getScreenHeight());

		widgets[20] = new Menu();
		widgets[20].init(1, 1, 3);
		widgets[20].setTitle(Utility.getText(16), null);
		widgets[20].setText(0, 1, Utility.getText(17), null, 0);
		widgetCodes[20] = 5;
		widgets[20].setSoftkey(2, 0);
		widgets[20].setSoftkey(7, 1);
		widgets[20].setSize(Utility.getScreenWidth(), Utility.getScreenHeight());

		widgets[21] = createTextBox(null, Utility.getText(95));
		widgets[21].setSoftkey(2, 0);
		widgets[21].setSoftkey(7, 1);

		widgets[9] = new Menu();
		widgets[9].init(1, 3, 3);
		widgets[9].setText(0, 1, Utility.getText(143), null, -1);
		widgets[9].setSoftkey(5, 1);
		widgetCodes[9] = 2;
		widgets[9].setSize(Utility.getScreenWidth(), Utility.getScreenHeight());

		widgets[24] = new Menu();
		widgets[24].init(1, 1, 3);
		widgets[24].setTitle(Utility.getText(10), null);
		widgets[24].setText(0, 1, Utility.getText(139), null, 0);
		widgetCodes[24] = 4;
		widgets[24].setSoftkey(2, 0);
		widgets[24].setSoftkey(7, 1);
		widgets[24].setSize(Utility.getScreenWidth(), Utility.getScreenHeight());

		widgets[25] = new Menu();
		widgets[25].init(1, 1, 3);
		widgets[25].setTitle(Utility.getText(10), null);
		widgets[25].setText(0, 1, Utility.getText(140), null, 0);
		widgetCodes[25] = 4;
		widgets[25].setSoftkey(2, 0);
		widgets[25].setSoftkey(7, 1);
		widgets[25].setSize(Utility.getScreenWidth(), Utility.getScreenHeight());

		updateSoundOption();
		Utility.clearCommands();
	}

	/**
	 * Adds the sound on/off option (command 106) to the given menu; the pause menu also gets the
	 * restart item when paused from play, and any other menu the reset item that opens widget 20.
	 */
	private static final void addSettingsMenu(Menu menu) {
		if (menu == null) {
			return;
		}
		Menu m = menu;
		String[] strs = { Utility.getText(40), Utility.getText(39) };
		m.addOption(3, Utility.getText(45), iconSprites[8], strs, null, 106);
		m.setOptionValue(Utility.getVolume() == 0 ? 0 : 1);
		if (widgets[4] == m && (previousState == 1001 || previousState == 1002)) {
			widgets[4].addItem(6, Utility.getText(9), iconSprites[12], 113);
		}
		if (widgets[4] != m) {
			m.addItem(6, Utility.getText(16), iconSprites[11], 20);
		}
	}

	/**
	 * Recreates the pause menu only once it first exists. A previousState of 0 is swapped for
	 * savedState, and resume and the main-menu item appear only when a non-menu state is known.
	 */
	public static final void rebuildMenu() {
		if (widgets != null && widgets[4] != null) {
			if (previousState == 0) {
				previousState = savedState;
			}
			widgets[4] = new Menu();
			widgetCodes[4] = 2;
			widgets[4].init(0, 8, 2);
			widgets[4].setSoftkey(0, 0);
			widgets[4].setSoftkey(13, 1);
			widgets[4].setTitle(Utility.getText(59), null);
			if (previousState != 0) {
				widgets[4].addItem(0, Utility.getText(6), iconSprites[1], 108);
				widgets[4].addItem(1, Utility.getText(42), iconSprites[16], 115);
			}
			addSettingsMenu(widgets[4]);
			widgets[4].setSize(Utility.getScreenWidth(), Utility.getScreenHeight());
			updateSoundOption();
			return;
		}
	}

	/**
	 * Replaces the image and widget tables with new ones, so every earlier widget is dropped;
	 * builds the language list (0) when there are several languages, and widget 1.
	 */
	private static final void buildIntroMenus() {
		images = new Image[4];
		Utility.setCommandFont(textPanels[1]);
		images[2] = AnimationPlayer.createImage(131114);
		widgets = new Menu[26];
		widgetCodes = new int[26];
		if (Utility.getLanguages().length > 1) {
			String[][] langs = Utility.getLanguages();
			widgets[0] = new Menu();
			widgets[0].init(0, langs.length, 3);
			widgets[0].setSoftkey(0, 0);
			for (int i = 0; i < langs.length; i++) {
				widgets[0].setText(i, 0, langs[i][0], null, 100);
			}
			widgets[0].setStyle(10);
			widgets[0].setFonts(textPanels[0], textPanels[1], textPanels[1]);
			widgets[0].setSize(Utility.getScreenWidth(), Utility.getScreenHeight());
		}

		widgets[1] = new Menu();
		widgets[1].init(1, 2, 3);
		widgets[1].setSoftkey(2, 0);
		widgets[1].setSoftkey(7, 1);
		widgets[1].setText(0, 1, null, new Image[] { images[2] }, -1);
		widgets[1].setText(1, 1, Utility.getText(47), null, -1);
		widgets[1].setStyle(1);
		widgets[1].setFonts(textPanels[0], textPanels[1], textPanels[1]);
		widgets[1].setSize(Utility.getScreenWidth(), Utility.getScreenHeight());
	}

	/**
	 * Drops every built cache slot (flag 2) but keeps those still waiting (1), and clears the map
	 * sprites, cursor and score icon so the next load rebuilds them.
	 */
	private static final void releaseSprites() {
		for (int i = 0; i < 149; i++) {
			if (loadFlags[i] != 0 && loadFlags[i] != 1) {
				loadFlags[i] = 0;
				spriteCache[i] = null;
			}
		}
		mapSprites = null;
		cursorSprite = null;
		LevelMap.scoreIcon = null;
	}

	/**
	 * Requests a phase with the sprites it needs: all flags end at 0, the phase's slots are marked
	 * 1 and counted, then loading state 1000 runs, or the phase starts directly when nothing is
	 * flagged, in which case its loading setup does not run. Duplicate marks are harmless.
	 */
	public static void enterState(int phase) {
		Sound.stop(false);
		releaseSprites();
		for (int i = 0; i < 149; i++) {
			if (loadFlags[i] != 2) {
				loadFlags[i] = 0;
			}
		}
		switch (phase) {
		case 3:
			loadFlags[116] = 1;
			loadFlags[117] = 1;
			loadFlags[118] = 1;
			loadFlags[119] = 1;
			loadFlags[120] = 1;
			loadFlags[121] = 1;
			loadFlags[122] = 1;
			loadFlags[123] = 1;
			loadFlags[124] = 1;
			break;
		case 8:
			loadFlags[147] = 1;
			break;
		case 13:
		case 20:
		case 22:
			introTimer = 0;
			loadFlags[72] = 1;
			loadFlags[73] = 1;
			loadFlags[50] = 1;
			loadFlags[78] = 1;
			loadFlags[33] = 1;
			loadFlags[148] = 1;
			loadFlags[27] = 1;
			loadFlags[78] = 1;
			loadFlags[33] = 1;
			loadFlags[81] = 1;
			loadFlags[82] = 1;
			loadFlags[84] = 1;
			loadFlags[85] = 1;
			loadFlags[89] = 1;
			loadFlags[83] = 1;
			loadFlags[86] = 1;
			loadFlags[90] = 1;
			loadFlags[12] = 1;
			loadFlags[87] = 1;
			loadFlags[88] = 1;
			loadFlags[136] = 1;
			loadFlags[137] = 1;
			loadFlags[138] = 1;
			loadFlags[139] = 1;
			loadFlags[91] = 1;
			loadFlags[92] = 1;
			loadFlags[93] = 1;
			loadFlags[94] = 1;
			loadFlags[53] = 1;
			loadFlags[52] = 1;
			loadFlags[51] = 1;
			loadFlags[55] = 1;
			loadFlags[54] = 1;
			loadFlags[95] = 1;
			break;
		case 1001:
			loadFlags[19] = 1;
			loadFlags[78] = 1;
			loadFlags[33] = 1;
			loadFlags[23] = 1;
			loadFlags[22] = 1;
			loadFlags[81] = 1;
			loadFlags[82] = 1;
			loadFlags[73] = 1;
			loadFlags[56] = 1;
			loadFlags[57] = 1;
			loadFlags[61] = 1;
			loadFlags[45] = 1;
			loadFlags[69] = 1;
			loadFlags[75] = 1;
			loadFlags[76] = 1;
			loadFlags[59] = 1;
			loadFlags[61] = 1;
			loadFlags[62] = 1;
			loadFlags[58] = 1;
			loadFlags[50] = 1;
			loadFlags[79] = 1;
			loadFlags[80] = 1;
			loadFlags[70] = 1;
			loadFlags[71] = 1;
			loadFlags[72] = 1;
			loadFlags[113] = 1;
			loadFlags[115] = 1;
			loadFlags[114] = 1;
			loadFlags[37] = 1;
			loadFlags[68] = 1;
			loadFlags[63] = 1;
			loadFlags[67] = 1;
			loadFlags[48] = 1;
			loadFlags[31] = 1;
			loadFlags[20] = 1;
			loadFlags[34] = 1;
			loadFlags[1] = 1;
			loadFlags[30] = 1;
			loadFlags[29] = 1;
			loadFlags[28] = 1;
			loadFlags[24] = 1;
			loadFlags[74] = 1;
			loadFlags[130] = 1;
			loadFlags[131] = 1;
			loadFlags[148] = 1;
			loadFlags[32] = 1;
			loadFlags[53] = 1;
			loadFlags[52] = 1;
			loadFlags[51] = 1;
			loadFlags[55] = 1;
			loadFlags[54] = 1;
			break;
		case 1002:
			loadFlags[4] = 1;
			loadFlags[3] = 1;
			loadFlags[7] = 1;
			loadFlags[6] = 1;
			loadFlags[10] = 1;
			loadFlags[9] = 1;
			loadFlags[38] = 1;
			loadFlags[146] = 1;
			loadFlags[39] = 1;
			loadFlags[40] = 1;
			loadFlags[41] = 1;
			loadFlags[42] = 1;
			loadFlags[43] = 1;
			loadFlags[44] = 1;
			loadFlags[2] = 1;
			loadFlags[45] = 1;
			loadFlags[77] = 1;
			loadFlags[46] = 1;
			loadFlags[47] = 1;
			loadFlags[35] = 1;
			loadFlags[36] = 1;
			loadFlags[49] = 1;
			loadFlags[67] = 1;
			loadFlags[60] = 1;
			loadFlags[78] = 1;
			loadFlags[148] = 1;
			loadFlags[26] = 1;
			loadFlags[19] = 1;
			loadFlags[32] = 1;
			loadFlags[79] = 1;
			loadFlags[80] = 1;
			loadFlags[65] = 1;
			loadFlags[34] = 1;
			loadFlags[64] = 1;
			loadFlags[66] = 1;
			loadFlags[13] = 1;
			loadFlags[14] = 1;
			loadFlags[15] = 1;
			loadFlags[16] = 1;
			loadFlags[17] = 1;
			loadFlags[48] = 1;
			loadFlags[63] = 1;
			loadFlags[22] = 1;
			loadFlags[30] = 1;
			loadFlags[29] = 1;
			loadFlags[28] = 1;
			loadFlags[68] = 1;
			loadFlags[25] = 1;
			loadFlags[21] = 1;
			// The play phase needs the sprite set for its level's theme.
			if (LevelMap.levels[currentLevel][5] == 0) {
				loadFlags[126] = 1;
				loadFlags[125] = 1;
			} else if (LevelMap.levels[currentLevel][5] == 1) {
				loadFlags[128] = 1;
				loadFlags[127] = 1;
			} else {
				loadFlags[129] = 1;
			}
			loadFlags[18] = 1;
			loadFlags[5] = 1;
			loadFlags[8] = 1;
			loadFlags[11] = 1;
			break;
		case 1004:
			loadFlags[95] = 1;
			loadFlags[109] = 1;
			loadFlags[111] = 1;
			loadFlags[110] = 1;
			loadFlags[112] = 1;
			loadFlags[140] = 1;
			loadFlags[141] = 1;
			loadFlags[143] = 1;
			loadFlags[142] = 1;
			loadFlags[145] = 1;
			loadFlags[144] = 1;
			loadFlags[127] = 1;
			loadFlags[128] = 1;
			loadFlags[101] = 1;
			loadFlags[102] = 1;
			loadFlags[103] = 1;
			loadFlags[104] = 1;
			loadFlags[105] = 1;
			loadFlags[106] = 1;
			loadFlags[107] = 1;
			loadFlags[108] = 1;
			loadFlags[97] = 1;
			loadFlags[98] = 1;
			loadFlags[99] = 1;
			loadFlags[100] = 1;
			loadFlags[96] = 1;
			loadFlags[78] = 1;
			loadFlags[33] = 1;
			loadFlags[27] = 1;
			break;
		default:
			break;
		}
		loadTotal = 0;
		for (int i = 0; i < 149; i++) {
			if (loadFlags[i] == 1) {
				loadTotal++;
			}
		}
		loadStepIndex = 0;
		loadedCount = 0;
		loadIndex = 0;
		loadingDone = false;
		loadPhase = phase;
		if (loadTotal == 0) {
			nextState = loadPhase;
			return;
		}
		nextState = 1000;
	}

	/**
	 * Section value for the level being loaded: column 2 for 1001 and 3 for 1002, using level 1
	 * when the current level is 0; -1 for other phases.
	 */
	public static int getLevelSection() {
		switch (loadPhase) {
		case 1001:
			if (currentLevel > 0) {
				return LevelMap.levels[currentLevel][2];
			}
			return LevelMap.levels[1][2];
		case 1002:
			if (currentLevel > 0) {
				return LevelMap.levels[currentLevel][3];
			}
			return LevelMap.levels[1][3];
		default:
			return -1;
		}
	}

	/**
	 * Two-row text box with the body in row 1, placed a quarter down the screen, half the screen
	 * high and 10 pixels narrower than it.
	 */
	public static Menu createTextBox(String title, String body) {
		Menu m = new Menu();
		m.init(1, 2, 1);
		m.setText(1, 1, body, null, -1);
		m.setStyle(2);
		m.setSoftkey(1, 0);
		m.setFonts(textPanels[0], textPanels[1], textPanels[1]);
		addLayout(m, screenHeight >> 2, screenWidth - 10, screenHeight >> 1);
		return m;
	}

	/**
	 * Replaces the message box text and re-lays it out at the box position; menuMode is left as it
	 * is.
	 */
	public static void showMessage(String text) {
		textForm.setTitle(text, null);
		textForm.setBounds(0, getMessageBoxY(), screenWidth, screenHeight);
		textForm.layout();
	}

	/**
	 * Starts the slide-in from its first step.
	 */
	public static final void openMenu() {
		menuScroll = 0;
		menuMode = 1;
	}

	/**
	 * Starts the slide-out from whatever menuScroll holds; at 0 the box is gone on the next
	 * update.
	 */
	public static final void closeMenuIfOpen() {
		if (menuMode == 1 || menuMode == 2) {
			menuMode = 3;
		}
	}

	/**
	 * Draws the message box unless menuMode is 0. a is the slide stage 0 to 255 (menuScroll/4 in
	 * modes 1 and 3, 255 in mode 2), and the text appears only at 255.
	 */
	public static final void drawMenu(Graphics g) {
		if (menuMode == 0) {
			return;
		}
		Menu m = textForm;
		int a = menuMode != 2 ? menuScroll >> 2 : 255;
		if (a != 0) {
			int mw = m.getWidth();
			int height = messageBoxHeight;
			int left = m.getX();
			int top = m.getY() - 10;
			LevelMap.frameSprite.setAnimation(0, 0, false);
			LevelMap.frameSprite.setFrame(0);
			FrameElement s = LevelMap.frameSprite.getCurrentFrame();
			int tileW = s.width;
			g.setClip(0, 0, screenWidth, screenHeight);
			int mx = 0;
			if (a != 255) {
				// slide in from the right, out to the left
				switch (menuMode) {
				case 1:
					// For example width 240 and menuScroll 512 give a 128, so the box sits at x
					// 120 while sliding in.
					mx = screenWidth - (screenWidth * a >> 8);
					break;
				case 3:
					mx = -screenWidth + (screenWidth * a >> 8);
					break;
				default:
					break;
				}
			}
			// In mode 2 a running menuScroll squashes the box to h/2 plus |menuScroll-128| times
			// h/256, smallest at 128, and hides the text until the pulse ends.
			if (menuMode == 2 && menuScroll != 0) {
				height = (height >> 1) + (Math.abs(menuScroll - 128) * height >> 8);
				a = 254;
			}
			g.setColor(16777215);
			g.fillRect(mx + left, top + 1, mw, height - 1);
			int right = left + mw;
			// Top and bottom edge tiles; the last tile is pulled back so it ends exactly at the
			// right edge.
			for (; left < right; left += tileW) {
				if (left + tileW > right) {
					left = right - tileW;
				}
				LevelMap.frameSprite.setFrame(0);
				LevelMap.frameSprite.draw(g, mx + left, top);
				LevelMap.frameSprite.setFrame(4);
				LevelMap.frameSprite.draw(g, mx + left, top + height);
			}
			if (a == 255) {
				g.setClip(0, 0, screenWidth, screenHeight);
				m.drawContent(g);
			}
		}
	}

	/**
	 * Top of the message box: above the command bar with a 10 pixel gap.
	 */
	private static int getMessageBoxY() {
		return screenHeight - Utility.getCommandBarHeight() - messageBoxHeight - 10;
	}

	/**
	 * Advances the message box: mode 1 reaches mode 2 after 1020 ms, a mode 2 pulse ends after 256
	 * ms, and mode 3 counts back to hidden.
	 */
	public static final void updateMenu(int elapsed) {
		switch (menuMode) {
		case 0:
			return;
		case 1:
			if ((menuScroll += elapsed) > 1020) {
				menuScroll = 0;
				menuMode = 2;
			}
			break;
		case 2:
			if (menuScroll != 0 && (menuScroll += elapsed) > 256) {
				menuScroll = 0;
			}
			break;
		case 3:
			if ((menuScroll -= elapsed) < 0) {
				menuScroll = 0;
				menuMode = 0;
			}
			break;
		default:
			break;
		}
		textForm.update(elapsed);
	}

	/**
	 * Opens the message box with the selected upgrade's description and resets the step timer;
	 * step 1 activates the list.
	 */
	private static final void enterSubState(int next) {
		openMenu();
		showMessage(Utility.getText(getUpgradeTextId(upgradeMenu.getSelected())));
		if (next == 3) {
			((Menu) null).activate();
		} else if (next == 1) {
			upgradeMenu.activate();
		}
		subStateTimer = 0;
		subState = (byte) next;
	}

	/**
	 * Sets the bit for the upgrade index, e.g. 5 gives 0x20, and counts the purchase; an unknown
	 * index is only counted.
	 */
	private static void addUnlock(int index) {
		switch (index) {
		case 0:
			unlockBits |= 1;
			break;
		case 1:
			unlockBits |= 2;
			break;
		case 2:
			unlockBits |= 4;
			break;
		case 3:
			unlockBits |= 8;
			break;
		case 4:
			unlockBits |= 0x10;
			break;
		case 5:
			unlockBits |= 0x20;
			break;
		case 6:
			unlockBits |= 0x40;
			break;
		case 7:
			unlockBits |= 0x80;
			break;
		case 8:
			unlockBits |= 0x100;
			break;
		default:
			break;
		}
		unlockCount++;
	}

	/**
	 * Description text for each upgrade; each id is one more than the label id used in the shop
	 * list.
	 */
	private static final int getUpgradeTextId(int index) {
		switch (index) {
		case 0:
			return 65;
		case 1:
			return 67;
		case 2:
			return 69;
		case 3:
			return 73;
		case 4:
			return 71;
		case 5:
			return 75;
		case 6:
			return 77;
		case 7:
			return 81;
		case 8:
			return 79;
		default:
			return 0;
		}
	}

	/**
	 * Star total and next goal in the HUD; while a hint runs they show only when hintTimer mod
	 * 2000 is above 1000, e.g. hidden at 500 and shown at 1500.
	 */
	private static void drawHud(Graphics g) {
		int goal = getStarGoal();
		// the score blinks while a hint timer runs
		if (hintTimer == -1 || hintTimer % 2000 > 1000) {
			LevelMap.drawScore(g, totalStars, goal, false, LevelMap.scoreIcon);
		}
	}

	/**
	 * Records a finished level: mode 0 rates a PlayController round by count and time, mode 1 a
	 * GameController round by hits, mode 2 marks the level 5 when any star is earned. Stars only
	 * rise, since previous is the rank already held.
	 */
	public static void finishLevel(int mode) {
		int previous;
		if ((previous = levelStars[currentLevel] - 1) < 0) {
			previous = 0;
		}
		byte starRank = 0;
		if (mode == 0) {
			// For example levelStars 3 holds rank 2; a new rank 3 adds 1 to totalStars and stores
			// 4.
			if ((starRank = LevelMap.rateStars(LevelMap.getCount(), LevelMap.totalCount, LevelMap.getTime())) > previous) {
				totalStars = totalStars - previous + starRank;
				levelStars[currentLevel] = (byte) (starRank + 1);
			}
			scoreDelta += starRank;
			int score;
			// Only a better score is kept; the sum over all levels goes to the high-score table
			// unless cheats were used.
			if ((score = LevelMap.getCount() * 5) > levelScores[currentLevel]) {
				levelScores[currentLevel] = score;
				int total = 0;
				for (int i = 0; i < levelScores.length; i++) {
					total += levelScores[i];
				}
				if (!cheatActivated) {
					highScores.submit(0, new int[] { total }, "");
				}
			}
		} else if (mode == 1) {
			if ((starRank = LevelMap.rateStars(LevelMap.getHitCount(), LevelMap.totalCount, LevelMap.getTargetCount())) > previous) {
				totalStars = totalStars - previous + starRank;
				levelStars[currentLevel] = (byte) (starRank + 1);
			}
			scoreDelta += starRank;
			int score;
			// For example base 100, 8 hits, 2 small, 1 medium, no large bonus and 3 remaining give
			// 100+40+20+15+0+30 = 205.
			if ((score = LevelMap.baseScore + LevelMap.getHitCount() * 5 + LevelMap.smallBonus * 10 + LevelMap.mediumBonus * 15
					+ LevelMap.largeBonus * 20 + GameController.remaining * 10) > levelScores[currentLevel]) {
				levelScores[currentLevel] = score;
				int total = 0;
				for (int i = 0; i < levelScores.length; i++) {
					total += levelScores[i];
				}
				if (!cheatActivated) {
					highScores.submit(0, new int[] { total }, "");
				}
			}
		} else if (mode == 2) {
			if ((starRank = LevelMap.rateStars(LevelMap.getHitCount(), LevelMap.totalCount, LevelMap.getTargetCount())) > 0) {
				levelStars[currentLevel] = 5;
			}
			int score;
			if ((score = LevelMap.baseScore + LevelMap.getHitCount() * 5 + LevelMap.smallBonus * 10 + LevelMap.mediumBonus * 15
					+ LevelMap.largeBonus * 20 + GameController.remaining * 10) > levelScores[currentLevel]) {
				levelScores[currentLevel] = score;
				int total = 0;
				for (int i = 0; i < levelScores.length; i++) {
					total += levelScores[i];
				}
				if (!cheatActivated) {
					highScores.submit(0, new int[] { total }, "");
				}
			}
		}
		hintTimer = -1;
		menuScroll = 0;
		menuMode = 0;
		// The shop opens when an upgrade is due, otherwise a hint is chosen and the map reloads.
		if (hasMoreUpgrades() && getStarGoal() <= totalStars) {
			enterState(20);
		} else {
			showHint(starRank);
			enterState(13);
		}
		if (cursorSprite != null) {
			cursorSprite.setAnimation(2, -1, false);
		}
		moveDir = -1;
		exitGame(true);
	}

	/**
	 * Shows at most one hint: the left-neighbour hint once when stars were earned and that
	 * neighbour is a type-2 level other than 39, else the first-level reminder, else once the
	 * star-goal hint with the stars still needed, which starts the blink.
	 */
	private static final void showHint(int stars) {
		if (!hintShown[27] && stars != 0 && LevelMap.levels[currentLevel][9] != 0
				&& LevelMap.levels[LevelMap.levels[currentLevel][9]][4] == 2 && LevelMap.levels[currentLevel][9] != 39) {
			showMessage(Utility.getText(110));
			openMenu();
			hintShown[27] = true;
			return;
		}
		if (levelStars[1] < 2) {
			if (currentLevel != 39) {
				showMessage(Utility.getText(100));
			} else {
				showMessage(Utility.getText(99));
			}
			openMenu();
			triedLevel = true;
			return;
		}
		if (!hintShown[12] && totalStars >= 1 && totalStars < 5) {
			// For example totalStars 3 and goal 5 show 2.
			showMessage(Utility.format(Utility.getText(101), new String[] { Integer.toString(getStarGoal() - totalStars) }));
			openMenu();
			hintShown[12] = true;
			hintTimer = 1;
		}
	}

	/**
	 * Builds a four-frame icon whose first three frames use idx and whose last uses an alternate
	 * id for three of the icons; -1 gives null.
	 */
	private static AnimationPlayer loadSprite(int idx) {
		if (idx != -1) {
			int sprIdx = idx;
			if (idx == 131102) {
				sprIdx = 131085;
			} else if (idx == 131147) {
				sprIdx = 131148;
			} else if (idx == 131133) {
				sprIdx = 131090;
			}
			return new AnimationPlayer(AnimationPlayer.loadFrames(new int[] { idx, idx, idx, sprIdx }), false);
		}
		return null;
	}

	/**
	 * Wipe in one colour, progress 0 covering all and 256 almost nothing. The default draws
	 * 5-pixel rows from the left, each width minus progress times (width plus sine wobble)/256;
	 * pattern 1 (type 3) draws 4-pixel columns whose top drops as progress grows. Types 1, 2 and 4
	 * only change step, amplitude and wobble start.
	 */
	public static final void drawBackground(Graphics g, int progress, int bgType) {
		int pattern = 0;
		int wave = 0;
		int amplitude = 20;
		int step = 3;
		if (bgType == 1) {
			step = 2;
			amplitude = 40;
			wave = 256;
		} else if (bgType == 2) {
			step = 10;
			amplitude = 10;
			wave = 24;
		} else if (bgType == 3) {
			wave = 43;
			pattern = 1;
		} else if (bgType == 4) {
			step = 2;
			amplitude = 14;
			wave = 18;
		}
		int w = screenWidth;
		int h = screenHeight;
		g.setColor(5226992);
		switch (pattern) {
		case 1:
			for (int x = 0; x < screenWidth; x += 4) {
				wave++;
				int top = progress * (h + (LevelMap.sin(wave) * 60 >> 10)) >> 8;
				g.fillRect(x, top, 4, h - top);
			}
			break;
		default:
			for (int y = 0; y < screenHeight; y += 5) {
				wave += step;
				g.fillRect(0, y, w - (progress * (w + (LevelMap.sin(wave) * amplitude >> 10)) >> 8), 5);
			}
			break;
		}
	}

	/**
	 * Command bar for the map: skip only in the intro, otherwise pause, plus play when the cursor
	 * is idle on a playable level.
	 */
	private static final void setMapCommands() {
		Utility.clearCommands();
		if (state == 22) {
			Utility.addCommand(14, 0);
			return;
		}
		Utility.addCommand(9, 0);
		if (moveDir == -1 && currentLevel < 39 && LevelMap.levels[currentLevel][4] > 0) {
			Utility.addCommand(205, 0);
		}
	}

	/**
	 * Moves the cursor one link: 0 uses column 9, 1 column 7, 2 column 6, 3 column 8. A move is
	 * allowed while idle when the link exists and either end has stars 2 or more, so the cursor
	 * can leave a finished level or step back onto one. 4 plays the level.
	 */
	private static final void moveCursor(int dir) {
		switch (dir) {
		case 0:
			if (moveDir == -1 && LevelMap.levels[currentLevel][9] > 0 && (levelStars[currentLevel] >= 2
					|| levelStars[currentLevel] < 2 && levelStars[LevelMap.levels[currentLevel][9]] >= 2)) {
				// The cursor starts from the old level, and setCameraTarget makes the new level
				// its target.
				mapX = LevelMap.levels[currentLevel][0] << 16;
				mapY = LevelMap.levels[currentLevel][1] << 16;
				currentLevel = LevelMap.levels[currentLevel][9];
				cursorSprite.setAnimation(1, -1, false);
				moveDir = 3;
				setMapCommands();
				setCameraTarget(1024);
				// After the first-level reminder, moving left or right swaps in the matching text.
				if (menuMode != 0 && triedLevel) {
					showMessage(Utility.getText(99));
					return;
				}
			}
			break;
		case 1:
			if (moveDir == -1 && LevelMap.levels[currentLevel][7] > 0 && (levelStars[currentLevel] >= 2
					|| levelStars[currentLevel] < 2 && levelStars[LevelMap.levels[currentLevel][7]] >= 2)) {
				mapX = LevelMap.levels[currentLevel][0] << 16;
				mapY = LevelMap.levels[currentLevel][1] << 16;
				currentLevel = LevelMap.levels[currentLevel][7];
				cursorSprite.setAnimation(0, -1, false);
				moveDir = 1;
				setMapCommands();
				setCameraTarget(1024);
				if (menuMode != 0 && triedLevel) {
					showMessage(Utility.getText(100));
					return;
				}
			}
			break;
		case 2:
			if (moveDir == -1 && LevelMap.levels[currentLevel][6] > 0 && (levelStars[currentLevel] >= 2
					|| levelStars[currentLevel] < 2 && levelStars[LevelMap.levels[currentLevel][6]] >= 2)) {
				mapX = LevelMap.levels[currentLevel][0] << 16;
				mapY = LevelMap.levels[currentLevel][1] << 16;
				currentLevel = LevelMap.levels[currentLevel][6];
				cursorSprite.setAnimation(0, -1, false);
				moveDir = 0;
				setMapCommands();
				setCameraTarget(1024);
				return;
			}
			break;
		case 3:
			if (moveDir == -1 && LevelMap.levels[currentLevel][8] > 0 && (levelStars[currentLevel] >= 2
					|| levelStars[currentLevel] < 2 && levelStars[LevelMap.levels[currentLevel][8]] >= 2)) {
				mapX = LevelMap.levels[currentLevel][0] << 16;
				mapY = LevelMap.levels[currentLevel][1] << 16;
				currentLevel = LevelMap.levels[currentLevel][8];
				cursorSprite.setAnimation(1, -1, false);
				moveDir = 2;
				setMapCommands();
				setCameraTarget(1024);
				return;
			}
			break;
		case 4:
			// Same test as command 205: the replay prompt for rated levels, otherwise loading play
			// state 1001.
			if (moveDir == -1 && currentLevel < 39 && LevelMap.levels[currentLevel][4] > 0) {
				menuMode = 0;
				menuScroll = 0;
				triedLevel = false;
				if (levelStars[currentLevel] >= 2) {
					nextState = 21;
					return;
				}
				enterState(1001);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Every menu placed here gets a 5 pixel left margin.
	 */
	public static void addLayout(Menu menu, int top, int width, int height) {
		menu.setBounds(5, top, width, height);
	}
}
