/*
 * Runs the level setup in numbered steps, resets the player between tries, decides when a level is
 * finished, and draws the player and the tries/progress HUD. All state is static and shared with
 * LevelMap and DCTuxedo, so the order of calls matters. loadStep must be fed steps 0 to 12 in
 * order, because later steps use what earlier ones build: step 4 creates the player that endFlight
 * moves in step 8, and step 5 fills the sprites that drawPlayer and drawHud read. The field phase
 * carries the level state between isComplete, endFlight and the caller.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class GameController
{

    /**
     * True when i and j share at least one set bit; with a single-bit mask j this tests that bit,
     * e.g. hasFlag(0x30, 16) is true and hasFlag(0x30, 8) is false.
     */
    public static final boolean hasFlag(int i, int j)
    {
        boolean flag = false;
        if((i & j) != 0)
            flag = true;
        return flag;
    }

    // Runs one step of the level setup; returns true once the last step is reached.
    public static boolean loadStep(int i)
    {
        // Stays false for every step but 12, including step 3 and any value above 12, which have
        // no branch and do nothing.
        boolean flag = false;
        if(i == 0)
        {
            // The 32-entry path buffer is allocated only on the first load and reused by later
            // levels.
            if(LevelMap.pathNodes == null)
                LevelMap.pathNodes = new short[32];
            LevelMap.initMap();
            // The selection starts at the map's right edge, e.g. mapWidth 480 and screenWidth 240
            // give selectX 240.
            selectX = LevelMap.mapWidth - DCTuxedo.screenWidth;
            selectY = 0;
        } else
        if(i == 1)
            LevelMap.loadTiles();
        else
        if(i == 2)
            try
            {
                // Any exception from opening or reading the map is swallowed, so the step sequence
                // goes on to the next step.
                DataInputStream datainputstream = Utility.openResource(65538);
                LevelMap.loadMap(datainputstream, DCTuxedo.getLevelSection(), false, 2);
                Utility.closeResource();
            }
            catch(Exception exception) { }
        else
        if(i == 4)
        {
            LevelMap.player = null;
            // The frame order fixes the animation indices that endFlight later selects with
            // setAnimation(0, ...) and setAnimation(1, ...).
            LevelMap.player = new AnimationPlayer(new Frame[] {
                DCTuxedo.spriteCache[39][0], DCTuxedo.spriteCache[40][0], DCTuxedo.spriteCache[41][0], DCTuxedo.spriteCache[42][0], DCTuxedo.spriteCache[43][0], DCTuxedo.spriteCache[44][0], DCTuxedo.spriteCache[45][0], DCTuxedo.spriteCache[77][0], DCTuxedo.spriteCache[46][0], DCTuxedo.spriteCache[47][0]
            }, false);
        } else
        if(i == 5)
        {
            // Only slots 2, 3, 5, 8 and 9 are filled; drawHud reads 2 and 3 and drawPlayer reads 8
            // and 9, and the other slots stay null.
            sprites = new AnimationPlayer[12];
            LevelMap.targetAnim = new AnimationPlayer(DCTuxedo.spriteCache[34], false);
            sprites[2] = new AnimationPlayer(DCTuxedo.spriteCache[79], false);
            sprites[3] = new AnimationPlayer(DCTuxedo.spriteCache[80], false);
            sprites[5] = new AnimationPlayer(DCTuxedo.spriteCache[148], false);
            LevelMap.pulseAnim = new AnimationPlayer(DCTuxedo.spriteCache[32], false);
            LevelMap.pulseAnim.advanceNoWrap(10000);
            LevelMap.pulseAnim.update(1);
            LevelMap.counterAnim = new AnimationPlayer(DCTuxedo.spriteCache[26], false);
            LevelMap.sparkAnim = new AnimationPlayer(DCTuxedo.spriteCache[19], false);
            // The goal and pointer animations are built only when absent, so they persist across
            // level loads.
            if(LevelMap.goalAnim == null)
                LevelMap.goalAnim = new AnimationPlayer(DCTuxedo.spriteCache[78], false);
            if(LevelMap.pointerAnim == null)
                LevelMap.pointerAnim = new AnimationPlayer(DCTuxedo.spriteCache[33], false);
            sprites[8] = new AnimationPlayer(DCTuxedo.spriteCache[36], false);
            sprites[9] = new AnimationPlayer(DCTuxedo.spriteCache[35], false);
        } else
        if(i == 6)
            LevelMap.initObjects();
        else
        if(i == 7)
        {
            // Column 5 of the current level's row is the level kind; kind 2 switches on the
            // alternate mode before the kind is applied in step 8.
            if(LevelMap.levels[DCTuxedo.currentLevel][5] == 2)
                LevelMap.setupAlternateMode();
        } else
        if(i == 8)
        {
            // Multiplication binds before the shift, so spawnX 10 gives 120 << 9 = 61440.
            LevelMap.spawnPosX = LevelMap.spawnX * 12 << 9;
            LevelMap.spawnPosY = LevelMap.spawnY * 12 << 9;
            LevelMap.applyLevelKind(LevelMap.levels[DCTuxedo.currentLevel][5]);
            // Passing true puts the player in place for the first try and takes one from
            // remaining.
            endFlight(true);
            LevelMap.startLevel();
        } else
        if(i == 9)
        {
            // The zoom duration grows with distance, e.g. distance 200 and spawnX 10 give
            // 200*1000/40 = 5000; spawnX must be nonzero.
            int j = LevelMap.distanceTo(selectX, selectY) * 1000 / (LevelMap.spawnX << 2);
            LevelMap.scrollX = selectX;
            LevelMap.scrollY = selectY;
            zoomOut(j);
            messageLocked = false;
        } else
        if(i == 10)
        {
            // Clears message state before queueing hints; the first showMessage call displays, and
            // each later one overwrites pendingMessage, so only the last queued hint is kept.
            holdMessage = false;
            pendingMessage = null;
            messageShown = false;
            if(!DCTuxedo.hintShown[2])
            {
                DCTuxedo.hintShown[2] = true;
                showMessage(Utility.getText(96));
            }
            if(!DCTuxedo.hintShown[29] && DCTuxedo.timedMode)
            {
                DCTuxedo.hintShown[29] = true;
                showMessage(Utility.getText(112));
            }
            if(!DCTuxedo.hintShown[31] && LevelMap.bonusCollected)
            {
                DCTuxedo.hintShown[31] = true;
                showMessage(Utility.getText(109));
            }
            if(!DCTuxedo.hintShown[16] && hasFlag(DCTuxedo.unlockBits, 16))
            {
                DCTuxedo.hintShown[16] = true;
                showMessage(Utility.getText(105));
            }
            if(!DCTuxedo.hintShown[17] && hasFlag(DCTuxedo.unlockBits, 8))
            {
                DCTuxedo.hintShown[17] = true;
                showMessage(Utility.getText(106));
            }
            if(!DCTuxedo.hintShown[18] && hasFlag(DCTuxedo.unlockBits, 1))
            {
                DCTuxedo.hintShown[18] = true;
                showMessage(Utility.getText(107));
            }
            if(!DCTuxedo.hintShown[19] && hasFlag(DCTuxedo.unlockBits, 64))
            {
                DCTuxedo.hintShown[19] = true;
                showMessage(Utility.getText(108));
            }
            if(!DCTuxedo.hintShown[9] && hasFlag(DCTuxedo.unlockBits, 32))
            {
                DCTuxedo.hintShown[9] = true;
                // messageShown must be checked before showMessage sets it: with nothing shown yet
                // the message locks, otherwise it is held behind the one on screen.
                if(!messageShown)
                    messageLocked = true;
                else
                    holdMessage = true;
                showMessage(Utility.getText(98));
            }
            phase = 0;
            DCTuxedo.introTimer = 0;
        } else
        if(i == 11)
        {
            LevelMap.stepCounter = 0;
            // The counter starts from startCount, but a level already earning two or more stars
            // shows the real hit count.
            shownHits = LevelMap.startCount;
            if(DCTuxedo.levelStars[DCTuxedo.currentLevel] >= 2)
                shownHits = LevelMap.getHitCount();
        } else
        if(i == 12)
            flag = true;
        return flag;
    }

    static boolean isZooming()
    {
        return LevelMap.scrolling;
    }

    /**
     * Only the first message opens the menu; while it is up, each new message replaces the pending
     * one.
     */
    private static void showMessage(String s)
    {
        if(!messageShown)
        {
            DCTuxedo.showMessage(s);
            DCTuxedo.openMenu();
            messageShown = true;
        } else
        {
            pendingMessage = s;
        }
    }

    /**
     * startX and startY are 16.16 fixed point, so >> 16 gives pixels; the view offset is an eighth
     * of the screen, e.g. 240 wide gives 30, and the camera scrolls so the start sits that far
     * from the top-left.
     */
    static final void zoomOut(int duration)
    {
        int fromX = LevelMap.startX >> 16;
        int fromY = LevelMap.startY >> 16;
        LevelMap.viewX = DCTuxedo.screenWidth >> 3;
        LevelMap.viewY = DCTuxedo.screenHeight >> 3;
        LevelMap.scrollTo(fromX - LevelMap.viewX, fromY - LevelMap.viewY, duration);
    }

    /**
     * Calls isComplete first, which may set phase. With no tries left, flag true and phase 1, it
     * moves to phase 2 and only repositions the player; otherwise it fully resets motion, timers
     * and hit points, and decrements remaining when flag is true.
     */
    public static void endFlight(boolean flag)
    {
        isComplete();
        if(remaining <= 0 && flag && phase == 1)
        {
            tallyCombo();
            phase = 2;
            LevelMap.player.x = LevelMap.startX - (LevelMap.spawnX >> 15);
            LevelMap.player.y = LevelMap.startY;
            return;
        }
        actionPressed = false;
        if(!DCTuxedo.startInFlight)
        {
            LevelMap.flightState = 0;
            LevelMap.player.setAnimation(0, -1, false);
        } else
        {
            LevelMap.flightState = 1;
            LevelMap.player.setAnimation(1, 1, false);
        }
        LevelMap.player.x = LevelMap.startX - (LevelMap.spawnX >> 15);
        LevelMap.player.y = LevelMap.startY;
        LevelMap.velocityX = LevelMap.headings[0];
        LevelMap.velocityY = 0;
        LevelMap.moveX = 0;
        LevelMap.moveY = 0;
        LevelMap.normalX = 0;
        LevelMap.normalY = 0;
        LevelMap.airTime = 0;
        LevelMap.flightTimer = 0;
        LevelMap.bounceCount = 0;
        LevelMap.boostCount = 1;
        LevelMap.hitIndex = -1;
        LevelMap.stepIndex = 0;
        stallTimer = 500;
        effectTimer = 0;
        shieldTimer = 0;
        LevelMap.hitPoints = 1;
        // Unlock bit 256 gives the player a second hit point.
        if(hasFlag(DCTuxedo.unlockBits, 256))
            LevelMap.hitPoints = 2;
        tallyCombo();
        if(flag)
            remaining--;
        int i = LevelMap.maxTries;
        if(hasFlag(DCTuxedo.unlockBits, 16))
        {
            // Reads the try flags in order of tries, e.g. maxTries 3 and remaining 2 after the
            // first decrement give index 0; remaining must stay below maxTries.
            LevelMap.bonusActive = LevelMap.tryFlags[i - (remaining + 1)];
            LevelMap.bonusLevel = LevelMap.tryFlags[i - (remaining + 1)] ? 1 : 0;
        } else
        {
            LevelMap.bonusActive = false;
            LevelMap.bonusLevel = 0;
        }
    }

    /**
     * Clamps comboCount to 4, then counts 2 as a small, 3 as a medium and 4 or more as a large
     * bonus, e.g. 6 becomes 4 and adds a large one; 0 and 1 add nothing. Zeroing it afterwards
     * keeps repeated calls from counting twice.
     */
    private static final void tallyCombo()
    {
        switch(LevelMap.comboCount = Math.min(LevelMap.comboCount, 4))
        {
        case 2:
            LevelMap.smallBonus++;
            break;

        case 3:
            LevelMap.mediumBonus++;
            break;

        case 4:
            LevelMap.largeBonus++;
            break;
        }
        LevelMap.comboCount = 0;
    }

    /**
     * The player normally sits at the fixed view offset; at the left or top map edge it uses its
     * world pixel position, and at the right or bottom edge its position less the scroll. Flight
     * state 3 hides it, and state 4 adds the angle indicator.
     */
    static void drawPlayer(Graphics graphics)
    {
        int i = LevelMap.viewX;
        int j = LevelMap.viewY;
        if(LevelMap.scrollX == 0)
            i = LevelMap.player.x >> 16;
        if(LevelMap.scrollY == 0)
            j = LevelMap.player.y >> 16;
        if(LevelMap.scrollX + DCTuxedo.screenWidth - LevelMap.mapWidth == 0)
            i = (LevelMap.player.x >> 16) - LevelMap.scrollX;
        if(LevelMap.scrollY + DCTuxedo.screenHeight - LevelMap.mapHeight == 0)
            j = (LevelMap.player.y >> 16) - LevelMap.scrollY;
        if(LevelMap.flightState != 3)
            LevelMap.player.draw(graphics, i, j);
        if(LevelMap.flightState == 4)
        {
            // The top 16 bits of angle are in 256ths of a turn; e.g. 64 gives 90 degrees, plus 90
            // is 180, 360 minus that is 180, and 180/11 selects frame 16, clamped to 0..31.
            int k = 360 - Math.abs((((angle >> 16) * 360 >> 8) + 90) % 360);
            if((k /= 11) < 0)
                k = 0;
            if(k > 31)
                k = 31;
            sprites[9].setFrame(k);
            sprites[9].draw(graphics, i, j);
            sprites[8].draw(graphics, i, j);
        }
    }

    public static final boolean isComplete()
    {
        // When every target is hit it tallies the combo; timed mode enters phase 5 and scrolls
        // over 3500 to center the target, otherwise phase 2.
        if(LevelMap.getHitCount() == LevelMap.getTargetCount())
        {
            tallyCombo();
            if(DCTuxedo.timedMode)
            {
                timer = 0;
                phase = 5;
                int i = LevelMap.target.x;
                int j = LevelMap.target.y;
                LevelMap.scrollTo(i - (DCTuxedo.screenWidth >> 1), j - (DCTuxedo.screenHeight >> 1), 3500);
            } else
            {
                phase = 2;
            }
            return true;
        } else
        {
            return false;
        }
    }

    public static final void drawHud(Graphics graphics)
    {
        int j = remaining;
        int k = (LevelMap.startX >> 16) - LevelMap.scrollX + 15;
        int l = (LevelMap.startY >> 16) - LevelMap.scrollY + 19;
        sprites[2].draw(graphics, k, l);
        k += 8;
        l += 8;
        // The tens digit is drawn only from 10 up; the ones digit is always drawn.
        if(j >= 10)
        {
            sprites[3].setFrame(j / 10);
            sprites[3].draw(graphics, k, l);
        }
        k += sprites[3].getOffsetY() + 8;
        sprites[3].setFrame(j % 10);
        sprites[3].draw(graphics, k, l);
        if(DCTuxedo.timedMode)
        {
            int i1 = LevelMap.meterValue;
            int j1 = LevelMap.meterMax;
            int k1 = (DCTuxedo.screenHeight >> 1) - 2 - Utility.getHudMargin();
            int l1 = (DCTuxedo.screenHeight >> 1) - Utility.getHudMargin();
            // i2 is the empty top part of the meter, so the filled height k1 - i2 equals
            // k1*meterValue/meterMax; meterMax must be nonzero.
            int i2 = k1 * (j1 - i1) / j1;
            int j2 = DCTuxedo.screenWidth - 4 - 6;
            int k2 = DCTuxedo.screenHeight - 4 - l1 - Utility.getHudMargin();
            // The fill colour moves from (249, 209, 0) when empty to (219, 98, 37) when full.
            int l2 = 249 + i1 * -30 / j1;
            int i3 = 209 + i1 * -111 / j1;
            int j3 = i1 * 37 / j1;
            graphics.setColor(0x542f1e);
            graphics.fillRect(j2, k2, 6, l1);
            graphics.setColor(0x311100);
            graphics.fillRect(j2 + 1, k2 + 1, 4, l1 - 2);
            graphics.setColor(l2, i3, j3);
            graphics.fillRect(j2 + 1, k2 + 1 + i2, 4, k1 - i2);
        } else
        {
            LevelMap.drawCounter(graphics, LevelMap.getTargetCount(), shownHits, true, LevelMap.counterAnim);
        }
    }

    private static AnimationPlayer sprites[];
    public static int timer = 0;
    static int shieldTimer = 0;
    static int angle = 0;
    /**
     * Tries left; endFlight(true) decrements it and drawHud shows it.
     */
    public static int remaining = 0;
    private static int shownHits = 0;
    public static boolean actionPressed;
    public static int effectTimer;
    public static int stallTimer;
    public static boolean impactShown;
    public static int selectX = 0;
    public static int selectY = 0;
    public static boolean messageLocked;
    public static boolean holdMessage;
    public static String pendingMessage;
    private static boolean messageShown;
    /**
     * 0 during play setup, 2 when finished, 5 while the timed-mode end scroll runs; endFlight
     * checks for 1.
     */
    public static int phase = 0;

}
