import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class GameController
{

    public static final boolean hasFlag(int i, int j)
    {
        boolean flag = false;
        if((i & j) != 0)
            flag = true;
        return flag;
    }

    // Runs one step of the level setup; returns true once the last step is reached.
    public static boolean handleAction(int i)
    {
        boolean flag = false;
        if(i == 0)
        {
            if(LevelMap.pathNodes == null)
                LevelMap.pathNodes = new short[32];
            LevelMap.initMap();
            selectX = LevelMap.mapPixelWidth - DCTuxedo.screenWidth;
            selectY = 0;
        } else
        if(i == 1)
            LevelMap.loadTiles();
        else
        if(i == 2)
            try
            {
                DataInputStream datainputstream = Utility.openResource(65538);
                LevelMap.readLevel(datainputstream, DCTuxedo.getRemaining(), false, 2);
                Utility.closeResource();
            }
            catch(Exception exception) { }
        else
        if(i == 4)
        {
            LevelMap.player = null;
            LevelMap.player = new AnimationPlayer(new Frame[] {
                LevelMap.frames[39][0], LevelMap.frames[40][0], LevelMap.frames[41][0], LevelMap.frames[42][0], LevelMap.frames[43][0], LevelMap.frames[44][0], LevelMap.frames[45][0], LevelMap.frames[77][0], LevelMap.frames[46][0], LevelMap.frames[47][0]
            }, false);
        } else
        if(i == 5)
        {
            _sprites = new AnimationPlayer[12];
            LevelMap.targetAnim = new AnimationPlayer(LevelMap.frames[34], false);
            _sprites[2] = new AnimationPlayer(LevelMap.frames[79], false);
            _sprites[3] = new AnimationPlayer(LevelMap.frames[80], false);
            _sprites[5] = new AnimationPlayer(LevelMap.frames[148], false);
            LevelMap.pulseAnim = new AnimationPlayer(LevelMap.frames[32], false);
            LevelMap.pulseAnim.advanceNoWrap(10000);
            LevelMap.pulseAnim.advance(1);
            LevelMap.counterAnim = new AnimationPlayer(LevelMap.frames[26], false);
            LevelMap.sparkAnim = new AnimationPlayer(LevelMap.frames[19], false);
            if(LevelMap.goalAnim == null)
                LevelMap.goalAnim = new AnimationPlayer(LevelMap.frames[78], false);
            if(LevelMap.pointerAnim == null)
                LevelMap.pointerAnim = new AnimationPlayer(LevelMap.frames[33], false);
            _sprites[8] = new AnimationPlayer(LevelMap.frames[36], false);
            _sprites[9] = new AnimationPlayer(LevelMap.frames[35], false);
        } else
        if(i == 6)
            LevelMap.initObjects();
        else
        if(i == 7)
        {
            if(LevelMap.levelInfo[DCTuxedo.currentLevel][5] == 2)
                LevelMap.setupAlternateMode();
        } else
        if(i == 8)
        {
            LevelMap.spawnPosX = LevelMap.spawnX * 12 << 9;
            LevelMap.spawnPosY = LevelMap.spawnY * 12 << 9;
            LevelMap.applyLevelKind(LevelMap.levelInfo[DCTuxedo.currentLevel][5]);
            resetLevel(true);
            LevelMap.startLevel();
        } else
        if(i == 9)
        {
            int j = LevelMap.distanceTo(selectX, selectY) * 1000 / (LevelMap.spawnX << 2);
            LevelMap.cameraX = selectX;
            LevelMap.cameraY = selectY;
            aimAt(j);
            showPrompt = false;
        } else
        if(i == 10)
        {
            promptQueued = false;
            pendingMessage = null;
            messageShown = false;
            if(!DCTuxedo.unlockFlags[2])
            {
                DCTuxedo.unlockFlags[2] = true;
                showMessage(Utility.getText(96));
            }
            if(!DCTuxedo.unlockFlags[29] && DCTuxedo.timedMode)
            {
                DCTuxedo.unlockFlags[29] = true;
                showMessage(Utility.getText(112));
            }
            if(!DCTuxedo.unlockFlags[31] && LevelMap.bonusCollected)
            {
                DCTuxedo.unlockFlags[31] = true;
                showMessage(Utility.getText(109));
            }
            if(!DCTuxedo.unlockFlags[16] && hasFlag(DCTuxedo.unlockBits, 16))
            {
                DCTuxedo.unlockFlags[16] = true;
                showMessage(Utility.getText(105));
            }
            if(!DCTuxedo.unlockFlags[17] && hasFlag(DCTuxedo.unlockBits, 8))
            {
                DCTuxedo.unlockFlags[17] = true;
                showMessage(Utility.getText(106));
            }
            if(!DCTuxedo.unlockFlags[18] && hasFlag(DCTuxedo.unlockBits, 1))
            {
                DCTuxedo.unlockFlags[18] = true;
                showMessage(Utility.getText(107));
            }
            if(!DCTuxedo.unlockFlags[19] && hasFlag(DCTuxedo.unlockBits, 64))
            {
                DCTuxedo.unlockFlags[19] = true;
                showMessage(Utility.getText(108));
            }
            if(!DCTuxedo.unlockFlags[9] && hasFlag(DCTuxedo.unlockBits, 32))
            {
                DCTuxedo.unlockFlags[9] = true;
                if(!messageShown)
                    showPrompt = true;
                else
                    promptQueued = true;
                showMessage(Utility.getText(98));
            }
            state = 0;
            DCTuxedo.introTimer = 0;
        } else
        if(i == 11)
        {
            LevelMap.stepCounter = 0;
            _savedLevel = LevelMap.startCount;
            if(DCTuxedo.levelStars[DCTuxedo.currentLevel] >= 2)
                _savedLevel = LevelMap.getCollected();
        } else
        if(i == 12)
            flag = true;
        return flag;
    }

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

    static final void aimAt(int duration)
    {
        int fromX = LevelMap.posX >> 16;
        int fromY = LevelMap.posY >> 16;
        LevelMap.viewX = DCTuxedo.screenWidth >> 3;
        LevelMap.viewY = DCTuxedo.screenHeight >> 3;
        LevelMap.scrollTo(fromX - LevelMap.viewX, fromY - LevelMap.viewY, duration);
    }

    public static void resetLevel(boolean flag)
    {
        isComplete();
        if(_lifeCount <= 0 && flag && state == 1)
        {
            tallyCombo();
            state = 2;
            LevelMap.player.originX = LevelMap.posX - (LevelMap.spawnX >> 15);
            LevelMap.player.originY = LevelMap.posY;
            return;
        }
        _redrawNeeded = false;
        if(!DCTuxedo.flipped)
        {
            LevelMap.playerState = 0;
            LevelMap.player.setSequence(0, -1, false);
        } else
        {
            LevelMap.playerState = 1;
            LevelMap.player.setSequence(1, 1, false);
        }
        LevelMap.player.originX = LevelMap.posX - (LevelMap.spawnX >> 15);
        LevelMap.player.originY = LevelMap.posY;
        LevelMap.heading = LevelMap.headings[0];
        LevelMap.speed = 0;
        LevelMap.accelX = 0;
        LevelMap.accelY = 0;
        LevelMap.pushX = 0;
        LevelMap.pushY = 0;
        LevelMap.spinTicks = 0;
        LevelMap.jumpTicks = 0;
        LevelMap.fallTicks = 0;
        LevelMap.hitTicks = 0;
        LevelMap.targetIndex = -1;
        LevelMap.stepIndex = 0;
        _delayMs = 500;
        _phase = 0;
        _tickCount = 0;
        LevelMap.hitPoints = 1;
        if(hasFlag(DCTuxedo.unlockBits, 256))
            LevelMap.hitPoints = 2;
        tallyCombo();
        if(flag)
            _lifeCount--;
        int i = LevelMap.maxTries;
        if(hasFlag(DCTuxedo.unlockBits, 16))
        {
            LevelMap.bonusActive = LevelMap.tryFlags[i - (_lifeCount + 1)];
            LevelMap.bonusLevel = LevelMap.tryFlags[i - (_lifeCount + 1)] ? 1 : 0;
        } else
        {
            LevelMap.bonusActive = false;
            LevelMap.bonusLevel = 0;
        }
    }

    private static final void tallyCombo()
    {
        switch(LevelMap.comboCount = Math.min(LevelMap.comboCount, 4))
        {
        case 2:
            LevelMap.doubleCombos++;
            break;

        case 3:
            LevelMap.tripleCombos++;
            break;

        case 4:
            LevelMap.quadCombos++;
            break;
        }
        LevelMap.comboCount = 0;
    }

    static void paint(Graphics graphics)
    {
        int i = LevelMap.viewX;
        int j = LevelMap.viewY;
        if(LevelMap.cameraX == 0)
            i = LevelMap.player.originX >> 16;
        if(LevelMap.cameraY == 0)
            j = LevelMap.player.originY >> 16;
        if(LevelMap.cameraX + DCTuxedo.screenWidth - LevelMap.mapPixelWidth == 0)
            i = (LevelMap.player.originX >> 16) - LevelMap.cameraX;
        if(LevelMap.cameraY + DCTuxedo.screenHeight - LevelMap.mapPixelHeight == 0)
            j = (LevelMap.player.originY >> 16) - LevelMap.cameraY;
        if(LevelMap.playerState != 3)
            LevelMap.player.paint(graphics, i, j);
        if(LevelMap.playerState == 4)
        {
            int k = 360 - Math.abs((((_rotation >> 16) * 360 >> 8) + 90) % 360);
            if((k /= 11) < 0)
                k = 0;
            if(k > 31)
                k = 31;
            _sprites[9].setFrame(k);
            _sprites[9].paint(graphics, i, j);
            _sprites[8].paint(graphics, i, j);
        }
    }

    public static final boolean isComplete()
    {
        if(LevelMap.getCollected() == LevelMap.getTotal())
        {
            tallyCombo();
            if(DCTuxedo.timedMode)
            {
                _idleTicks = 0;
                state = 5;
                int i = LevelMap.goal.centerX;
                int j = LevelMap.goal.centerY;
                LevelMap.scrollTo(i - (DCTuxedo.screenWidth >> 1), j - (DCTuxedo.screenHeight >> 1), 3500);
            } else
            {
                state = 2;
            }
            return true;
        } else
        {
            return false;
        }
    }

    public static final void paintHud(Graphics graphics)
    {
        int j = _lifeCount;
        int k = (LevelMap.posX >> 16) - LevelMap.cameraX + 15;
        int l = (LevelMap.posY >> 16) - LevelMap.cameraY + 19;
        _sprites[2].paint(graphics, k, l);
        k += 8;
        l += 8;
        if(j >= 10)
        {
            _sprites[3].setFrame(j / 10);
            _sprites[3].paint(graphics, k, l);
        }
        k += _sprites[3].getOffsetY() + 8;
        _sprites[3].setFrame(j % 10);
        _sprites[3].paint(graphics, k, l);
        if(DCTuxedo.timedMode)
        {
            int i1 = LevelMap.meterValue;
            int j1 = LevelMap.meterMax;
            int k1 = (DCTuxedo.screenHeight >> 1) - 1 - 1 - Utility.getHudMargin();
            int l1 = (DCTuxedo.screenHeight >> 1) - Utility.getHudMargin();
            int i2 = k1 * (j1 - i1) / j1;
            int j2 = DCTuxedo.screenWidth - 4 - 6;
            int k2 = DCTuxedo.screenHeight - 4 - l1 - Utility.getHudMargin();
            int l2 = 249 + i1 * -30 / j1;
            int i3 = 209 + i1 * -111 / j1;
            int j3 = 0 + i1 * 37 / j1;
            graphics.setColor(0x542f1e);
            graphics.fillRect(j2, k2, 6, l1);
            graphics.setColor(0x311100);
            graphics.fillRect(j2 + 1, k2 + 1, 4, l1 - 1 - 1);
            graphics.setColor(l2, i3, j3);
            graphics.fillRect(j2 + 1, k2 + 1 + i2, 4, k1 - i2);
        } else
        {
            LevelMap.drawCounter(graphics, LevelMap.getTotal(), _savedLevel, true, LevelMap.counterAnim);
        }
    }

    private static AnimationPlayer _sprites[];
    public static int _idleTicks = 0;
    static int _tickCount = 0;
    static int _rotation = 0;
    public static int _lifeCount = 0;
    private static int _savedLevel = 0;
    public static boolean _redrawNeeded;
    public static int _phase;
    public static int _delayMs;
    public static boolean _paused;
    public static int selectX = 0;
    public static int selectY = 0;
    public static boolean showPrompt;
    public static boolean promptQueued;
    public static String pendingMessage;
    private static boolean messageShown;
    public static int state = 0;

}
