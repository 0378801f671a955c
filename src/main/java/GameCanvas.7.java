/*
 * Runs the game's non-play screens as blocking loops: the main and settings menus, help, a splash,
 * the level result, the score tally and an ad screen. Each loop reads key flags from a shared
 * state object, clears and refills the static renderer's command queue, calls refresh, and waits
 * with Thread.yield before the next frame. The static endReason holds the current screen number.
 * Loops set it, together with selectedIndex and menuSource, before they return, and they call
 * updateLabels and clearKeys so soft-key text and held keys don't carry into the next screen.
 * Progress and settings go through accessRecordStore((byte)1) whenever they change.
 */
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Most screen state is static and shared by every loop, while instance fields hold per-run values
 * such as the level, the scores and the frame counters.
 */
public class GameCanvas
{
    /**
     * Every loop queues images, sprites and primitives here, with positions offset by its cameraX
     * and cameraY.
     */
    public static SpriteRenderer canvas;
    /**
     * Key flags are read from keyStates: indices 8 and 13 act as select and index 14 as the leave
     * key in these loops.
     */
    private static GameCanvas2 state;
    /**
     * Current screen number and also the first index into menuItems, so it must name an existing
     * row whenever drawMenu runs for it.
     */
    public static int endReason;
    /**
     * Chooses the header drawMenu puts above menu 7. The value 1 also decides what select does on
     * that menu.
     */
    public static int menuSource;
    public int level;
    private static int helpTick;
    /**
     * Highlighted entry of the current menu. Up and right wrap it within menuItems[endReason].
     */
    public static int selectedIndex;
    /**
     * Indexed [screen][entry][line], so one entry can span several text lines.
     */
    private static String[][][] menuItems;
    /**
     * Indexed [id][line]. Ids 5 and 7 are setting names joined with the value labels 2, 3 or 4; 17
     * to 20 and 27 are menu 7 headers; 23 to 26 are tally row titles; 28 is a blinking hint; 30 to
     * 33 are star titles.
     */
    private static String[][] menuLabels;
    private static boolean paused;
    public static Random random;
    /**
     * The menu toggle only ever yields 0 or 1, while the label code also maps 2 to label 4.
     */
    public static byte musicMode;
    public static byte hintsEnabled;
    public static byte maxLevel;
    /**
     * -1 means no saved level. drawMenu then skips entry 0 of menu 5.
     */
    public static byte savedLevel;
    private static final int[] powerLimits;
    private static final int[] frictionSteps;
    private static byte[][] cellData;
    private static int[][] savedBodies;
    public static long[] bodyLocks;
    private static int allocCount;
    private int currentIndex;
    private int bonus2;
    private int frameTick;
    private int bonus3;
    private int totalScore;
    public int columns;
    private boolean messageOpen;
    public String[] messageLines;
    private int energy;
    private static int lastChoice;
    private static boolean gameOver;
    public static int[] hiScores;
    private boolean active;
    private int bulletCount;
    private static int friction;
    private static int pauseTime;
    private static int goalScore;
    public byte[] plainWidths;
    public static int[][] walls;
    private int visibleRows;
    private int flashTimer;
    private int firstVisible;
    private int animTick;
    private boolean bossActive;
    private int bossHealth;
    /**
     * Frame counter for the win animation, kept between 0 and 52.
     */
    private static int fadeLevel;
    public int alpha;
    public int cursorHold;
    /**
     * drawMenu uses this as its running y offset below the menu top.
     */
    public static int highScore;
    /**
     * X offset of menu text from cameraX, set to 88 on every drawMenu call.
     */
    public static int columnX;
    private int moveRadius;
    /**
     * Soft-key text, drawn at the bottom-left and bottom-right corners by most loops.
     */
    public static String leftLabel;
    public static String rightLabel;
    public static byte labelFont;
    public static byte cursorIndex;
    private static boolean levelComplete;
    /**
     * -1 means no high-score slot was taken. Any other value sends the player to state 14.
     */
    public int selectedSlot;
    /**
     * Stars per level, 0 to 3. Entries are only ever raised, never lowered.
     */
    public static byte[] starRatings;
    public Player music;
    
    // Shows the ad screen: select opens the ad in the browser, key 14 returns to the menu.
    private void runAdScreen() {
        // Sound is stopped once on entry when musicMode is 1.
        if (GameCanvas.musicMode == 1) {
            this.stopSound();
        }
        // The loop runs while GameCanvas2.running is 0. Any other value ends it with endReason
        // unchanged.
        while (GameCanvas2.running == 0) {
            final boolean b = GameCanvas.state.keyStates[8];
            final boolean b2 = GameCanvas.state.keyStates[13];
            final boolean b3 = GameCanvas.state.keyStates[14];
            // Only the exit dialog is queued each pass, so nothing from earlier screens stays in
            // the command queue.
            GameCanvas.canvas.clearCommands();
            GameCanvas.canvas.queueExitDialog(0, 0, 0, 0, 5);
            // The leave key is tested before select, so it wins when both are held in the same
            // frame.
            if (b3) {
                GameCanvas.endReason = 1;
                this.clearKeys();
                break;
            }
            if (b || b2) {
                this.clearKeys();
                // If platformRequest throws, keys are cleared and the ad screen stays up. On
                // success the loop breaks with endReason left as it was.
                try {
                    GameCanvas2.midlet.platformRequest("http://m2m1.inner-active.com/simpleM2M/clientRequestHtmlAd?aid=" + GameCanvas2.midlet.getAppProperty("IA-X-contentName") + "&v=Sm2m-1.5.1&w=" + GameCanvas2.midlet.getAppProperty("IA-X-contentWidth") + "&h=" + GameCanvas2.midlet.getAppProperty("IA-X-contentHeight"));
                    break;
                }
                catch (Exception ex) {
                    this.clearKeys();
                }
            }
            this.refresh();
            // Pacing here is a fixed 100 yields per frame rather than the frameDelay timing the
            // other loops use.
            for (int n = 0; n < 100; ++n) {
                Thread.yield();
            }
        }
    }
    
    /**
     * Serves menu 1, menu 7 and the ad state 29 until a choice leaves, and returns with endReason
     * set for the next screen.
     */
    private void runMenuLoop() {
        // Maps musicMode to a value label: 1 gives 2, 2 gives 4, anything else 3. Menu 1 entry 1
        // becomes "<label 5> <value>" before the first frame is drawn.
        final int n = GameCanvas.musicMode == 1 ? 2 : ((GameCanvas.musicMode == 2) ? 4 : 3);
        GameCanvas.menuItems[1][1][0] = GameCanvas.menuLabels[5][0] + " " + GameCanvas.menuLabels[n][0];
        // Hints map 1 to label 2 and everything else to label 3, written into menu 1 entry 2 the
        // same way.
        final int n2 = (GameCanvas.hintsEnabled == 1) ? 2 : 3;
        GameCanvas.menuItems[1][2][0] = GameCanvas.menuLabels[7][0] + " " + GameCanvas.menuLabels[n2][0];
        while (GameCanvas2.running == 0) {
            // Used here only as a frame counter that wraps to 0 at 999.
            if (++this.bossHealth >= 999) {
                this.bossHealth = 0;
            }
            final boolean up = this.isUpHeld();
            final boolean right = this.isRightHeld();
            this.isDownHeld();
            this.isLeftHeld();
            final boolean b = GameCanvas.state.keyStates[8];
            final boolean b2 = GameCanvas.state.keyStates[13];
            final boolean b3 = GameCanvas.state.keyStates[14];
            GameCanvas.canvas.clearCommands();
            // The idle icon is left out on the ad state 29.
            if (GameCanvas.endReason != 29) {
                this.drawIdleIcon();
            }
            // Stop is called on every frame while musicMode is 1. Any exception, including a
            // NullPointerException when music is null, is ignored.
            if (GameCanvas.musicMode == 1) {
                try {
                    this.music.stop();
                }
                catch (Exception ex) {}
            }
            // Frame start time, used by the pacing wait at the end of the loop.
            final long currentTimeMillis = System.currentTimeMillis();
            // The leave key is tested first. Outside state 29 it does nothing, but it still blocks
            // up, right and select for that frame.
            if (b3) {
                if (GameCanvas.endReason == 29) {
                    if (this.bossActive) {
                        // Leaving the ad with bossActive adds bonus3 into totalScore and inserts
                        // the total. selectedSlot then picks state 0 for -1 and state 14
                        // otherwise.
                        this.totalScore += this.bonus3;
                        this.insertScore(this.totalScore);
                    }
                    if (this.selectedSlot == -1) {
                        GameCanvas.endReason = 0;
                    }
                    else {
                        GameCanvas.endReason = 14;
                    }
                    this.updateLabels();
                    GameCanvas.paused = false;
                    this.clearKeys();
                    return;
                }
            }
            else if (up) {
                // Up moves to the previous entry and wraps from 0 to the last one: with 4 entries,
                // index 0 becomes 3. It also sets alpha to 1 and clears cursorHold.
                GameCanvas.selectedIndex = ((GameCanvas.selectedIndex > 0) ? (GameCanvas.selectedIndex - 1) : (GameCanvas.menuItems[GameCanvas.endReason].length - 1));
                this.clearKeys();
                this.alpha = 1;
                this.cursorHold = 0;
            }
            else if (right) {
                // Right moves to the next entry and wraps from the last to 0, setting alpha to 0.
                GameCanvas.selectedIndex = ((GameCanvas.selectedIndex < GameCanvas.menuItems[GameCanvas.endReason].length - 1) ? (GameCanvas.selectedIndex + 1) : 0);
                this.clearKeys();
                this.alpha = 0;
                this.cursorHold = 0;
            }
            else if (b || b2) {
                this.clearKeys();
                if (GameCanvas.endReason == 1) {
                    // Entry 0 starts play: state 12, title bar, then handleCommand(-10).
                    // Hints off (0) close the open message first.
                    if (GameCanvas.selectedIndex == 0) {
                        if (GameCanvas.hintsEnabled == 0) {
                            this.messageOpen = false;
                        }
                        GameCanvas.endReason = 12;
                        this.drawTitleBar();
                        this.updateLabels();
                        this.handleCommand(-10);
                        return;
                    }
                    if (GameCanvas.selectedIndex == 1) {
                        // 0 becomes 1, and 1 becomes 2, which is clamped back to 0. The new value
                        // is saved at once and the entry's label is rebuilt.
                        GameCanvas.musicMode += 1;
                        if (GameCanvas.musicMode > 1) {
                            GameCanvas.musicMode = 0;
                        }
                        final int n3 = (GameCanvas.musicMode == 1) ? 2 : ((GameCanvas.musicMode == 2) ? 4 : 3);
                        this.accessRecordStore((byte)1);
                        this.updateLabels();
                        GameCanvas.menuItems[1][GameCanvas.selectedIndex][0] = GameCanvas.menuLabels[5][0] + " " + GameCanvas.menuLabels[n3][0];
                    }
                    else if (GameCanvas.selectedIndex == 2) {
                        // Toggles between 1 and 0, saves, and rebuilds the label the same way as
                        // the sound entry.
                        ++GameCanvas.hintsEnabled;
                        if (GameCanvas.hintsEnabled > 1) {
                            GameCanvas.hintsEnabled = 0;
                        }
                        this.accessRecordStore((byte)1);
                        this.updateLabels();
                        final int n4 = (GameCanvas.hintsEnabled == 1) ? 2 : 3;
                        GameCanvas.menuItems[1][GameCanvas.selectedIndex][0] = GameCanvas.menuLabels[7][0] + " " + GameCanvas.menuLabels[n4][0];
                    }
                    else if (GameCanvas.selectedIndex == 3) {
                        // Entry 3 opens menu 7 with header set 19 (menuSource 1) and the cursor on
                        // entry 1.
                        GameCanvas.selectedIndex = 1;
                        GameCanvas.endReason = 7;
                        GameCanvas.menuSource = 1;
                        this.updateLabels();
                    }
                }
                else if (GameCanvas.endReason == 29) {
                    this.logDebug("here lsk***********");
                    // In state 29 select sends the ad request, ignoring any failure, then leaves
                    // exactly as the leave key does.
                    try {
                        GameCanvas2.midlet.platformRequest("http://m2m1.inner-active.com/simpleM2M/clientRequestHtmlAd?aid=" + GameCanvas2.midlet.getAppProperty("IA-X-contentName") + "&v=Sm2m-1.5.1&w=" + GameCanvas2.midlet.getAppProperty("IA-X-contentWidth") + "&h=" + GameCanvas2.midlet.getAppProperty("IA-X-contentHeight"));
                    }
                    catch (Exception ex2) {}
                    if (this.bossActive) {
                        this.totalScore += this.bonus3;
                        this.insertScore(this.totalScore);
                    }
                    if (this.selectedSlot == -1) {
                        GameCanvas.endReason = 0;
                    }
                    else {
                        GameCanvas.endReason = 14;
                    }
                    this.updateLabels();
                    GameCanvas.paused = false;
                    this.clearKeys();
                    return;
                }
                else if (GameCanvas.endReason == 7 && GameCanvas.menuSource == 1) {
                    if (GameCanvas.selectedIndex == 0) {
                        GameCanvas.endReason = 29;
                        GameCanvas.selectedIndex = 0;
                    }
                    else {
                        GameCanvas.selectedIndex = 0;
                        GameCanvas.endReason = 1;
                        this.updateLabels();
                        this.clearKeys();
                    }
                }
            }
            // Drawing comes after input, so a state change made in this frame is already shown.
            if (GameCanvas.endReason == 29) {
                GameCanvas.canvas.queueExitDialog(0, 0, 0, 0, 5);
            }
            else {
                this.drawMenu(GameCanvas.menuItems[GameCanvas.endReason]);
                // Soft labels sit at cameraX + 3 and cameraX + 174, two pixels above cameraY +
                // 220.
                this.drawString(GameCanvas.leftLabel, GameCanvas.canvas.cameraX + 3, GameCanvas.canvas.cameraY + 220 - 2, GameCanvas.cursorIndex, 36, GameCanvas.labelFont);
                this.drawString(GameCanvas.rightLabel, GameCanvas.canvas.cameraX + 176 - 2, GameCanvas.canvas.cameraY + 220 - 2, GameCanvas.cursorIndex, 40, GameCanvas.labelFont);
            }
            this.refresh();
            // Yields until frameDelay milliseconds have passed since the frame started.
            while (System.currentTimeMillis() - currentTimeMillis < GameCanvas2.frameDelay) {
                Thread.yield();
            }
        }
    }
    
    /**
     * Images 15 and 16 load on the first call, while slot 15 is still null. A failed load is only
     * logged, and queueing goes ahead anyway.
     */
    private void drawWinAnimation() {
        if (GameCanvas.canvas.images[15] == null) {
            try {
                GameCanvas.canvas.images[15] = Image.createImage("/15.png");
                GameCanvas.canvas.images[16] = Image.createImage("/16.png");
            }
            catch (Exception ex) {
                this.log("error loading win images ");
            }
        }
        int n;
        // fadeLevel % 13 picks the frame: 0 to 7 shows image 16 and 8 to 12 shows image 15. For
        // example, 20 gives 7 and image 16, while 21 gives 8 and image 15.
        if (GameCanvas.fadeLevel % 13 < 8) {
            n = 1;
        }
        else {
            n = 0;
        }
        GameCanvas.canvas.queueImage(GameCanvas.canvas.cameraX + 88, GameCanvas.canvas.cameraY + 55, 15 + n, 0, 17);
        if (++GameCanvas.fadeLevel > 52) {
            GameCanvas.fadeLevel = 0;
        }
    }
    
    private void runHelpScreen() {
        // Help text set 19 is loaded once before the loop starts.
        final String[] array = this.loadTexts(19);
        GameCanvas.helpTick = 0;
        while (true) {
            final long currentTimeMillis = System.currentTimeMillis();
            GameCanvas.canvas.clearCommands();
            // The key test comes before drawing, so the frame on which the key is seen is never
            // refreshed.
            if (this.isSelectHeld() || this.isBackHeld()) {
                break;
            }
            this.drawIdleIcon();
            // Because + binds tighter than >>, y is (cameraY + 220) >> 2. With cameraY 0 that is
            // 55. X is cameraX + 98.
            this.drawTextBlock(array, 7, GameCanvas.canvas.cameraX + 88 + 10, GameCanvas.canvas.cameraY + 220 >> 2, 0);
            this.drawString(GameCanvas.leftLabel, GameCanvas.canvas.cameraX + 3, GameCanvas.canvas.cameraY + 220 - 2, GameCanvas.cursorIndex, 36, GameCanvas.labelFont);
            this.drawString(GameCanvas.rightLabel, GameCanvas.canvas.cameraX + 176 - 2, GameCanvas.canvas.cameraY + 220 - 2, GameCanvas.cursorIndex, 40, GameCanvas.labelFont);
            this.refresh();
            while (System.currentTimeMillis() - currentTimeMillis < GameCanvas2.frameDelay) {
                Thread.yield();
            }
        }
        // Help always returns to state 0 with the first entry selected.
        GameCanvas.endReason = 0;
        GameCanvas.selectedIndex = 0;
        this.updateLabels();
        this.clearKeys();
    }
    
    private void runSplashScreen() {
        int n = 0;
        // Images 12 and 13 load together whenever slot 12 is empty.
        if (GameCanvas.canvas.images[12] == null) {
            GameCanvas.canvas.loadImage(12);
            GameCanvas.canvas.loadImage(13);
        }
        while (true) {
            final long currentTimeMillis = System.currentTimeMillis();
            // n wraps after 1000. n / 4 % 2 alternates images 12 and 13 every 4 frames: n 0 to 3
            // gives 12 and n 4 to 7 gives 13.
            if (++n > 1000) {
                n = 0;
            }
            GameCanvas.canvas.clearCommands();
            this.drawIdleIcon();
            GameCanvas.canvas.queueImage(GameCanvas.canvas.cameraX + 88 - 10, GameCanvas.canvas.cameraY + 110 - 45, 12 + n / 4 % 2, 0, 17);
            if (this.isSelectHeld() || this.isBackHeld()) {
                break;
            }
            this.drawString(GameCanvas.leftLabel, GameCanvas.canvas.cameraX + 3, GameCanvas.canvas.cameraY + 220 - 2, GameCanvas.cursorIndex, 36, GameCanvas.labelFont);
            this.drawString(GameCanvas.rightLabel, GameCanvas.canvas.cameraX + 176 - 2, GameCanvas.canvas.cameraY + 220 - 2, GameCanvas.cursorIndex, 40, GameCanvas.labelFont);
            this.refresh();
            while (System.currentTimeMillis() - currentTimeMillis < GameCanvas2.frameDelay) {
                Thread.yield();
            }
        }
        this.clearKeys();
        // menuSource 3 makes drawMenu show menuLabels[20] above the entries of menu 7.
        GameCanvas.endReason = 7;
        GameCanvas.menuSource = 3;
        GameCanvas.selectedIndex = 0;
        this.updateLabels();
    }
    
    /**
     * Plays sound 16 while image 14 bobs. After a key it either runs the tally (when bossActive)
     * or rates the level and moves to state 2.
     */
    private void runLevelResult() {
        int n = 0;
        this.updateLabels();
        if (GameCanvas.canvas.images[14] == null) {
            GameCanvas.canvas.loadImage(14);
        }
        this.playSound(16);
        while (true) {
            final long currentTimeMillis = System.currentTimeMillis();
            GameCanvas.canvas.clearCommands();
            // n cycles 0 to 9. n / 5 * 10 is 0 for 0 to 4 and 10 for 5 to 9, so the image rises 10
            // pixels for the second half of each cycle.
            if (++n > 9) {
                n = 0;
            }
            this.drawIdleIcon();
            GameCanvas.canvas.queueImage(GameCanvas.canvas.cameraX + 88, GameCanvas.canvas.cameraY + 110 - n / 5 * 10 - 22, 14, 0, 17);
            if (this.isSelectHeld() || this.isBackHeld()) {
                break;
            }
            this.drawString(GameCanvas.leftLabel, GameCanvas.canvas.cameraX + 3, GameCanvas.canvas.cameraY + 220 - 2, GameCanvas.cursorIndex, 36, GameCanvas.labelFont);
            this.drawString(GameCanvas.rightLabel, GameCanvas.canvas.cameraX + 176 - 2, GameCanvas.canvas.cameraY + 220 - 2, GameCanvas.cursorIndex, 40, GameCanvas.labelFont);
            this.refresh();
            while (System.currentTimeMillis() - currentTimeMillis < GameCanvas2.frameDelay) {
                Thread.yield();
            }
        }
        this.stopSound();
        this.clearKeys();
        // endReason is set to 27 before runScoreTally, so the tally grants the rating bonus and
        // advances the level.
        if (this.bossActive) {
            this.showAdAndWait();
            GameCanvas.endReason = 27;
            GameCanvas.levelComplete = true;
            this.runScoreTally();
        }
        else {
            int b = 0;
            // Lower is better: up to 60 gives 3 stars, up to 90 gives 2, up to 120 gives 1, and
            // anything above gives none. For example, goalScore 40, bonus2 30 and bulletCount 5
            // give 65, which earns 2 stars.
            final int n2 = GameCanvas.goalScore + this.bonus2 - this.bulletCount;
            if (n2 <= 60) {
                b = 3;
            }
            else if (n2 <= 90) {
                b = 2;
            }
            else if (n2 <= 120) {
                b = 1;
            }
            // Stars are stored only when they beat the earlier best, and saving happens only then.
            if (GameCanvas.starRatings[this.level] < b) {
                GameCanvas.starRatings[this.level] = (byte)b;
                this.accessRecordStore((byte)1);
            }
            // Per-run score and list scroll are reset before the level list state 2.
            this.bossActive = false;
            GameCanvas.selectedIndex = 0;
            this.totalScore = 0;
            this.firstVisible = 0;
            GameCanvas.endReason = 2;
            this.showAdAndWait();
            this.updateLabels();
            this.clearKeys();
        }
    }
    
    // Each figure counts up towards its final value; a key press only leaves once all are done.
    private void runScoreTally() {
        // The row step is 20 pixels, and values are drawn at cameraX + 123.
        final int n = 20;
        int n2 = 1;
        final int n3 = 10;
        final int n4 = 123;
        int n5 = 0;
        // Same rating value as in runLevelResult. n7 is the bonus (200, 150, 100, 50 or 0) and n8
        // the stars (3 to 0). From 121 to 150 the player gets 50 points but no star.
        final int n6 = GameCanvas.goalScore + this.bonus2 - this.bulletCount;
        int n7 = 0;
        int n8 = 0;
        if (n6 <= 60) {
            n7 = 200;
            n8 = 3;
        }
        else if (n6 <= 90) {
            n7 = 150;
            n8 = 2;
        }
        else if (n6 <= 120) {
            n7 = 100;
            n8 = 1;
        }
        else if (n6 <= 150) {
            n7 = 50;
        }
        // On the endReason 20 path there is no rating bonus and no stars, so starRatings is
        // never raised from this screen on that path.
        if (GameCanvas.endReason == 20) {
            n7 = 0;
            n8 = 0;
        }
        int n9 = 0;
        int bonus3 = 0;
        int n10 = 0;
        int n11 = 0;
        // The final total is fixed before the loop, as this.totalScore plus bonus3 plus the rating
        // bonus. It is shown only once all counters finish.
        int totalScore = this.totalScore + this.bonus3 + n7;
        while (true) {
            final long currentTimeMillis = System.currentTimeMillis();
            // Reset each frame, and set to 1 by any row that is still counting.
            int n17 = 0;
            n2 = 1;
            final int n12 = 20;
            GameCanvas.canvas.clearCommands();
            this.drawIdleIcon();
            // Clamps the star count to 3 for the title label 30 + n13.
            final int n13 = (n8 < 3) ? n8 : 3;
            this.drawString(GameCanvas.menuLabels[30 + n13][0], GameCanvas.canvas.cameraX + 88, GameCanvas.canvas.cameraY + n12 - 20 + n2 * n, 1, 17, 1);
            int n14 = 30;
            final int n18 = 20;
            // A divider band spans 176 pixels at offsets 17 to 22 below row 30, drawn in three
            // colour pairs from the inside out, with sprite 82 centred at x 88.
            GameCanvas.canvas.queuePrimitive(255, 0, 36, 255, 0);
            GameCanvas.canvas.queuePrimitive(GameCanvas.canvas.cameraX, GameCanvas.canvas.cameraY + n14 + 19, GameCanvas.canvas.cameraX + 176, GameCanvas.canvas.cameraY + n14 + 19, 1);
            GameCanvas.canvas.queuePrimitive(GameCanvas.canvas.cameraX, GameCanvas.canvas.cameraY + n14 + 20, GameCanvas.canvas.cameraX + 176, GameCanvas.canvas.cameraY + n14 + 20, 1);
            GameCanvas.canvas.queuePrimitive(255, 4, 18, 104, 0);
            GameCanvas.canvas.queuePrimitive(GameCanvas.canvas.cameraX, GameCanvas.canvas.cameraY + n14 + 18, GameCanvas.canvas.cameraX + 176, GameCanvas.canvas.cameraY + n14 + 18, 1);
            GameCanvas.canvas.queuePrimitive(GameCanvas.canvas.cameraX, GameCanvas.canvas.cameraY + n14 + 21, GameCanvas.canvas.cameraX + 176, GameCanvas.canvas.cameraY + n14 + 21, 1);
            GameCanvas.canvas.queuePrimitive(255, 214, 203, 203, 0);
            GameCanvas.canvas.queuePrimitive(GameCanvas.canvas.cameraX, GameCanvas.canvas.cameraY + n14 + 17, GameCanvas.canvas.cameraX + 176, GameCanvas.canvas.cameraY + n14 + 17, 1);
            GameCanvas.canvas.queuePrimitive(GameCanvas.canvas.cameraX, GameCanvas.canvas.cameraY + n14 + 22, GameCanvas.canvas.cameraX + 176, GameCanvas.canvas.cameraY + n14 + 22, 1);
            GameCanvas.canvas.queueSprite(GameCanvas.canvas.cameraX + 88, GameCanvas.canvas.cameraY + n14 + 21, 82, 0, 0);
            if (++this.frameTick >= 999) {
                this.frameTick = 0;
            }
            // Up to three star sprites 13 pixels apart: n15 values 0, 1 and 2 give x offsets of
            // -13, 0 and +13 around 88.
            for (int n15 = 0; n15 < n8 && n15 < 3; ++n15) {
                GameCanvas.canvas.queueSprite(GameCanvas.canvas.cameraX + 88 + (n15 - 1) * 13, GameCanvas.canvas.cameraY + n14 + 22, 83, 0, 0);
            }
            n14 += 5;
            ++n2;
            this.drawString(GameCanvas.menuLabels[23][0], GameCanvas.canvas.cameraX + n18, GameCanvas.canvas.cameraY + n14 + n2 * n, 0, 36, 0);
            // The bonus row steps by bonus3 / 20 per frame, or by 10 when that is 0. With bonus3
            // at 400 it shows 20, 40 and so on up to 380, then 400.
            if (bonus3 + this.bonus3 / 20 < this.bonus3) {
                n17 = 1;
                bonus3 += ((this.bonus3 / 20 > 0) ? (this.bonus3 / 20) : 10);
                this.drawString(": " + bonus3, GameCanvas.canvas.cameraX + n4, GameCanvas.canvas.cameraY + n14 + n2 * n, 0, 36, 0);
            }
            else {
                this.drawString(": " + this.bonus3, GameCanvas.canvas.cameraX + n4, GameCanvas.canvas.cameraY + n14 + n2 * n, 0, 36, 0);
            }
            ++n2;
            this.drawString(GameCanvas.menuLabels[24][0], GameCanvas.canvas.cameraX + n18, GameCanvas.canvas.cameraY + n14 + n2 * n, 0, 36, 0);
            // The rating row counts by 10 and shows n6 once the next step would reach it. For
            // example, 65 shows 10 through 60 and then 65.
            if (n10 + 10 < n6) {
                n17 = 1;
                n10 += 10;
                this.drawString(": " + n10, GameCanvas.canvas.cameraX + n4, GameCanvas.canvas.cameraY + n14 + n2 * n, 0, 36, 0);
            }
            else {
                this.drawString(": " + n6, GameCanvas.canvas.cameraX + n4, GameCanvas.canvas.cameraY + n14 + n2 * n, 0, 36, 0);
            }
            ++n2;
            this.drawString(GameCanvas.menuLabels[25][0], GameCanvas.canvas.cameraX + n18, GameCanvas.canvas.cameraY + n14 + n2 * n, 0, 36, 0);
            // The rating-bonus step is n7 / 20, so 200 counts 10 per frame. A bonus of 0 shows 0
            // at once.
            if (n11 + n7 / 20 < n7) {
                n17 = 1;
                n11 += ((n7 / 20 > 0) ? (n7 / 20) : 10);
                this.drawString(": " + n11, GameCanvas.canvas.cameraX + n4, GameCanvas.canvas.cameraY + n14 + n2 * n, 0, 36, 0);
            }
            else {
                this.drawString(": " + n7, GameCanvas.canvas.cameraX + n4, GameCanvas.canvas.cameraY + n14 + n2 * n, 0, 36, 0);
            }
            ++n2;
            this.drawString(GameCanvas.menuLabels[26][0], GameCanvas.canvas.cameraX + n18, GameCanvas.canvas.cameraY + n14 + n2 * n, 0, 36, 0);
            // The total shows 0 while any counter is still running.
            if (n17 == 1) {
                this.drawString(": 0", GameCanvas.canvas.cameraX + n4, GameCanvas.canvas.cameraY + n14 + n2 * n, 0, 36, 0);
            }
            else {
                this.drawString(": " + totalScore, GameCanvas.canvas.cameraX + n4, GameCanvas.canvas.cameraY + n14 + n2 * n, 0, 36, 0);
            }
            // The tally can only be left once every counter is done. Presses made during counting
            // are cleared, so they don't trigger an exit afterwards.
            if ((this.isSelectHeld() || this.isBackHeld()) && n17 == 0) {
                break;
            }
            if ((this.isSelectHeld() || this.isBackHeld()) && n17 == 1) {
                this.clearKeys();
            }
            // Soft labels appear only after counting ends.
            if (n17 == 0) {
                this.drawString(GameCanvas.leftLabel, GameCanvas.canvas.cameraX + 3, GameCanvas.canvas.cameraY + 220 - 2, GameCanvas.cursorIndex, 36, GameCanvas.labelFont);
                this.drawString(GameCanvas.rightLabel, GameCanvas.canvas.cameraX + 176 - 2, GameCanvas.canvas.cameraY + 220 - 2, GameCanvas.cursorIndex, 40, GameCanvas.labelFont);
            }
            this.refresh();
            while (System.currentTimeMillis() - currentTimeMillis < GameCanvas2.frameDelay) {
                Thread.yield();
            }
        }
        this.clearLabels();
        // The precomputed total replaces totalScore.
        this.totalScore = totalScore;
        // A maxLevel of exactly 50 becomes 51 whenever the tally ends.
        if (GameCanvas.maxLevel == 50) {
            GameCanvas.maxLevel = 51;
            this.accessRecordStore((byte)1);
        }
        if (GameCanvas.starRatings[this.level] < n8) {
            GameCanvas.starRatings[this.level] = (byte)n8;
            this.accessRecordStore((byte)1);
        }
        // Level 50 outside state 20 ends the run: the saved level is cleared and the state becomes
        // 22.
        if (this.level == 50 && GameCanvas.endReason != 20) {
            GameCanvas.savedLevel = -1;
            GameCanvas.endReason = 22;
            this.clearKeys();
            this.updateLabels();
        }
        else {
            if (GameCanvas.endReason == 27) {
                if (this.level < 50) {
                    ++this.level;
                    // The saved level is written only when bossActive is set.
                    if (this.bossActive) {
                        GameCanvas.savedLevel = (byte)this.level;
                        this.accessRecordStore((byte)1);
                    }
                    // Checked after the increment. Finishing level 10 gives level 11, and (11 - 1)
                    // % 10 is 0, so the state becomes 21. Finishing level 4 gives level 5, so the
                    // state becomes 12 and the title bar is drawn.
                    if ((this.level - 1) % 10 == 0) {
                        GameCanvas.endReason = 21;
                        this.clearKeys();
                    }
                    else {
                        this.refresh();
                        GameCanvas.endReason = 12;
                        this.drawTitleBar();
                    }
                    if (GameCanvas.maxLevel < this.level) {
                        GameCanvas.maxLevel = (byte)this.level;
                        this.accessRecordStore((byte)1);
                    }
                }
            }
            else if (GameCanvas.endReason == 20) {
                this.clearKeys();
                // In state 20 the total is inserted, and selectedSlot then picks state 0 for -1 or
                // state 14 with enterHighScore.
                this.insertScore(this.totalScore);
                // selectedSlot -1 returns to state 0. Any other value goes to state 14 and calls
                // enterHighScore, then is reset to -1.
                if (this.selectedSlot == -1) {
                    GameCanvas.endReason = 0;
                }
                else {
                    GameCanvas.endReason = 14;
                    this.updateLabels();
                    this.enterHighScore(0, this.selectedSlot);
                    this.selectedSlot = -1;
                }
            }
            // Every branch except the level-50 ending resets the cursor and labels here.
            GameCanvas.selectedIndex = 0;
            this.updateLabels();
            this.clearKeys();
        }
    }
    
    /**
     * Queues one frame of the menu for endReason: an optional header, each entry with the
     * selectedIndex one highlighted, and in state 2 the star band of the selected level.
     */
    private void drawMenu(final String[][] array) {
        // Any exception while queueing is caught at the end, which stops that frame's menu
        // part-way with nothing reported.
        try {
            GameCanvas.columnX = 88;
            // The top y depends on the entry count, as 85 - 16 * ((length >> 1) + 1). Both 4 and 5
            // entries give 37.
            final int n = 85 - 16 * ((array.length >> 1) + 1);
            // The offset starts at 3 and grows by the line height for each line and by 3 for each
            // entry.
            GameCanvas.highScore = 3;
            final int n2 = 0;
            final int n3 = 14;
            // Menu 4 rewrites its first two entries with the current sound and hint labels
            // on every frame.
            if (GameCanvas.endReason == 4) {
                final int n4 = (GameCanvas.musicMode == 1) ? 2 : ((GameCanvas.musicMode == 2) ? 4 : 3);
                array[0][0] = GameCanvas.menuLabels[5][0] + " " + GameCanvas.menuLabels[n4][0];
                final int n5 = (GameCanvas.hintsEnabled == 1) ? 2 : 3;
                array[1][0] = GameCanvas.menuLabels[7][0] + " " + GameCanvas.menuLabels[n5][0];
            }
            // The menu 7 header is chosen by menuSource: 0 uses labels 18, 2 or 5 uses 17, 1 uses
            // 19, 3 uses 20, 4 uses image 1, and 6 uses 27.
            if (GameCanvas.endReason == 7) {
                if (GameCanvas.menuSource == 0) {
                    final String[] array2 = GameCanvas.menuLabels[18];
                    for (int i = 0; i < array2.length; ++i) {
                        this.drawString(array2[i], GameCanvas.canvas.cameraX + GameCanvas.columnX, GameCanvas.canvas.cameraY + n + GameCanvas.highScore, 0, 17, 0);
                        GameCanvas.highScore += n3;
                    }
                    GameCanvas.highScore += 3;
                }
                else if (GameCanvas.menuSource == 2 || GameCanvas.menuSource == 5) {
                    final String[] array3 = GameCanvas.menuLabels[17];
                    for (int i = 0; i < array3.length; ++i) {
                        this.drawString(array3[i], GameCanvas.canvas.cameraX + GameCanvas.columnX, GameCanvas.canvas.cameraY + n + GameCanvas.highScore, 0, 17, 0);
                        GameCanvas.highScore += n3;
                    }
                    GameCanvas.highScore += 3;
                }
                else if (GameCanvas.menuSource == 1) {
                    final String[] array4 = GameCanvas.menuLabels[19];
                    for (int i = 0; i < array4.length; ++i) {
                        this.drawString(array4[i], GameCanvas.canvas.cameraX + GameCanvas.columnX, GameCanvas.canvas.cameraY + n + GameCanvas.highScore, 0, 17, 0);
                        GameCanvas.highScore += n3;
                    }
                    GameCanvas.highScore += 3;
                }
                else if (GameCanvas.menuSource == 3) {
                    final String[] array5 = GameCanvas.menuLabels[20];
                    for (int i = 0; i < array5.length; ++i) {
                        this.drawString(array5[i], GameCanvas.canvas.cameraX + GameCanvas.columnX, GameCanvas.canvas.cameraY + n + GameCanvas.highScore, 0, 17, 0);
                        GameCanvas.highScore += n3;
                    }
                    GameCanvas.highScore += 3;
                }
                else if (GameCanvas.menuSource == 4) {
                    // menuSource 4 draws image 1 fifteen pixels above the top, and its entries are
                    // laid out from y 75 instead.
                    GameCanvas.canvas.queueImage(GameCanvas.canvas.cameraX + 88, GameCanvas.canvas.cameraY + n - 15, 1, 0, 17);
                }
                else if (GameCanvas.menuSource == 6) {
                    final String[] array6 = GameCanvas.menuLabels[27];
                    for (int i = 0; i < array6.length; ++i) {
                        this.drawString(array6[i], GameCanvas.canvas.cameraX + GameCanvas.columnX, GameCanvas.canvas.cameraY + n + GameCanvas.highScore, 0, 17, 0);
                        GameCanvas.highScore += n3;
                    }
                    GameCanvas.highScore += 3;
                }
            }
            // States 2 and 6 use the scrolling list below. All other states use the plain list.
            if (GameCanvas.endReason != 2 && GameCanvas.endReason != 6) {
                if (GameCanvas.endReason == 7 && GameCanvas.menuSource == 4) {
                    for (int n7 = 0; n7 < array.length; ++n7) {
                        final int n8 = (n7 == GameCanvas.selectedIndex) ? 1 : 0;
                        for (int n9 = 0; n9 < array[n7].length; ++n9) {
                            this.drawString(array[n7][n9], GameCanvas.canvas.cameraX + 88, GameCanvas.canvas.cameraY + 75 + GameCanvas.highScore, n8, 17, 1);
                            GameCanvas.highScore += n3;
                        }
                        GameCanvas.highScore += 3;
                    }
                }
                else {
                    for (int n10 = 0; n10 < array.length; ++n10) {
                        // State 5 skips entry 0 when there is no saved level. Lines in this list
                        // are 15 pixels apart rather than 14.
                        if (GameCanvas.endReason == 5 && GameCanvas.savedLevel == -1 && n10 == 0) {
                            ++n10;
                        }
                        final int n11 = (n10 == GameCanvas.selectedIndex) ? 1 : 0;
                        for (int n12 = 0; n12 < array[n10].length; ++n12) {
                            this.drawString(array[n10][n12], GameCanvas.canvas.cameraX + GameCanvas.columnX, GameCanvas.canvas.cameraY + n + GameCanvas.highScore, n11, 17, 1);
                            GameCanvas.highScore += n3 + 1;
                        }
                        GameCanvas.highScore += 3;
                    }
                }
            }
            else {
                // Top of the scrolling list. For example, visibleRows 10 gives 125 - 96 - 30 = -1.
                final int n13 = 125 - 16 * ((this.visibleRows >> 1) + 1) - 30;
                // State 2 shows at most 10 rows and draws row n14 from array[n14 % 10], so its
                // entries repeat every 10 rows.
                final int visibleRows = (GameCanvas.endReason == 2) ? Math.min(this.visibleRows, 10) : this.visibleRows;
                for (int n14 = this.firstVisible; n14 < this.firstVisible + visibleRows && n14 < array.length; ++n14) {
                    String[] array7 = array[n14];
                    if (GameCanvas.endReason == 2) {
                        array7 = array[n14 % 10];
                    }
                    // Here the selected entry gets flag 0 and the others 1, the reverse of the
                    // plain list.
                    final int n15 = (n14 == GameCanvas.selectedIndex) ? 0 : 1;
                    for (int n16 = 0; n16 < array7.length; ++n16) {
                        this.drawString(array7[n16], GameCanvas.canvas.cameraX + GameCanvas.columnX, GameCanvas.canvas.cameraY + n13 + GameCanvas.highScore, n15, 17, 1);
                        GameCanvas.highScore += n3;
                    }
                    GameCanvas.highScore += 3;
                }
                if (GameCanvas.endReason == 2) {
                    // Star rating of the selected level
                    final int n17 = n13 + GameCanvas.highScore + 20;
                    // Index is flashTimer * 10 + selectedIndex + 1. For example, flashTimer 2 and
                    // selectedIndex 3 read starRatings[24], and index 0 is never read here.
                    final byte b = GameCanvas.starRatings[this.flashTimer * 10 + GameCanvas.selectedIndex + 1];
                    GameCanvas.canvas.queuePrimitive(255, 0, 36, 255, 0);
                    GameCanvas.canvas.queuePrimitive(GameCanvas.canvas.cameraX, GameCanvas.canvas.cameraY + n17 - 1, GameCanvas.canvas.cameraX + 176, GameCanvas.canvas.cameraY + n17 - 1, 1);
                    GameCanvas.canvas.queuePrimitive(GameCanvas.canvas.cameraX, GameCanvas.canvas.cameraY + n17, GameCanvas.canvas.cameraX + 176, GameCanvas.canvas.cameraY + n17, 1);
                    GameCanvas.canvas.queuePrimitive(255, 4, 18, 104, 0);
                    GameCanvas.canvas.queuePrimitive(GameCanvas.canvas.cameraX, GameCanvas.canvas.cameraY + n17 - 2, GameCanvas.canvas.cameraX + 176, GameCanvas.canvas.cameraY + n17 - 2, 1);
                    GameCanvas.canvas.queuePrimitive(GameCanvas.canvas.cameraX, GameCanvas.canvas.cameraY + n17 + 1, GameCanvas.canvas.cameraX + 176, GameCanvas.canvas.cameraY + n17 + 1, 1);
                    GameCanvas.canvas.queuePrimitive(255, 214, 203, 203, 0);
                    GameCanvas.canvas.queuePrimitive(GameCanvas.canvas.cameraX, GameCanvas.canvas.cameraY + n17 - 3, GameCanvas.canvas.cameraX + 176, GameCanvas.canvas.cameraY + n17 - 3, 1);
                    GameCanvas.canvas.queuePrimitive(GameCanvas.canvas.cameraX, GameCanvas.canvas.cameraY + n17 + 2, GameCanvas.canvas.cameraX + 176, GameCanvas.canvas.cameraY + n17 + 2, 1);
                    GameCanvas.canvas.queueSprite(GameCanvas.canvas.cameraX + 88, GameCanvas.canvas.cameraY + n17, 82, 0, 0);
                    for (int n18 = 0; n18 < b && n18 < 3; ++n18) {
                        GameCanvas.canvas.queueSprite(GameCanvas.canvas.cameraX + 88 + (n18 - 1) * 13, GameCanvas.canvas.cameraY + n17, 83, 0, 0);
                    }
                }
                // Same counter the tally uses, wrapped to 0 at 999.
                if (++this.frameTick >= 999) {
                    this.frameTick = 0;
                }
                // Label 28 blinks while maxLevel is below 2, showing only when frameTick % 8 is 5,
                // 6 or 7.
                if (GameCanvas.maxLevel < 2 && this.frameTick % 8 > 4) {
                    this.drawString(GameCanvas.menuLabels[28][0], GameCanvas.canvas.cameraX + 88, GameCanvas.canvas.cameraY + n13 + GameCanvas.highScore + 20, 0, 17, 1);
                }
            }
        }
        catch (Exception ex) {}
    }
    
    public void logDebug(final String str) {
        // The "" + str concatenation prints "null" for a null argument instead of throwing.
        System.out.println("" + str);
    }
    
    static {
        // Defaults: sound and hints on, maxLevel 1, no saved level, lastChoice -1, ten high-score
        // slots and empty soft labels.
        helpTick = 0;
        GameCanvas.paused = false;
        GameCanvas.random = new Random();
        GameCanvas.musicMode = 1;
        GameCanvas.hintsEnabled = 1;
        GameCanvas.maxLevel = 1;
        GameCanvas.savedLevel = -1;
        powerLimits = new int[] { 6656, 7168, 7680, 6144, 5632 };
        frictionSteps = new int[] { 30, 33, 36, 27, 24 };
        GameCanvas.lastChoice = -1;
        GameCanvas.gameOver = false;
        GameCanvas.hiScores = new int[10];
        GameCanvas.leftLabel = "";
        GameCanvas.rightLabel = "";
    }
}
