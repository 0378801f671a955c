/*
 * Runs a table-ball puzzle game on a Java ME canvas. It covers the menu state machine, level and
 * text loading from resource streams, a frame loop that aims, charges and rolls a cue ball among
 * up to 64 balls, and saving of progress, high scores and stars in a record store. run dispatches
 * on screenState to runGame, runTraining or runMenuLoop. Each of those loops clears the renderer's
 * command list, queues sprites, primitives and glyphs, flushes them with repaintCanvas, then spins
 * until GameScreen.frameDelay milliseconds have passed. Ball state lives in the static sprites
 * table, with a ring-buffer free list shared by spawnSprite and releaseSprite. Positions use
 * 1/256-pixel fixed point and angles are whole degrees fed to sinDeg and cosDeg. After a shot
 * settles, balls marked as linked are counted and scored through the event queue, then finishTurn
 * removes or unmarks them and brings on the next cue ball.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Loop methods such as runGame, runMenuLoop and runTraining block the calling thread until their
 * screen is left. They pace frames by busy-waiting with Thread.yield. Many tables are static, so
 * only one instance should be active at a time.
 */
public class SpaceBilliards {
    /**
     * Receives every queued sprite, primitive, PNG and glyph command. Loops call clearCommands at
     * the start of a frame and repaintCanvas at its end.
     */
    static SceneRenderer renderer;
    /**
     * Key state lives in keyHeld, indexed by this class's own key numbers: 1 up, 2 left, 5 right,
     * 6 down, 8 select, 13 fire, 14 back.
     */
    public static GameScreen gameScreen;
    private final int modeAim;
    private final int modeCharge;
    private final int modeRoll;
    private final int modeSettle;
    private final int modeEnding;
    /**
     * Selects the current screen; every check compares it with a literal. 0 is the top menu, 12 a
     * level in play, 23 training, 18 a won level, 19 time out, 7 a yes/no prompt, and 2 and 6 are
     * the level and page lists.
     */
    public static int screenState;
    /**
     * Tells the yes/no screen 7 who opened it, and so how to act on the answer: 0 quit the game, 1
     * quit from the pause menu, 2 clear high scores, 3 after a time-out, 4 the music question at
     * start-up, 5 clear stars, 6 restart training.
     */
    public static int menuSource;
    public int levelNumber;
    /**
     * Shot cycle of the current cue ball: -1 before any ball exists, 0 moving the aim marker, 1
     * charging while select is held, 2 balls rolling. spawnSprite resets it to 0 for every new cue
     * ball.
     */
    public static int shotPhase = -1;
    /**
     * Index of the first text line drawn by drawMenu. Dialogs, help pages and credits all share
     * it, so each opener resets it to 0.
     */
    private static int dialogScroll = 0;
    public static int menuSelection;
    /**
     * Strings indexed [screen][entry][line], read from the MENU resource. loadResources moves
     * entry 3 out to menuText.
     */
    public static String[][][] menuItems;
    /**
     * Shared labels and prompts: on/off words, soft-key captions, prompts for screen 7, and result
     * headings.
     */
    public static String[][] menuText;
    /**
     * Set while the pause menu is open from a level. Back in runMenuLoop then returns to pause
     * screen 1 instead of acting normally.
     */
    public static boolean resumeRequested = false;
    public static Random random = new Random();
    /**
     * Music toggle, 1 on and 0 off. stopMusic and playMusic do nothing while it is 0.
     */
    public static byte musicEnabled = 1;
    /**
     * While 1, first-time hint dialogs open in spawnSprite, spawnPickup and readLevel, and runGame
     * draws them. It is saved with progress.
     */
    public static byte hintsEnabled = 1;
    /**
     * Highest level number unlocked. Loading only ever raises it, while showResults raises it when
     * a campaign moves on.
     */
    public static byte maxLevel = 1;
    /**
     * Campaign level to continue from. -1 means there is none: the Continue entry of screen 5 is
     * hidden and New game goes straight to training.
     */
    public static byte lastLevel = -1;
    /**
     * Maximum launch charge per world, picked by (level - 1) / 10 in readLevel. Charging starts at
     * 512 and adds 512 per held frame, so world 0's 6656 is reached after 12 more frames.
     */
    private static final int[] powerLimits = {6656, 7168, 7680, 6144, 5632};
    /**
     * Per-world divisor for the friction in moveSprites. Above 256 a ball loses speed / step each
     * frame, so a larger value gives longer rolls. World 0 uses 23.
     */
    private static final int[] frictionSteps = {23, 26, 29, 20, 17};
    /**
     * First frame of each ball look, relative to sprite 7. frameOffset indexes it by type for
     * sizes 1 and 4 and by type + 7 for size 2. The animation frame is then added on top.
     */
    private static final int[] frameBase = {0, 2, 4, 6, 11, 13, 18, 23, 28, 30, 32};
    // Sprite slots: [0] state, [1] x, [2] y, [3] frame, [4] angle, [5] speed, [6] type, [7] size, [8] frame remainder
    private static int[][] sprites;
    /**
     * Per-sprite frame sequence taken from bounceTable by frameFor. It is only set for types 3, 5,
     * 6 and 7, which have direction-dependent looks.
     */
    private static byte[][] frameData;
    /**
     * Snapshot of state, x, y, frame and angle for every non-pickup slot, taken when charging
     * starts. finishTurn copies it back when a type-0 ball was hit.
     */
    private static int[][] savedSprites;
    /**
     * Per-sprite bitmask rebuilt by every moveSprites call. A sprite's own bit means it has
     * already moved this frame, and another sprite's bit means the pair has already collided.
     */
    public static long[] spriteLocks;
    /**
     * Ring of free slot indices. spawnSprite reads at queueHead and releaseSprite writes at
     * queueTail, both masked to 64 entries.
     */
    private static byte[] spriteOrder;
    /**
     * Count of slots ever taken, and queueTail below is the count ever returned. The difference is
     * the number of live sprites, and finishTurn compares it to detect a cleared table.
     */
    private static int queueHead;
    private static int queueTail;
    /**
     * Launch speed being built in phase 1, in 1/256-pixel-per-frame units. It starts at 512 each
     * time charging begins.
     */
    private int chargeValue;
    /**
     * Number of sprites in state 2 when the shot settled. This includes the cue ball, which is
     * spawned in state 2, so 3 means the cue ball plus two matching balls.
     */
    private int linkedCount;
    /**
     * Slot of the current cue ball. Every non-pickup spawn overwrites it, so the last ball spawned
     * for a level becomes the cue ball.
     */
    private int activeSprite;
    /**
     * Direction the next shot will take, in degrees. It is set when a cue ball spawns, when the
     * marker meets a wall in sweepCollide, and by the training demo.
     */
    private int aimAngleCur;
    /**
     * Cue ball position at launch. finishTurn spawns the next cue ball here.
     */
    private int launchX;
    private int launchY;
    /**
     * Number of type-0 balls spawned since resetState. finishTurn adds it to the pickup count to
     * tell when only those are left.
     */
    private int spawnCount;
    /**
     * Direction of the aim marker's own movement (0, 90, 180 or 270), taken from the last
     * direction key held.
     */
    private int markerAngle;
    /**
     * Aim marker position in 1/256-pixel units. It starts on the cue ball and is drawn with sprite
     * 48 while aiming.
     */
    private int markerX;
    private int markerY;
    private boolean currentBlocked;
    /**
     * elapsedSeconds at the last pickup spawn or level start. finishTurn spawns a new pickup once
     * more than 25 seconds have passed since then.
     */
    private int lastPickupTime;
    /**
     * Number of live pickups (size 8). spawnPickup raises it and collectPickup lowers it, whether
     * the pickup was touched or expired.
     */
    private int pickupCount;
    /**
     * Seconds added by time pickups; timeLeft is baseTime + bonusTime - elapsedSeconds.
     */
    private int bonusTime;
    static int[][] spawnPoints;
    /**
     * Rows of frame codes for directional balls. frameFor picks a row with frame % 10 and a column
     * from the travel angle. renderFrame splits each code into a frame offset (code % 10) and a
     * flip argument (code / 10). Row lengths of two to five codes set the cycle length used by
     * advanceAnimation.
     */
    private static final byte[][][] bounceTable = {{{0, 50}, {0, 1, 50, 41}, {0, 53, 54, 4, 3}, {0, 41, 50, 1}},
            {{1, 50, 41, 0}, {1, 51}, {1, 0, 3, 1, 50}, {1, 51}}, {{2, 0, 1, 50}, {2, 52}, {2, 50, 1, 0}, {2, 52}},
            {{3, 1, 53}, {3, 4, 54, 53, 0}, {3, 4, 54, 53, 0}, {3, 4, 54, 53, 0}},
            {{4, 1, 54}, {4, 54, 53, 3, 0}, {4, 54, 53, 3, 0}, {4, 54, 53, 3, 0}}};
    /**
     * True from the moment a group of three or more is scored until the last burst event of kind 3
     * finishes. It stops updateGame from counting and scoring the same group again.
     */
    private boolean linkReady;
    /**
     * Set when a settled shot scored nothing, or when a scoring burst finished. Once nothing
     * moves, updateGame then calls finishTurn and clears it.
     */
    private boolean linkFailed;
    /**
     * Cycles 0 to 15, one step per drawEffect call for time pickups. Above 5 the inner bars are
     * drawn and above 10 the outer bars too.
     */
    static byte blinkCounter;
    private int frameCounter;
    private int roundScore;
    private int totalScore;
    /**
     * Set in moveSprites when a collision involves a type-0 ball. finishTurn then restores the
     * snapshot instead of scoring, and clears the flag.
     */
    private boolean stateReset;
    /**
     * Aim marker speed in whole pixels per frame. It grows while a direction is held and shrinks
     * by one per frame after release.
     */
    private int markerSpeed;
    /**
     * The cue ball's frame sequence as it was when charging began, restored with the snapshot.
     */
    private byte[] savedFrame;
    /**
     * Aim angle seen on the previous frame. computeAim runs only when the angle is unchanged, so a
     * new angle first resets the guide animation.
     */
    int lastAimAngle;
    /**
     * Text id of the open dialog. drawDialog uses it to choose the icon and loadText to fetch the
     * lines.
     */
    private int dialogId;
    /**
     * While true, updateGame skips input and physics and runGame draws the dialog over the frozen
     * scene.
     */
    private boolean dialogOpen;
    /**
     * Bits for hints already shown: 1, 2, 4, 8 and 0x10 are ball hints, 0x20 rails, 0x40 to 0x100
     * pickups. It is saved with progress and cleared when a campaign starts.
     */
    private int hintBits;
    /**
     * Lines of the open dialog, read by loadText. They are null if the text resource could not be
     * read.
     */
    String[] dialogLines;
    /**
     * Type of the cue ball that will come next. The HUD shows it, finishTurn spawns it, and
     * pickTarget chooses its successor.
     */
    private int targetKind;
    /**
     * Length of the aim guide in pixels. initLevel sets 50 and the guide pickup (kind 3) sets 176.
     * It also decides whether the aim marker may reach speed 6.
     */
    private static int guideLength = 250;
    /**
     * Direction the guide predicts after its first contact, written by computeAim and used for the
     * guide's second segment.
     */
    public static int aimAngle;
    /**
     * Kind of the nearest thing on the guide found by computeAim: -1 nothing, 0 a ball, 1 a wall.
     * It is not a slot index.
     */
    public static int hitKind;
    /**
     * Frames since the guide dots last reset, 0 to 10. Every even value shifts the dots a pixel
     * along the aim so they appear to crawl.
     */
    private int trailAge;
    private int trailX;
    private int trailY;
    private int trailDX;
    private int trailDY;
    private int trailStep;
    private int trailCount;
    private int worldIndex;
    private boolean trailAdvanced;
    /**
     * Tile map width in tiles, stored as a power of two read as an exponent by loadMap.
     */
    private static int mapWidth;
    private static int mapHeight;
    /**
     * Id of the map now loaded, so loadMap skips work when the same world is played again. It is
     * set before the read, so a failed read is not retried.
     */
    private static int loadedLevel = -1;
    /**
     * Ends the inner frame loop of runGame or runTraining when set.
     */
    private static boolean levelDone = false;
    /**
     * Byte offsets of the ten levels in a world file, measured from the end of this header.
     */
    static int[] levelOffsets = new int[10];
    private boolean trainingActive;
    private boolean playing;
    private int timeLeft;
    private int elapsedSeconds;
    /**
     * Friction divisor for the current level, taken from frictionSteps.
     */
    private static int frictionStep;
    /**
     * Camera start position in pixels; the file stores it in units of 8 pixels.
     */
    private static int scrollStartX;
    private static int scrollStartY;
    /**
     * Time allowed for the level in seconds, before bonuses.
     */
    private static int baseTime;
    /**
     * Charge cap for the current level, taken from powerLimits. computeAim also uses it as the
     * assumed launch speed.
     */
    private static int powerLimit;
    public String statusText;
    /**
     * Frames since a loop began. While it is small, introActive holds music off in runGame and
     * marks the intro in runTraining.
     */
    int introFrames;
    boolean introActive;
    /**
     * Set to 1 when quitting is confirmed, which makes run return.
     */
    public int quitFlag;
    /**
     * Cleared when the title screen is left. While it is set, playMusic always asks for endless
     * looping.
     */
    public static boolean musicOn = true;
    /**
     * Advance widths of the large font, indexed by character minus 32 for characters ' ' to 'm'
     * (78 entries).
     */
    byte[] largeFontWidths;
    byte[] smallFontWidths;
    /**
     * Wall segments as [x1, y1, x2, y2, angle, flag] in 1/256 units. The angle gives the wall's
     * direction, and its normal is angle + 90. Walls with flag 1 are ignored by the aim-marker
     * tests probeSegment and sweepCollide, but still stop rolling balls in sweepHits.
     */
    static int[][] walls;
    private int idleCount;
    /**
     * Points in 1/256 units. The aim marker may not place the cue ball within 5 pixels (1280) of
     * one.
     */
    static int[][] portals;
    /**
     * Segments in 1/256 units that stop the aim marker from placing the cue ball across them.
     */
    static int[][] rails;
    /**
     * The eight 45-degree directions. sweepCollide and findRailHit probe the two that start the
     * quadrant of the travel angle.
     */
    public static int[] shotAngles = {0, 45, 90, 135, 180, 225, 270, 315};
    /**
     * Output of segmentsIntersect: the crossing point of the two lines in 1/256 units. It is
     * written even when the result is false.
     */
    private static long[] intersectPoint = new long[2];
    /**
     * Per wall sector (wall angle / 45 - 1, with 0 counted as 360), two inclusive [high, low]
     * ranges of travel angles that can meet the wall. A -1, -1 pair matches only angle -1, which
     * never occurs.
     */
    static int[][] angleRangesA = {{44, 0, 360, 225}, {89, 0, 360, 270}, {134, 0, 360, 315}, {179, 0, -1, -1},
            {224, 45, -1, -1}, {269, 90, -1, -1}, {314, 135, -1, -1}, {359, 180, -1, -1}};
    /**
     * Per wall sector, ranges that choose which side of the ball the wall tests offset first:
     * matching angles start at angle - 90, the others at angle + 90.
     */
    static int[][] angleRangesB = {{45, 0, 360, 315, 315, 225, -1, -1}, {90, 0, -1, -1, 360, 270, -1, -1},
            {135, 45, -1, -1, 45, 0, 360, 315}, {180, 90, -1, -1, 90, 0, -1, -1},
            {225, 135, -1, -1, 135, 45, -1, -1}, {270, 180, -1, -1, 180, 90, -1, -1},
            {315, 225, -1, -1, 225, 135, -1, -1}, {360, 270, -1, -1, 270, 180, -1, -1}};
    /**
     * Nearest distance found so far by the hit searches. It holds a root, not a square, and each
     * search starts it at 45056 (176 pixels).
     */
    static int bestDist;
    /**
     * Contact point of the nearest wall from sweepHits or probeSegment. applyBounce moves the ball
     * there.
     */
    static int hitX;
    static int hitY;
    /**
     * Wall found by the last sweepCollide or sweepHits probe, -1 for none.
     */
    static int hitWallIndex = -1;
    static long diffX;
    static long diffY;
    static long normX;
    static long normY;
    /**
     * Magnet pickup state: 1 once collected, 2 for the following shot (set by finishTurn), back to
     * 0 when the cue ball slows below 256.
     */
    private static byte magnetState;
    /**
     * Set by moveSprites when any ball still has speed or a collision sent one off. A shot is
     * settled only when it is false.
     */
    boolean anyMoving;
    /**
     * Movement vector being tested or applied, in 1/256 units. updateGame, the sweep helpers and
     * moveSprites all reuse it, so its value only holds until the next of those calls.
     */
    private static long moveDX = 0L;
    /**
     * Velocity of the other ball in the collision being resolved.
     */
    private static long velX;
    private static long moveDY = 0L;
    private static long velY;
    /**
     * Collision candidates as [slot or wall, distance, 0 ball or 1 wall]. It has 65 rows so 64
     * balls plus one wall fit.
     */
    private int[][] hitTable;
    private int hitCount;
    /**
     * Contact radius used by the aim and collision maths: 1024 (4 pixels), or 1280 when a size-2
     * ball is involved.
     */
    public static int ballRadius;
    /**
     * Centre distance at which two balls touch: 2048, 2304 or 2560 depending on how many size-2
     * balls are involved.
     */
    public static int contactDistance;
    /**
     * Set when a collision or bounce restarts the moveSprites scan. A full scan that leaves it
     * false ends the frame's motion.
     */
    public boolean movingFlag;
    /**
     * 91 quarter-wave values read from /sin. sinDeg and cosDeg mirror it to all angles, and every
     * result is divided by 10000.
     */
    private static short[] sinTable;
    /**
     * Animated score and effect events as [kind, param, x, y, dx, dy, timer, value]. Free slots
     * circle through eventOrder the same way sprites use spriteOrder.
     */
    private static int[][] eventQueue;
    private static byte[] eventOrder;
    private static int eventHead;
    private static int eventTail;
    private static int spareTimer = 0;
    private static int scoreFlashTimer = 0;
    private static int timeFlashTimer = 0;
    /**
     * Rows shown at once in the level list (5).
     */
    private int visibleRows;
    /**
     * Which group of ten levels the level list shows; selecting a page in screen 6 sets it.
     */
    private int pageIndex;
    /**
     * First list row drawn. It moves when the selection leaves the visible window.
     */
    private int scrollOffset;
    /**
     * Ends runMenuLoop when set.
     */
    public static boolean exitMenu;
    private int idleTicks;
    private int menuLimit;
    /**
     * True when playing a campaign (Continue, New game), false when playing from the level list.
     * It decides whether a win leads to results and the next level or to a star rating only.
     */
    private boolean campaignMode;
    /**
     * 0 when no level is unlocked, which turns off navigation and selection on screens 2 and 6.
     */
    private int menuRows;
    private int tickCounter;
    /**
     * Counter 0 to 100 shared by the win, lose and finale screens. Their image shows while its
     * value mod 10 is below 5.
     */
    private static int titleAnim;
    public int selectionStep;
    public int selectionCounter;
    private int reservedOffset;
    public static int menuYOffset;
    /**
     * Vertical offset in pixels added to list and help text.
     */
    public static int menuOffset = 15;
    private int layoutLeft;
    private int layoutTop;
    private int layoutRight;
    private int layoutWidth;
    /**
     * Cycles 1 to 9 and then 0. Every fourth value blanks the edited letter in name entry.
     */
    static int nameBlinkTick = 0;
    /**
     * One bit per chapter page (page - 4) whose intro text has been shown. It is saved with
     * progress.
     */
    private static byte chapterFlags = 0;
    static String selectedName;
    /**
     * Values above -1 make updateSoftKeys clear the labels first.
     */
    static byte softKeyState = -1;
    /**
     * Left soft-key caption, drawn at the bottom-left corner by every screen loop.
     */
    static String softKeyLeft = "";
    static String softKeyRight = "";
    static byte softKeyMode;
    static byte softKeyFont;
    /**
     * Set by runWinScreen before the campaign results. saveOrLoadProgress uses it to decide
     * whether to reread stored values before writing.
     */
    private static boolean levelWon;
    /**
     * High-score row whose name is being edited, -1 when none. recordScore sets it.
     */
    public int selectedSlot;
    /**
     * Five scores in descending order, paired with playerNames by index.
     */
    public static int[] highScores;
    public static String[] playerNames;
    int nameCursor;
    /**
     * Best stars (0 to 3) per level, indexed 1 to 50; entry 0 is unused.
     */
    public static byte[] starRatings;
    static int currentTrack;
    /**
     * MMAPI player for the current tune, null until one is created.
     */
    Player midiPlayer;

    /**
     * Stores the screen and renderer in statics for the rest of the class and sets instance
     * defaults. Resources are read later by loadResources.
     */
    public SpaceBilliards(GameScreen screen, SceneRenderer sceneRenderer) {
        modeAim = 0;
        modeCharge = 1;
        modeRoll = 2;
        modeSettle = 3;
        modeEnding = 22;
        levelNumber = 0;
        chargeValue = 512;
        linkedCount = 0;
        spawnCount = 0;
        pickupCount = 0;
        bonusTime = 0;
        linkReady = false;
        linkFailed = false;
        frameCounter = 0;
        roundScore = 0;
        totalScore = 0;
        markerSpeed = 1;
        lastAimAngle = 0;
        trainingActive = false;
        playing = false;
        timeLeft = 0;
        elapsedSeconds = 0;
        introActive = false;
        quitFlag = 0;
        // Large-font advance widths indexed by character - 32. drawText always runs with its large
        // flag at 0, so smallFontWidths below is the table in use.
        largeFontWidths = new byte[]{8, 5, 6, 8, 8, 9, 9, 4, 6, 6, 8, 8, 5, 5, 5, 7, 10, 7, 8, 9, 8, 9, 10, 9, 8, 10, 5, 5, 6,
                7, 7, 7, 12, 12, 10, 10, 11, 9, 9, 12, 11, 5, 10, 10, 8, 12, 10, 11, 10, 11, 11, 8, 9, 10, 12, 12, 11,
                12, 10, 7, 9, 7, 8, 8, 6, 6, 6, 6, 5, 5, 6, 6, 8, 7, 5, 4, 7, 8};
        // Small-font advance widths indexed by character - 32. They are used for centring, right
        // alignment and stepping along a string.
        smallFontWidths = new byte[]{7, 2, 4, 6, 6, 6, 7, 2, 3, 3, 6, 6, 3, 4, 2, 5, 6, 3, 6, 6, 6, 6, 6, 6, 6, 6, 2, 3, 4, 4,
                4, 5, 6, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 3, 5, 3, 6, 4, 3,
                4, 4, 4, 3, 3, 4, 4, 6, 5, 3, 2, 5, 6};
        idleCount = 0;
        anyMoving = false;
        visibleRows = 5;
        pageIndex = 0;
        scrollOffset = 0;
        idleTicks = 0;
        menuLimit = 10;
        campaignMode = false;
        menuRows = 1;
        selectionStep = 99;
        selectionCounter = 0;
        reservedOffset = 0;
        layoutLeft = 41;
        layoutTop = 16;
        layoutRight = 41;
        layoutWidth = 160;
        selectedSlot = -1;
        nameCursor = 0;
        gameScreen = screen;
        renderer = sceneRenderer;
    }

    /**
     * Allocates fresh 64-slot tables and fills the free ring with 0 to 63, so slots are handed out
     * in order. It must run before the first spawnSprite of a level, since the old tables are
     * dropped.
     */
    private void resetState() {
        sprites = null;
        sprites = new int[64][9];
        frameData = null;
        frameData = new byte[64][];
        savedSprites = null;
        savedSprites = new int[64][5];
        spriteOrder = null;
        spriteOrder = new byte[64];
        queueHead = 0;
        queueTail = 0;
        // With queueHead and queueTail both 0, the ring is full of free indices and the next spawn
        // takes slot 0.
        for (int i = 0; i < 64; i++) {
            spriteOrder[i] = (byte) i;
        }

        spawnCount = 0;
        pickupCount = 0;
    }

    /**
     * Takes the next free slot and fills it in. Size 8 marks a pickup, which skips the cue-ball
     * bookkeeping. Any other size becomes activeSprite, resets the shot to aiming and places the
     * marker on it. cue puts the ball straight into state 2, so it counts toward linkedCount like
     * a matched ball.
     */
    private void spawnSprite(int x, int y, int size, int type, int angle, boolean cue) {
        // Head may run at most 64 ahead of tail. When no slot is free the level ends on screen 24
        // and music stops.
        if (queueHead < queueTail + 64) {
            // The counter keeps growing and & 0x3f wraps it into the 64-entry ring, e.g. head 70
            // reads ring entry 6.
            int slot = queueHead++ & 0x3f;
            int[] sprite = sprites[spriteOrder[slot]];
            sprite[6] = type;
            sprite[3] = 0;
            sprite[1] = x;
            sprite[2] = y;
            sprite[0] = 1;
            sprite[7] = size;
            sprite[5] = 0;
            sprite[4] = angle;
            sprite[8] = 0;
            if (size != 8) {
                activeSprite = spriteOrder[slot];
                aimAngleCur = angle;
                markerX = x;
                markerY = y;
                if (cue) {
                    sprite[0] = 2;
                }
                // Only type-0 balls are counted here, because finishTurn treats them as balls that
                // never need clearing.
                if (type == 0) {
                    spawnCount++;
                }

                shotPhase = modeAim;
                // Directional types need a starting frame sequence for their initial angle before
                // advanceAnimation or renderFrame read frameData.
                if (type == 7 || type == 3 || type == 5 || type == 6) {
                    frameData[activeSprite] = frameFor(0, angle);
                }

                // At most one hint opens per spawn and earlier tests win. A size-2 type-3 ball
                // shows hint 9 the first time, and the size hint waits for a later spawn. Each
                // hint sets its bit so it never repeats while hintBits keeps it.
                if (hintsEnabled == 1) {
                    if ((type == 3 || type == 5 || type == 6) && (hintBits & 1) == 0) {
                        dialogOpen = true;
                        dialogId = 9;
                        hintBits |= 1;
                        dialogLines = loadText(dialogId);
                        dialogScroll = 0;
                    } else if (type == 7 && (hintBits & 2) == 0) {
                        dialogOpen = true;
                        dialogId = 10;
                        hintBits |= 2;
                        dialogLines = loadText(dialogId);
                        dialogScroll = 0;
                    } else if (type == 0 && (hintBits & 0x10) == 0) {
                        dialogOpen = true;
                        dialogId = 13;
                        hintBits |= 0x10;
                        dialogLines = loadText(dialogId);
                        dialogScroll = 0;
                    } else if (size == 2 && (hintBits & 8) == 0) {
                        dialogOpen = true;
                        dialogId = 12;
                        hintBits |= 8;
                        dialogLines = loadText(dialogId);
                        dialogScroll = 0;
                    } else if (size == 4 && (hintBits & 4) == 0) {
                        dialogOpen = true;
                        dialogId = 11;
                        hintBits |= 4;
                        dialogLines = loadText(dialogId);
                        dialogScroll = 0;
                    }
                }
            }
        } else {
            // Running out of slots is handled by leaving the level for screen 24.
            levelDone = true;
            screenState = 24;
            stopMusic();
        }

    }

    /**
     * Frees a slot by marking it empty and appending it at the ring's tail. A slot must be
     * released only once per spawn, or it would sit in the ring twice.
     */
    private void releaseSprite(int index) {
        sprites[index][0] = 0;
        spriteOrder[queueTail++ & 0x3f] = (byte) index;
    }

    /**
     * Puts a pickup on the table. Level 30 turns guide and magnet pickups (kinds 3 and 4) into
     * kind 2. Pickups are size 8, and renderFrame expires them after 150 undisturbed frames.
     */
    private void spawnPickup(int kind, int x, int y) {
        if (levelNumber == 30 && (kind == 3 || kind == 4)) {
            kind = 2;
        }

        spawnSprite(x, y, 8, kind, 0, false);
        // The pickup counts as a live sprite, so it is added here so finishTurn's win test can
        // subtract it.
        pickupCount++;
        // Restarts the 25-second wait before finishTurn may place another pickup.
        lastPickupTime = elapsedSeconds;
        // Kinds 0 to 2 share hint 15 and bit 0x40, so only the first of them ever opens it; kinds
        // 3 and 4 have their own hints.
        if (hintsEnabled == 1) {
            if (kind == 0 && (hintBits & 0x40) == 0) {
                dialogOpen = true;
                dialogId = 15;
                hintBits |= 0x40;
                dialogLines = loadText(dialogId);
                dialogScroll = 0;
            } else if (kind == 1 && (hintBits & 0x40) == 0) {
                dialogOpen = true;
                dialogId = 15;
                hintBits |= 0x40;
                dialogLines = loadText(dialogId);
                dialogScroll = 0;
            } else if (kind == 2 && (hintBits & 0x40) == 0) {
                dialogOpen = true;
                dialogId = 15;
                hintBits |= 0x40;
                dialogLines = loadText(dialogId);
                dialogScroll = 0;
            } else if (kind == 3 && (hintBits & 0x80) == 0) {
                dialogOpen = true;
                dialogId = 16;
                hintBits |= 0x80;
                dialogLines = loadText(dialogId);
                dialogScroll = 0;
            } else if (kind == 4 && (hintBits & 0x100) == 0) {
                dialogOpen = true;
                dialogId = 17;
                hintBits |= 0x100;
                dialogLines = loadText(dialogId);
                dialogScroll = 0;
            }
        }

    }

    /**
     * Removes a pickup. award is 1 when a ball touches it in moveSprites and 0 when it expires in
     * renderFrame. Kinds 0 to 2 queue a time event (kind 1) worth 10, 20 or 30 seconds that
     * drawEvents adds to bonusTime. Kind 3 lengthens the guide and kind 4 arms the magnet; both
     * queue an icon event (kind 4) that later becomes a 50-point score event.
     */
    private void collectPickup(int index, int award) {
        if (award == 1) {
            sprites[index][0] = 2;
            switch (sprites[index][6]) {
                case 0:
                    enqueueEvent(1, sprites[index][6], sprites[index][1], sprites[index][2], 0, 0, 0, 10);
                    break;
                case 1:
                    enqueueEvent(1, sprites[index][6], sprites[index][1], sprites[index][2], 0, 0, 0, 20);
                    break;
                case 2:
                    enqueueEvent(1, sprites[index][6], sprites[index][1], sprites[index][2], 0, 0, 0, 30);
                    break;
                case 3:
                    guideLength = 176;
                    enqueueEvent(4, 64, sprites[index][1], sprites[index][2], 0, 0, 0, 50);
                    break;
                case 4:
                    magnetState = 1;
                    enqueueEvent(4, 61, sprites[index][1], sprites[index][2], 0, 0, 0, 50);
                    break;
                default:
                    break;
            }
        }

        // The slot is freed whatever happened above, and pickupCount follows so the win test in
        // finishTurn stays balanced.
        releaseSprite(index);
        pickupCount--;
    }

    /**
     * Picks a frame sequence from bounceTable: the row is frame % 10 and the column comes from
     * 45-degree sectors centred on 0, 45, 90 and so on. Opposite directions share a column, e.g.
     * 100 and 280 both give column 2. The returned array is the table row itself, so callers must
     * only read it.
     */
    public byte[] frameFor(int frame, int angle) {
        int row = frame % 10;
        int column = 0;
        if (angle >= 0 && angle < 25) {
            column = 0;
        } else if (angle >= 25 && angle < 70) {
            column = 3;
        } else if (angle >= 70 && angle < 115) {
            column = 2;
        } else if (angle >= 115 && angle < 160) {
            column = 1;
        } else if (angle >= 160 && angle < 205) {
            column = 0;
        } else if (angle >= 205 && angle < 250) {
            column = 3;
        } else if (angle >= 250 && angle < 295) {
            column = 2;
        } else if (angle >= 295 && angle < 340) {
            column = 1;
        } else if (angle >= 340 && angle < 360) {
            column = 0;
        }

        return bounceTable[row][column];
    }

    /**
     * After a direction change, swaps a directional ball's sequence for the one matching its new
     * angle. It starts from the code currently shown and resets the index to 0. If no sequence
     * exists yet, the exception is swallowed and nothing changes.
     */
    private void refreshFrame(int index) {
        try {
            if (sprites[index][7] != 8) {
                int type = sprites[index][6];
                if (type == 7 || type == 3 || type == 5 || type == 6) {
                    byte frame = frameData[index][sprites[index][3]];
                    frameData[index] = frameFor(frame, sprites[index][4]);
                    sprites[index][3] = 0;
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * Advances a ball's animation by distance travelled, not by time: one full cycle spans 20
     * pixels. The pixels moved plus the stored remainder are divided into frames. For a two-frame
     * ball, perFrame is 10; speed 2816 (11 px) moves one frame ahead and keeps 1 px (256) as
     * remainder for next time.
     */
    private void advanceAnimation(int index) {
        int cycle = 20;
        int frame = sprites[index][3];
        int speed = sprites[index][5];
        if (speed == 0) {
            return;
        }

        // >> binds after +, so the stored remainder is added before converting to whole pixels.
        int distance = speed + sprites[index][8] >> 8;
        int length;
        if (sprites[index][6] == 7) {
            length = frameData[index].length;
        } else if (sprites[index][6] != 3 && sprites[index][6] != 5 && sprites[index][6] != 6) {
            // Types without a sequence alternate between two frames, added straight to frameOffset
            // in renderFrame.
            length = 2;
        } else {
            length = frameData[index].length;
        }

        int perFrame = cycle / length;
        int nextFrame = (frame + distance / perFrame) % length;
        sprites[index][3] = nextFrame;
        sprites[index][8] = distance % perFrame << 8;
    }

    /**
     * Scores the settled shot when at least three sprites are in state 2, the cue ball included.
     * Each one gets a burst event of kind 3 with an effect sprite by type and points by size: 75
     * for size 2, 50 for size 4, and 10 or 20 for size 1. The last burst to finish sets
     * linkFailed, which lets updateGame end the turn. Fewer than three sets linkFailed at once.
     */
    private void scoreLinkedGroup() {
        if (linkedCount >= 3) {
            linkReady = true;
            linkFailed = false;

            for (int i = 0; i < 64; i++) {
                if (sprites[i][0] == 2) {
                    int effect;
                    if (sprites[i][6] == 1) {
                        effect = 49;
                    } else if (sprites[i][6] == 2) {
                        effect = 50;
                    } else if (sprites[i][6] == 4) {
                        effect = 51;
                    } else {
                        effect = 52;
                    }

                    // Sizes other than 1, 2 and 4 stay at 0 points.
                    int points = 0;
                    if (sprites[i][7] == 2) {
                        points = 75;
                    } else if (sprites[i][7] == 4) {
                        points = 50;
                    } else if (sprites[i][7] == 1) {
                        if (sprites[i][6] != 2 && sprites[i][6] != 1 && sprites[i][6] != 4) {
                            points = 20;
                        } else {
                            points = 10;
                        }
                    }

                    enqueueEvent(3, effect, sprites[i][1], sprites[i][2], 0, 70, 0, points);
                }
            }

            // Four or more linked also queues the sliding banner event (kind 5), starting at x 0
            // with speed 256 and placed relative to the camera.
            if (linkedCount >= 4) {
                enqueueEvent(5, 0, 0, renderer.cameraY + 88 - 22, 256, 0, 0, 0);
            }
        } else {
            linkFailed = true;
        }

    }

    /**
     * Draws a pickup or its icon at pixel coordinates. Kinds 0 to 2 show a clock with icon 69, 70
     * or 71 and flashing side bars. Kind 3 cycles sprites 64 to 67 and other kinds 61 to 63,
     * changing every 5 frames. blinkCounter steps once per call, so several time pickups on screen
     * make it cycle faster.
     */
    private void drawEffect(int x, int y, int kind) {
        if (kind == 0 || kind == 2 || kind == 1) {
            if (blinkCounter < 15) {
                blinkCounter++;
            } else {
                blinkCounter = 0;
            }

            renderer.queueSprite(x, y - 5, 68, 0, 0);
            renderer.queuePrimitive(255, 0, 0, 0, 0);
            if (blinkCounter > 5) {
                renderer.queuePrimitive(x + 9, y - 4 - 5, x + 9, y + 4 - 5, 1);
                renderer.queuePrimitive(x - 10, y - 4 - 5, x - 10, y + 4 - 5, 1);
            }

            if (blinkCounter > 10) {
                renderer.queuePrimitive(x + 12, y - 3 - 5, x + 12, y + 3 - 5, 1);
                renderer.queuePrimitive(x - 13, y - 3 - 5, x - 13, y + 3 - 5, 1);
            }

            int icon;
            if (kind == 0) {
                icon = 69;
            } else if (kind == 1) {
                icon = 70;
            } else {
                icon = 71;
            }

            renderer.queueSprite(x, y + 1 - 5, icon, 0, 0);
        } else if (kind == 3) {
            renderer.queueSprite(x, y - 5, 64 + frameCounter / 5 % 4, 0, 0);
        } else {
            renderer.queueSprite(x, y - 5, 61 + frameCounter / 5 % 3, 0, 0);
        }

    }

    /**
     * Draws the ball a hint dialog is about, using the same frame numbering as renderFrame (7 +
     * frameBase entry). Size 4 adds overlay sprite 41. Unlisted sizes fall back to frameBase[1].
     */
    private void drawBallIcon(int x, int y, int type, int size) {
        int frame = 7 + frameBase[1];
        switch (size) {
            case 1:
                switch (type) {
                    case 0:
                        frame = 7 + frameBase[0];
                        break;
                    case 7:
                        frame = 7 + frameBase[7];
                        break;
                    default:
                        frame = 7 + frameBase[5];
                        break;
                }
                break;
            case 2:
                frame = 7 + frameBase[8];
                break;
            case 4:
                frame = 7 + frameBase[1];
                break;
            default:
                break;
        }

        renderer.queueSprite(x, y, frame, 0, 0);
        if (size == 4) {
            renderer.queueSprite(x, y, 41, 0, 0);
        }

    }

    /**
     * One frame of play for runGame. While no dialog is open it handles aim-marker movement,
     * charging and launch, then moves balls or the marker. Once the shot has settled it scores and
     * ends the turn. renderFrame runs in every case, so a dialog freezes the table but it is still
     * drawn.
     */
    private void updateGame() {
        // Wrapping keeps the many "frameCounter / 5 % n" animations defined.
        if (++frameCounter >= 99999999) {
            frameCounter = 0;
        }

        try {
            if (!dialogOpen) {
                // maxStep becomes 6 once a guide pickup has lengthened guideLength beyond 50,
                // otherwise 4.
                if (shotPhase == modeAim || shotPhase == modeCharge) {
                    int maxStep = 4;
                    if (guideLength > 50) {
                        maxStep += 2;
                    }

                    // Holding a direction while aiming speeds the marker up by one pixel per
                    // frame until it reaches maxStep, where it stays. The shot angle is not
                    // changed here; only walls the marker touches change aimAngleCur.
                    if (isLeftPressed() && shotPhase == modeAim) {
                        markerSpeed = markerSpeed < maxStep ? markerSpeed + 1 : maxStep;
                        markerAngle = 180;
                        // markerSpeed << 8 converts pixels to 1/256 units and the table value is
                        // divided by 10000, so markerSpeed 3 moves the marker 768 units along the
                        // axis.
                        moveDX = sinDeg(markerAngle) * (markerSpeed << 8) / 10000;
                        moveDY = cosDeg(markerAngle) * (markerSpeed << 8) / 10000;
                    } else if (isRightPressed() && shotPhase == modeAim) {
                        markerSpeed = markerSpeed < maxStep ? markerSpeed + 1 : maxStep;
                        markerAngle = 0;
                        moveDX = sinDeg(markerAngle) * (markerSpeed << 8) / 10000;
                        moveDY = cosDeg(markerAngle) * (markerSpeed << 8) / 10000;
                    } else if (isUpPressed() && shotPhase == modeAim) {
                        markerSpeed = markerSpeed < maxStep ? markerSpeed + 1 : maxStep;
                        markerAngle = 90;
                        moveDX = sinDeg(markerAngle) * (markerSpeed << 8) / 10000;
                        moveDY = cosDeg(markerAngle) * (markerSpeed << 8) / 10000;
                    } else if (isDownPressed() && shotPhase == modeAim) {
                        markerSpeed = markerSpeed < maxStep ? markerSpeed + 1 : maxStep;
                        markerAngle = 270;
                        moveDX = sinDeg(markerAngle) * (markerSpeed << 8) / 10000;
                        moveDY = cosDeg(markerAngle) * (markerSpeed << 8) / 10000;
                    } else if (shotPhase == modeAim) {
                        markerSpeed = markerSpeed > 1 ? markerSpeed - 1 : 0;
                        if (markerSpeed == 0) {
                            moveDX = 0L;
                            moveDY = 0L;
                        }
                    } else if (shotPhase == modeCharge && (isLeftPressed() || isRightPressed() || isUpPressed() || isDownPressed())) {
                        shotPhase = modeAim;
                        chargeValue = 512;
                        markerSpeed = 0;
                        clearKeys();
                    }

                    // In aim mode, select starts charging unless the cue ball overlaps another
                    // ball. Pickups are not snapshotted, so a restore leaves them as they are.
                    if (isSelectPressed()) {
                        if (shotPhase == modeAim) {
                            if (!isBlocked(activeSprite, sprites[activeSprite][1], sprites[activeSprite][2])) {
                                shotPhase = modeCharge;
                                chargeValue = 512;

                                for (int i = 0; i < 64; i++) {
                                    if (sprites[i][7] != 8) {
                                        savedSprites[i][0] = sprites[i][0];
                                        savedSprites[i][1] = sprites[i][1];
                                        savedSprites[i][2] = sprites[i][2];
                                        savedSprites[i][3] = sprites[i][3];
                                        savedSprites[i][4] = sprites[i][4];
                                        // Only the cue ball's frame sequence is kept; the others
                                        // are rebuilt from their saved angles on restore.
                                        if (i == activeSprite) {
                                            savedFrame = frameData[activeSprite];
                                        }
                                    }
                                }
                            }
                        } else if (shotPhase == modeCharge && chargeValue < powerLimit) {
                            chargeValue += 512;
                        }
                    } else if (!isSelectPressed() && shotPhase == modeCharge) {
                        shotPhase = modeRoll;
                        sprites[activeSprite][5] = chargeValue;
                        sprites[activeSprite][4] = aimAngleCur;
                        // The launch angle may differ from the angle the sequence was built for,
                        // so the sequence is rebuilt before the first animated step.
                        refreshFrame(activeSprite);
                        launchX = sprites[activeSprite][1];
                        launchY = sprites[activeSprite][2];
                        markerSpeed = 0;
                    }
                }

                statusText = "xx";
                // Phase 2 runs the physics. In phases 0 and 1 the marker moves and is tested
                // against walls, portals, rails and balls, and may snap the cue ball against a
                // wall.
                if (shotPhase != modeAim && shotPhase != modeCharge) {
                    moveSprites();
                } else {
                    // With move set, meeting a wall shortens the marker step to the contact point.
                    // If the spot is free, it also moves the cue ball there and turns the aim to
                    // the wall's normal.
                    sweepCollide(markerX, markerY, markerAngle, true, -1);
                    markerX += moveDX;
                    markerY += moveDY;
                    // From the marker, looks back 176 pixels (45056) against the aim. probeSegment
                    // records the nearest wall behind in the first row of hitTable.
                    int backAngle = (aimAngleCur + 180) % 360;
                    int reach = 45056;
                    moveDX = sinDeg(backAngle) * reach / 10000;
                    moveDY = cosDeg(backAngle) * reach / 10000;
                    hitCount = 0;
                    probeSegment(markerX, markerY, backAngle, moveDX, moveDY);
                    int wall = hitTable[hitCount][0];
                    // Testing only that wall, the reflected back angle equals aimAngleCur when the
                    // wall faces along the aim. With normal 90 and aim 90, the back angle 270
                    // reflects to (270 + 90 - 270) % 360 = 90. The cue ball is then placed against
                    // that wall, provided the spot is free of balls, portals and rails.
                    if (sweepCollide(markerX, markerY, backAngle, false, wall) == aimAngleCur) {
                        int portal = findPortal((int) (markerX + moveDX), (int) (markerY + moveDY));
                        int rail = findRailHit(markerX, markerY, backAngle);
                        if (!isBlocked(activeSprite, (int) (markerX + moveDX), (int) (markerY + moveDY)) && portal == -1 && rail == -1) {
                            sprites[activeSprite][1] = (int) (markerX + moveDX);
                            sprites[activeSprite][2] = (int) (markerY + moveDY);
                        }
                    }

                    // Zeroing the vector makes this sweep test only a 4-pixel probe from the cue
                    // ball along the marker direction. If a wall is hit, the vector becomes the
                    // offset to its contact point and the cue ball is nudged there.
                    moveDX = 0L;
                    moveDY = 0L;
                    sweepCollide(sprites[activeSprite][1], sprites[activeSprite][2], markerAngle, false, -1);
                    sprites[activeSprite][1] += moveDX;
                    sprites[activeSprite][2] += moveDY;
                    moveDX = 0L;
                    moveDY = 0L;
                    if (sprites[activeSprite][5] > 0 && sprites[activeSprite][7] != 8) {
                        advanceAnimation(activeSprite);
                    }
                }

                // A shot has settled when phase 2 has stopped moving, no scoring is pending or
                // done, and no restore is pending. Only then are state-2 sprites counted and
                // scored, once per shot because scoreLinkedGroup sets one of the flags.
                boolean idle = !linkReady && !linkFailed && !anyMoving;
                boolean settled = shotPhase == modeRoll && !stateReset;
                if (idle && settled) {
                    linkedCount = 0;

                    for (int i = 0; i < 64; i++) {
                        if (sprites[i][0] == 2) {
                            linkedCount++;
                        }
                    }

                    scoreLinkedGroup();
                }

                // Ends the turn after a failed or finished scoring burst, or right after a type-0
                // hit, but only once everything is still.
                if (!anyMoving && shotPhase == modeRoll && (linkFailed || stateReset)) {
                    linkFailed = false;
                    finishTurn();
                }
            }

            // Drawing happens whether or not a dialog is open, so the dialog is drawn over a
            // frozen scene.
            renderFrame();
            statusText = "ss";
        } catch (Exception e) {
            logMessage("Exc Drawfgame8888888 ERROR   " + e);
        }

    }

    /**
     * Frame offset of a ball's look from frameBase. Sizes 1 and 4 index by type and size 2 by type
     * + 7, except type 4, which uses type + 6. Size 2 type 1 gives frameBase[8] = 28. Other sizes,
     * pickups included, get 0.
     */
    private int frameOffset(int index) {
        int offset = 0;
        if (sprites[index][7] != 1 && sprites[index][7] != 4) {
            if (sprites[index][7] == 2) {
                if (sprites[index][6] == 4) {
                    offset = frameBase[sprites[index][6] + 7 - 1];
                } else {
                    offset = frameBase[sprites[index][6] + 7];
                }
            }
        } else {
            offset = frameBase[sprites[index][6]];
        }

        return offset;
    }

    /**
     * Queues one frame of the table: aim guide, glow under linked balls, the charge ring, balls
     * and pickups, resting type-7 animation, HUD, events, blocked-aim arrows and the aim marker.
     * It also ages pickups, expiring them after 150 frames. Any exception ends the frame's drawing
     * early.
     */
    private void renderFrame() {
        try {
            currentBlocked = isBlocked(activeSprite, sprites[activeSprite][1], sprites[activeSprite][2]);

            // The guide is recomputed only while aiming from a free spot, and only when the aim
            // angle is the same as last frame. A new angle instead resets the crawling-dot
            // animation.
            if (!currentBlocked && (shotPhase == modeCharge || shotPhase == modeAim)) {
                if (lastAimAngle == aimAngleCur) {
                    computeAim();
                } else {
                    lastAimAngle = aimAngleCur;
                    trailDY = 0;
                    trailDX = 0;
                    trailY = 0;
                    trailX = 0;
                }
            }

            for (int i = 0; i < 64; i++) {
                int[] sprite = sprites[i];
                // Linked balls get a three-step glow (sprites 42 or 45 onward) while anything
                // moves or before launch. After the shot settles they are hidden, because their
                // burst is playing.
                if (sprite[0] != 0 && (anyMoving || shotPhase != modeRoll) && sprite[0] == 2 && sprite[7] != 8) {
                    int glow = frameCounter % 12 / 4;
                    if (sprite[7] == 1 || sprite[7] == 4) {
                        renderer.queueSprite(sprite[1] >> 8, sprite[2] >> 8, 42 + glow, 0, 0);
                    } else if (sprite[7] == 2) {
                        renderer.queueSprite(sprite[1] >> 8, sprite[2] >> 8, 45 + glow, 0, 0);
                    }
                }
            }

            // The ring grows with the charge in whole-pixel steps. With powerLimit 6656, 360 / 26
            // = 13 degrees per step, so charge 2048 (8 steps) shows 104 degrees. At or above the
            // cap it is a full circle.
            if (shotPhase == modeCharge) {
                int sweep;
                if (chargeValue < powerLimit) {
                    sweep = 360 / (powerLimit >> 8) * (chargeValue >> 8);
                } else {
                    sweep = 360;
                }

                renderer.queuePrimitive(255, 255, 0, 0, 0);
                int centerX = sprites[activeSprite][1] >> 8;
                int centerY = sprites[activeSprite][2] >> 8;
                renderer.queuePrimitive(centerX, centerY, 90, sweep, 10);
                renderer.queuePrimitive(255, 255, 255, 255, 0);
                renderer.queuePrimitive(centerX, centerY, 90, sweep, 11);
            }

            for (int i = 0; i < 64; i++) {
                int[] sprite = sprites[i];
                if (sprite[0] != 0) {
                    // Pickups age one frame per draw while no dialog is open and expire unawarded
                    // after 150 frames. While a dialog is open they are drawn without ageing.
                    if (sprite[7] == 8) {
                        if (sprite[0] == 1 && !dialogOpen) {
                            if (++sprite[3] <= 150) {
                                drawEffect(sprite[1] >> 8, sprite[2] >> 8, sprite[6]);
                            } else {
                                collectPickup(i, 0);
                            }
                        } else if (sprite[0] == 1 && dialogOpen) {
                            drawEffect(sprite[1] >> 8, sprite[2] >> 8, sprite[6]);
                        }
                    } else if (anyMoving || shotPhase != modeRoll || sprite[0] != 2) {
                        int frame = frameOffset(i);
                        int flip = 0;
                        // Directional types add the sequence code's units digit to the frame and
                        // pass its tens digit as the flip argument. A missing sequence falls back
                        // to the bare offset.
                        if (sprite[6] == 7) {
                            try {
                                frame += frameData[i][sprite[3]] % 10;
                                flip = frameData[i][sprite[3]] / 10;
                            } catch (Exception e) {
                            }
                        } else if (sprite[6] != 3 && sprite[6] != 5 && sprite[6] != 6) {
                            frame += sprite[3];
                        } else {
                            try {
                                frame += frameData[i][sprite[3]] % 10;
                                flip = frameData[i][sprite[3]] / 10;
                            } catch (Exception e) {
                            }
                        }

                        // Resting type-7 balls that are not linked are skipped here and drawn by
                        // the loop below with their own animation.
                        if (sprite[6] != 7 || sprite[5] != 0 || sprite[0] == 2) {
                            renderer.queueSprite(sprite[1] >> 8, sprite[2] >> 8, 7 + frame, 0, flip);
                        }

                        if (sprite[7] == 4) {
                            renderer.queueSprite(sprite[1] >> 8, sprite[2] >> 8, 41, 0, 0);
                        }
                    }
                }
            }

            for (int i = 0; i < 64; i++) {
                int[] sprite = sprites[i];
                // Resting, unlinked type-7 balls cycle sprites 57 to 60, one step every 5 frames.
                if (sprite[0] != 0 && sprite[7] != 8 && sprite[6] == 7 && sprite[5] == 0 && sprite[0] != 2) {
                    renderer.queueSprite(sprite[1] >> 8, sprite[2] >> 8, 57 + frameCounter / 5 % 4, 0, 0);
                }
            }

            drawHud();
            drawEvents();
            // Flashing arrows around the cue ball mark a spot where charging is refused because
            // the ball overlaps another.
            if (currentBlocked && shotPhase == modeAim) {
                drawAimArrows();
            }

            if (shotPhase == modeAim) {
                renderer.queueSprite(markerX >> 8, markerY >> 8, 48, 0, 0);
            }
        } catch (Exception e) {
            System.out.println("" + e);
        }

    }

    /**
     * Draws four arrows 5 pixels (1280) around the cue ball on 4 frames out of every 8.
     */
    private void drawAimArrows() {
        if (frameCounter % 8 < 4) {
            renderer.queueSprite(sprites[activeSprite][1] + 1280 >> 8, sprites[activeSprite][2] >> 8, 2, 0, 0);
            renderer.queueSprite(sprites[activeSprite][1] - 1280 >> 8, sprites[activeSprite][2] >> 8, 3, 0, 0);
            renderer.queueSprite(sprites[activeSprite][1] >> 8, sprites[activeSprite][2] - 1280 >> 8, 0, 0, 0);
            renderer.queueSprite(sprites[activeSprite][1] >> 8, sprites[activeSprite][2] + 1280 >> 8, 1, 0, 0);
        }

    }

    /**
     * Ends a shot. Normally linked balls are removed when three or more were linked, or unmarked
     * otherwise. The shot cue ball therefore stays on the table as an ordinary ball after a failed
     * shot. After a type-0 hit, the snapshot taken at charge start is restored instead and the
     * same cue ball is aimed again.
     */
    private void finishTurn() {
        if (!stateReset) {
            if (linkedCount >= 3) {
                for (int i = 0; i < 64; i++) {
                    if (sprites[i][0] == 2 && sprites[i][7] != 8) {
                        releaseSprite(i);
                    }
                }
            } else {
                for (int i = 0; i < 64; i++) {
                    if (sprites[i][0] == 2 && sprites[i][7] != 8) {
                        sprites[i][0] = 1;
                    }
                }
            }

            // Live sprites are queueHead - queueTail. When they equal the type-0 balls plus live
            // pickups, every other ball is gone and the level is won (screen 18). With 3 type-0
            // balls and 1 pickup, the level ends when 4 sprites remain.
            if (queueHead == queueTail + spawnCount + pickupCount) {
                screenState = 18;
                levelDone = true;
            } else {
                // A magnet collected during this shot starts acting on the next one.
                if (magnetState == 1) {
                    magnetState = 2;
                }

                // The new cue ball has the type the HUD has been showing. pickTarget then chooses
                // the type of the one after.
                spawnSprite(launchX, launchY, 1, targetKind, aimAngleCur, true);
                pickTarget();
                // A pickup appears when more than 25 seconds have passed since the last one. It
                // goes on the first spawn point, tried from a random start, that has no sprite
                // within reach; pickups count here because the index is -1.
                if (elapsedSeconds - lastPickupTime > 25) {
                    int pick = Math.abs(random.nextInt() % spawnPoints.length);

                    for (int i = 0; i < spawnPoints.length; i++) {
                        if (!isBlocked(-1, spawnPoints[pick][0], spawnPoints[pick][1])) {
                            spawnPickup(Math.abs(random.nextInt() % 5), spawnPoints[pick][0], spawnPoints[pick][1]);
                            return;
                        }

                        pick = (pick + 1) % spawnPoints.length;
                    }
                }
            }
        } else {
            // Restore path: every slot gets back its snapshot with zero speed and a sequence
            // rebuilt from its saved angle. The cue ball also gets its exact saved sequence, and
            // aiming resumes.
            for (int i = 0; i < 64; i++) {
                sprites[i][0] = savedSprites[i][0];
                sprites[i][1] = savedSprites[i][1];
                sprites[i][2] = savedSprites[i][2];
                sprites[i][5] = 0;
                sprites[i][3] = savedSprites[i][3];
                sprites[i][4] = savedSprites[i][4];
                refreshFrame(i);
                if (i == activeSprite) {
                    frameData[activeSprite] = savedFrame;
                }
            }

            stateReset = false;
            shotPhase = modeAim;
        }

    }

    /**
     * Draws the open dialog and closes it on select. Most ids show an icon box above the text: a
     * ball for ball hints, a pickup for 15 to 17, sprite 72 for 14. Ids 18 and 20 show text only.
     * The text shows at most four lines, scrolled through drawMenu.
     */
    private void drawDialog(int id) {
        boolean confirm = gameScreen.keyHeld[8];
        // Centres the box over 154 pixels: rows are the line count + 1, capped at 5. Three lines
        // give (154 - 48) >> 1 = 53. The subtraction binds before the shift.
        int top = 154 - 12 * (dialogLines.length <= 4 ? dialogLines.length + 1 : 5) >> 1;
        renderer.queuePrimitive(255, 0, 0, 0, 0);
        renderer.queuePrimitive(renderer.cameraX, renderer.cameraY + 50 + 15 - 7, 136, 57, 5);
        boolean showPickup = false;
        int pickupKind = 0;
        int size = 0;
        int type = 5;
        switch (id) {
            case 9:
                size = 1;
                break;
            case 10:
                size = 1;
                type = 7;
                break;
            case 11:
                size = 4;
                break;
            case 12:
                size = 2;
                break;
            case 13:
                size = 1;
                type = 0;
                break;
            case 15:
                pickupKind = 0;
                showPickup = true;
                break;
            case 16:
                pickupKind = 3;
                showPickup = true;
                break;
            case 17:
                pickupKind = 4;
                showPickup = true;
                break;
            default:
                break;
        }

        if (id != 18 && id != 20) {
            // Type-0 hints swap the box's fill and border calls.
            if (type == 0) {
                renderer.queuePrimitive(255, 255, 255, 255, 0);
            } else {
                renderer.queuePrimitive(255, 0, 0, 0, 0);
            }

            renderer.queuePrimitive(renderer.cameraX + 68 - 20, top - 5 - 15, 40, 28, 7);
            if (type == 0) {
                renderer.queuePrimitive(255, 0, 0, 0, 0);
            } else {
                renderer.queuePrimitive(255, 255, 255, 255, 0);
            }

            renderer.queuePrimitive(renderer.cameraX + 68 - 20, top - 5 - 15, 40, 28, 6);
            if (id == 14) {
                renderer.queueSprite(renderer.cameraX + 68, top + 15 - 15, 72, 0, 0);
            } else if (showPickup) {
                drawEffect(renderer.cameraX + 68, top + 12 - 15, pickupKind);
            } else {
                drawBallIcon(renderer.cameraX + 68, top + 11 - 15, type, size);
            }

            drawMenu(dialogLines, 4, 0, top + 15, 1);
        } else {
            drawMenu(dialogLines, 4, 0, top + 15, 1);
        }

        // Select closes the dialog unless the last key code was 53 (Canvas.KEY_NUM5), so that key
        // alone won't dismiss it. Keys are cleared so the press doesn't also charge a shot.
        if (confirm && GameScreen.lastKeyCode != 53) {
            dialogOpen = false;
            clearKeys();
        }

    }

    /**
     * Queues the HUD image, the type of the next cue ball, the round score on the left and the
     * seconds left on the right. Negative time shows 0.
     */
    private void drawHud() {
        renderer.queuePng(renderer.cameraX + 68 - 5 + 4, renderer.cameraY + 176 - renderer.pngImages[4].getHeight() - 23 + 12 + 10, 4, 0, 17);
        int base = frameBase[targetKind];
        renderer.queueSprite(renderer.cameraX + 68 + 4 - 5 + 4, renderer.cameraY + 176 - 5 - 23 + 9 + 8, 7 + base, 0, 0);
        drawText("" + roundScore, renderer.cameraX + 25 + 5, renderer.cameraY + 122 + 22 + 9 + 6, 0, 17, 0);
        if (timeLeft <= 0) {
            drawText("0", renderer.cameraX + 100 + 7 + 8, renderer.cameraY + 122 + 22 + 9 + 6, 0, 17, 0);
        } else {
            drawText("" + timeLeft, renderer.cameraX + 100 + 7 + 8, renderer.cameraY + 122 + 22 + 9 + 6, 0, 17, 0);
        }

    }

    /**
     * Chooses the type of the next cue ball by drawing random slots until one is accepted. Empty
     * slots, pickups and type-0 balls are rejected. Two-bit types 3, 5 and 6 become 2, 1 and 4,
     * and type 7 on the table is rejected. Otherwise there is a 1-in-15 chance (roll 7) of a
     * type-7 ball, and another (roll 8) of combining with the current cue ball's type, e.g. 1 | 2
     * = 3.
     */
    private void pickTarget() {
        int pick = -1;
        while (pick == -1) {
            // Two draws are discarded before the one used.
            Math.abs(random.nextInt() % 64);
            Math.abs(random.nextInt() % 64);
            pick = Math.abs(random.nextInt() % 64);
            if (sprites[pick][0] == 0 || sprites[pick][7] == 8 || sprites[pick][6] == 0) {
                pick = -1;
            } else if (targetKind == sprites[pick][6]) {
                for (int i = 0; i < 64; i++) {
                    if (sprites[i][0] != 0 && sprites[i][7] != 8 && sprites[i][6] != 0 && sprites[i][6] != targetKind) {
                        pick = -1;
                        break;
                    }
                }

                if (pick != -1) {
                    targetKind = sprites[pick][6];
                }
            } else {
                targetKind = sprites[pick][6];
                int roll = Math.abs(random.nextInt() % 15);
                if (targetKind == 7) {
                    pick = -1;
                } else if (targetKind == 3) {
                    targetKind = 2;
                } else if (targetKind == 5) {
                    targetKind = 1;
                } else if (targetKind == 6) {
                    targetKind = 4;
                } else if (roll == 7) {
                    targetKind = 7;
                } else if (roll == 8 && (targetKind <= 2 || targetKind == 4)
                        && (sprites[activeSprite][6] <= 2 || sprites[activeSprite][6] == 4)) {
                    targetKind |= sprites[activeSprite][6];
                }
            }
        }

    }

    /**
     * True when (x, y) would overlap a live sprite other than index. Distance is compared with the
     * sum of radii, 1024 or 1280 each: size 2 uses 1280 for either side and index -1 for self, so a
     * probe needs 9 pixels clear of a normal ball. Pickups count only when index is -1.
     */
    private boolean isBlocked(int index, int x, int y) {
        int selfRadius = 1024;
        if (index == -1) {
            selfRadius = 1280;
        } else if (sprites[index][7] == 2) {
            selfRadius = 1280;
        }

        for (int i = 0; i < 64; i++) {
            if (i != index && sprites[i][0] != 0 && (index == -1 || sprites[i][7] != 8)) {
                int otherRadius = 1024;
                if (sprites[i][7] == 2) {
                    otherRadius = 1280;
                }

                int otherX = sprites[i][1];
                int otherY = sprites[i][2];
                diffX = x - otherX;
                diffY = y - otherY;
                diffX *= diffX;
                diffY *= diffY;
                long dist = isqrt(diffX + diffY);
                if (dist < otherRadius + selfRadius) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Builds the aim guide. For every other ball, a segment across it, perpendicular to the aim,
     * is crossed with two rays from the cue ball's sides (guideLength + radius long). For walls
     * facing the aim, three rays are tried: one side, the other, the centre. The nearest crossing
     * wins, then the outgoing direction is computed for a wall mirror or a ball hit, and
     * drawPathTrace draws the dots.
     */
    public final void computeAim() {
        try {
            int bounceX = 0;
            int bounceY = 0;
            // 45056 is 176 pixels in 1/256 units. Distances here are roots shifted back by 8, so
            // they compare in the same units.
            bestDist = 45056;
            hitKind = -1;
            int target = -1;
            int edgeX1 = 0;
            int edgeY1 = 0;
            int edgeX2 = 0;
            int edgeY2 = 0;
            int rayX1 = 0;
            int rayY1 = 0;
            int rayX2 = 0;
            int rayY2 = 0;

            for (int n = 0; n < 64; n++) {
                int otherX = sprites[n][1];
                int otherY = sprites[n][2];
                int otherSize = sprites[n][7];
                if (sprites[n][0] != 0 && sprites[n][7] != 8 && n != activeSprite) {
                    ballRadius = 1024;
                    if (otherSize == 2) {
                        ballRadius = 1280;
                    }

                    int side = (aimAngleCur + 90) % 360;
                    int sideX = sinDeg(side) * ballRadius / 10000;
                    int sideY = cosDeg(side) * ballRadius / 10000;
                    edgeX1 = otherX + sideX;
                    edgeY1 = otherY + sideY;
                    edgeX2 = otherX - sideX;
                    edgeY2 = otherY - sideY;
                    int reachX = sinDeg(aimAngleCur) * ((guideLength << 8) + ballRadius) / 10000;
                    int reachY = cosDeg(aimAngleCur) * ((guideLength << 8) + ballRadius) / 10000;
                    int leftAngle = (aimAngleCur + 90) % 360;
                    int rightAngle = aimAngleCur - 90;
                    if (rightAngle < 0) {
                        rightAngle += 360;
                    }

                    int offX = sinDeg(leftAngle) * ballRadius / 10000;
                    int offY = cosDeg(leftAngle) * ballRadius / 10000;

                    // Two passes: the left-side ray first, then the right-side ray. The first pass
                    // that crosses ends the loop, so a right-side hit is only seen when the left
                    // ray misses.
                    for (int pass = 0; pass < 2; pass++) {
                        rayX1 = sprites[activeSprite][1] + offX;
                        rayY1 = sprites[activeSprite][2] + offY;
                        rayX2 = sprites[activeSprite][1] + offX + reachX;
                        rayY2 = sprites[activeSprite][2] + offY + reachY;
                        if (segmentsIntersect(edgeX1, edgeY1, edgeX2, edgeY2, rayX1, rayY1, rayX2, rayY2)) {
                            diffX = intersectPoint[0] - sprites[activeSprite][1] - offX >> 8;
                            diffY = intersectPoint[1] - sprites[activeSprite][2] - offY >> 8;
                            diffX *= diffX;
                            diffY *= diffY;
                            int dist = isqrt(diffX + diffY) << 8;
                            // A tie with the best distance keeps whichever ball's centre is nearer
                            // the cue ball.
                            if (dist == bestDist) {
                                diffX = sprites[target][1] - sprites[activeSprite][1] >> 8;
                                diffY = sprites[target][2] - sprites[activeSprite][2] >> 8;
                                diffX *= diffX;
                                diffY *= diffY;
                                int previousDist = isqrt(diffX + diffY) << 8;
                                diffX = sprites[n][1] - sprites[activeSprite][1] >> 8;
                                diffY = sprites[n][2] - sprites[activeSprite][2] >> 8;
                                diffX *= diffX;
                                diffY *= diffY;
                                if (previousDist > isqrt(diffX + diffY) << 8) {
                                    target = n;
                                }
                                break;
                            }

                            if (dist < bestDist) {
                                bounceX = (int) intersectPoint[0] - offX;
                                bounceY = (int) intersectPoint[1] - offY;
                                bestDist = dist;
                                // 0 records that the nearest hit is a ball; target holds its slot.
                                hitKind = 0;
                                target = n;
                            }
                            break;
                        }

                        offX = sinDeg(rightAngle) * ballRadius / 10000;
                        offY = cosDeg(rightAngle) * ballRadius / 10000;
                    }
                }
            }

            // Wall rays have no radius added, unlike ball rays.
            int reachX = sinDeg(aimAngleCur) * (guideLength << 8) / 10000;
            int reachY = cosDeg(aimAngleCur) * (guideLength << 8) / 10000;

            for (int w = 0; w < walls.length; w++) {
                edgeX1 = walls[w][0];
                edgeY1 = walls[w][1];
                edgeX2 = walls[w][2];
                edgeY2 = walls[w][3];
                int wallAngle = walls[w][4];
                if (wallAngle == 0) {
                    wallAngle = 360;
                }

                // The wall's angle picks a row of angleRangesA; walls the aim can't meet are
                // skipped. A wall at angle 90 (sector 1) is tested only for aims 0 to 89 or 270 to
                // 360.
                int sector = wallAngle / 45 - 1;
                if (aimAngleCur <= angleRangesA[sector][0] && aimAngleCur >= angleRangesA[sector][1]
                        || aimAngleCur <= angleRangesA[sector][2] && aimAngleCur >= angleRangesA[sector][3]) {
                    int turn;
                    int sideAngle;
                    if (aimAngleCur <= angleRangesB[sector][0] && aimAngleCur >= angleRangesB[sector][1]
                            || aimAngleCur <= angleRangesB[sector][2] && aimAngleCur >= angleRangesB[sector][3]) {
                        turn = -90;
                        sideAngle = aimAngleCur - 90;
                    } else {
                        turn = 90;
                        sideAngle = aimAngleCur + 90;
                    }

                    // Up to three rays: the side chosen by angleRangesB, then the opposite side,
                    // then the centre (pass 2). The first that crosses decides, and it replaces
                    // the best only when nearer.
                    int pass = 0;
                    while (pass < 3) {
                        if (sideAngle < 0) {
                            sideAngle += 360;
                        }

                        int offX;
                        int offY;
                        if (pass == 2) {
                            offX = 0;
                            offY = 0;
                        } else {
                            offX = sinDeg(sideAngle) * ballRadius / 10000;
                            offY = cosDeg(sideAngle) * ballRadius / 10000;
                        }

                        if (!segmentsIntersect(edgeX1, edgeY1, edgeX2, edgeY2,
                                sprites[activeSprite][1] + offX, sprites[activeSprite][2] + offY,
                                sprites[activeSprite][1] + reachX + offX, sprites[activeSprite][2] + reachY + offY)) {
                            if (turn == -90) {
                                sideAngle = aimAngleCur + 90;
                            } else {
                                sideAngle = aimAngleCur - 90;
                            }

                            pass++;
                            continue;
                        }

                        diffX = intersectPoint[0] - sprites[activeSprite][1] - offX >> 8;
                        diffY = intersectPoint[1] - sprites[activeSprite][2] - offY >> 8;
                        diffX *= diffX;
                        diffY *= diffY;
                        int dist = isqrt(diffX + diffY) << 8;
                        if (dist < bestDist) {
                            bounceX = (int) (intersectPoint[0] - offX);
                            bounceY = (int) (intersectPoint[1] - offY);
                            bestDist = dist;
                            hitKind = 1;
                            target = w;
                        }
                        break;
                    }

                    rayX1 = sprites[activeSprite][1];
                    rayY1 = sprites[activeSprite][2];
                    rayX2 = sprites[activeSprite][1] + reachX;
                    rayY2 = sprites[activeSprite][2] + reachY;
                }
            }

            // Wall hit: the normal is the wall angle + 90 and the guide reflects as (normal + 180
            // + normal - aim) mod 360. A wall at 0 (normal 90) sends aim 45 to (270 + 45) % 360 =
            // 315.
            if (hitKind == 1) {
                int normal = (walls[target][4] + 90) % 360;
                int bounce = ((normal + 180) % 360 + (normal - aimAngleCur)) % 360;
                if (bounce < 0) {
                    bounce += 360;
                }

                aimAngle = bounce;
                edgeX1 = bounceX;
                edgeY1 = bounceY;
            } else if (hitKind == 0) {
                // Ball hit: the contact point is backed off 8 pixels (2048) along the aim to stand
                // for the cue ball's centre at contact.
                int backX = sinDeg(aimAngleCur) * 2048 / 10000;
                int backY = cosDeg(aimAngleCur) * 2048 / 10000;
                bounceX -= backX;
                bounceY -= backY;
                diffX = bounceX - sprites[target][1];
                diffY = bounceY - sprites[target][2];
                // The struck ball is at rest
                int otherVx = 0;
                int otherVy = 0;
                // The cue ball is assumed to move at the level's full charge along the aim. Its
                // velocity is split into parts along and across the line of centres.
                int vx = sinDeg(aimAngleCur) * powerLimit / 10000;
                int vy = cosDeg(aimAngleCur) * powerLimit / 10000;
                int dist = isqrt(diffX * diffX + diffY * diffY);
                long nx = (diffX << 8) / dist;
                long ny = (diffY << 8) / dist;
                long along = vx * nx + vy * ny >> 8;
                long otherAlong = otherVx * nx + otherVy * ny >> 8;
                long across = vx * ny - vy * nx >> 8;
                long massSq = ballRadius * ballRadius;
                long sum = massSq * along + massSq * otherAlong;
                long delta = otherAlong - along;
                // With equal weights, newAlong reduces to otherAlong, which is 0 here. The guide
                // therefore shows the cue ball leaving along the tangent (the across part only).
                long newAlong = (sum + massSq * delta) / (massSq << 1);
                long outX = newAlong * nx + across * ny >> 8;
                long outY = newAlong * ny - across * nx >> 8;
                if (sprites[target][7] == 4) {
                    outX = 256L;
                    outY = 0L;
                }

                int angle = atan2Angle(outX, outY);
                // A straight-up aim that would also leave straight up is shown going down (270)
                // instead.
                if (aimAngleCur == 90 && angle == 90) {
                    angle = 270;
                }

                aimAngle = angle;
                edgeX1 = bounceX;
                edgeY1 = bounceY;
            }

            if (hitKind == -1) {
                drawPathTrace(0, 0, 0, 0, rayX1, rayY1, rayX2, rayY2, target);
            } else {
                drawPathTrace(edgeX1, edgeY1, edgeX2, edgeY2, rayX1, rayY1, bounceX, bounceY, target);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Queues the dotted guide. Dots 5 pixels apart run from the ray start toward the first
     * contact. Up to two more dots follow the predicted outgoing direction. Every second frame the
     * dots shift a pixel along their segments; after 10 frames the shift resets, which makes them
     * crawl.
     */
    private final void drawPathTrace(int bounceX, int bounceY, int edgeX, int edgeY, int startX, int startY, int endX, int endY, int target) {
        try {
            worldIndex = (levelNumber - 1) / 10;
            trailAdvanced = false;
            if (trailAge < 10) {
                trailAge++;
                if (trailAge % 2 == 0) {
                    trailAdvanced = true;
                    // The shift grows one pixel per even frame, and trailStep (up to 5) shortens
                    // the first segment by the same amount so the dots don't pass the contact
                    // point.
                    trailX += sinDeg(aimAngleCur) * 256 / 10000;
                    trailY += cosDeg(aimAngleCur) * 256 / 10000;
                    if (trailStep < 5) {
                        trailStep++;
                    }
                }
            } else {
                trailStep = 0;
                trailCount = 0;
                trailAge = 0;
                trailDY = 0;
                trailDX = 0;
                trailY = 0;
                trailX = 0;
            }

            diffX = endX - startX >> 8;
            diffY = endY - startY >> 8;
            int length = isqrt(diffX * diffX + diffY * diffY);
            // When the first segment is under 10 pixels and the cue ball is within 10 pixels of
            // the target, no first-segment dots are drawn and the second segment starts at the cue
            // ball.
            if (length < 10) {
                diffX = sprites[activeSprite][1] - sprites[target][1] >> 8;
                diffY = sprites[activeSprite][2] - sprites[target][2] >> 8;
                if (isqrt(diffX * diffX + diffY * diffY) <= 10) {
                    length = 0;
                    bounceX = sprites[activeSprite][1];
                    bounceY = sprites[activeSprite][2];
                }
            }

            // The first dot is at step 5, so nothing is drawn for segments of 5 pixels or less.
            for (int step = 5; step < length - trailStep; step += 5) {
                int stepX = sinDeg(aimAngleCur) * 1280 / 10000;
                int stepY = cosDeg(aimAngleCur) * 1280 / 10000;
                startX += stepX;
                startY += stepY;
                renderer.queueSprite(startX + trailX >> 8, startY + trailY >> 8, 75, 0, 0);
            }

            if (trailAdvanced) {
                trailDX += sinDeg(aimAngle) * 256 / 10000;
                trailDY += cosDeg(aimAngle) * 256 / 10000;
                trailCount++;
            }

            if (hitKind != -1) {
                renderer.queueSprite(bounceX >> 8, bounceY >> 8, 75, 0, 0);

                // With trailCount 0 this draws two dots, 5 pixels apart. Once trailCount reaches 6
                // it draws none, until the animation resets.
                for (int step = 0; step < 10 - trailCount; step += 5) {
                    renderer.queueSprite(bounceX + trailDX >> 8, bounceY + trailDY >> 8, 75, 0, 0);
                    int stepX = sinDeg(aimAngle) * 1280 / 10000;
                    int stepY = cosDeg(aimAngle) * 1280 / 10000;
                    bounceX += stepX;
                    bounceY += stepY;
                }

                renderer.queueSprite(bounceX >> 8, bounceY >> 8, 75, 0, 0);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Loads the tile map of a world, unless it is already loaded. The file starts with two
     * exponent bytes (width = 1 << byte, so 5 gives 32 tiles), then width × height shorts of tile
     * data. The renderer also gets its grid sizes and mirrored images. Read errors are swallowed,
     * leaving the map null.
     */
    private void loadMap(int mapId) {
        try {
            if (loadedLevel == mapId) {
                return;
            }

            loadedLevel = mapId;
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/" + mapId));
            renderer.tileMap = null;
            mapWidth = (short) (1 << stream.readUnsignedByte());
            mapHeight = (short) (1 << stream.readUnsignedByte());
            renderer.mapWidth = mapWidth;
            renderer.mapHeight = mapHeight;
            renderer.mapPixelWidth = mapWidth << 3;
            renderer.mapPixelHeight = mapHeight << 3;
            renderer.tileMap = readShorts(stream, mapWidth * mapHeight);
            stream.close();
            renderer.createMirroredImages();
        } catch (Exception e) {
        }

    }

    /**
     * One-time start-up. It sets default scores and stars, loads saved progress, and reads tile
     * attributes, the sine table and the menu strings. The renderer's buffers are sized and most
     * PNGs are loaded. The loading step is advanced and the canvas repainted between stages, and
     * any exception ends loading early.
     */
    public void loadResources() {
        try {
            GameScreen.loadProgress++;
            repaintCanvas();
            GameScreen.loadProgress++;
            repaintCanvas();

            try {
                // These must run before the load, which writes names, scores and stars into the
                // arrays they create.
                resetHighScores();
                resetLevelStars();
                saveOrLoadProgress((byte) 0);
            } catch (Exception e) {
            }

            SceneRenderer.pngCount = 11;
            SceneRenderer.spriteCount = 5;
            renderer.charWidth = 6;
            renderer.charHeight = 7;
            renderer.fontImageBase = 2;
            GameScreen.loadProgress++;
            repaintCanvas();
            renderer.spriteInfo = new byte[76][];
            // /pngAtt starts with a short count, followed by four attribute bytes per entry.
            // spriteInfo has room for 76 entries.
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/pngAtt"));
            renderer.spriteInfoCount = stream.readShort();
            GameScreen.loadProgress++;
            repaintCanvas();

            for (int i = 0; i < renderer.spriteInfoCount; i++) {
                renderer.spriteInfo[i] = new byte[4];

                for (int j = 0; j < 4; j++) {
                    renderer.spriteInfo[i][j] = stream.readByte();
                }
            }

            stream.close();
            GameScreen.loadProgress++;
            repaintCanvas();
            renderer.allocate();
            GameScreen.loadProgress++;
            repaintCanvas();
            renderer.setViewSize(17, 22);
            GameScreen.loadProgress++;
            repaintCanvas();
            sinTable = readShortTable("/sin", 91);
            // MENU is nested by byte counts: screens, then entries per screen, then lines per
            // entry, each line a UTF string.
            DataInputStream menuStream = new DataInputStream(new Object().getClass().getResourceAsStream("/MENU"));
            menuItems = new String[menuStream.readByte()][][];

            for (int i = 0; i < menuItems.length; i++) {
                menuItems[i] = new String[menuStream.readByte()][];

                for (int j = 0; j < menuItems[i].length; j++) {
                    menuItems[i][j] = new String[menuStream.readByte()];

                    for (int k = 0; k < menuItems[i][j].length; k++) {
                        menuItems[i][j][k] = menuStream.readUTF();
                    }
                }
            }

            // Entry 3 holds shared labels rather than a screen, so it moves to menuText and its
            // menuItems slot is left null.
            menuText = menuItems[3];
            menuItems[3] = null;
            menuStream.close();
            GameScreen.loadProgress++;
            repaintCanvas();
            random = new Random();
            GameScreen.loadProgress++;
            repaintCanvas();
            renderer.loadFrames(0, 75);

            // PNGs 5, 6 and 7 are skipped. The finale, win and lose screens create them when first
            // shown, and runGame frees 6 and 7 again.
            for (int i = 0; i < 11; i++) {
                if (i != 5 && i != 6 && i != 7) {
                    GameScreen.loadProgress++;
                    renderer.loadPng(i);
                    repaintCanvas();
                }
            }

            repaintCanvas();
            spriteLocks = new long[64];
        } catch (Exception e) {
        }

    }

    /**
     * Shows one frame with cleared soft keys before play or training begins.
     */
    private void loadAndCheck() {
        beginFrame();
        if (renderer.frameImages[0][0] == null) {
            logMessage("Loading GameXXXXXXXXX");
        }

    }

    private void onTick() {
    }

    /**
     * Loads a level's world: world (level - 1) / 10, 0 to 4, picks the two tile sheets; loadMap
     * uses the world number as the map resource; initLevel reads the level. Worlds beyond 4 keep
     * the sheets cleared.
     */
    private void loadWorld() {
        int world = (levelNumber - 1) / 10;
        try {
            renderer.tileImages[0] = null;
            renderer.tileImages[1] = null;
            if (world == 0) {
                renderer.tileImages[0] = Image.createImage("/til00.png");
                renderer.tileImages[1] = Image.createImage("/til01.png");
            } else if (world == 1) {
                renderer.tileImages[0] = Image.createImage("/til10.png");
                renderer.tileImages[1] = Image.createImage("/til11.png");
            } else if (world == 2) {
                renderer.tileImages[0] = Image.createImage("/til20.png");
                renderer.tileImages[1] = Image.createImage("/til21.png");
            } else if (world == 3) {
                renderer.tileImages[0] = Image.createImage("/til30.png");
                renderer.tileImages[1] = Image.createImage("/til31.png");
            } else if (world == 4) {
                renderer.tileImages[0] = Image.createImage("/til40.png");
                renderer.tileImages[1] = Image.createImage("/til41.png");
            }
        } catch (Exception e) {
            logMessage("create til " + e);
        }

        loadMap(world);
        initLevel();
    }

    /**
     * Resets per-level state, reallocates the sprite and event tables, and reads the level.
     * Training (screen 23) reads level 1 for its walls and camera only, then places its own balls.
     * The guide length, magnet and hit table are reset afterwards for every level.
     */
    private void initLevel() {
        linkReady = false;
        linkFailed = false;
        stateReset = false;
        currentBlocked = false;
        linkedCount = 0;
        spawnCount = 0;
        pickupCount = 0;
        roundScore = 0;
        scoreFlashTimer = 0;
        timeFlashTimer = 0;
        resetState();
        initEventQueue();
        if (screenState == 23) {
            readLevel(1);
            setupTraining();
        } else {
            readLevel(levelNumber);
        }

        guideLength = 50;
        magnetState = 0;
        hitTable = new int[65][3];
        levelWon = false;
    }

    /**
     * Reads one level from its world file "/o" + world. Ten int offsets come first; after skipping
     * to the level's record it holds the camera start, the time, and a section count. Sections are
     * 0 balls, 1 walls, 2 portals, 3 rails, 4 spawn points. Level 23 reads "/o2" at offsets[2]. IO
     * errors end the read with whatever was loaded.
     */
    private void readLevel(int level) {
        String path = "/o" + (level - 1) / 10;
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
            for (int i = 0; i < 10; i++) {
                levelOffsets[i] = stream.readInt();
            }

            stream.skipBytes(levelOffsets[(level - 1) % 10]);
            // Stored in 8-pixel units, so a value of 10 puts the camera at 80 pixels.
            scrollStartX = stream.readShort() << 3;
            scrollStartY = stream.readShort() << 3;
            baseTime = stream.readShort();
            bonusTime = 0;
            // Friction and the charge cap come from the world, not the file.
            frictionStep = frictionSteps[(level - 1) / 10];
            powerLimit = powerLimits[(level - 1) / 10];
            short sectionCount = stream.readShort();

            for (int section = 0; section < sectionCount; section++) {
                short count = stream.readShort();
                // Each table is created when its section header is read, so a file with fewer
                // sections keeps the previous level's tables.
                switch (section) {
                    case 1:
                        walls = new int[count][6];
                        break;
                    case 2:
                        portals = new int[count][2];
                        break;
                    case 3:
                        rails = new int[count][4];
                        // The first level with rails opens the rail hint once, when hints are on.
                        if (count > 0 && (hintBits & 0x20) == 0 && hintsEnabled == 1) {
                            dialogOpen = true;
                            dialogId = 14;
                            hintBits |= 0x20;
                            dialogLines = loadText(dialogId);
                            dialogScroll = 0;
                        }
                        break;
                    case 4:
                        spawnPoints = new int[count][2];
                        break;
                    default:
                        break;
                }

                for (int n = 0; n < count; n++) {
                    switch (section) {
                        case 0: {
                            short x = stream.readShort();
                            // Every y read from the file is moved down 8 pixels; walls, portals,
                            // rails and spawn points do the same.
                            int y = stream.readShort() + 8;
                            short size = stream.readShort();
                            short type = stream.readShort();
                            short angle = 0;
                            boolean cue = false;
                            // The last ball of the list is the cue ball
                            if (n == count - 1) {
                                // The last ball also carries the launch angle and sets the current
                                // target type, and its spawn makes it activeSprite.
                                cue = true;
                                angle = stream.readShort();
                                targetKind = type;
                            }

                            // Training builds its own balls in setupTraining, so the file's balls
                            // are skipped there.
                            if (screenState != 23) {
                                spawnSprite(x << 8, y << 8, size, type, angle, cue);
                            }
                            break;
                        }
                        case 1:
                            // Coordinates are stored in pixels and shifted into 1/256 units.
                            walls[n][0] = stream.readShort() << 8;
                            walls[n][1] = stream.readShort() + 8 << 8;
                            walls[n][2] = stream.readShort() << 8;
                            walls[n][3] = stream.readShort() + 8 << 8;
                            walls[n][4] = stream.readShort();
                            walls[n][5] = stream.readShort();
                            break;
                        case 2:
                            portals[n][0] = stream.readShort() << 8;
                            portals[n][1] = stream.readShort() + 8 << 8;
                            break;
                        case 3:
                            rails[n][0] = stream.readShort() << 8;
                            rails[n][1] = stream.readShort() + 8 << 8;
                            rails[n][2] = stream.readShort() << 8;
                            rails[n][3] = stream.readShort() + 8 << 8;
                            break;
                        case 4:
                            spawnPoints[n][0] = stream.readShort() << 8;
                            spawnPoints[n][1] = stream.readShort() + 8 << 8;
                            break;
                        default:
                            break;
                    }
                }
            }

            stream.close();
        } catch (IOException e) {
        }

    }

    /**
     * World 0 tiles and map for the training table, then initLevel, which reads level 1 and places
     * the training balls.
     */
    private void loadTrainingWorld() {
        int world = 0;
        renderer.tileImages[0] = null;
        renderer.tileImages[1] = null;
        try {
            renderer.tileImages[0] = Image.createImage("/til00.png");
            renderer.tileImages[1] = Image.createImage("/til01.png");
        } catch (Exception e) {
        }

        loadMap(world);
        initLevel();
    }

    /**
     * Training uses world 0 physics and 20 seconds. Two type-1 balls are placed at (58, 88) and
     * (58, 103) pixels, and a type-1 cue ball at x 24, 102 pixels below the camera start. The cue
     * ball is spawned last so it becomes activeSprite.
     */
    private void setupTraining() {
        baseTime = 20;
        bonusTime = 0;
        frictionStep = frictionSteps[0];
        powerLimit = powerLimits[0];
        spawnSprite(14848, 22528, 1, 1, 0, false);
        spawnSprite(14848, 26368, 1, 1, 0, false);
        spawnSprite(6144, scrollStartY + 102 << 8, 1, 1, 0, true);
    }

    /**
     * Plays the training demo. An intro dialog, then a scripted shot, then a result dialog; the
     * whole cycle repeats until a shot links three balls or fire is pressed. Afterwards it clears
     * hint bits and score and saves with lastLevel 1. It then hands over to level 1 through screen
     * 12.
     */
    public void runTraining() {
        trainingActive = true;
        levelNumber = 1;

        while (trainingActive) {
            loadTrainingWorld();
            targetKind = 1;
            // Shifts the start 6 pixels right before the camera is placed; runGame does the same.
            scrollStartX += 6;
            renderer.setCamera(scrollStartX, scrollStartY);
            levelDone = false;
            roundScore = 0;
            elapsedSeconds = 0;
            lastPickupTime = elapsedSeconds;
            int ticks = 0;
            int demoStage = 0;
            dialogOpen = true;
            dialogId = 20;
            dialogLines = loadText(dialogId);
            dialogScroll = 0;
            updateSoftKeys();

            // The intro dialog loops on its own until drawDialog sees select.
            while (dialogOpen) {
                if (introFrames <= 20) {
                    introActive = true;
                    introFrames++;
                } else {
                    introActive = false;
                }

                if (++frameCounter >= 99999999) {
                    frameCounter = 0;
                }

                long frameStart = System.currentTimeMillis();
                renderer.clearCommands();
                renderFrame();
                drawDialog(dialogId);
                repaintCanvas();

                // Busy-waits with yields until the frame has lasted GameScreen.frameDelay
                // milliseconds.
                while (System.currentTimeMillis() - frameStart < GameScreen.frameDelay) {
                    Thread.yield();
                }
            }

            updateSoftKeys();
            int waitTicks = 0;
            int waitLimit = 30;

            while (!levelDone) {
                if (++frameCounter >= 99999999) {
                    frameCounter = 0;
                }

                long frameStart = System.currentTimeMillis();
                if (!dialogOpen) {
                    ticks++;
                    // 25 frames count as one elapsed second, and the clock stops while a dialog is
                    // open.
                    if (ticks % 25 == 0) {
                        elapsedSeconds++;
                    }
                }

                timeLeft = baseTime + bonusTime - elapsedSeconds;
                renderer.clearCommands();
                // Demo: walk the cue ball into position, then charge and shoot automatically
                if (shotPhase == modeAim && demoStage < 1) {
                    int step = 512;
                    // The marker walks right 2 pixels (512) per frame to x 58, then down to y 128
                    // (32768). The cue ball is then snapped there aimed up (90). demoStage -1
                    // during the downward walk changes which key hint blinks.
                    if (markerX + step < 14848) {
                        markerX += step;
                    } else if (markerY + step < 32768) {
                        markerY += step;
                        demoStage = -1;
                    } else {
                        sprites[activeSprite][1] = 14848;
                        sprites[activeSprite][2] = 32768;
                        markerX = sprites[activeSprite][1];
                        sprites[activeSprite][4] = 90;
                        aimAngleCur = 90;
                        demoStage = 1;
                    }
                }

                if (shotPhase == modeAim && demoStage == 1) {
                    // After a 30-frame pause, charging starts if the cue ball is free. It builds
                    // 128 per frame, slower than a player's 512, and launches at the cap.
                    if (waitTicks < waitLimit) {
                        waitTicks++;
                    } else if (!isBlocked(activeSprite, sprites[activeSprite][1], sprites[activeSprite][2])) {
                        shotPhase = modeCharge;
                        chargeValue = 512;
                    }
                } else if (shotPhase == modeCharge) {
                    if (chargeValue < powerLimit) {
                        chargeValue += 128;
                    } else {
                        shotPhase = modeRoll;
                        sprites[activeSprite][5] = chargeValue;
                        sprites[activeSprite][4] = aimAngleCur;
                        refreshFrame(activeSprite);
                        launchX = sprites[activeSprite][1];
                        launchY = sprites[activeSprite][2];
                        demoStage = 2;
                    }
                }

                // Fire skips the rest of training at once and ends the outer loop.
                if (gameScreen.keyHeld[13]) {
                    clearKeys();
                    trainingActive = false;
                    levelDone = true;
                    dialogOpen = false;
                }

                if (shotPhase == modeRoll) {
                    moveSprites();
                }

                // Same settling test and scoring as updateGame.
                if (!linkReady && !linkFailed && !anyMoving && shotPhase == modeRoll && !stateReset) {
                    linkedCount = 0;

                    for (int i = 0; i < 64; i++) {
                        if (sprites[i][0] == 2) {
                            linkedCount++;
                        }
                    }

                    scoreLinkedGroup();
                }

                if (frameCounter % 16 > 8) {
                    drawText(menuText[26][0], renderer.cameraX + 68, renderer.cameraY + 10, 0, 17, 1);
                }

                if (shotPhase == modeCharge || shotPhase == modeAim) {
                    computeAim();
                }

                renderFrame();
                int keyX = renderer.cameraX + 90;
                int keyY = renderer.cameraY + 44 - 20;
                // Shows the number keys 2, 4, 6 and 8 with the one being "pressed" blinking: 6
                // while walking right, 8 while walking down. Later, 5 blinks just before the
                // charge starts.
                if (demoStage < 1) {
                    renderer.queueSprite(keyX, keyY + 10, 5, 0, 0);
                    drawText("2", keyX, keyY + 11, 0, 17, 1);
                    renderer.queueSprite(keyX - 20, keyY + 30, 5, 0, 0);
                    drawText("4", keyX - 20, keyY + 31, 0, 17, 1);
                    if (demoStage == 0) {
                        if (ticks % 6 >= 3) {
                            renderer.queueSprite(keyX + 20, keyY + 30, 6, 0, 0);
                            drawText("6", keyX + 20, keyY + 31, 0, 17, 1);
                        }

                        renderer.queueSprite(keyX, keyY + 50, 5, 0, 0);
                        drawText("8", keyX, keyY + 51, 0, 17, 1);
                    } else {
                        renderer.queueSprite(keyX + 20, keyY + 30, 5, 0, 0);
                        drawText("6", keyX + 20, keyY + 31, 0, 17, 1);
                        if (ticks % 6 >= 3) {
                            renderer.queueSprite(keyX, keyY + 50, 6, 0, 0);
                            drawText("8", keyX, keyY + 51, 0, 17, 1);
                        }
                    }
                } else if (demoStage == 1 && waitTicks > waitLimit - 5 && ticks % 6 >= 3) {
                    renderer.queueSprite(keyX, keyY + 30, 6, 0, 0);
                    drawText("5", keyX, keyY + 31, 0, 17, 1);
                }

                repaintCanvas();
                // When the shot has ended, three or more linked ends training; otherwise the cycle
                // repeats. Result dialog 18 is shown either way.
                if (!anyMoving && shotPhase == modeRoll && (linkFailed || stateReset)) {
                    linkFailed = false;
                    if (linkedCount >= 3) {
                        trainingActive = false;
                    }

                    levelDone = true;
                    dialogOpen = true;
                    dialogId = 18;
                    dialogLines = loadText(dialogId);
                    dialogScroll = 0;
                }

                // Running out of time ends the round without a result dialog and repeats the
                // cycle.
                if (timeLeft <= 0) {
                    levelDone = true;
                    dialogOpen = false;
                }

                while (System.currentTimeMillis() - frameStart < GameScreen.frameDelay) {
                    Thread.yield();
                }
            }

            updateSoftKeys();

            while (dialogOpen) {
                long frameStart = System.currentTimeMillis();
                renderer.clearCommands();
                renderFrame();
                drawDialog(dialogId);
                repaintCanvas();

                while (System.currentTimeMillis() - frameStart < GameScreen.frameDelay) {
                    Thread.yield();
                }
            }
        }

        // Sets up a fresh campaign from level 1. Hint bits and totalScore are cleared and
        // lastLevel 1 is saved, so Continue is offered next time.
        clearSoftKeys();
        hintBits = 0;
        totalScore = 0;
        dialogScroll = 0;
        dialogOpen = false;
        menuSelection = 0;
        screenState = 12;
        levelNumber = 1;
        System.out.println("1111");
        lastLevel = 1;
        saveOrLoadProgress((byte) 1);
        System.out.println("2222");
        resetIntro();
        System.out.println("3333");
        clearKeys();
    }

    public void resetIntro() {
        introFrames = 0;
        introActive = false;
    }

    /**
     * Plays levels until one ends in a result state or the player quits from pause. Each level is
     * loaded, then frames run: updateGame, music, dialog, pause check, time-out check. After 18,
     * 19, 22 or 24 it returns so runMenuLoop shows that screen. If the level ends in any other
     * state, the loop loads the level again.
     */
    public void runGame() {
        try {
            introFrames = 0;
            clearSoftKeys();
            clearKeys();
            GameScreen.midlet.pauseRequested = false;
            playing = true;
            renderer.freeImage(6);
            renderer.freeImage(7);

            while (playing) {
                loadWorld();
                // A target is chosen before the first frame so the HUD shows the next ball from
                // the start.
                pickTarget();
                scrollStartX += 6;
                levelDone = false;
                elapsedSeconds = 0;
                lastPickupTime = elapsedSeconds;
                int ticks = 0;
                repaintCanvas();
                updateSoftKeys();
                renderer.setCamera(scrollStartX, scrollStartY);

                while (!levelDone) {
                    // The first 8 frames keep introActive set, which holds the music back.
                    if (introFrames <= 7) {
                        introActive = true;
                        introFrames++;
                        renderer.clearCommands();
                    } else {
                        introActive = false;
                    }

                    try {
                        long frameStart = System.currentTimeMillis();
                        if (!dialogOpen) {
                            ticks++;
                            if (ticks % 25 == 0) {
                                elapsedSeconds++;
                            }
                        }

                        timeLeft = baseTime + bonusTime - elapsedSeconds;
                        renderer.clearCommands();
                        updateGame();
                        System.out.println("");
                        // playMusic returns at once while a tune is playing, so calling it every
                        // frame only starts one.
                        if (musicEnabled == 1 && !introActive) {
                            playMusic(0);
                        }

                        if (dialogOpen && hintsEnabled == 1) {
                            drawDialog(dialogId);
                        }

                        repaintCanvas();
                        // Back, or a pause from the MIDlet, opens the pause menu. Choosing quit
                        // there leaves state 0 or 14 and ends play; otherwise the level resumes
                        // where it stopped.
                        if ((gameScreen.keyHeld[14] || GameScreen.midlet.pauseRequested) && !levelDone) {
                            GameScreen.midlet.pauseRequested = false;
                            resumeRequested = true;
                            menuSelection = 0;
                            screenState = 1;
                            clearKeys();
                            stopMusic();
                            updateSoftKeys();
                            runPauseMenu();
                            if (screenState == 0 || screenState == 14) {
                                playing = false;
                                break;
                            }

                            exitMenu = false;
                            screenState = 12;
                            beginFrame();
                            if (musicEnabled == 1) {
                                playMusic(0);
                            }

                            updateSoftKeys();
                        }

                        // Time only runs out between shots, so a rolling shot finishes first.
                        if (timeLeft <= 0 && shotPhase != modeRoll) {
                            levelDone = true;
                            screenState = 19;
                            updateSoftKeys();
                            if (musicEnabled == 1) {
                                stopMusic();
                            }
                        }

                        while (System.currentTimeMillis() - frameStart < GameScreen.frameDelay) {
                            Thread.yield();
                        }
                    } catch (Exception e) {
                        System.out.println("while excep " + e);
                    }
                }

                // These result states hand control back to run, which passes them to runMenuLoop.
                if (screenState == 22 || screenState == 18 || screenState == 19 || screenState == 24) {
                    resumeRequested = false;
                    if (screenState != 18) {
                        updateSoftKeys();
                    }

                    clearKeys();
                    return;
                }
            }
        } catch (Exception e) {
            System.out.println("heer" + e);
        }

    }

    /**
     * Top-level loop. It starts on the music question (screen 7, source 4) and dispatches to play,
     * training or the menus until GameScreen.stopFlag is set or quit is confirmed.
     */
    public void run() {
        screenState = 7;
        menuSource = 4;
        updateSoftKeys();

        while (GameScreen.stopFlag == 0) {
            if (screenState == 12) {
                loadAndCheck();
                runGame();
            } else if (screenState == 23) {
                loadAndCheck();
                runTraining();
                System.out.println("after training");
            } else {
                if (screenState != 13) {
                    onTick();
                }

                runMenuLoop();
                if (quitFlag == 1) {
                    return;
                }
            }
        }
    }

    /**
     * Queues a string glyph by glyph. anchor 17 centres it on x, 40 right-aligns it, and 36 raises
     * y by the font height, so x is the left edge. Characters outside ' ' to 'm' become '$'. A
     * backslash starts a marked character: an accent glyph ('a' to 'j') is drawn over the
     * following character. 'k' and 'l' are drawn alone, lowered 2 pixels. style is not read and
     * large is always 0, so smallFontWidths is used.
     */
    public void drawText(String text, int x, int y, int color, int anchor, int style) {
        int large = 0;
        int drawX;
        switch (anchor) {
            case 17: {
                int width = 0;
                for (int n = 0; n < text.length(); n++) {
                    char ch = text.charAt(n);
                    // Backslashes and glyphs 'a' to 'j' take no width when measuring, because they
                    // are drawn over the next character.
                    if (ch != '\\' && (ch < 'a' || ch > 'j')) {
                        if (ch < ' ' || ch > 'm') {
                            ch = '$';
                        }

                        if (large == 1) {
                            width += largeFontWidths[ch - 32];
                        } else {
                            width += smallFontWidths[ch - 32];
                        }
                    }
                }

                drawX = x - width / 2;
                break;
            }
            case 36:
                drawX = x;
                // Moves y up by the glyph height, 7 pixels for the small font.
                y -= large == 1 ? 13 : 7;
                break;
            case 40: {
                int width = 0;
                for (int n = 0; n < text.length(); n++) {
                    char ch = text.charAt(n);
                    if (ch != '\\' && (ch < 'a' || ch > 'j')) {
                        if (ch < ' ' || ch > 'm') {
                            ch = '$';
                        }

                        if (large == 1) {
                            width += largeFontWidths[ch - 32];
                        } else {
                            width += smallFontWidths[ch - 32];
                        }
                    }
                }

                drawX = x - width;
                y -= large == 1 ? 13 : 7;
                break;
            }
            default:
                drawX = x;
                break;
        }

        for (int n = 0; n < text.length(); n++) {
            char ch = text.charAt(n);
            if (ch < ' ' || ch > 'm') {
                ch = '$';
            }

            int drawY = y;
            // A backslash introduces an accent drawn over the following character
            if (ch == '\\') {
                n++;
                ch = text.charAt(n);
                if (ch < ' ' || ch > 'm') {
                    ch = '$';
                }

                char accent = ch;
                // 'k' and 'l' go 2 pixels down, 'j' 5 down, and 'a' to 'i' 5 up (9 for the large
                // font).
                if (ch <= 'l') {
                    if (ch > 'j') {
                        drawY += 2;
                    } else if (ch > 'i') {
                        drawY += 5;
                    } else if (large == 1) {
                        drawY -= 9;
                    } else {
                        drawY -= 5;
                    }
                }

                // The accent is centred on its base: an accent 4 wide over a base 7 wide starts
                // 7/2 - 4/2 = 1 pixel right of the base. The base is then drawn normally.
                if (ch < 'k') {
                    n++;
                    ch = text.charAt(n);
                    if (ch < ' ' || ch > 'm') {
                        ch = '$';
                    }

                    if (large == 1) {
                        renderer.queueText(drawX + largeFontWidths[ch - 32] / 2 - largeFontWidths[accent - 32] / 2, drawY, accent, color, large);
                    } else {
                        renderer.queueText(drawX + smallFontWidths[ch - 32] / 2 - smallFontWidths[accent - 32] / 2, drawY, accent, color, large);
                    }

                    drawY = y;
                }
            }

            renderer.queueText(drawX, drawY, ch, color, large);
            if (large == 0) {
                drawX += smallFontWidths[ch - 32];
            } else {
                drawX += largeFontWidths[ch - 32];
            }
        }

    }

    /**
     * Discards its message.
     */
    public void logMessage(String message) {
    }

    private void drawMenu(String[] lines, int maxLines, int x, int y, int style) {
        boolean scrollUp;
        if (gameScreen.keyHeld[1]) {
            scrollUp = GameScreen.lastKeyCode != 50;
        } else {
            scrollUp = false;
        }

        boolean scrollDown;
        if (gameScreen.keyHeld[6]) {
            scrollDown = GameScreen.lastKeyCode != 56;
        } else {
            scrollDown = false;
        }

        int lineHeight = 12;
        int arrowSize = 4;
        int arrowX = 68 - (arrowSize >> 1);
        int arrowY;
        // Tall windows put the arrows near the screen bottom, jittering a pixel with the clock.
        // Short ones put them 5 pixels below the last line.
        if (maxLines > 4) {
            if (lines.length < maxLines) {
                maxLines = lines.length;
            }

            arrowY = 166 - arrowSize - 4 + (int) (System.currentTimeMillis() % 2L);
        } else {
            if (lines.length < maxLines) {
                maxLines = lines.length;
            }

            arrowY = y + lineHeight * maxLines + 5;
        }

        if (screenState == 26) {
            int previousLength = dialogScroll == 0 ? 0 : lines[dialogScroll - 1].length();
            int lineY = renderer.cameraY + y;

            for (int n = 0; n < (lines.length - dialogScroll > maxLines ? maxLines : lines.length - dialogScroll); n++) {
                int color;
                if (previousLength != 0 && dialogScroll + n != 32 && dialogScroll + n != 40) {
                    color = 0;
                } else {
                    color = 1;
                }

                lineY += n == 0 ? 0 : previousLength == 0 ? 8 : lineHeight;
                drawText(lines[dialogScroll + n], renderer.cameraX + 68, lineY, color, 17, 0);
                previousLength = lines[dialogScroll + n].length();
            }
        } else {
            renderer.queuePrimitive(255, 0, 0, 0, 0);

            for (int n = 0; n < (lines.length - dialogScroll > maxLines ? maxLines : lines.length - dialogScroll); n++) {
                drawText(lines[dialogScroll + n], renderer.cameraX + 68, renderer.cameraY + y + n * lineHeight, 0, 17, 0);
            }
        }

        renderer.queuePrimitive(255, 255, 0, 0, 0);
        if (dialogScroll > 0) {
            for (int r = arrowSize; r >= 0; r--) {
                renderer.queuePrimitive(renderer.cameraX + arrowX - r - arrowSize, renderer.cameraY + arrowY + r,
                        renderer.cameraX + arrowX + r - arrowSize, renderer.cameraY + arrowY + r, 1);
            }
        }

        if (dialogScroll < lines.length - maxLines) {
            for (int r = arrowSize; r >= 0; r--) {
                renderer.queuePrimitive(renderer.cameraX + arrowX - r + arrowSize, renderer.cameraY + arrowY + arrowSize - r,
                        renderer.cameraX + arrowX + r + arrowSize, renderer.cameraY + arrowY + arrowSize - r, 1);
            }
        }

        // Scrolling needs at least maxLines lines. Down stops once the last line is shown, and up
        // stops at 0. Keys are cleared so one press moves one line.
        if (lines.length > maxLines - 1) {
            if (scrollDown) {
                if (dialogScroll + maxLines < lines.length) {
                    dialogScroll++;
                }

                clearKeys();
            }

            if (scrollUp) {
                dialogScroll--;
                if (dialogScroll <= 0) {
                    dialogScroll = 0;
                }

                clearKeys();
            }
        }

    }

    /**
     * Reads text block id from TEXT. An index of 3-byte entries, each a line count and a short
     * offset, precedes the strings. The offset counts from just after the entry read, so id 2 with
     * offset 100 starts at byte 3·2 + 3 + 100 = 109. The relative name resolves against the
     * class's package. Returns null if reading fails.
     */
    private String[] loadText(int id) {
        String[] lines = null;

        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("TEXT"));
            stream.skipBytes(3 * id);
            byte count = stream.readByte();
            short offset = stream.readShort();
            lines = new String[count];
            stream.skipBytes(offset);

            for (int i = 0; i < count; i++) {
                lines[i] = stream.readUTF();
            }

            stream.close();
        } catch (Exception e) {
        }

        return lines;
    }

    /**
     * Reads count big-endian shorts; an EOFException propagates to the caller.
     */
    private static short[] readShorts(DataInputStream stream, int count) throws IOException {
        short[] values = new short[count];

        for (int i = 0; i < count; i++) {
            values[i] = stream.readShort();
        }

        return values;
    }

    /**
     * Returns null when the resource can't be read, so callers of sinDeg would then fail.
     */
    private short[] readShortTable(String path, int count) {
        short[] values = null;

        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
            values = readShorts(stream, count);
            stream.close();
        } catch (IOException e) {
        }

        return values;
    }

    /**
     * serviceRepaints waits until the queued paint has run, so each frame is shown before the loop
     * starts timing the next.
     */
    private void repaintCanvas() {
        gameScreen.repaint();
        gameScreen.serviceRepaints();
    }

    /**
     * Turns the x part of a collision's outgoing velocity back into a speed by dividing by the x
     * factor of angle. Straight up and down have no x part, so the magnitude just shrinks by 32
     * there. The result is capped by limit, and any value above 7680 becomes 7168.
     */
    public final int scaleByAngle(long along, int angle, int limit) {
        try {
            int speed = 0;
            if (angle != 90 && angle != 270) {
                if (angle <= 90) {
                    // Uses the same table indices as sinDeg, so this is along / sinDeg(angle) ×
                    // 10000 with signs taken per quadrant.
                    speed = (int) (along * 10000L / sinTable[90 - angle]);
                } else if (angle <= 180) {
                    speed = (int) (-along * 10000L / sinTable[angle - 90]);
                } else if (angle <= 270) {
                    speed = (int) (-along * 10000L / sinTable[270 - angle]);
                } else if (angle <= 360) {
                    speed = (int) (along * 10000L / sinTable[angle - 270]);
                }
            } else {
                speed = along > 0L ? (int) (along - 32L) : (int) (along + 32L);
            }

            if (speed > limit) {
                speed = limit;
            }

            if (speed > 7680) {
                speed = 7168;
            }

            return speed;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Angle of a vector in the convention of sinDeg and cosDeg: positive x gives 0 and positive y
     * gives 270. Vectors longer than 30000 in |x| + |y| are scaled down by 256 first to keep the
     * squares in range. A binary search over 0 to 90 matches |x| / length against the table, and
     * the quadrant then maps the result. 370 comes out only when the search ends without
     * returning.
     */
    public final int atan2Angle(long x, long y) {
        if (Math.abs(x) + Math.abs(y) > 30000L) {
            x >>= 8;
            y >>= 8;
        }

        if (x == 0L) {
            return y > 0L ? 270 : 90;
        }

        if (y == 0L) {
            return x > 0L ? 0 : 180;
        }

        long length = isqrt(x * x + y * y);
        long absX = Math.abs(x);
        int low = 0;
        int high = 90;

        // Binary search over the sine table for the angle whose cosine matches
        while (high > low) {
            // Each step halves [low, high) until the first angle whose table value bounds |x| /
            // length is found.
            int mid = (high + low - 1) / 2;
            if (absX > length * sinTable[90 - mid] / 10000L) {
                high = mid;
                continue;
            }

            if (absX <= length * sinTable[90 - mid - 1] / 10000L && mid != 0) {
                low = mid + 1;
                continue;
            }

            low = mid + 1;
            if (x >= 0L && y >= 0L) {
                return 360 - low;
            }

            if (x <= 0L && y <= 0L) {
                return 180 - low;
            }

            if (x <= 0L && y >= 0L) {
                return 180 + low;
            }

            if (x >= 0L && y <= 0L) {
                return low;
            }
        }

        return 370;
    }

    /**
     * First portal within 5 pixels (1280) of the point, or -1. It also returns -1 if the portal
     * table hasn't been read.
     */
    private int findPortal(int x, int y) {
        try {
            for (int i = 0; i < portals.length; i++) {
                int portalX = portals[i][0];
                int portalY = portals[i][1];
                diffX = x - portalX;
                diffY = y - portalY;
                diffX *= diffX;
                diffY *= diffY;
                long dist = isqrt(diffX + diffY);
                if (dist < 1280L) {
                    return i;
                }
            }

            return -1;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * First rail crossed by short probes from the marker. Two 4-pixel probes from the moved
     * position follow the first two 45-degree directions of the angle's quadrant: angle 100 is
     * quadrant 1, so 90 and 135. A third goes from the unmoved position along the angle itself.
     * Returns -1 when none cross or the rail table is missing.
     */
    private int findRailHit(int x, int y, int angle) {
        try {
            for (int i = 0; i < rails.length; i++) {
                byte firstDir = (byte) (angle % 360 / 90 << 1);
                long railX1 = rails[i][0];
                long railY1 = rails[i][1];
                long railX2 = rails[i][2];
                long railY2 = rails[i][3];

                for (byte dir = firstDir; dir < firstDir + 2; dir++) {
                    long fromX = x + moveDX;
                    long fromY = y + moveDY;
                    int offX = sinDeg(shotAngles[dir]) * 1024 / 10000;
                    int offY = cosDeg(shotAngles[dir]) * 1024 / 10000;
                    if (segmentsIntersect(railX1, railY1, railX2, railY2, fromX, fromY, x + moveDX + offX, y + moveDY + offY)) {
                        return i;
                    }
                }

                int offX = sinDeg(angle) * 1024 / 10000;
                int offY = cosDeg(angle) * 1024 / 10000;
                if (segmentsIntersect(railX1, railY1, railX2, railY2, x, y, x + moveDX + offX, y + moveDY + offY)) {
                    return i;
                }
            }

            return -1;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Crosses the infinite lines through the two segments with the usual determinant formula and
     * stores the point in intersectPoint. Returns true only when the point lies within both
     * segments' x and y ranges. Longs keep the products of 1/256-unit coordinates from overflowing
     * int.
     */
    private boolean segmentsIntersect(long x1, long y1, long x2, long y2, long x3, long y3, long x4, long y4) {
        try {
            long det = (x1 - x2) * (y3 - y4) - (y1 - y2) * (x3 - x4);
            if (det == 0L) {
                det = x1;
            }

            long cross1 = x1 * y2 - x2 * y1;
            long cross2 = x3 * y4 - x4 * y3;
            intersectPoint[0] = (cross1 * (x3 - x4) - (x1 - x2) * cross2) / det;
            intersectPoint[1] = (cross1 * (y3 - y4) - cross2 * (y1 - y2)) / det;
            boolean onSecondX = (x3 - intersectPoint[0]) * (intersectPoint[0] - x4) >= 0L;
            boolean onSecondY = (y3 - intersectPoint[1]) * (intersectPoint[1] - y4) >= 0L;
            boolean onFirstX = (x1 - intersectPoint[0]) * (intersectPoint[0] - x2) >= 0L;
            // The + y3 - y3 cancels, so this is the same range test on the first segment's y span
            // as the x test above.
            boolean onFirstY = (y1 - intersectPoint[1]) * (intersectPoint[1] - y3 + y3 - y2) >= 0L;
            if (!onSecondX || !onSecondY || !onFirstX || !onFirstY) {
                return false;
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Finds the nearest wall a rolling ball of the given radius would meet this frame. For each
     * wall facing the motion, up to three rays are tried from the ball's sides and centre, each
     * covering the move plus radius; the first that crosses counts. The contact point is backed
     * off by radius and offset. Only a nearer hit overwrites the spare hitTable row and hitX/hitY;
     * moveSprites decides whether to count that row.
     */
    private void sweepHits(int x, int y, int angle, long dx, long dy, int radius) {
        try {
            bestDist = 45056;
            int reachX = sinDeg(angle) * radius / 10000;
            int reachY = cosDeg(angle) * radius / 10000;

            for (int w = 0; w < walls.length; w++) {
                hitWallIndex = -1;
                int wallAngle = walls[w][4];
                if (wallAngle == 0) {
                    wallAngle = 360;
                }

                int sector = wallAngle / 45 - 1;
                if (angle <= angleRangesA[sector][0] && angle >= angleRangesA[sector][1]
                        || angle <= angleRangesA[sector][2] && angle >= angleRangesA[sector][3]) {
                    long wallX1 = walls[w][0];
                    long wallY1 = walls[w][1];
                    long wallX2 = walls[w][2];
                    long wallY2 = walls[w][3];
                    int turn;
                    int sideAngle;
                    if (angle <= angleRangesB[sector][0] && angle >= angleRangesB[sector][1]
                            || angle <= angleRangesB[sector][2] && angle >= angleRangesB[sector][3]) {
                        turn = -90;
                        sideAngle = angle - 90;
                    } else {
                        turn = 90;
                        sideAngle = angle + 90;
                    }

                    for (int pass = 0; pass < 3; pass++) {
                        hitWallIndex = -1;
                        if (sideAngle < 0) {
                            sideAngle += 360;
                        }

                        long offX;
                        long offY;
                        if (pass == 2) {
                            offX = 0L;
                            offY = 0L;
                        } else {
                            offX = sinDeg(sideAngle) * radius / 10000;
                            offY = cosDeg(sideAngle) * radius / 10000;
                        }

                        // Walls with flag 1 are not skipped here, so balls still bounce off walls
                        // that the aim marker passes.
                        if (segmentsIntersect(wallX1, wallY1, wallX2, wallY2, x + offX, y + offY, x + dx + offX + reachX, y + dy + offY + reachY)) {
                            int contactX = (int) (intersectPoint[0] - reachX - offX);
                            int contactY = (int) (intersectPoint[1] - reachY - offY);
                            diffX = contactX - x;
                            diffY = contactY - y;
                            diffX *= diffX;
                            diffY *= diffY;
                            int dist = isqrt(diffX + diffY);
                            if (bestDist > dist) {
                                hitX = contactX;
                                hitY = contactY;
                                bestDist = dist;
                                hitTable[hitCount][0] = w;
                                hitTable[hitCount][1] = dist;
                                hitTable[hitCount][2] = 1;
                            }

                            hitWallIndex = w;
                        }

                        if (hitWallIndex != -1) {
                            break;
                        }

                        if (turn == -90) {
                            sideAngle = angle + 90;
                        } else {
                            sideAngle = angle - 90;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * Like sweepHits but with a single centre ray extended 4 pixels, skipping flag-1 walls.
     * updateGame uses it to find the wall behind the aim marker.
     */
    private void probeSegment(int x, int y, int angle, long dx, long dy) {
        try {
            bestDist = 45056;

            for (int w = 0; w < walls.length; w++) {
                if (walls[w][5] != 1) {
                    hitWallIndex = -1;
                    int wallAngle = walls[w][4];
                    if (wallAngle == 0) {
                        wallAngle = 360;
                    }

                    int sector = wallAngle / 45 - 1;
                    if (angle <= angleRangesA[sector][0] && angle >= angleRangesA[sector][1]
                            || angle <= angleRangesA[sector][2] && angle >= angleRangesA[sector][3]) {
                        long wallX1 = walls[w][0];
                        long wallY1 = walls[w][1];
                        long wallX2 = walls[w][2];
                        long wallY2 = walls[w][3];
                        int offX = sinDeg(angle) * 1024 / 10000;
                        int offY = cosDeg(angle) * 1024 / 10000;
                        hitWallIndex = -1;
                        if (segmentsIntersect(wallX1, wallY1, wallX2, wallY2, x, y, x + dx + offX, y + dy + offY)) {
                            int contactX = (int) (intersectPoint[0] - offX);
                            int contactY = (int) (intersectPoint[1] - offY);
                            diffX = contactX - x;
                            diffY = contactY - y;
                            diffX *= diffX;
                            diffY *= diffY;
                            int dist = isqrt(diffX + diffY);
                            if (bestDist > dist) {
                                hitX = contactX;
                                hitY = contactY;
                                bestDist = dist;
                                hitTable[hitCount][0] = w;
                                hitTable[hitCount][1] = dist;
                                hitTable[hitCount][2] = 1;
                            }

                            hitWallIndex = w;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * Places the ball at the contact found by the latest sweep and returns the angle reflected off
     * the wall's normal. A wall at 0 (normal 90) turns 45 into 315. On failure the incoming angle
     * is returned.
     */
    private int applyBounce(int angle, int index, int wall) {
        try {
            sprites[index][1] = hitX;
            sprites[index][2] = hitY;
            moveDX = 0L;
            moveDY = 0L;
            int normal = (walls[wall][4] + 90) % 360;
            int bounce = ((normal + 180) % 360 + (normal - angle)) % 360;
            if (bounce < 0) {
                bounce += 360;
            }

            angle = bounce;
        } catch (Exception e) {
        }

        return angle;
    }

    /**
     * Tests a move of moveDX/moveDY against walls, starting at startWall, or only that wall when
     * startWall is 0 or more. Flag-1 walls are skipped. Two 45-degree probes and a probe along
     * angle, each 4 pixels beyond the move, look for a crossing. A hit shortens the move to the
     * contact. With move set, the cue ball is placed there unless a ball, portal or rail is in the
     * way, and the aim turns to the wall's normal. Returns the reflected angle, or angle unchanged
     * when nothing is hit.
     */
    private int sweepCollide(int x, int y, int angle, boolean move, int startWall) {
        try {
            hitWallIndex = -1;
            int first;
            if (startWall < 0) {
                first = 0;
            } else {
                first = startWall;
            }

            for (int w = first; w < walls.length; w++) {
                if (walls[w][5] != 1) {
                    hitWallIndex = -1;
                    long wallX1 = walls[w][0];
                    long wallY1 = walls[w][1];
                    long wallX2 = walls[w][2];
                    long wallY2 = walls[w][3];
                    // The quadrant of the angle picks the first of two shotAngles: 0 to 89 gives
                    // directions 0 and 45, 90 to 179 gives 90 and 135, and so on.
                    byte firstDir = (byte) (angle % 360 / 90 << 1);
                    byte dir = firstDir;
                    while (dir < firstDir + 2) {
                        hitWallIndex = -1;
                        long fromX = x + moveDX;
                        long fromY = y + moveDY;
                        int offX = sinDeg(shotAngles[dir]) * 1024 / 10000;
                        int offY = cosDeg(shotAngles[dir]) * 1024 / 10000;
                        if (!segmentsIntersect(wallX1, wallY1, wallX2, wallY2, fromX, fromY, x + moveDX + offX, y + moveDY + offY)) {
                            dir++;
                            continue;
                        }

                        moveDX = intersectPoint[0] - x - offX;
                        moveDY = intersectPoint[1] - y - offY;
                        hitWallIndex = w;
                        if (move) {
                            int portal = findPortal((int) (x + moveDX), (int) (y + moveDY));
                            int rail = findRailHit(x, y, angle);
                            if (!isBlocked(activeSprite, (int) (x + moveDX), (int) (y + moveDY)) && portal == -1 && rail == -1) {
                                sprites[activeSprite][1] = (int) (x + moveDX);
                                sprites[activeSprite][2] = (int) (y + moveDY);
                            } else {
                                // A blocked placement counts as no hit, so the marker keeps its
                                // own clipped step and the aim stays unchanged.
                                hitWallIndex = -1;
                            }
                        }
                        break;
                    }

                    if (hitWallIndex != -1) {
                        break;
                    }

                    int offX = sinDeg(angle) * 1024 / 10000;
                    int offY = cosDeg(angle) * 1024 / 10000;
                    if (segmentsIntersect(wallX1, wallY1, wallX2, wallY2, x, y, x + moveDX + offX, y + moveDY + offY)) {
                        moveDX = intersectPoint[0] - x - offX;
                        moveDY = intersectPoint[1] - y - offY;
                        hitWallIndex = w;
                        if (move) {
                            int portal = findPortal((int) (x + moveDX), (int) (y + moveDY));
                            int rail = findRailHit(x, y, angle);
                            if (!isBlocked(activeSprite, (int) (x + moveDX), (int) (y + moveDY)) && portal == -1 && rail == -1) {
                                sprites[activeSprite][1] = (int) (x + moveDX);
                                sprites[activeSprite][2] = (int) (y + moveDY);
                                break;
                            }

                            hitWallIndex = -1;
                        }
                        break;
                    }

                    // With a start wall given, only that wall is examined.
                    if (startWall >= 0) {
                        break;
                    }
                }
            }

            if (hitWallIndex != -1) {
                int normal = (walls[hitWallIndex][4] + 90) % 360;
                if (move) {
                    aimAngleCur = normal;
                }

                // The normal is wall angle + 90 mod 360, so 0 can only come from a wall at 270; it
                // is turned into 360 before reflecting.
                if (normal <= 0) {
                    normal += 360;
                }

                int bounce;
                if (normal != 180) {
                    bounce = ((normal + 180) % 360 + (normal - angle)) % 360;
                } else {
                    bounce = (normal + 180 + (normal - angle)) % 360;
                }

                if (bounce < 0) {
                    bounce += 360;
                }

                angle = bounce;
            }

            return angle;
        } catch (Exception e) {
        }

        return angle;
    }

    /**
     * Advances every moving ball one frame. Friction is applied first. Sprites are then scanned in
     * slot order; each unmoved one either collides with the nearest ball, bounces off the nearest
     * wall, or moves freely. A collision or bounce restarts the scan from slot 0, and spriteLocks
     * keep a ball from moving twice or a pair from colliding twice. A full scan without a restart
     * ends the motion. A magnet pull follows.
     */
    private final void moveSprites() {
        anyMoving = false;

        for (int i = 0; i < 64; i++) {
            spriteLocks[i] = 0;
            if (sprites[i][0] != 0 && (sprites[i][0] != 2 || sprites[i][7] != 8)) {
                int speed = sprites[i][5];
                // Above 256, speed loses speed / frictionStep: with step 23, 6656 drops to 6367. From
                // frictionStep + 1 to 256 it loses frictionStep, and at frictionStep or below it stops.
                sprites[i][5] = speed > frictionStep ? speed > 256 ? speed - speed / frictionStep : speed - frictionStep : 0;
            }
        }

        movingFlag = true;

        passLoop:
        while (movingFlag) {
            for (int i = 0; i < 64; i++) {
                // Cleared for each sprite. It stays true only when the branch that restarts the
                // scan sets it, so a scan that finishes normally ends the loop.
                movingFlag = false;
                if (sprites[i][0] != 0 && sprites[i][5] != 0 && (spriteLocks[i] & 1L << i) == 0 && (sprites[i][0] != 2 || sprites[i][7] != 8)) {
                    int x = sprites[i][1];
                    int y = sprites[i][2];
                    int speed = sprites[i][5];
                    int angle = sprites[i][4];
                    int state = sprites[i][0];
                    int type = sprites[i][6];
                    int size = sprites[i][7];
                    moveDX = sinDeg(angle) * speed / 10000;
                    moveDY = cosDeg(angle) * speed / 10000;
                    if (speed > 0) {
                        anyMoving = true;
                    }

                    int collided = 0;
                    // Candidate balls are listed with their gap to contact. Only those within
                    // 11698 units (about 45 pixels, the threshold being that distance squared) are
                    // worth testing.
                    hitTable = new int[65][3];
                    hitCount = 0;

                    for (int j = 0; j < 64; j++) {
                        if (j != i && sprites[j][0] != 0 && (sprites[j][0] != 2 || sprites[j][7] != 8) && (spriteLocks[i] & 1L << j) == 0) {
                            int otherX = sprites[j][1];
                            int otherY = sprites[j][2];
                            int otherSize = sprites[j][7];
                            diffX = x - otherX;
                            diffY = y - otherY;
                            if (size == 2 && otherSize == 2) {
                                contactDistance = 2560;
                            } else if (size != 2 && otherSize != 2) {
                                contactDistance = 2048;
                            } else {
                                contactDistance = 2304;
                            }

                            diffX *= diffX;
                            diffY *= diffY;
                            if (diffX + diffY < 136839168L) {
                                int gap = isqrt(diffX + diffY) - contactDistance;
                                hitTable[hitCount][0] = j;
                                hitTable[hitCount][1] = gap;
                                hitTable[hitCount][2] = 0;
                                hitCount++;
                            }
                        }
                    }

                    // The nearest wall, if any, goes into the row after the balls and is counted
                    // only when sweepHits marked it as a wall.
                    sweepHits(x, y, angle, moveDX, moveDY, ballRadius);
                    if (hitTable[hitCount][2] == 1) {
                        hitCount++;
                    }

                    // Sort candidates by distance
                    for (int a = 0; a < hitCount; a++) {
                        for (int b = a; b < hitCount; b++) {
                            if (hitTable[a][1] > hitTable[b][1]) {
                                int swap = hitTable[b][0];
                                hitTable[b][0] = hitTable[a][0];
                                hitTable[a][0] = swap;
                                swap = hitTable[b][1];
                                hitTable[b][1] = hitTable[a][1];
                                hitTable[a][1] = swap;
                                swap = hitTable[b][2];
                                hitTable[b][2] = hitTable[a][2];
                                hitTable[a][2] = swap;
                            }
                        }
                    }

                    if (hitCount != 0) {
                        for (int h = 0; h < hitCount; h++) {
                            if (hitTable[h][2] == 0) {
                                int other = hitTable[h][0];
                                int otherX = sprites[other][1];
                                int otherY = sprites[other][2];
                                int otherAngle = sprites[other][4];
                                int otherSpeed = sprites[other][5];
                                int otherType = sprites[other][6];
                                int otherSize = sprites[other][7];
                                velX = sinDeg(otherAngle) * otherSpeed / 10000;
                                velY = cosDeg(otherAngle) * otherSpeed / 10000;
                                // Radius and contact distance depend on whether either ball is
                                // size 2: 1024 and 2048 for two normal balls, 1280 and 2304 for
                                // one big ball, 1280 and 2560 for two.
                                ballRadius = 1024;
                                contactDistance = 2048;
                                if (size == 2 && otherSize == 2) {
                                    ballRadius = 1280;
                                    contactDistance = 2560;
                                } else if (size == 2 && otherSize != 2) {
                                    ballRadius = 1280;
                                    contactDistance = 2304;
                                } else if (size != 2 && otherSize == 2) {
                                    ballRadius = 1280;
                                    contactDistance = 2304;
                                }

                                int pushOther = 0;
                                int leftAngle = (angle + 90) % 360;
                                int rightAngle = angle - 90;
                                if (rightAngle < 0) {
                                    rightAngle += 360;
                                }

                                long leftX = sinDeg(leftAngle) * ballRadius / 10000;
                                long leftY = cosDeg(leftAngle) * ballRadius / 10000;
                                long rightX = sinDeg(rightAngle) * ballRadius / 10000;
                                long rightY = cosDeg(rightAngle) * ballRadius / 10000;
                                long edgeX1 = otherX + leftX;
                                long edgeY1 = otherY + leftY;
                                long edgeX2 = otherX + rightX;
                                long edgeY2 = otherY + rightY;
                                long reachX = sinDeg(angle) * contactDistance / 10000;
                                long reachY = cosDeg(angle) * contactDistance / 10000;
                                long rayX1 = x + leftX;
                                long rayY1 = y + leftY;
                                long rayX2 = x + moveDX + leftX + reachX;
                                long rayY2 = y + moveDY + leftY + reachY;

                                // Rays from both sides of the moving ball, covering this frame's
                                // move plus the contact distance, must cross a segment through the
                                // other ball perpendicular to the motion. The left side is tried
                                // first.
                                for (int pass = 0; pass < 2; pass++) {
                                    collided = 0;
                                    if (segmentsIntersect(rayX1, rayY1, rayX2, rayY2, edgeX1, edgeY1, edgeX2, edgeY2)) {
                                        collided = 1;
                                        break;
                                    }

                                    rayX1 = x + rightX;
                                    rayY1 = y + rightY;
                                    rayX2 = x + moveDX + rightX + reachX;
                                    rayY2 = y + moveDY + rightY + reachY;
                                }

                                if (collided != 0) {
                                    diffX = x - otherX;
                                    diffY = y - otherY;
                                    normX = diffX;
                                    normY = diffY;
                                    diffX *= diffX;
                                    diffY *= diffY;
                                    long dist = isqrt(diffX + diffY);
                                    // A ball still more than a pixel beyond contact is set down at
                                    // contact distance + 1.5 pixels (384) along the line of
                                    // centres. Otherwise it keeps its place and may be pushed out
                                    // below.
                                    if (dist >> 8 > contactDistance + 256 >> 8) {
                                        try {
                                            if (normX != 0L) {
                                                normX = normX * (contactDistance + 384) / dist;
                                            }

                                            if (normY != 0L) {
                                                normY = normY * (contactDistance + 384) / dist;
                                            }
                                        } catch (Exception e) {
                                        }

                                        sprites[i][1] = (int) (otherX + normX);
                                        sprites[i][2] = (int) (otherY + normY);
                                    } else {
                                        sprites[i][1] = x;
                                        sprites[i][2] = y;
                                    }

                                    // An overlap is pushed out to the same contact distance + 1.5
                                    // pixels. pushOther is always 0 here, so the moving ball is
                                    // the one moved.
                                    if (dist >> 8 < contactDistance >> 8) {
                                        try {
                                            if (normX != 0L && dist != 0L) {
                                                normX = normX * (contactDistance + 384) / dist;
                                            }

                                            if (normY != 0L && dist != 0L) {
                                                normY = normY * (contactDistance + 384) / dist;
                                            }
                                        } catch (Exception e) {
                                        }

                                        if (pushOther == 0) {
                                            sprites[i][1] = (int) (otherX + normX);
                                            sprites[i][2] = (int) (otherY + normY);
                                        } else {
                                            sprites[other][1] = (int) (x + normX);
                                            sprites[other][2] = (int) (y + normY);
                                        }
                                    }
                                }

                                if (collided != 0) {
                                    // Touching a pickup collects it and restarts the scan without
                                    // any bounce.
                                    if (size == 8) {
                                        collectPickup(i, 1);
                                        movingFlag = true;
                                        continue passLoop;
                                    }

                                    if (sprites[other][7] == 8) {
                                        collectPickup(other, 1);
                                        movingFlag = true;
                                        continue passLoop;
                                    }

                                    // Two coloured balls that share a type bit link up when either
                                    // is already linked, so the link spreads out from the cue
                                    // ball. Types 1 and 3 share bit 1; types 1 and 2 don't.
                                    if (type != 0 && otherType != 0) {
                                        if ((type & otherType) != 0 && (sprites[other][0] == 2 || state == 2)) {
                                            sprites[other][0] = 2;
                                            state = 2;
                                        }
                                    } else {
                                        // Any contact with a type-0 ball marks the other ball and
                                        // sets stateReset, so the shot will be undone.
                                        if (type == 0) {
                                            state = 2;
                                        } else {
                                            sprites[other][0] = 2;
                                        }

                                        stateReset = true;
                                    }

                                    try {
                                        // Elastic collision along the line between centres
                                        diffX = sprites[other][1] - sprites[i][1];
                                        diffY = sprites[other][2] - sprites[i][2];
                                        long centreDist = isqrt(diffX * diffX + diffY * diffY);
                                        long nx = (diffX << 8) / centreDist;
                                        long ny = (diffY << 8) / centreDist;
                                        long along = moveDX * nx + moveDY * ny >> 8;
                                        long otherAlong = velX * nx + velY * ny >> 8;
                                        long across = moveDX * ny - moveDY * nx >> 8;
                                        long otherAcross = velX * ny - velY * nx >> 8;
                                        long massSq = ballRadius * ballRadius;
                                        long sum = massSq * along + massSq * otherAlong;
                                        long delta = otherAlong - along;
                                        // Equal weights: the parts along the line of centres swap
                                        // and the across parts stay. The shift by 8 undoes the 256
                                        // scale of nx and ny.
                                        long newAlong = (sum + massSq * delta) / (massSq << 1);
                                        long otherNewAlong = (sum - massSq * delta) / (massSq << 1);
                                        long outX = newAlong * nx + across * ny >> 8;
                                        long outY = newAlong * ny - across * nx >> 8;
                                        long otherOutX = otherNewAlong * nx + otherAcross * ny >> 8;
                                        long otherOutY = otherNewAlong * ny - otherAcross * nx >> 8;
                                        // A size-4 ball doesn't move away. Its outgoing vector is
                                        // forced to (256, 0) and its speed set to 0 below.
                                        if (size == 4) {
                                            outX = 256L;
                                            outY = 0L;
                                        } else if (sprites[other][7] == 4) {
                                            otherOutX = 256L;
                                            otherOutY = 0L;
                                        }

                                        angle = atan2Angle(outX, outY);
                                        int otherNewAngle = atan2Angle(otherOutX, otherOutY);
                                        if (angle == 90 && otherNewAngle == 90) {
                                            angle = 0;
                                        }

                                        if (size == 4) {
                                            speed = 0;
                                            if (otherNewAngle == 90 && sprites[other][4] == 90) {
                                                otherNewAngle = 270;
                                            }
                                        } else if (sprites[other][7] == 4) {
                                            otherSpeed = 0;
                                            if (angle == 90 && sprites[i][4] == 90) {
                                                angle = 270;
                                            }
                                        } else if (speed > otherSpeed) {
                                            int kept = scaleByAngle(outX, angle, speed - 32);
                                            otherSpeed = speed + otherSpeed - kept;
                                            speed = kept;
                                        } else if (speed == otherSpeed) {
                                            int kept = scaleByAngle(outX, angle, speed + otherSpeed);
                                            if (speed == kept) {
                                                otherSpeed = speed + otherSpeed - kept;
                                            } else {
                                                otherSpeed = scaleByAngle(otherOutX, otherNewAngle, speed + otherSpeed);
                                            }

                                            speed = kept;
                                        } else {
                                            int kept = scaleByAngle(otherOutX, otherNewAngle, otherSpeed - 32);
                                            speed = speed + otherSpeed - kept;
                                            otherSpeed = kept;
                                        }

                                        // Neither ball drops below 51 unless it is size 4. When
                                        // both end below 256, the moving ball stops.
                                        if (size != 4 && speed < 51) {
                                            speed = 51;
                                        }

                                        if (sprites[other][7] != 4 && otherSpeed < 51) {
                                            otherSpeed = 51;
                                        }

                                        if (speed < 256 && otherSpeed < 256) {
                                            speed = 0;
                                        }

                                        if (outX != 0L || outY != 0L || otherOutX != 0L || otherOutY != 0L) {
                                            anyMoving = true;
                                        }

                                        // A size-2 mover keeps a quarter of its speed and doubles
                                        // the other's. A size-2 target keeps a quarter while the
                                        // mover's speed doubles.
                                        if (size == 2) {
                                            speed >>= 2;
                                            otherSpeed <<= 1;
                                        } else if (sprites[other][7] == 2) {
                                            otherSpeed >>= 2;
                                            speed <<= 1;
                                        }

                                        sprites[other][4] = otherSpeed > 0 ? otherNewAngle : 0;
                                        sprites[other][5] = otherSpeed;
                                        // Both balls lock each other for the rest of this frame,
                                        // so the same pair can't collide twice while the scan
                                        // restarts.
                                        spriteLocks[i] |= 1L << other;
                                        spriteLocks[other] |= 1L << i;
                                        movingFlag = true;
                                        sprites[i][5] = speed;
                                        sprites[i][4] = speed > 0 ? angle : 0;
                                        sprites[i][0] = state;
                                        refreshFrame(other);
                                        refreshFrame(i);
                                        continue passLoop;
                                    } catch (Exception e) {
                                    }
                                }
                            } else if (hitTable[h][2] == 1) {
                                // A wall bounce keeps the ball's speed, reflects its angle and
                                // marks it moved for this frame.
                                int bounced = applyBounce(angle, i, hitTable[h][0]);
                                spriteLocks[i] |= 1L << i;
                                movingFlag = true;
                                refreshFrame(i);
                                sprites[i][5] = speed;
                                sprites[i][4] = speed > 0 ? bounced : 0;
                                sprites[i][0] = state;
                                continue passLoop;
                            }
                        }
                    }

                    if (sprites[i][7] != 8 && sprites[i][5] > 0) {
                        advanceAnimation(i);
                    }

                    // With no contact the ball moves its full step, and its own lock bit stops a
                    // restarted scan from moving it again.
                    if (collided == 0) {
                        spriteLocks[i] |= 1L << i;
                        sprites[i][1] += moveDX;
                        sprites[i][2] += moveDY;
                        sprites[i][5] = speed;
                        sprites[i][4] = speed > 0 ? angle : 0;
                        sprites[i][0] = state;
                    }
                }
            }
        }

        // Magnet pickup: pull matching balls toward the cue ball
        if (magnetState == 2) {
            // The magnet ends after the frame in which the cue ball drops below 256.
            if (sprites[activeSprite][5] < 256) {
                magnetState = 0;
            }

            for (int i = 0; i < 64; i++) {
                if (sprites[i][0] != 0 && i != activeSprite && sprites[i][7] != 8 && (sprites[i][6] & sprites[activeSprite][6]) != 0) {
                    diffX = sprites[activeSprite][1] - sprites[i][1];
                    diffY = sprites[activeSprite][2] - sprites[i][2];
                    normX = diffX;
                    normY = diffY;
                    diffX *= diffX;
                    diffY *= diffY;
                    // Within about 32 pixels (8272 units; the threshold is that distance squared),
                    // a ball sharing a type bit with the cue ball is steered straight toward it.
                    // With pull 0 the divisor is 1, so the angle is replaced outright. A resting
                    // ball is given speed 256. A size-4 ball instead deflects the cue ball and
                    // stops it once it is below 768.
                    if (diffX + diffY < 68419584L) {
                        int pull = 0;
                        int towards = atan2Angle(normX, normY);

                        try {
                            if (sprites[i][7] == 4) {
                                sprites[activeSprite][4] = (towards + 180 + 2) % 360;
                            } else {
                                sprites[i][4] = sprites[i][4] + (towards - sprites[i][4]) / ((pull >> 10) + 1);
                            }
                        } catch (Exception e) {
                        }

                        if (sprites[i][5] == 0 && sprites[i][7] != 4) {
                            sprites[i][5] = 256;
                        } else if (sprites[activeSprite][5] < 768 && sprites[i][7] == 4) {
                            sprites[activeSprite][5] = 0;
                        }
                    }
                }
            }
        }

    }

    /**
     * X factor of an angle scaled by 10000: 0 reads entry 90, 90 reads entry 0, and the other
     * quadrants mirror with signs. Angles must be 0 or more, because a negative remainder would
     * index past the 91 entries; callers add 360 first. 360 gives the same result as 0.
     */
    public static final int sinDeg(int angle) {
        int a = angle % 360;
        if (a <= 90) {
            return sinTable[90 - a];
        }

        if (a > 90 && a <= 180) {
            return -sinTable[a - 90];
        }

        if (a > 180 && a <= 270) {
            return -sinTable[270 - a];
        }

        if (a > 270 && a <= 360) {
            return sinTable[a - 270];
        }

        return 0;
    }

    /**
     * Y factor of an angle scaled by 10000, negated so that 90 (the Up key's direction) reads
     * -sinTable[90] and moves toward smaller y. 270 reads +sinTable[90]. The same non-negative
     * rule applies.
     */
    public static final int cosDeg(int angle) {
        int a = angle % 360;
        if (a <= 90) {
            return -sinTable[a];
        }

        if (a > 90 && a <= 180) {
            return -sinTable[180 - a];
        }

        if (a > 180 && a <= 270) {
            return sinTable[a - 180];
        }

        if (a > 270 && a <= 360) {
            return sinTable[360 - a];
        }

        return 0;
    }

    /**
     * Integer square root by setting bits from 2^14 downward. It gives the floor of the root for
     * values up to 32767², and values above that saturate at 32767.
     */
    private static final int isqrt(long value) {
        int root = 0;

        for (int bit = 16384; bit != 0; bit >>= 1) {
            int candidate = root | bit;
            if (candidate * candidate <= value) {
                root = candidate;
            }
        }

        return root;
    }

    /**
     * Frees all 64 event slots in order. Events left from the previous level are dropped.
     */
    private static void initEventQueue() {
        eventQueue = new int[64][8];
        eventOrder = new byte[64];
        eventHead = 0;
        eventTail = 0;
        for (int i = 0; i < 64; i++) {
            eventOrder[i] = (byte) i;
        }

    }

    /**
     * Takes the next free event slot. When all 64 are in use the event is dropped without notice,
     * so its score or time is never added.
     */
    private void enqueueEvent(int kind, int param, int x, int y, int dx, int dy, int timer, int value) {
        if (eventHead < eventTail + 64) {
            int[] event = eventQueue[eventOrder[eventHead++ & 0x3f]];
            event[0] = kind;
            event[1] = param;
            event[2] = x;
            event[3] = y;
            event[4] = dx;
            event[5] = dy;
            event[6] = timer;
            event[7] = value;
        }
    }

    private static void releaseEvent(int index) {
        eventQueue[index][0] = 0;
        eventOrder[eventTail++ & 0x3f] = (byte) index;
    }

    /**
     * Advances and draws every live event. Kind 1 flies a time bonus up and across, then adds it
     * to bonusTime. Kind 2 flies a score, then adds it to roundScore. Kind 3 is a ball burst
     * followed by a flying score, and the last to finish ends the turn. Kind 4 blinks a pickup
     * icon, then becomes kind 2. Kind 5 slides a banner in from both sides.
     */
    private void drawEvents() {
        for (int n = 0; n < 64; n++) {
            int[] event = eventQueue[n];
            switch (event[0]) {
                case 1: {
                    String label = "+" + event[7];
                    // The first 7 frames flash the pickup in place. At frame 7 the step toward the
                    // time display (125, 152 pixels from the camera) is set: 1/31 of the x gap per
                    // frame, and 1/16 of the y gap.
                    if (event[6] < 7) {
                        event[6]++;
                        if (event[6] % 2 == 0) {
                            drawEffect(event[2] >> 8, event[3] >> 8, event[1]);
                        }

                        if (event[6] == 7) {
                            event[4] = ((renderer.cameraX << 8) + 32000 - event[2]) / 31;
                            event[5] = ((renderer.cameraY << 8) + 38912 - event[3]) / 16;
                        }
                    } else {
                        event[2] += event[4];
                        // The label rises until frame 11 and then falls, giving an arc.
                        if (event[6] < 11) {
                            event[3] -= event[5];
                        } else {
                            event[3] += event[5];
                        }

                        int color = 1;
                        // Levels 31 to 40 use colour 0 for flying labels instead of 1.
                        if (levelNumber > 30 && levelNumber < 41) {
                            color = 0;
                        }

                        drawText(label, event[2] >> 8, event[3] >> 8, color, 17, 0);
                        event[6]++;
                    }

                    // At frame 31 the seconds are added to bonusTime and the slot is freed.
                    if (event[6] >= 31) {
                        releaseEvent(n);
                        bonusTime += event[7];
                        timeFlashTimer = 32;
                    }
                    break;
                }
                case 2: {
                    String label = "+" + event[7];
                    // The step toward the score display (35, 162 pixels from the camera) is fixed
                    // on the first frame: 1/20 of the x gap, and 1/16 of the y gap, rising for 4
                    // frames and then falling.
                    if (event[6] == 0) {
                        event[4] = ((renderer.cameraX << 8) + 8960 - event[2]) / 20;
                        event[5] = ((renderer.cameraY << 8) + 41472 - event[3]) / 16;
                    }

                    event[2] += event[4];
                    if (event[6] < 4) {
                        event[3] -= event[5];
                    } else {
                        event[3] += event[5];
                    }

                    int color = 1;
                    if (levelNumber > 30 && levelNumber < 41) {
                        color = 0;
                    }

                    drawText(label, event[2] >> 8, event[3] >> 8, color, 17, 0);
                    event[6]++;
                    if (event[6] >= 20) {
                        releaseEvent(n);
                        roundScore += event[7];
                        scoreFlashTimer = 32;
                    }
                    break;
                }
                case 3: {
                    // Frames 1 to 7 flip the ball sprite every two frames, and from frame 5 four
                    // sparkles sit 3 pixels out.
                    event[6]++;
                    if (event[6] < 8) {
                        int phase = event[6] / 2;
                        int shift = 0;
                        int flip;
                        if (phase % 2 == 0) {
                            flip = 0;
                        } else {
                            flip = 1;
                            shift = -1;
                        }

                        renderer.queueSprite((event[2] >> 8) + shift, event[3] >> 8, event[1], 0, flip);
                        if (event[6] > 4) {
                            renderer.queueSprite((event[2] >> 8) + 3, event[3] >> 8, 53, 0, 0);
                            renderer.queueSprite((event[2] >> 8) - 3, event[3] >> 8, 53, 0, 0);
                            renderer.queueSprite(event[2] >> 8, (event[3] >> 8) + 3, 53, 0, 0);
                            renderer.queueSprite(event[2] >> 8, (event[3] >> 8) - 3, 53, 0, 0);
                        }
                        break;
                    }

                    // Frames 8 to 15 spread four sparkles outward one pixel per frame, each with a
                    // random sprite 53 to 56.
                    if (event[6] < 16) {
                        int spread = event[6] - 8;
                        renderer.queueSprite((event[2] >> 8) + spread, event[3] >> 8, 53 + randomRange(4) - 1, 0, 0);
                        renderer.queueSprite((event[2] >> 8) - spread, event[3] >> 8, 53 + randomRange(4) - 1, 0, 0);
                        renderer.queueSprite(event[2] >> 8, (event[3] >> 8) + spread, 53 + randomRange(4) - 1, 0, 0);
                        renderer.queueSprite(event[2] >> 8, (event[3] >> 8) - spread, 53 + randomRange(4) - 1, 0, 0);
                        break;
                    }

                    String label = "+" + event[7];
                    if (event[6] == 16) {
                        event[4] = ((renderer.cameraX << 8) + 8960 - event[2]) / 20;
                        event[5] = ((renderer.cameraY << 8) + 41472 - event[3]) / 16;
                    }

                    event[2] += event[4];
                    if (event[6] - 8 - 8 < 4) {
                        event[3] -= event[5];
                    } else {
                        event[3] += event[5];
                    }

                    int color = 1;
                    if (levelNumber > 30 && levelNumber < 41) {
                        color = 0;
                    }

                    drawText(label, event[2] >> 8, event[3] >> 8, color, 17, 1);
                    // At frame 36 the points are added. linkFailed is then set, which lets
                    // updateGame end the turn once nothing moves.
                    if (event[6] >= 36) {
                        releaseEvent(n);
                        scoreFlashTimer = 32;
                        roundScore += event[7];
                        linkReady = false;
                        linkFailed = true;
                    }
                    break;
                }
                case 4:
                    // The icon shows on every third of 15 frames, then hands its value to a score
                    // event (kind 2) at the same spot.
                    if (event[6] < 15) {
                        event[6]++;
                        if (event[6] % 3 == 0) {
                            renderer.queueSprite(event[2] >> 8, event[3] >> 8, event[1], 0, 0);
                        }
                    }

                    if (event[6] >= 15) {
                        enqueueEvent(2, 1, event[2], event[3], 0, 0, 0, event[7]);
                        releaseEvent(n);
                    }
                    break;
                case 5:
                    // The two halves start at opposite edges and speed up by half a pixel per
                    // frame (128) until x reaches 68 pixels (17408). They then blink 3 frames in 4
                    // until frame 16.
                    if (event[2] + event[4] < 17408) {
                        event[2] += event[4];
                        event[4] += 128;
                        renderer.queuePng(renderer.cameraX + (event[2] >> 8), event[3] - renderer.pngImages[9].getHeight(), 9, 0, 17);
                        renderer.queuePng(renderer.cameraX + 136 - (event[2] >> 8), event[3], 10, 0, 17);
                        break;
                    }

                    if ((event[6] & 3) != 0) {
                        renderer.queuePng(renderer.cameraX + 68, event[3] - renderer.pngImages[9].getHeight(), 9, 0, 17);
                        renderer.queuePng(renderer.cameraX + 68, event[3], 10, 0, 17);
                    }

                    if (++event[6] > 15) {
                        releaseEvent(n);
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Fills a 136×176 area at the camera and draws background PNG 1 over it.
     */
    public void drawBackground() {
        try {
            renderer.queuePrimitive(255, 131, 140, 165, 0);
            renderer.queuePrimitive(renderer.cameraX + 0, renderer.cameraY + 0, 136, 176, 5);
            renderer.queuePng(renderer.cameraX, renderer.cameraY + 0, 1, 0, 20);
        } catch (Exception e) {
        }

    }

    /**
     * Runs every menu screen from screenState until the state becomes 12, an action starts play or
     * training, or quit is confirmed. Each frame handles up and down for list screens, then Back,
     * then select or fire. It then draws the current screen, runs a sub-loop for text, results and
     * name-entry screens, and draws the soft keys.
     */
    public void runMenuLoop() {
        exitMenu = false;
        clearKeys();

        while (!exitMenu) {
            try {
                if (++tickCounter >= 99999999) {
                    tickCounter = 0;
                }

                long frameStart = System.currentTimeMillis();
                if (screenState == 12) {
                    return;
                }

                renderer.clearCommands();
                boolean up = isUpPressed();
                boolean down = isDownPressed();
                boolean select = gameScreen.keyHeld[8];
                boolean fire = gameScreen.keyHeld[13];
                boolean back = gameScreen.keyHeld[14];
                if (!exitMenu) {
                    // Up and down work only on the top menu, options, play menu, yes/no prompt,
                    // and the level and page lists; the lists also need an unlocked level.
                    if (up && (screenState == 0 || screenState == 4 || screenState == 5 || screenState == 7
                            || screenState == 2 && menuRows != 0 || screenState == 6 && menuRows != 0)) {
                        int lastUnlocked = maxLevel - 1;
                        if (screenState == 6) {
                            if (menuSelection > 0) {
                                if (menuSelection == scrollOffset) {
                                    scrollOffset--;
                                }

                                menuSelection--;
                            } else {
                                // The page count is lastUnlocked / 10 + 1, less one at exact
                                // multiples of ten. maxLevel 15 gives 14 / 10 + 1 = 2 pages, and
                                // maxLevel 11 gives 1. Up from the first page wraps to the last.
                                int pages = lastUnlocked / 10 + 1;
                                if (lastUnlocked % 10 == 0) {
                                    pages--;
                                }

                                if (pages > 0) {
                                    menuSelection = pages - 1;
                                }
                            }
                        } else if (screenState == 2) {
                            // The last row is the page's last level or the last unlocked level,
                            // whichever comes first; with all 50 unlocked it is row 9. Up from row
                            // 0 wraps to it.
                            int last = Math.min((pageIndex + 1) * 10 - 1, lastUnlocked - 1);
                            int firstRow = 0;
                            int lastRow = last % 10;
                            if (maxLevel == 50) {
                                lastRow = 9;
                            }

                            if (menuSelection > firstRow) {
                                if (menuSelection == scrollOffset) {
                                    scrollOffset--;
                                }

                                menuSelection--;
                            } else {
                                menuSelection = lastRow;
                                if (lastUnlocked >= lastRow) {
                                    scrollOffset = menuSelection - (visibleRows - 1);
                                    scrollOffset = Math.max(scrollOffset, firstRow);
                                } else {
                                    scrollOffset = menuSelection - lastRow;
                                }
                            }
                        } else {
                            // Other screens wrap around. On the play menu, Continue (entry 0) is
                            // skipped when there is no campaign to continue.
                            menuSelection = menuSelection > 0 ? menuSelection - 1 : menuItems[screenState].length - 1;
                            if (screenState == 5 && menuSelection == 0 && lastLevel == -1) {
                                menuSelection = menuItems[screenState].length - 1;
                            }
                        }

                        clearKeys();
                        selectionStep = 1;
                        selectionCounter = 0;
                    } else if (down && (screenState == 0 || screenState == 4 || screenState == 5 || screenState == 7
                            || screenState == 2 && menuRows != 0 || screenState == 6 && menuRows != 0)) {
                        int lastUnlocked = maxLevel - 1;
                        if (screenState == 6) {
                            int pages = lastUnlocked / 10 + 1;
                            if (lastUnlocked % 10 == 0) {
                                pages--;
                            }

                            if (menuSelection < pages - 1) {
                                if (menuSelection == scrollOffset + (visibleRows - 1)) {
                                    scrollOffset++;
                                }

                                menuSelection++;
                            } else {
                                menuSelection = 0;
                                scrollOffset = 0;
                            }
                        } else if (screenState == 2) {
                            int first = pageIndex * 10;
                            int last = Math.min((pageIndex + 1) * 10 - 1, lastUnlocked - 1);
                            int firstRow = first % 10;
                            int lastRow = last % 10;
                            if (maxLevel == 50) {
                                lastRow = 9;
                            }

                            if (menuSelection < lastRow) {
                                if (menuSelection == scrollOffset + (visibleRows - 1)) {
                                    scrollOffset++;
                                }

                                menuSelection++;
                            } else {
                                menuSelection = firstRow;
                                scrollOffset = firstRow;
                            }
                        } else {
                            menuSelection = menuSelection < menuItems[screenState].length - 1 ? menuSelection + 1 : 0;
                            if (screenState == 5 && menuSelection == 0 && lastLevel == -1) {
                                menuSelection++;
                            }
                        }

                        clearKeys();
                        selectionStep = 0;
                        selectionCounter = 0;
                    } else if (!select && !fire) {
                        // Back during a paused level returns to the pause menu. On the finale (22)
                        // it records the score and may open name entry. On the level list it goes
                        // to the page list, and on the page list to the play menu. Other screens,
                        // except the top menu and title, go to the top menu.
                        if (back) {
                            if (resumeRequested) {
                                screenState = 1;
                                updateSoftKeys();
                                clearKeys();
                            } else if (screenState == 21) {
                                clearKeys();
                            } else if (screenState == 18) {
                                clearKeys();
                            } else if (screenState == 24) {
                                clearKeys();
                            } else if (screenState == 22) {
                                clearKeys();
                                recordScore(totalScore);
                                if (selectedSlot == -1) {
                                    screenState = 0;
                                    clearKeys();
                                } else {
                                    screenState = 14;
                                    updateSoftKeys();
                                    clearKeys();
                                    runNameEntry(0, selectedSlot);
                                }

                                updateSoftKeys();
                            } else if (screenState == 7) {
                                clearKeys();
                            } else if (screenState == 2) {
                                menuSelection = 0;
                                scrollOffset = 0;
                                screenState = 6;
                                updateSoftKeys();
                                clearKeys();
                            } else if (screenState == 6) {
                                menuSelection = 0;
                                screenState = 5;
                                if (lastLevel == -1) {
                                    menuSelection = 1;
                                }

                                updateSoftKeys();
                                clearKeys();
                            } else if (screenState != 0 && screenState != 13) {
                                screenState = 0;
                                menuSelection = 0;
                                updateSoftKeys();
                                clearKeys();
                            }

                            clearKeys();
                        }
                    } else {
                        // Leaving the title screen frees the title image, stops its music and
                        // shows the top menu.
                        if (screenState == 13) {
                            renderer.freeImage(0);
                            musicOn = false;
                            stopMusic();
                            screenState = 0;
                            updateSoftKeys();
                            clearKeys();
                        } else if (screenState == 0) {
                            switch (menuSelection) {
                                case 0:
                                    menuSelection = 0;
                                    screenState = 5;
                                    if (lastLevel == -1) {
                                        menuSelection = 1;
                                    }

                                    updateSoftKeys();
                                    clearKeys();
                                    break;
                                case 1:
                                    dialogScroll = 0;
                                    screenState = 11;
                                    updateSoftKeys();
                                    clearKeys();
                                    break;
                                case 2:
                                    selectedSlot = -1;
                                    screenState = 14;
                                    updateSoftKeys();
                                    clearKeys();
                                    break;
                                case 3:
                                    screenState = 4;
                                    menuSelection = 0;
                                    updateSoftKeys();
                                    clearKeys();
                                    break;
                                case 4:
                                    dialogScroll = 0;
                                    screenState = 25;
                                    updateSoftKeys();
                                    clearKeys();
                                    break;
                                case 5:
                                    dialogScroll = 0;
                                    screenState = 26;
                                    updateSoftKeys();
                                    clearKeys();
                                    break;
                                case 6:
                                    menuSelection = 1;
                                    screenState = 7;
                                    menuSource = 0;
                                    updateSoftKeys();
                                    clearKeys();
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            // Starts the chosen level: row + 1 + page × 10, so row 3 on page 1 is
                            // level 14.
                            if (screenState == 2 && menuRows != 0) {
                                screenState = 12;
                                beginFrame();
                                levelNumber = menuSelection + 1;
                                levelNumber += pageIndex * 10;
                                updateSoftKeys();
                                clearKeys();
                                menuSelection = 0;
                                scrollOffset = 0;
                                repaintCanvas();
                                return;
                            }

                            // Opening a page shows its first row; the page × 10 values are
                            // overwritten by the zeros that follow.
                            if (screenState == 6 && maxLevel > 1) {
                                screenState = 2;
                                pageIndex = menuSelection;
                                scrollOffset = pageIndex * 10;
                                menuSelection = pageIndex * 10;
                                scrollOffset = 0;
                                menuSelection = 0;
                                updateSoftKeys();
                                clearKeys();
                                return;
                            }

                            if (screenState == 4) {
                                switch (menuSelection) {
                                    case 0:
                                        musicEnabled++;
                                        if (musicEnabled > 1) {
                                            musicEnabled = 0;
                                        }

                                        clearKeys();
                                        break;
                                    case 1:
                                        // The hint toggle is saved at once. The music toggle is
                                        // not part of the saved record.
                                        hintsEnabled++;
                                        if (hintsEnabled > 1) {
                                            hintsEnabled = 0;
                                        }

                                        saveOrLoadProgress((byte) 1);
                                        clearKeys();
                                        break;
                                    case 2:
                                        menuSelection = 1;
                                        screenState = 7;
                                        menuSource = 2;
                                        updateSoftKeys();
                                        clearKeys();
                                        break;
                                    case 3:
                                        menuSelection = 1;
                                        screenState = 7;
                                        menuSource = 5;
                                        updateSoftKeys();
                                        clearKeys();
                                        break;
                                    default:
                                        break;
                                }
                            } else if (screenState == 5) {
                                switch (menuSelection) {
                                    // Continue reloads progress and resumes at lastLevel with a
                                    // fresh hint set.
                                    case 0:
                                        saveOrLoadProgress((byte) 0);
                                        dialogOpen = false;
                                        campaignMode = true;
                                        hintBits = 0;
                                        menuSelection = 0;
                                        screenState = 12;
                                        levelNumber = lastLevel;
                                        updateSoftKeys();
                                        clearKeys();
                                        beginFrame();
                                        return;
                                    case 1:
                                        // New game without a saved campaign goes straight to
                                        // training; with one, the player confirms first.
                                        if (lastLevel == -1) {
                                            dialogOpen = false;
                                            campaignMode = true;
                                            screenState = 23;
                                            updateSoftKeys();
                                            clearKeys();
                                            totalScore = 0;
                                            resetIntro();
                                            return;
                                        }

                                        menuSelection = 1;
                                        screenState = 7;
                                        menuSource = 6;
                                        updateSoftKeys();
                                        return;
                                    case 2:
                                        saveOrLoadProgress((byte) 0);
                                        // The level list needs progress loaded to know maxLevel,
                                        // and menuRows 0 disables it when nothing is unlocked.
                                        menuRows = maxLevel == 0 ? 0 : 1;
                                        campaignMode = false;
                                        dialogOpen = false;
                                        menuSelection = 0;
                                        totalScore = 0;
                                        scrollOffset = 0;
                                        screenState = 6;
                                        updateSoftKeys();
                                        clearKeys();
                                        return;
                                    default:
                                        break;
                                }
                            } else if (screenState == 7) {
                                switch (menuSelection) {
                                    case 0:
                                        // Entry 0 is "yes" for whichever screen opened the prompt.
                                        if (menuSource == 0) {
                                            GameScreen.stopFlag = 1;
                                            saveOrLoadProgress((byte) 1);
                                            quitFlag = 1;
                                            return;
                                        }

                                        if (menuSource == 2) {
                                            screenState = 17;
                                            menuSelection = 0;
                                            resetHighScores();
                                            saveOrLoadProgress((byte) 1);
                                            updateSoftKeys();
                                            clearKeys();
                                            break;
                                        }

                                        if (menuSource == 5) {
                                            scrollOffset = 0;
                                            screenState = 0;
                                            menuSelection = 0;
                                            resetLevelStars();
                                            saveOrLoadProgress((byte) 1);
                                            updateSoftKeys();
                                            clearKeys();
                                            break;
                                        }

                                        if (menuSource == 6) {
                                            dialogOpen = false;
                                            campaignMode = true;
                                            screenState = 23;
                                            updateSoftKeys();
                                            clearKeys();
                                            totalScore = 0;
                                            beginFrame();
                                            return;
                                        }

                                        if (menuSource == 3) {
                                            menuSelection = 0;
                                            screenState = 12;
                                            beginFrame();
                                            updateSoftKeys();
                                            clearKeys();
                                            return;
                                        }

                                        if (menuSource == 4) {
                                            musicEnabled = 1;
                                            screenState = 13;
                                            clearKeys();
                                        }
                                        break;
                                    // Entry 1 is "no". After a time-out, campaign play goes to the
                                    // results and level-select play to the level list. "No" to the
                                    // music question turns music off.
                                    case 1:
                                        if (menuSource == 0) {
                                            menuSelection = 0;
                                            scrollOffset = 0;
                                            screenState = 0;
                                            updateSoftKeys();
                                            clearKeys();
                                            break;
                                        }

                                        if (menuSource != 2 && menuSource != 5) {
                                            if (menuSource == 3) {
                                                if (campaignMode) {
                                                    screenState = 20;
                                                    updateSoftKeys();
                                                    clearKeys();
                                                    showResults();
                                                    break;
                                                }

                                                menuSelection = 0;
                                                totalScore = 0;
                                                scrollOffset = 0;
                                                screenState = 2;
                                                updateSoftKeys();
                                                clearKeys();
                                                break;
                                            }

                                            if (menuSource == 4) {
                                                musicEnabled = 0;
                                                screenState = 13;
                                                menuSelection = 0;
                                                clearKeys();
                                                break;
                                            }

                                            if (menuSource == 6) {
                                                screenState = 5;
                                                menuSelection = 0;
                                                clearKeys();
                                                updateSoftKeys();
                                            }
                                            break;
                                        }

                                        screenState = 4;
                                        menuSelection = 0;
                                        clearKeys();
                                        updateSoftKeys();
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                if (screenState == 1) {
                                    exitMenu = true;
                                    updateSoftKeys();
                                    clearKeys();
                                    return;
                                }

                                if (screenState == 22 && !fire) {
                                    clearKeys();
                                    recordScore(totalScore);
                                    if (selectedSlot == -1) {
                                        screenState = 0;
                                        clearKeys();
                                    } else {
                                        screenState = 14;
                                        updateSoftKeys();
                                        clearKeys();
                                        runNameEntry(0, selectedSlot);
                                    }

                                    updateSoftKeys();
                                }
                            }
                        }

                        clearKeys();
                    }
                }

                // The title screen drops a player flagged as interrupted and restarts its tune
                // when music is on.
                if (screenState == 13) {
                    if (midiPlayer != null && gameScreen.hidden) {
                        midiPlayer = null;
                        gameScreen.hidden = false;
                    }

                    if (musicEnabled == 1) {
                        startMusic();
                    }

                    drawTitle();
                } else {
                    drawBackground();
                }

                // Help and extra text pages run their own loop and return to the top menu when
                // closed.
                if (screenState == 25) {
                    runTextPage(1, menuOffset + 8);
                    screenState = 0;
                    updateSoftKeys();
                    exitMenu = false;
                    menuSelection = 0;
                } else if (screenState == 26) {
                    runTextPage(2, menuOffset + 8);
                    screenState = 0;
                    updateSoftKeys();
                    exitMenu = false;
                    menuSelection = 0;
                } else if (screenState == 14) {
                    runNameEntry(0, selectedSlot);
                    selectedSlot = -1;
                } else if (screenState == 17) {
                    runNameEntry(0, -1);
                } else if (screenState == 11) {
                    runTextPage(0, menuOffset + 10);
                    screenState = 0;
                    updateSoftKeys();
                    exitMenu = false;
                    menuSelection = 0;
                } else if (screenState != 0 && screenState != 4 && screenState != 5 && screenState != 7 && screenState != 2 && screenState != 6) {
                    if (screenState == 18) {
                        runWinScreen();
                    } else if (screenState == 19) {
                        runGameOver();
                    } else if (screenState == 24) {
                        runCredits();
                    } else {
                        // Before the first level of each world after the first, chapter page 4 +
                        // level / 10 is shown: level 11 gives page 5. Play then resumes on screen
                        // 12.
                        if (screenState == 21) {
                            runTextPage(4 + levelNumber / 10, menuOffset);
                            screenState = 12;
                            beginFrame();
                            updateSoftKeys();
                            clearKeys();
                            return;
                        }

                        if (screenState == 22) {
                            drawFinale();
                        }
                    }
                } else {
                    drawMenuItems(menuItems[screenState]);
                }

                drawText(softKeyLeft, renderer.cameraX + 3, renderer.cameraY + 176 - 3, softKeyFont, 36, softKeyMode);
                drawText(softKeyRight, renderer.cameraX + 136 - 2 - 5, renderer.cameraY + 176 - 3, softKeyFont, 40, softKeyMode);
                repaintCanvas();
                // The music prompt, the lists and plain menus draw through drawMenuItems.
                if (idleTicks == 1000) {
                    idleTicks = 1001;
                }

                while (System.currentTimeMillis() - frameStart < GameScreen.frameDelay) {
                    Thread.yield();
                }
            } catch (Exception e) {
                statusText = statusText + e;
                System.out.println(" " + statusText);
            }
        }

    }

    /**
     * Marks the intro as active and clears the soft keys, then repaints once. Callers use it right
     * before play begins or resumes.
     */
    private void beginFrame() {
        introActive = true;
        clearSoftKeys();
        repaintCanvas();
    }

    /**
     * The pause menu (screen 1): resume, music toggle, hint toggle, quit. Quit asks for
     * confirmation on screen 7 with source 1. On "yes", a campaign adds this round's score and
     * records it, then goes to the top menu or name entry. The caller checks those states to stop
     * playing. It returns only through resume or a confirmed quit.
     */
    private void runPauseMenu() {
        if (musicEnabled == 1) {
            stopMusic();
        }

        // Labels are rebuilt from the base words (menuText 5 and 7) and the on/off words (menuText
        // 2 and 3), since the toggles change them.
        int musicLabel = musicEnabled == 1 ? 2 : 3;
        menuItems[1][1][0] = menuText[5][0] + " " + menuText[musicLabel][0];
        int hintLabel = hintsEnabled == 1 ? 2 : 3;
        menuItems[1][2][0] = menuText[7][0] + " " + menuText[hintLabel][0];

        while (GameScreen.stopFlag == 0) {
            if (++tickCounter >= 99999999) {
                tickCounter = 0;
            }

            boolean up = isUpPressed();
            boolean down = isDownPressed();
            boolean select = gameScreen.keyHeld[8];
            boolean fire = gameScreen.keyHeld[13];
            renderer.clearCommands();
            drawBackground();
            long frameStart = System.currentTimeMillis();
            if (up) {
                menuSelection = menuSelection > 0 ? menuSelection - 1 : menuItems[screenState].length - 1;
                clearKeys();
                selectionStep = 1;
                selectionCounter = 0;
            } else if (down) {
                menuSelection = menuSelection < menuItems[screenState].length - 1 ? menuSelection + 1 : 0;
                clearKeys();
                selectionStep = 0;
                selectionCounter = 0;
            } else if (select || fire) {
                clearKeys();
                if (screenState == 1) {
                    if (menuSelection == 0) {
                        // With hints off, a dialog that was open before the pause is closed on
                        // resume.
                        if (hintsEnabled == 0) {
                            dialogOpen = false;
                        }

                        screenState = 12;
                        beginFrame();
                        updateSoftKeys();
                        return;
                    }

                    if (menuSelection == 1) {
                        musicEnabled++;
                        if (musicEnabled > 1) {
                            musicEnabled = 0;
                        }

                        saveOrLoadProgress((byte) 1);
                        updateSoftKeys();
                        int label = musicEnabled == 1 ? 2 : 3;
                        menuItems[1][menuSelection][0] = menuText[5][0] + " " + menuText[label][0];
                    } else if (menuSelection == 2) {
                        hintsEnabled++;
                        if (hintsEnabled > 1) {
                            hintsEnabled = 0;
                        }

                        saveOrLoadProgress((byte) 1);
                        updateSoftKeys();
                        int label = hintsEnabled == 1 ? 2 : 3;
                        menuItems[1][menuSelection][0] = menuText[7][0] + " " + menuText[label][0];
                    } else if (menuSelection == 3) {
                        menuSelection = 1;
                        screenState = 7;
                        menuSource = 1;
                        updateSoftKeys();
                    }
                } else if (screenState == 7 && menuSource == 1) {
                    if (menuSelection == 0) {
                        menuSelection = 0;
                        if (campaignMode) {
                            totalScore += roundScore;
                            recordScore(totalScore);
                        }

                        if (selectedSlot == -1) {
                            screenState = 0;
                        } else {
                            screenState = 14;
                        }

                        updateSoftKeys();
                        resumeRequested = false;
                        clearKeys();
                        return;
                    }

                    menuSelection = 0;
                    screenState = 1;
                    updateSoftKeys();
                    clearKeys();
                }
            }

            drawMenuItems(menuItems[screenState]);
            drawText(softKeyLeft, renderer.cameraX + 3, renderer.cameraY + 176 - 2, softKeyFont, 36, softKeyMode);
            drawText(softKeyRight, renderer.cameraX + 136 - 2 - 5, renderer.cameraY + 176 - 2, softKeyFont, 40, softKeyMode);
            repaintCanvas();

            while (System.currentTimeMillis() - frameStart < GameScreen.frameDelay) {
                Thread.yield();
            }
        }
    }

    /**
     * Draws the finale image, loading /5.png the first time, and makes it blink through titleAnim.
     */
    private void drawFinale() {
        if (renderer.pngImages[5] == null) {
            try {
                renderer.pngImages[5] = Image.createImage("/5.png");
            } catch (Exception e) {
            }
        }

        drawBackground();
        if (titleAnim % 10 < 5) {
            renderer.queuePng(renderer.cameraX + 68, renderer.cameraY + 20, 5, 0, 17);
        }

        if (titleAnim < 100) {
            titleAnim++;
        } else {
            titleAnim = 0;
        }

    }

    /**
     * Shows credits text 19 in a seven-line scrolling window until select or back, then returns to
     * the top menu.
     */
    private void runCredits() {
        String[] lines = loadText(19);
        dialogScroll = 0;

        while (true) {
            long frameStart = System.currentTimeMillis();
            renderer.clearCommands();
            if (isSelectPressed() || isBackPressed()) {
                break;
            }

            drawBackground();
            drawMenu(lines, 7, 0, renderer.cameraY + 176 >> 2, 0);
            drawText(softKeyLeft, renderer.cameraX + 3, renderer.cameraY + 176 - 2, softKeyFont, 36, softKeyMode);
            drawText(softKeyRight, renderer.cameraX + 136 - 2 - 5, renderer.cameraY + 176 - 2, softKeyFont, 40, softKeyMode);
            repaintCanvas();

            while (System.currentTimeMillis() - frameStart < GameScreen.frameDelay) {
                Thread.yield();
            }
        }

        screenState = 0;
        menuSelection = 0;
        updateSoftKeys();
        clearKeys();
    }

    /**
     * Time-out screen: blinks image 7, loaded on first use, until select or back. It then asks a
     * yes/no question on screen 7 with source 3, where "yes" replays the level.
     */
    private void runGameOver() {
        while (screenState == 19) {
            long frameStart = System.currentTimeMillis();
            renderer.clearCommands();
            if (renderer.pngImages[7] == null) {
                try {
                    renderer.pngImages[7] = Image.createImage("/7.png");
                } catch (Exception e) {
                }
            }

            drawBackground();
            if (titleAnim % 10 < 5) {
                renderer.queuePng(renderer.cameraX + 68, renderer.cameraY + 20 + 20, 7, 0, 17);
            }

            if (titleAnim < 100) {
                titleAnim++;
            } else {
                titleAnim = 0;
            }

            if (isSelectPressed() || isBackPressed()) {
                clearKeys();
                break;
            }

            drawText(softKeyLeft, renderer.cameraX + 3, renderer.cameraY + 176 - 2, softKeyFont, 36, softKeyMode);
            drawText(softKeyRight, renderer.cameraX + 136 - 2 - 5, renderer.cameraY + 176 - 2, softKeyFont, 40, softKeyMode);
            repaintCanvas();

            while (System.currentTimeMillis() - frameStart < GameScreen.frameDelay) {
                Thread.yield();
            }
        }

        screenState = 7;
        menuSource = 3;
        menuSelection = 0;
        updateSoftKeys();
    }

    /**
     * Won-level screen: blinks image 6 until select or back. A campaign then goes on to the
     * results screen (27). Level-select play instead earns stars by time used: up to 60 seconds
     * gives 3, up to 90 gives 2, up to 120 gives 1. A time of 90 + 20 - 35 = 75 seconds gives 2.
     * The stars are saved only when better than before.
     */
    private void runWinScreen() {
        updateSoftKeys();
        titleAnim = 0;
        stopMusic();

        while (screenState == 18 && screenState != 22) {
            long frameStart = System.currentTimeMillis();
            renderer.clearCommands();
            if (renderer.pngImages[6] == null) {
                try {
                    renderer.pngImages[6] = Image.createImage("/6.png");
                } catch (Exception e) {
                }
            }

            drawBackground();
            if (titleAnim % 10 < 5) {
                renderer.queuePng(renderer.cameraX + 68, renderer.cameraY + 20 + 40, 6, 0, 17);
            }

            if (titleAnim < 100) {
                titleAnim++;
            } else {
                titleAnim = 0;
            }

            if (isSelectPressed() || isBackPressed()) {
                stopMusic();
                clearKeys();
                break;
            }

            drawText(softKeyLeft, renderer.cameraX + 3, renderer.cameraY + 176 - 2, softKeyFont, 36, softKeyMode);
            drawText(softKeyRight, renderer.cameraX + 136 - 2 - 5, renderer.cameraY + 176 - 2, softKeyFont, 40, softKeyMode);
            repaintCanvas();

            while (System.currentTimeMillis() - frameStart < GameScreen.frameDelay) {
                Thread.yield();
            }
        }

        if (campaignMode) {
            screenState = 27;
            levelWon = true;
            showResults();
        } else {
            screenState = 2;
            int stars = 0;
            int usedTime = baseTime + bonusTime - timeLeft;
            if (usedTime <= 60) {
                stars = 3;
            } else if (usedTime <= 90) {
                stars = 2;
            } else if (usedTime <= 120) {
                stars = 1;
            }

            if (starRatings[levelNumber] < stars) {
                starRatings[levelNumber] = (byte) stars;
                saveOrLoadProgress((byte) 1);
            }
        }

        updateSoftKeys();
    }

    /**
     * Results screen for a won campaign level (27), a quit campaign (20) or the finale (22). It
     * shows score, time used, time bonus and total. The bonus is 200, 150, 100 or 50 for up to 60,
     * 90, 120 or 150 seconds, and a quit scores no bonus or stars. Select or back commits the
     * total and stars. The campaign then moves to the next level, possibly through a chapter page,
     * or ends at level 50.
     */
    private void showResults() {
        int rowHeight = 20;
        int valueX = 88;
        int usedTime = baseTime + bonusTime - timeLeft;
        int timeBonus = 0;
        int stars = 0;
        if (usedTime <= 60) {
            timeBonus = 200;
            stars = 3;
        } else if (usedTime <= 90) {
            timeBonus = 150;
            stars = 2;
        } else if (usedTime <= 120) {
            timeBonus = 100;
            stars = 1;
        } else if (usedTime <= 150) {
            timeBonus = 50;
        }

        if (screenState == 20) {
            timeBonus = 0;
            stars = 0;
        }

        // The shown values count up from 0 to their finals; while any is counting the total shows
        // 0 and select or back is cleared instead of leaving.
        int shownScore = 0;
        int shownTime = 0;
        int shownBonus = 0;
        String[][] labels = menuItems[8];
        int total = totalScore + roundScore + timeBonus;

        while (screenState == 27 || screenState == 20 || screenState == 22) {
            long frameStart = System.currentTimeMillis();
            int counting = 0;
            int row = 1;
            renderer.clearCommands();
            drawBackground();
            int rank = stars < 3 ? stars : 3;
            drawText(menuText[27 + rank][0], renderer.cameraX + 68, renderer.cameraY + 5, 1, 17, 0);
            int top = 5;
            int labelX = 3;
            renderer.queuePrimitive(255, 0, 36, 255, 0);
            renderer.queuePrimitive(renderer.cameraX, renderer.cameraY + top + 19, renderer.cameraX + 136, renderer.cameraY + top + 19, 1);
            renderer.queuePrimitive(renderer.cameraX, renderer.cameraY + top + 20, renderer.cameraX + 136, renderer.cameraY + top + 20, 1);
            renderer.queuePrimitive(255, 4, 18, 104, 0);
            renderer.queuePrimitive(renderer.cameraX, renderer.cameraY + top + 18, renderer.cameraX + 136, renderer.cameraY + top + 18, 1);
            renderer.queuePrimitive(renderer.cameraX, renderer.cameraY + top + 21, renderer.cameraX + 136, renderer.cameraY + top + 21, 1);
            renderer.queuePrimitive(255, 214, 203, 203, 0);
            renderer.queuePrimitive(renderer.cameraX, renderer.cameraY + top + 17, renderer.cameraX + 136, renderer.cameraY + top + 17, 1);
            renderer.queuePrimitive(renderer.cameraX, renderer.cameraY + top + 22, renderer.cameraX + 136, renderer.cameraY + top + 22, 1);
            renderer.queueSprite(renderer.cameraX + 68, renderer.cameraY + top + 20, 73, 0, 0);

            // One to three star sprites, 13 pixels apart, are centred on the divider.
            for (int s = 0; s < stars && s < 3; s++) {
                renderer.queueSprite(renderer.cameraX + 68 + (s - 1) * 13, renderer.cameraY + top + 22, 74, 0, 0);
            }

            int gap = 0;
            row++;
            int line;
            for (line = 0; line < labels[0].length; line++) {
                drawText(labels[0][line], renderer.cameraX + labelX, renderer.cameraY + top + row * rowHeight + line * 9, 0, 36, 0);
            }

            line--;
            if (shownScore + roundScore / 20 < roundScore) {
                counting = 1;
                shownScore += roundScore / 20 > 0 ? roundScore / 20 : 10;
                drawText(": " + shownScore, renderer.cameraX + valueX, renderer.cameraY + top + row * rowHeight + line * 9, 0, 36, 0);
            } else {
                drawText(": " + roundScore, renderer.cameraX + valueX, renderer.cameraY + top + row * rowHeight + line * 9, 0, 36, 0);
            }

            if (line != 0) {
                gap += 5;
            }

            row++;
            for (line = 0; line < labels[1].length; line++) {
                drawText(labels[1][line], renderer.cameraX + labelX, renderer.cameraY + top + row * rowHeight + line * 9 + gap, 0, 36, 0);
            }

            line--;
            if (shownTime + 10 < usedTime) {
                counting = 1;
                shownTime += 10;
                drawText(": " + shownTime, renderer.cameraX + valueX, renderer.cameraY + top + row * rowHeight + line * 9 + gap, 0, 36, 0);
            } else {
                drawText(": " + usedTime, renderer.cameraX + valueX, renderer.cameraY + top + row * rowHeight + line * 9 + gap, 0, 36, 0);
            }

            if (line != 0) {
                gap += 5;
            }

            row++;
            for (line = 0; line < labels[2].length; line++) {
                drawText(labels[2][line], renderer.cameraX + labelX, renderer.cameraY + top + row * rowHeight + line * 9 + gap, 0, 36, 0);
            }

            line--;
            if (shownBonus + timeBonus / 20 < timeBonus) {
                counting = 1;
                shownBonus += timeBonus / 20 > 0 ? timeBonus / 20 : 10;
                drawText(": " + shownBonus, renderer.cameraX + valueX, renderer.cameraY + top + row * rowHeight + line * 9 + gap, 0, 36, 0);
            } else {
                drawText(": " + timeBonus, renderer.cameraX + valueX, renderer.cameraY + top + row * rowHeight + line * 9 + gap, 0, 36, 0);
            }

            if (line != 0) {
                gap += 5;
            }

            row++;
            for (line = 0; line < labels[3].length; line++) {
                drawText(labels[3][line], renderer.cameraX + labelX, renderer.cameraY + top + row * rowHeight + line * 9 + gap, 0, 36, 0);
            }

            line--;
            if (counting == 1) {
                drawText(": 0", renderer.cameraX + valueX, renderer.cameraY + top + row * rowHeight + line * 9 + gap, 0, 36, 0);
            } else {
                drawText(": " + total, renderer.cameraX + valueX, renderer.cameraY + top + row * rowHeight + line * 9 + gap, 0, 36, 0);
            }

            if (!isSelectPressed() && !isBackPressed() || counting != 0) {
                if ((isSelectPressed() || isBackPressed()) && counting == 1) {
                    clearKeys();
                }

                if (counting == 0) {
                    drawText(softKeyLeft, renderer.cameraX + 3, renderer.cameraY + 176 - 2, softKeyFont, 36, softKeyMode);
                    drawText(softKeyRight, renderer.cameraX + 136 - 2 - 5, renderer.cameraY + 176 - 2, softKeyFont, 40, softKeyMode);
                }

                repaintCanvas();

                while (System.currentTimeMillis() - frameStart < GameScreen.frameDelay) {
                    Thread.yield();
                }
                continue;
            }

            totalScore = total;
            if (starRatings[levelNumber] < stars) {
                starRatings[levelNumber] = (byte) stars;
                saveOrLoadProgress((byte) 1);
            }

            // Finishing level 50 clears the campaign to continue and shows the finale; a quit on
            // level 50 still records its score.
            if (levelNumber == 50 && screenState != 20) {
                lastLevel = -1;
                screenState = 22;
                clearKeys();
                updateSoftKeys();
            } else {
                if (screenState == 27) {
                    if (levelNumber < 50) {
                        levelNumber++;
                        if (campaignMode) {
                            lastLevel = (byte) levelNumber;
                            saveOrLoadProgress((byte) 1);
                        }

                        // Moving to level 11, 21, 31 or 41 shows that world's chapter page first
                        // (screen 21).
                        if ((levelNumber - 1) % 10 == 0) {
                            screenState = 21;
                            updateSoftKeys();
                            clearKeys();
                        } else {
                            screenState = 12;
                            clearSoftKeys();
                            clearKeys();
                            beginFrame();
                        }

                        if (maxLevel < levelNumber) {
                            maxLevel = (byte) levelNumber;
                            saveOrLoadProgress((byte) 1);
                        }
                    }
                } else if (screenState == 20) {
                    clearKeys();
                    recordScore(totalScore);
                    if (selectedSlot == -1) {
                        screenState = 0;
                        updateSoftKeys();
                    } else {
                        screenState = 14;
                        updateSoftKeys();
                        runNameEntry(0, selectedSlot);
                        selectedSlot = -1;
                    }
                }

                menuSelection = 0;
                clearKeys();
            }
            break;
        }
    }

    /**
     * Draws a menu centred around y 88. Screen 7 adds the prompt for the current source. Ordinary
     * screens draw every entry, with the selection in colour 1. The level and page lists draw a
     * window of visibleRows from scrollOffset, with the selection in colour 0. The level list also
     * shows the selected level's stars and two arrows.
     */
    private void drawMenuItems(String[][] items) {
        try {
            int centerX = 68;
            // Half the entries plus one, times 12 pixels, above the centre line; 6 entries start
            // at 88 - 48 = 40.
            int top = 88 - 12 * ((items.length >> 1) + 1);
            menuYOffset = 1;
            int lineGap = 10;
            if (screenState == 4) {
                int musicLabel = musicEnabled == 1 ? 2 : 3;
                items[0][0] = menuText[5][0] + " " + menuText[musicLabel][0];
                int hintLabel = hintsEnabled == 1 ? 2 : 3;
                items[1][0] = menuText[7][0] + " " + menuText[hintLabel][0];
            }

            if (screenState == 7) {
                if (menuSource == 0) {
                    String[] prompt = menuText[18];
                    for (int n = 0; n < prompt.length; n++) {
                        drawText(prompt[n], renderer.cameraX + centerX, renderer.cameraY + top + menuYOffset, 0, 17, 0);
                        menuYOffset += lineGap;
                    }

                    menuYOffset += 6;
                } else if (menuSource != 2 && menuSource != 5) {
                    if (menuSource == 1) {
                        String[] prompt = menuText[19];
                        for (int n = 0; n < prompt.length; n++) {
                            drawText(prompt[n], renderer.cameraX + centerX, renderer.cameraY + top + menuYOffset, 0, 17, 0);
                            menuYOffset += lineGap;
                        }

                        menuYOffset += 6;
                    } else if (menuSource == 3) {
                        String[] prompt = menuText[20];
                        for (int n = 0; n < prompt.length; n++) {
                            drawText(prompt[n], renderer.cameraX + centerX, renderer.cameraY + top + menuYOffset, 0, 17, 0);
                            menuYOffset += lineGap;
                        }

                        menuYOffset += 6;
                    } else if (menuSource == 4) {
                        String[] prompt = menuText[24];
                        for (int n = 0; n < prompt.length; n++) {
                            drawText(prompt[n], renderer.cameraX + 68, renderer.cameraY + top + menuYOffset, 0, 17, 0);
                            menuYOffset += lineGap;
                        }

                        menuYOffset += 6;
                    } else if (menuSource == 6) {
                        String[] prompt = menuText[23];
                        for (int n = 0; n < prompt.length; n++) {
                            drawText(prompt[n], renderer.cameraX + centerX, renderer.cameraY + top + menuYOffset, 0, 17, 0);
                            menuYOffset += lineGap;
                        }

                        menuYOffset += 3;
                    }
                } else {
                    String[] prompt = menuText[17];
                    for (int n = 0; n < prompt.length; n++) {
                        drawText(prompt[n], renderer.cameraX + centerX, renderer.cameraY + top + menuYOffset, 0, 17, 0);
                        menuYOffset += lineGap;
                    }

                    menuYOffset += 6;
                }
            }

            if (screenState != 2 && screenState != 6) {
                for (int n = 0; n < items.length; n++) {
                    // Continue is hidden on the play menu when there is no campaign, by skipping
                    // index 0.
                    if (screenState == 5 && lastLevel == -1 && n == 0) {
                        n++;
                    }

                    int color;
                    if (n == menuSelection) {
                        color = 1;
                    } else {
                        color = 0;
                    }

                    for (int line = 0; line < items[n].length; line++) {
                        drawText(items[n][line], renderer.cameraX + centerX, renderer.cameraY + top + menuYOffset, color, 17, 1);
                        menuYOffset += lineGap + 3;
                    }
                }
            } else {
                int rows = screenState == 2 ? Math.min(visibleRows, 10) : visibleRows;
                for (int row = scrollOffset; row < scrollOffset + rows && row < items.length; row++) {
                    String[] entry = items[row];
                    if (screenState == 2) {
                        entry = items[row % 10];
                    }

                    int color;
                    if (row == menuSelection) {
                        color = 0;
                    } else {
                        color = 1;
                    }

                    for (int line = 0; line < entry.length; line++) {
                        drawText(entry[line], renderer.cameraX + centerX, renderer.cameraY + menuOffset + menuYOffset + 30, color, 17, 1);
                        menuYOffset += lineGap + 3;
                    }

                    if (screenState == 2 && row == menuSelection) {
                        int barY = 156;
                        // The page's first level plus the row is the level number, so page 1 row 3
                        // reads starRatings[14].
                        byte stars = starRatings[pageIndex * 10 + menuSelection + 1];
                        renderer.queuePrimitive(255, 0, 36, 255, 0);
                        renderer.queuePrimitive(renderer.cameraX, renderer.cameraY + barY - 1, renderer.cameraX + 136, renderer.cameraY + barY - 1, 1);
                        renderer.queuePrimitive(renderer.cameraX, renderer.cameraY + barY, renderer.cameraX + 136, renderer.cameraY + barY, 1);
                        renderer.queuePrimitive(255, 4, 18, 104, 0);
                        renderer.queuePrimitive(renderer.cameraX, renderer.cameraY + barY - 2, renderer.cameraX + 136, renderer.cameraY + barY - 2, 1);
                        renderer.queuePrimitive(renderer.cameraX, renderer.cameraY + barY + 1, renderer.cameraX + 136, renderer.cameraY + barY + 1, 1);
                        renderer.queuePrimitive(255, 214, 203, 203, 0);
                        renderer.queuePrimitive(renderer.cameraX, renderer.cameraY + barY - 3, renderer.cameraX + 136, renderer.cameraY + barY - 3, 1);
                        renderer.queuePrimitive(renderer.cameraX, renderer.cameraY + barY + 2, renderer.cameraX + 136, renderer.cameraY + barY + 2, 1);
                        renderer.queueSprite(renderer.cameraX + 68, renderer.cameraY + barY, 73, 0, 0);
                        if (++frameCounter >= 99999999) {
                            frameCounter = 0;
                        }

                        for (int s = 0; s < stars && s < 3; s++) {
                            renderer.queueSprite(renderer.cameraX + 68 + (s - 1) * 13, renderer.cameraY + barY, 74, 0, 0);
                        }
                    }
                }

                if (screenState == 2) {
                    renderer.queuePrimitive(255, 255, 255, 255, 0);
                    int arrowSize = 4;
                    int arrowX = 68;
                    int arrowY = 136 + frameCounter % 2;

                    for (int r = arrowSize; r >= 0; r--) {
                        renderer.queuePrimitive(renderer.cameraX + arrowX - r - arrowSize, renderer.cameraY + arrowY + r,
                                renderer.cameraX + arrowX + r - arrowSize, renderer.cameraY + arrowY + r, 1);
                    }

                    for (int r = arrowSize; r >= 0; r--) {
                        renderer.queuePrimitive(renderer.cameraX + arrowX - r + arrowSize, renderer.cameraY + arrowY + arrowSize - r,
                                renderer.cameraX + arrowX + r + arrowSize, renderer.cameraY + arrowY + arrowSize - r, 1);
                    }
                }

                if (++frameCounter >= 99999999) {
                    frameCounter = 0;
                }

                // With only level 1 unlocked, a hint (menuText 25) blinks in the middle of the
                // screen.
                if (maxLevel - 1 < 1 && (frameCounter & 3) >> 1 != 0) {
                    drawText(menuText[25][0], renderer.cameraX + 68, renderer.cameraY + 88 + 20, 0, 17, 1);
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * Shows a text page in an eight-line scrolling window until select or back, unless that comes
     * from key code 53. Chapter pages 5 to 8 are shown with intro text 3 before them the first
     * time. Their bit in chapterFlags is saved, so page 6 sets bit 4 and later shows only its own
     * text.
     */
    private void runTextPage(int page, int top) {
        String[] lines;
        // Chapter pages are shown with the intro text the first time they are opened
        if ((chapterFlags & 1 << page - 4) == 0 && page > 4 && page <= 8) {
            chapterFlags |= 1 << page - 4;
            saveOrLoadProgress((byte) 1);
            String[] intro = loadText(3);
            String[] body = loadText(page);
            lines = new String[intro.length + body.length];
            int n;
            for (n = 0; n < intro.length; n++) {
                lines[n] = intro[n];
            }

            for (; n < lines.length; n++) {
                lines[n] = body[n - intro.length];
            }
        } else {
            lines = loadText(page);
        }

        while (GameScreen.stopFlag == 0) {
            GameScreen.midlet.pauseRequested = false;
            boolean select = gameScreen.keyHeld[8];
            boolean back = gameScreen.keyHeld[14];
            renderer.clearCommands();
            long frameStart = System.currentTimeMillis();
            drawBackground();
            // Help and extra pages use the chosen top-menu entry's label as their heading.
            if (screenState == 11 || screenState == 25 || screenState == 26) {
                drawText(menuItems[0][menuSelection][0], renderer.cameraX + 68, renderer.cameraY + 5 + 20, 1, 17, 1);
            }

            drawMenu(lines, 8, 40, renderer.cameraY + top + 30, 0);
            if ((back || select) && GameScreen.lastKeyCode != 53) {
                menuSelection = 0;
                clearKeys();
                return;
            }

            drawText(softKeyLeft, renderer.cameraX + 3, renderer.cameraY + 176 - 2, softKeyFont, 36, softKeyMode);
            drawText(softKeyRight, renderer.cameraX + 136 - 4, renderer.cameraY + 176 - 2, softKeyFont, 40, softKeyMode);
            repaintCanvas();

            while (System.currentTimeMillis() - frameStart < GameScreen.frameDelay) {
                Thread.yield();
            }
        }
    }

    /**
     * Queues title PNG 0 at the top centre of the view; failures are appended to the screen's
     * debug text.
     */
    private void drawTitle() {
        try {
            renderer.queuePng(renderer.cameraX + 68, renderer.cameraY, 0, 0, 17);
        } catch (Exception e) {
            gameScreen.debugLog = gameScreen.debugLog + e;
            logMessage("title exc " + e);
        }

    }

    /**
     * Shows the five high scores. With a slot given, the name on that row can be edited until
     * select or back; the change is saved and the screen becomes view-only. With slot -1, select
     * or back leaves for the top menu. mode is not read.
     */
    private void runNameEntry(int mode, int slot) {
        clearKeys();
        nameCursor = 0;

        while (true) {
            if (GameScreen.stopFlag != 0) {
                return;
            }

            renderer.clearCommands();
            boolean select = gameScreen.keyHeld[8];
            boolean back = gameScreen.keyHeld[14];
            long frameStart = System.currentTimeMillis();
            int top = 65;
            int left = 10;
            drawBackground();
            drawText(menuItems[0][2][0], renderer.cameraX + 68, renderer.cameraY + top - 50, 1, 17, 1);
            drawText(menuText[22][0] + "   " + menuText[21][0], renderer.cameraX + left + 5, renderer.cameraY + top - 30, 1, 20, 0);
            if (slot != -1) {
                changeNameLetter();
            }

            StringBuffer line = new StringBuffer(0);
            nameBlinkTick = nameBlinkTick > 8 ? 0 : ++nameBlinkTick;

            for (int n = 0; n < highScores.length; n++) {
                line.setLength(0);
                String name = playerNames[n];
                // Every fourth tick the letter under the cursor is replaced with a space, so it
                // blinks.
                if (slot == n && nameBlinkTick % 4 == 0) {
                    StringBuffer blink = new StringBuffer(name);
                    blink.setCharAt(nameCursor, ' ');
                    name = blink.toString();
                    selectedName = name;
                }

                line.append(name);
                int indent = 10;
                drawText(line.toString(), renderer.cameraX + left + indent, renderer.cameraY + top + n * 10, 0, 36, 0);
                drawText("" + highScores[n], renderer.cameraX + left + indent + 50, renderer.cameraY + top + n * 10, 0, 36, 0);
            }

            if ((back || select) && slot == -1) {
                break;
            }

            // Ending the edit saves the scores and names, then stays on screen 14 as a plain view.
            if ((back || select) && slot > -1) {
                selectedSlot = -1;
                slot = -1;

                try {
                    saveOrLoadProgress((byte) 1);
                } catch (Exception e) {
                }

                screenState = 14;
                updateSoftKeys();
                exitMenu = false;
                clearKeys();
            }

            drawText(softKeyLeft, renderer.cameraX + 3, renderer.cameraY + 176 - 2, softKeyFont, 36, softKeyMode);
            drawText(softKeyRight, renderer.cameraX + 136 - 2 - 5, renderer.cameraY + 176 - 2, softKeyFont, 40, softKeyMode);
            repaintCanvas();

            while (System.currentTimeMillis() - frameStart < GameScreen.frameDelay) {
                Thread.yield();
            }
        }

        exitMenu = false;
        clearKeys();
        screenState = 0;
        updateSoftKeys();
        menuSelection = 0;
    }

    /**
     * Sets the soft-key captions from menuText according to the current screen: e.g. menus get
     * menuText 8 on the left, result screens menuText 11 on the right, and play shows none.
     */
    void updateSoftKeys() {
        if (softKeyState > -1) {
            clearSoftKeys();
        }

        switch (screenState) {
            case 0:
            case 1:
            case 7:
                softKeyLeft = menuText[8][0];
                softKeyRight = "";
                break;
            case 2:
            case 6:
                softKeyLeft = menuText[8][0];
                softKeyRight = menuText[10][0];
                break;
            case 4:
            case 5:
                softKeyLeft = menuText[8][0];
                softKeyRight = menuText[16][0];
                break;
            case 11:
            case 25:
            case 26:
                softKeyLeft = "";
                softKeyRight = menuText[16][0];
                break;
            case 12:
            case 23:
                softKeyLeft = "";
                softKeyRight = "";
                break;
            case 13:
                softKeyLeft = menuText[9][0];
                softKeyRight = "";
                break;
            case 14:
                if (selectedSlot == -1) {
                    softKeyLeft = "";
                    softKeyRight = menuText[16][0];
                    break;
                }

                softKeyLeft = "";
                softKeyRight = menuText[14][0];
                break;
            case 17:
                softKeyLeft = "";
                softKeyRight = menuText[16][0];
                break;
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 24:
            case 27:
                softKeyLeft = "";
                softKeyRight = menuText[11][0];
                break;
            default:
                softKeyLeft = "";
                softKeyRight = "";
                break;
        }

        softKeyFont = 1;
        softKeyMode = 1;
    }

    void clearSoftKeys() {
        softKeyLeft = "";
        softKeyRight = "";
    }

    private boolean isUpPressed() {
        return gameScreen.keyHeld[1];
    }

    private boolean isRightPressed() {
        return gameScreen.keyHeld[5];
    }

    private boolean isLeftPressed() {
        return gameScreen.keyHeld[2];
    }

    private boolean isDownPressed() {
        return gameScreen.keyHeld[6];
    }

    private boolean isSelectPressed() {
        return gameScreen.keyHeld[8];
    }

    private boolean isBackPressed() {
        return gameScreen.keyHeld[14];
    }

    /**
     * Clears every held flag, so one press acts only once even if the key stays down across
     * frames.
     */
    public void clearKeys() {
        for (int i = 0; i < gameScreen.keyHeld.length; i++) {
            gameScreen.keyHeld[i] = false;
        }

    }

    /**
     * mode 0 loads and mode 1 saves, both using record 1 of the "Street3" store. The layout is:
     * int total score, bytes maxLevel, lastLevel, hint flag, hintBits, chapterFlags, five UTF
     * name + int score pairs, then 50 star bytes for levels 1 to 50. Any failure is swallowed,
     * leaving memory as it is.
     */
    private void saveOrLoadProgress(byte mode) {
        try {
            RecordStore store = RecordStore.openRecordStore("Street3", true);
            if (mode == 0) {
                if (store.getNumRecords() > 0) {
                    byte[] record = store.getRecord(1);
                    if (record != null) {
                        ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
                        DataInputStream stream = new DataInputStream(byteStream);
                        totalScore = stream.readInt();
                        byte savedMaxLevel = stream.readByte();
                        // Loading only raises maxLevel, so levels unlocked this session are not
                        // lost.
                        if (maxLevel < savedMaxLevel) {
                            maxLevel = savedMaxLevel;
                        }

                        lastLevel = stream.readByte();
                        hintsEnabled = stream.readByte();
                        hintBits = stream.readByte() & 0xFF;
                        chapterFlags = stream.readByte();

                        for (byte n = 0; n < highScores.length; n++) {
                            playerNames[n] = stream.readUTF();
                            highScores[n] = stream.readInt();
                        }

                        for (int n = 1; n < 51; n++) {
                            starRatings[n] = stream.readByte();
                        }

                        stream.close();
                        byteStream.close();
                    }
                }
            } else if (mode == 1) {
                // Before writing, the stored totalScore replaces the one in memory, except while a
                // campaign has just won a level or is on level 1. Outside a campaign, maxLevel and
                // lastLevel also come from the store, so star and option saves in level-select
                // play keep them.
                if ((!campaignMode || !levelWon && levelNumber != 1) && store.getNumRecords() > 0) {
                    try {
                        byte[] record = store.getRecord(1);
                        if (record != null) {
                            ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
                            DataInputStream stream = new DataInputStream(byteStream);
                            totalScore = stream.readInt();
                            if (!campaignMode) {
                                maxLevel = stream.readByte();
                                lastLevel = stream.readByte();
                            }

                            stream.close();
                            byteStream.close();
                        }
                    } catch (Exception e) {
                    }
                }

                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                DataOutputStream stream = new DataOutputStream(byteStream);
                stream.writeInt(totalScore);
                stream.writeByte(maxLevel);
                stream.writeByte(lastLevel);
                stream.writeByte(hintsEnabled);
                stream.writeByte(hintBits);
                stream.writeByte(chapterFlags);

                for (byte n = 0; n < highScores.length; n++) {
                    stream.writeUTF(playerNames[n]);
                    stream.writeInt(highScores[n]);
                }

                for (int n = 1; n < 51; n++) {
                    stream.writeByte(starRatings[n]);
                }

                byte[] data = byteStream.toByteArray();
                stream.close();
                byteStream.close();
                // The first save adds the record and later saves overwrite record 1.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            }

            store.closeRecordStore();
        } catch (Exception e) {
        }

    }

    /**
     * Inserts a score into the descending table and remembers its row in selectedSlot for name
     * entry. A score equal to an existing one goes above it, lower rows shift down and the last
     * drops off. With [500, 300, 200, 0, 0], score 300 lands in row 1. A score of 0, or one lower
     * than every entry, leaves selectedSlot -1.
     */
    private void recordScore(int score) {
        try {
            int[] scores = highScores;
            String[] names = playerNames;

            for (byte n = 0; n < scores.length; n++) {
                if (scores[n] <= score && score != 0) {
                    for (byte m = (byte) (scores.length - 1); m > n; m--) {
                        scores[m] = scores[m - 1];
                        names[m] = names[m - 1];
                    }

                    selectedSlot = n;
                    scores[n] = score;
                    playerNames[n] = "ANON";
                    return;
                }

                selectedSlot = -1;
            }
        } catch (Exception e) {
        }

    }

    /**
     * Five rows named "ANON" with score 0.
     */
    private void resetHighScores() {
        try {
            playerNames = null;
            highScores = null;
            playerNames = new String[]{"ANON", "ANON", "ANON", "ANON", "ANON"};
            highScores = new int[]{0, 0, 0, 0, 0};
        } catch (Exception e) {
            logMessage("Exception In resetHighScores()" + e);
        }

    }

    /**
     * Edits the name on selectedSlot: up steps the letter back (A wraps to Z), down steps it
     * forward (Z wraps to A), and left and right move the cursor within the name. Keys are cleared
     * so each press changes one step.
     */
    void changeNameLetter() {
        if (isUpPressed()) {
            StringBuffer name = new StringBuffer(playerNames[selectedSlot]);
            if (name.charAt(nameCursor) != 'A') {
                name.setCharAt(nameCursor, (char) (name.charAt(nameCursor) - 1));
            } else {
                name.setCharAt(nameCursor, 'Z');
            }

            playerNames[selectedSlot] = new String(name);
            clearKeys();
        } else if (isDownPressed()) {
            StringBuffer name = new StringBuffer(playerNames[selectedSlot]);
            if (name.charAt(nameCursor) != 'Z') {
                name.setCharAt(nameCursor, (char) (name.charAt(nameCursor) + 1));
            } else {
                name.setCharAt(nameCursor, 'A');
            }

            playerNames[selectedSlot] = new String(name);
            clearKeys();
        } else if (isRightPressed()) {
            if (nameCursor < playerNames[selectedSlot].length() - 1) {
                nameCursor++;
            }

            clearKeys();
        } else if (isLeftPressed()) {
            if (nameCursor > 0) {
                nameCursor--;
            }

            clearKeys();
        }

    }

    /**
     * Creates the table on first use and clears all 51 entries; entry 0 has no level.
     */
    private void resetLevelStars() {
        if (starRatings == null) {
            starRatings = new byte[51];
        }

        for (int i = 0; i < 51; i++) {
            starRatings[i] = 0;
        }

    }

    /**
     * Plays the title tune /0.mid, looping without end (loop count -1). The player is created once
     * and restarted only when it is not started.
     */
    public void startMusic() {
        try {
            if (midiPlayer == null) {
                midiPlayer = Manager.createPlayer(getClass().getResourceAsStream("/0.mid"), "audio/midi");
                midiPlayer.prefetch();
                midiPlayer.realize();
                midiPlayer.setLoopCount(-1);
            }

            if (midiPlayer.getState() != Player.STARTED) {
                midiPlayer.start();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Starts the world's tune: track 0 on the title screen, otherwise world + 1, so levels 21 to
     * 30 play /3.mid. It does nothing while a tune is already started or music is off. By the time
     * loops is chosen musicEnabled is 1, so every tune loops without end.
     */
    public void playMusic(int mode) {
        if (midiPlayer != null && midiPlayer.getState() == Player.STARTED) {
            return;
        }

        if (musicEnabled == 0) {
            return;
        }

        try {
            stopMusic();
            if (midiPlayer != null) {
                midiPlayer.close();
                midiPlayer = null;
            }
        } catch (Exception e) {
        }

        int track;
        if (screenState == 13) {
            track = 0;
        } else {
            track = (levelNumber - 1) / 10 + 1;
        }

        try {
            int loops = musicEnabled == 1 ? -1 : 1;
            if (musicOn) {
                loops = -1;
            }

            midiPlayer = Manager.createPlayer(getClass().getResourceAsStream("/" + track + ".mid"), "audio/midi");
            midiPlayer.realize();
            midiPlayer.setLoopCount(loops);
            midiPlayer.start();
            currentTrack = track;
        } catch (Exception e) {
        }

    }

    /**
     * Stops the player if it is started. With music off it returns at once.
     */
    public void stopMusic() {
        if (musicEnabled == 0) {
            return;
        }

        try {
            if (midiPlayer != null && midiPlayer.getState() == Player.STARTED) {
                midiPlayer.stop();
            }
        } catch (Exception e) {
            logMessage("exception in stopSounds " + e);
        }

    }

    /**
     * Returns 1 to range: |nextInt() % range| + 1, so range 4 gives 1, 2, 3 or 4.
     */
    public int randomRange(int range) {
        int value = random.nextInt() % range;
        if (value < 0) {
            value *= -1;
        }

        return value + 1;
    }
}
