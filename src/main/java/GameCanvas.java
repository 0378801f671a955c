/*
 * Keeps the state of a physics-style puzzle round and advances it one tick at a time. Bodies live
 * in 64 fixed slots of static arrays, and a ring of free slot numbers hands them out and takes
 * them back: spawnObject and spawnPickup take a slot, and collectPickup and releaseSlot return it.
 * initBuffers must run before any spawn, because it creates those arrays and fills the ring. Each
 * tick, updateGame steers the controlled body with the direction keys (mode 0), charges a shot
 * while select is held (mode 1), and launches it on release (mode 2). It then moves or collides
 * the bodies, scores linked bodies once all motion stops, and finally calls render.
 */
import java.util.Random;
import javax.microedition.media.Player;

/**
 * Nearly all state is static, so every instance shares it, and a new instance only replaces the
 * owner and renderer references for all of them.
 */
public class GameCanvas {
    public static SpriteRenderer canvas;
    private static GameCanvas2 state;

    private final int stateIdle = 1;
    private final int stateMoving = 2;
    private final int stateAttack = 3;

    private final int mapWidth = 4;
    private final int ringRadius = 25;

    public static int endReason;
    public static int menuSource;
    public int level = 0;
    /**
     * Stays -1 until spawnObject places a controlled body, which sets it to 0. updateGame moves it
     * to 1 while select charges a shot and to 2 after release.
     */
    public static int gameMode = -1;
    /**
     * Reset to 0 each time a hint message opens.
     */
    private static int firstItem = 0;
    public static int selectedIndex;

    private static String[][][] menuItems;
    private static String[][] menuLabels;

    private static boolean paused = false;

    public static Random random = new Random();

    public static byte musicMode = 1;
    public static byte hintsEnabled = 1;
    public static byte maxLevel = 1;
    public static byte savedLevel = -1;

    private static final int[] powerLimits = {6656, 7168, 7680, 6144, 5632};
    private static final int[] frictionSteps = {30, 33, 36, 27, 24};

    /**
     * drawIcon adds 5 to an entry of this table to get a sprite id; for example entry 7 (23) gives
     * sprite 28.
     */
    private static final int[] iconIndex = {0, 2, 4, 6, 11, 13, 18, 23, 28, 30, 32};

    // Per-slot body data: [0] state, [1] x, [2] y, [3] animation frame, [4] angle,
    // [5] speed, [6] type, [7] kind (8 = pickup), [8] frame remainder
    private static int[][] bodies;
    /**
     * Per slot, the byte sequence of animation frames. It is set by frameFor for types 7, 3, 5 and
     * 6, and its length is the frame count advanceAnimation cycles through.
     */
    private static byte[][] cellData;
    /**
     * Holds the first five fields of every non-pickup body, copied when a charge begins.
     */
    private static int[][] savedBodies;

    public static long[] bodyLocks;


    /**
     * Ring of free slot numbers. It starts as 0 to 63 in order, so the first spawn gets slot 0.
     */
    private static byte[] freeSlots;
    /**
     * Counts every allocation ever made. Its low six bits point at the ring entry the next spawn
     * reads.
     */
    private static int allocCount;
    /**
     * Counts every release. Its low six bits point at the ring entry the next release writes. A
     * spawn is allowed only while allocCount - baseLimit is below 64.
     */
    private static int baseLimit;
    /**
     * Reset to 512 when a charge starts or is cancelled. It grows by 512 per tick while select is
     * held and becomes the body's speed at launch.
     */
    private int chargeSpeed = 512;
    /**
     * Number of bodies in state 2 once motion has stopped after a launch. Three or more start link
     * scoring, and four or more add an extra effect.
     */
    private int linkedCount = 0;
    /**
     * Slot of the body under control, set by every non-pickup spawn.
     */
    private int currentIndex;
    /**
     * Launch angle. It starts as the spawn angle and is written into the body's angle field at
     * launch.
     */
    private int heading2;
    /**
     * launchX and launchY record where the controlled body stood when it was launched.
     */
    private int launchX;
    private int launchY;

    /**
     * Counts controlled bodies spawned with type 0 and is cleared by initBuffers.
     */
    private int zeroTypeCount = 0;
    /**
     * Angle of the last direction key used: 0 right, 90 up, 180 left, 270 down.
     */
    private int heading;

    /**
     * Aim marker x. It starts at the spawn point and is shifted by the thrust offsets each tick in
     * modes 0 and 1.
     */
    private int markerX;

    private int markerY;

    private boolean blocked;
    /**
     * Value of elapsed when the last pickup was spawned.
     */
    private int lastPickupTime;
    /**
     * Live pickups: spawnPickup adds one and collectPickup takes one away.
     */
    private int pickupCount = 0;
    private int bonus2 = 0;


    public static int[][] spawnPoints;

    /**
     * frameFor indexes this table as [seed % 10][angle column]. Every value stored in it, taken
     * mod 10, is 0 to 4; for example 53 gives row 3. That is why a frame read back from a sequence
     * in resetAnimation always selects an existing row.
     */
    private static final byte[][][] frameTable = {
            {{0, 50}, {0, 1, 50, 41}, {0, 53, 54, 4, 3}, {0, 41, 50, 1}},
            {{1, 50, 41, 0}, {1, 51}, {1, 0, 3, 1, 50}, {1, 51}},
            {{2, 0, 1, 50}, {2, 52}, {2, 50, 1, 0}, {2, 52}},
            {{3, 1, 53}, {3, 4, 54, 53, 0}, {3, 4, 54, 53, 0}, {3, 4, 54, 53, 0}},
            {{4, 1, 54}, {4, 54, 53, 3, 0}, {4, 54, 53, 3, 0}, {4, 54, 53, 3, 0}}
    };

    /**
     * Set when scoreLinkedBodies finds at least three linked bodies. While it is set, updateGame
     * runs no further link check.
     */
    private boolean linkScoring;
    /**
     * Set when a link check finds fewer than three bodies. It lets updateGame call update(), which
     * then clears it.
     */
    private boolean linkDone;

    /**
     * Cycles from 0 to 20 inside drawPickup. It advances once per call rather than once per frame,
     * so two such pickups drawn in one frame move it twice as fast.
     */
    public static byte animStep;

    /**
     * Tick counter that wraps from 999 back to 0. drawPickup and drawIcon divide it to pace sprite
     * animation.
     */
    private int frameTick;
    private int bonus3;
    private int totalScore;
    private boolean undoShot;
    /**
     * Ranges from 0 up to the cap chosen in updateGame: 6, or 8 while guideLength is above 50.
     */
    private int thrust = 1;
    /**
     * The controlled body's frame sequence as it was when the charge began.
     */
    private byte[] savedSequence;
    public int columns;
    private int messageId;
    private boolean messageOpen;
    /**
     * Bit set of hints already shown: 1, 2, 4, 8 and 0x10 for spawns, and 0x40, 0x80 and 0x100 for
     * pickups.
     */
    private int hintBits;
    public String[] messageLines;

    private int fireTimer;

    /**
     * Starts at 250, and collecting a type 3 pickup sets it to 220. Both are above 50, so both
     * keep the thrust cap at 8.
     */
    private static int guideLength = 250;
    public static int arcAngle;
    public static int hitKind;
    private int energy;
    private int ammo;


    private int offsetY;
    private int pauseTicks;
    private int animTicks;
    private int multiplier;
    private int reload;
    private int blinkTimer;
    private boolean autoFire;
    private static int idleTicks;
    private static int scrollX;
    private static int lastCommand = -1;
    private static int lastChoice = -1;
    private static boolean gameOver = false;

    public static int[] hiScores = new int[10];
    private boolean active;
    private boolean inLevel;
    private int bulletCount;
    private int elapsed;
    private static int friction;
    private static int pauseTime;
    private static int soundTick;
    private static int goalScore;
    private static int maxDistance;

    public int exitCode = 0;


    public static boolean showTitle = true;

    public byte[] boldWidths = new byte[]{8, 5, 6, 8, 8, 9, 9, 4, 6, 6, 8, 8, 5, 5, 5, 7, 10, 7, 8, 9, 8, 9, 10, 9,
            8, 10, 5, 5, 6, 7, 7, 7, 12, 12, 10, 10, 11, 9, 9, 12, 11, 5, 10, 10, 8, 12, 10, 11, 10, 11, 11, 8, 9, 10,
            12, 12, 11, 12, 10, 7, 9, 7, 8, 8, 6, 6, 6, 6, 5, 5, 6, 6, 8, 7, 5, 4, 7, 8};
    public byte[] plainWidths = new byte[]{7, 2, 4, 6, 6, 6, 7, 2, 3, 3, 6, 6, 3, 4, 2, 6, 6, 5, 6, 6, 6, 6, 6, 6, 6,
            6, 2, 3, 5, 4, 5, 5, 6, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 3, 5,
            3, 6, 5, 3, 4, 4, 4, 3, 3, 4, 4, 6, 5, 3, 2, 5, 6};
    public static int[][] walls;
    private int targetLock = 0;
    public static int[][] portals;

    public static int[][] rails;

    public static int[] angleOffsets =  {0, 45, 90, 135, 180, 225, 270, 315};
    private static long[] hitPoint = new long[2];
    public static int[][] angleRanges =
    {
            {44, 0, 360, 225},
            {89, 0, 360, 270},
            {134, 0, 360, 315},
            {179, 0, -1, -1},
            {224, 45, -1, -1},
            {269, 90, -1, -1},
            {314, 135, -1, -1},
            {359, 180, -1, -1}
    };

    public static int[][] moveTable =
    {
            {45, 0, 360, 315, 315, 225, -1, -1},
            {90, 0, -1, -1, 360, 270, -1, -1},
            {135, 45, -1, -1, 45, 0, 360, 315},
            {180, 90, -1, -1, 90, 0, -1, -1},
            {225, 135, -1, -1, 135, 45, -1, -1},
            {270, 180, -1, -1, 180, 90, -1, -1},
            {315, 225, -1, -1, 225, 135, -1, -1},
            {360, 270, -1, -1, 270, 180, -1, -1}
    };

    public static int bestDistance;
    public static int hitX;
    public static int hitY;
    public static int hitIndex = -1;
    public static long deltaX;
    public static long deltaY;

    public static long normX;
    public static long normY;
    private static byte magnetState;
    public boolean anyMoving;

    private static long offsetX = 0;
    /**
     * offsetX and offsetY2 carry one tick's displacement. updateGame builds them from cos and sin
     * and clears them before the tick ends in modes 0 and 1.
     */
    private static long velX;
    private static long offsetY2 = 0;
    private static long velY;
    /**
     * Read at row contactCount, column 0, right after findWallBehind, to pass a contact value to
     * resolveWallAngle.
     */
    private int[][] collisionGrid;
    private int contactCount;
    public static int bodyRadius;
    public static int reachLimit;

    public boolean changed;
    private static short[] sineTable;
    private static int[][] effectSlots;
    private static byte[] effectOrder;
    private static int effectHead;
    private static int effectTail;
    private static int dirX = 0;
    private static int dirY = 0;
    private static int bonusTimer2 = 0;


    private int visibleRows = 5;
    private int flashTimer = 0;
    private int firstVisible = 0;
    public static boolean exitFlag;
    private int idleCounter = 0;
    private int animTick = 10;
    private boolean bossActive = false;
    private int canContinue = 1;
    private int bossHealth;
    private static int fadeLevel;

    public int alpha = 99;

    public int cursorHold = 0;

    private int worldShift;
    public static int highScore;
    public static int columnX;
    public static int lineHeight  = 15;
    private int layoutLeft = 41;
    private int layoutTop = 16;
    private int layoutRight = 41;
    private int layoutWidth = 160;
    public static int blinkCounter = 0;
    private static byte lastMusic = 0;
    public static String editingText;
    public static byte lastKeyCode = -1;
    public static String leftLabel = "";
    public static String rightLabel = "";
    public static byte labelFont;
    public static byte cursorIndex;
    private static boolean levelComplete;
    public int selectedSlot = -1;
    public static int[] highScores;
    public static String[] playerNames;
    public int cursorColumn = 0;
    public static byte[] starRatings;
    public Player music;

    public boolean isMuted;
    private int x;
    private int auxCounter = 0;

    /**
     * Writes both arguments into static fields, so the most recently built instance decides them
     * for every caller.
     */
    public GameCanvas(GameCanvas2 owner, SpriteRenderer renderer) {
        state = owner;
        canvas = renderer;
    }

    private void initBuffers() {
        // Each old array is dropped before its replacement is allocated, so the old one is already
        // unreachable while the new one is created.
        bodies = null;
        bodies = new int[64][9];

        cellData = null;
        cellData = new byte[64][];

        savedBodies = null;
        savedBodies = new int[64][5];

        freeSlots = null;
        freeSlots = new byte[64];

        // Asks the collector to run and pauses 25 ms after dropping the old arrays. An interrupt
        // during the sleep is ignored.
        System.gc();

        try {
            Thread.sleep(25L);
        } catch (Exception e) {
        }

        // With both counters at 0 their difference is 0, so all 64 slots count as free.
        allocCount = 0;
        baseLimit = 0;

        for (int slot = 0; slot < 64; slot++) {
            freeSlots[slot] = (byte) slot;
        }

        zeroTypeCount = 0;
        pickupCount = 0;

    }

    /**
     * Takes the ring entry at allocCount, fills all nine body fields, and sets state 1, or 2 for a
     * non-pickup spawned with startActive. When 64 bodies are already live, no body is placed; the
     * round ends instead with endReason 24 and sound stopped.
     */
    private void spawnObject(int x, int y, int kind, int type, int angle, boolean startActive) {
        if (allocCount < baseLimit + 64) {
            // Masking wraps the ring position; for example an allocCount of 65 reads entry 1.
            int slot = allocCount++ & 0x3f;
            int[] body = bodies[freeSlots[slot]];
            body[6] = type;
            body[3] = 0;
            body[1] = x;
            body[2] = y;
            body[0] = 1;
            body[7] = kind;
            body[5] = 0;
            body[4] = angle;
            body[8] = 0;
            // Kind 8 marks a pickup. Any other kind becomes the body under control, and placing it
            // puts the game back into mode 0.
            if (kind != 8) {
                currentIndex = freeSlots[slot];
                heading2 = angle;
                markerX = x;
                markerY = y;
                if (startActive) {
                    // Pickups ignore startActive and always start in state 1.
                    body[0] = 2;
                }

                if (type == 0) {
                    zeroTypeCount++;
                }

                gameMode = 0;
                // Only these four types get an animated sequence. frameFor with seed 0 picks row 0
                // of frameTable and the column for the spawn angle.
                if (type == 7 || type == 3 || type == 5 || type == 6) {
                    cellData[currentIndex] = frameFor(0, angle);
                }

                // Each hint message is shown only once, tracked by a bit in hintBits
                if (hintsEnabled == 1) {
                    // Types 3, 5 and 6 show hint 9 until bit 1 is set. After that, or for any
                    // other type, the later hints are tried. Each message sets its own hintBits
                    // bit, so it is not shown again while that bit stays set.
                    if (type != 3 && type != 5 && type != 6 || (hintBits & 1) != 0) {
                        // Only the first branch whose test passes runs, so one spawn opens at most
                        // one hint. A type 7 spawn of kind 2, for example, shows hint 10 and
                        // leaves hint 12 for a later kind-2 spawn.
                        if (type == 7 && (hintBits & 2) == 0) {
                            messageOpen = true;
                            messageId = 10;
                            hintBits |= 2;
                            messageLines = loadTexts(messageId);
                            firstItem = 0;
                        } else if (type == 0 && (hintBits & 0x10) == 0) {
                            messageOpen = true;
                            messageId = 13;
                            hintBits |= 0x10;
                            messageLines = loadTexts(messageId);
                            firstItem = 0;
                        } else if (kind == 2 && (hintBits & 8) == 0) {
                            messageOpen = true;
                            messageId = 12;
                            hintBits |= 8;
                            messageLines = loadTexts(messageId);
                            firstItem = 0;
                        } else if (kind == 4 && (hintBits & 4) == 0) {
                            messageOpen = true;
                            messageId = 11;
                            hintBits |= 4;
                            messageLines = loadTexts(messageId);
                            firstItem = 0;
                        }
                    } else {
                        messageOpen = true;
                        messageId = 9;
                        hintBits |= 1;
                        messageLines = loadTexts(messageId);
                        firstItem = 0;
                    }
                }
            }
        } else {
            // Running out of slots ends the game with reason 24 instead of placing the object.
            gameOver = true;
            endReason = 24;
            stopSound();
        }
    }

    /**
     * Marks the slot empty and appends it at the ring's write end, so it is reused only after
     * every entry already queued ahead of it.
     */
    private void releaseSlot(int slot) {
        bodies[slot][0] = 0;
        freeSlots[baseLimit++ & 0x3f] = (byte) slot;
    }

    private void spawnPickup(int type, int x, int y) {
        // In level 30, pickups of types 3 and 4 are created as type 2.
        if (level == 30 && (type == 3 || type == 4)) {
            type = 2;
        }

        // Pickups always use kind 8 and angle 0 and never start active. spawnObject therefore
        // leaves the controlled body and gameMode alone.
        spawnObject(x, y, 8, type, 0, false);
        pickupCount++;
        lastPickupTime = elapsed;
        if (hintsEnabled == 1) {
            // Types 0, 1 and 2 share hint 15 and bit 0x40, so only the first of them to appear
            // shows it.
            if (type == 0 && (hintBits & 0x40) == 0) {
                messageOpen = true;
                messageId = 15;
                hintBits |= 0x40;
                messageLines = loadTexts(messageId);
                firstItem = 0;
            } else if (type == 1 && (hintBits & 0x40) == 0) {
                messageOpen = true;
                messageId = 15;
                hintBits |= 0x40;
                messageLines = loadTexts(messageId);
                firstItem = 0;
            } else if (type == 2 && (hintBits & 0x40) == 0) {
                messageOpen = true;
                messageId = 15;
                hintBits |= 0x40;
                messageLines = loadTexts(messageId);
                firstItem = 0;
            } else if (type == 3 && (hintBits & 0x80) == 0) {
                messageOpen = true;
                messageId = 16;
                hintBits |= 0x80;
                messageLines = loadTexts(messageId);
                firstItem = 0;
            } else if (type == 4 && (hintBits & 0x100) == 0) {
                messageOpen = true;
                messageId = 17;
                hintBits |= 0x100;
                messageLines = loadTexts(messageId);
                firstItem = 0;
            }
        }

    }

    /**
     * For mode 1, queues a bonus effect worth 10, 20, 30 or 50 depending on type before the slot is
     * freed. In every mode the slot is returned to the ring.
     */
    private void collectPickup(int index, int mode) {
        if (mode == 1) {
            // State 2 is set before the effect is queued, then cleared to 0 by releaseSlot below.
            bodies[index][0] = 2;
            switch (bodies[index][6]) {
                case 0:
                    queueEffect(1, bodies[index][6], bodies[index][1], bodies[index][2], 0, 0, 0, 10);
                    break;
                case 1:
                    queueEffect(1, bodies[index][6], bodies[index][1], bodies[index][2], 0, 0, 0, 20);
                    break;
                case 2:
                    queueEffect(1, bodies[index][6], bodies[index][1], bodies[index][2], 0, 0, 0, 30);
                    break;
                case 3:
                    // A type 3 pickup shortens guideLength from 250 to 220.
                    guideLength = 220;
                    // A guideLength above 50 keeps the larger thrust cap of 8 in updateGame.
                    queueEffect(4, 73, bodies[index][1], bodies[index][2], 0, 0, 0, 50);
                    break;
                case 4:
                    // A type 4 pickup sets magnetState to 1 and queues the same effect kind as
                    // type 3 with a different sprite.
                    magnetState = 1;
                    queueEffect(4, 70, bodies[index][1], bodies[index][2], 0, 0, 0, 50);
                default:
            }
        }

        // Runs for every mode, so a mode other than 1 frees the pickup without any bonus.
        releaseSlot(index);
        // Balances the increment in spawnPickup.
        pickupCount--;

    }


    /**
     * Splits the angle into 45-degree sectors centred on 0, 45, 90 and so on. Opposite sectors
     * share a column, so 0 and 180 both give column 0. For example seed 53 with angle 100 gives
     * row 3, column 2, and the sequence {3, 4, 54, 53, 0}. An angle outside 0 to 359 keeps column
     * 0.
     */
    public byte[] frameFor(int seed, int angle) {
        int row = seed % 10;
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

        return frameTable[row][column];
    }

    /**
     * For animated non-pickup bodies, the frame value currently shown becomes the seed for a new
     * sequence that matches the body's angle, and playback restarts at index 0. Any exception,
     * such as a slot with no sequence, is swallowed, and the body is left as it was.
     */
    private void resetAnimation(int index) {
        try {
            if (bodies[index][7] != 8) {
                int type = bodies[index][6];
                if (type == 7 || type == 3 || type == 5 || type == 6) {
                    byte frame = cellData[index][bodies[index][3]];
                    cellData[index] = frameFor(frame, bodies[index][4]);
                    bodies[index][3] = 0;
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Speed counts in units of 256 per animation step, and the + is applied before the >> 8. The
     * leftover steps are carried in field 8, also scaled by 256. With 5 frames there are 4 steps
     * per frame; a speed of 2560 gives 10 steps, which advances the frame by 2 and stores a
     * remainder of 2 << 8 = 512 for the next call.
     */
    private void advanceAnimation(int index) {
        int cycle = 20;
        int frameStep = 1;
        int frame = bodies[index][3];
        int speed = bodies[index][5];
        if (speed == 0) {
            return;
        }

        int steps = speed + bodies[index][8] >> 8;
        int length;
        if (bodies[index][6] == 7) {
            length = cellData[index].length;
        } else if (bodies[index][6] == 3 || bodies[index][6] == 5 || bodies[index][6] == 6) {
            length = cellData[index].length;
        } else {
            // Types without a sequence alternate between two frames, 10 steps each.
            length = 2;
        }

        int stepsPerFrame = cycle / length;
        frame = (frame + steps / stepsPerFrame) % length;
        bodies[index][3] = frame;
        bodies[index][8] = steps % stepsPerFrame << 8;
    }

    /**
     * With three or more linked bodies, queues one scoring effect per body in state 2. The sprite
     * comes from the body's type and the points from its kind. For example a kind-1 body of type 7
     * gets sprite 50 and 20 points, and a kind-2 body gets 75; kinds other than 1, 2 and 4 score
     * 0. With fewer than three, it only sets linkDone.
     */
    private void scoreLinkedBodies() {
        if (linkedCount >= 3) {
            linkScoring = true;
            linkDone = false;

            for (int i = 0; i < 64; i++) {
                if (bodies[i][0] == 2) {
                    int unusedValue = 0;
                    int sprite;
                    if (bodies[i][6] == 1) {
                        sprite = 47;
                    } else if (bodies[i][6] == 2) {
                        sprite = 48;
                    } else if (bodies[i][6] == 4) {
                        sprite = 49;
                    } else {
                        sprite = 50;
                    }

                    int points = 0;
                    if (bodies[i][7] == 2) {
                        points = 75;
                    } else if (bodies[i][7] == 4) {
                        points = 50;
                    } else if (bodies[i][7] == 1) {
                        if (bodies[i][6] == 2 || bodies[i][6] == 1 || bodies[i][6] == 4) {
                            points = 10;
                        } else if (bodies[i][6] == 7) {
                            points = 20;
                        } else {
                            points = 20;
                        }
                    }

                    queueEffect(3, sprite, bodies[i][1], bodies[i][2], 0, 70, 0, points);
                }
            }

            if (linkedCount >= 4) {
                // A fourth linked body adds one more effect, placed 85 pixels below the camera's
                // y.
                queueEffect(5, 0, 0, canvas.cameraY + 110 - 25, 256, 0, 0, 0);
            }
        } else {
            linkDone = true;
        }

    }

    /**
     * Kinds 0, 1 and 2 draw base sprite 77 and then pairs of short lines on both sides. A new pair
     * appears as animStep passes 5, 10 and 15, so the bars grow and reset every 21 calls. Other
     * kinds cycle sprites every 5 ticks: 70 to 72, or 73 to 76 for kind 3; for example frameTick
     * 27 gives 70 + 5 % 3 = 72.
     */
    private void drawPickup(int x, int y, int kind) {
        int baseX = 0;
        int baseY = 0;
        if (kind == 0 || kind == 2 || kind == 1) {
            if (animStep < 20) {
                animStep++;
            } else {
                animStep = 0;
            }
            canvas.queueSprite(x, y, 77, 0, 0);
            canvas.queuePrimitive(255, 0, 0, 0, 0);
            if (animStep > 5) {
                canvas.queuePrimitive(x + 10, y - 4, x + 10, y + 4, 1);
                canvas.queuePrimitive(x - 13, y - 4, x - 13, y + 4, 1);
            }

            if (animStep > 10) {
                canvas.queuePrimitive(x + 13, y - 3, x + 13, y + 3, 1);
                canvas.queuePrimitive(x - 16, y - 3, x - 16, y + 3, 1);
            }

            if (animStep > 15) {
                canvas.queuePrimitive(x + 16, y - 2, x + 16, y + 2, 1);
                canvas.queuePrimitive(x - 19, y - 2, x - 19, y + 2, 1);
            }

            int spriteId;
            if (kind == 0) {
                spriteId = 78;
            } else if (kind == 1) {
                spriteId = 79;
            } else {
                spriteId = 80;
            }

            canvas.queueSprite(x, y, spriteId, 0, 0);
        } else {
            if (kind != 3) {
                canvas.queueSprite(x, y, 70 + frameTick / 5 % 3, 0, 0);
            } else {
                canvas.queueSprite(x, y, 73 + frameTick / 5 % 4, 0, 0);
            }
        }
    }

    /**
     * Picks the base sprite from kind and type: kind 2 gives 5 + iconIndex[8] = 33, and a kind not
     * handled falls back to 5 + iconIndex[1] = 7. An overlay follows. Kind 4 gets sprite 39. Type
     * 0 gets 63, or 64 when randomInt(70) returns 1. Other types get 55 on such a roll, or else a
     * face that switches between 58 and 59 every 50 ticks and flips its flags between 0 and 4
     * every 30 ticks.
     */
    private void drawIcon(int x, int y, int type, int kind) {
        int baseSprite = 5 + iconIndex[1];
        int unusedValue = 0;
        switch (kind) {
            case 1:
                switch (type) {
                    case 0: {
                        baseSprite = 5 + iconIndex[0];
                        break;
                    }
                    case 7: {
                        baseSprite = 5 + iconIndex[7];
                        break;
                    }
                    default: {
                        baseSprite = 5 + iconIndex[5];
                    }
                }
                break;
            case 2:
                baseSprite = 5 + iconIndex[8];
                break;
            case 4:
                baseSprite = 5 + iconIndex[1];
                break;
            default:
                break;
        }
        canvas.queueSprite(x, y, baseSprite, 0, 0);
        if (kind == 4) {
            canvas.queueSprite(x, y, 39, 0, 0);
        } else if (type == 0) {
            if (randomInt(70) == 1) {
                canvas.queueSprite(x, y - 2, 64, 0, 0);
            } else {
                canvas.queueSprite(x, y - 2, 63, 0, 0);
            }
        } else if (randomInt(70) == 1) {
            canvas.queueSprite(x, y, 55, 0, 0);
        } else {
            int defaultFace = 58;
            int defaultFlags = 0;
            int face = frameTick / 50 % 2 == 0 ? 58 : 59;
            int flags = frameTick / 30 % 2 == 0 ? 0 : 4;
            canvas.queueSprite(x, y - 2, face, 0, flags);
        }
    }

    /**
     * Runs one game tick. Input and motion are skipped while a message is open, but the tick
     * counter still advances and render still runs.
     */
    private void updateGame() {

        // Wraps before reaching 999, so the counter stays between 0 and 998.
        if (++frameTick >= 999) {
            frameTick = 0;
        }

        try {
            if (!messageOpen) {
                if (gameMode == 0 || gameMode == 1) {
                    int maxThrust = 6;
                    if (guideLength > 50) {
                        maxThrust = 8;
                    }

                    // Keys are tested in the order left, down, up, right, so only the first held
                    // key counts. Each tick it raises thrust by one up to the cap and recomputes
                    // the offsets. thrust << 8 scales thrust to the units of 256 used for speeds.
                    if (isLeftHeld() && gameMode == 0) {
                        thrust = thrust < maxThrust ? thrust + 1 : maxThrust;
                        heading = 180;
                        offsetX = cos(heading) * (thrust << 8) / 10000;
                        offsetY2 = sin(heading) * (thrust << 8) / 10000;
                    } else if (isDownHeld() && gameMode == 0) {
                        thrust = thrust < maxThrust ? thrust + 1 : maxThrust;
                        heading = 270;
                        offsetX = cos(heading) * (thrust << 8) / 10000;
                        offsetY2 = sin(heading) * (thrust << 8) / 10000;
                    } else if (isUpHeld() && gameMode == 0) {
                        thrust = thrust < maxThrust ? thrust + 1 : maxThrust;
                        heading = 90;
                        offsetX = cos(heading) * (thrust << 8) / 10000;
                        offsetY2 = sin(heading) * (thrust << 8) / 10000;
                    } else if (isRightHeld() && gameMode == 0) {
                        thrust = thrust < maxThrust ? thrust + 1 : maxThrust;
                        heading = 0;
                        offsetX = cos(heading) * (thrust << 8) / 10000;
                        offsetY2 = sin(heading) * (thrust << 8) / 10000;
                    } else if (gameMode == 0) {
                        // Without a key, thrust drops by one per tick, and from 1 it goes straight
                        // to 0. Only at 0 are the offsets cleared here.
                        thrust = thrust > 1 ? thrust - 1 : 0;
                        if (thrust == 0) {
                            offsetX = 0;
                            offsetY2 = 0;
                        }
                    } else if (gameMode == 1) {
                        // In mode 1, any direction key cancels the charge and returns to aiming
                        // with chargeSpeed reset.
                        if (isLeftHeld() || isDownHeld() || isUpHeld() || isRightHeld()) {
                            gameMode = 0;
                            chargeSpeed = 512;
                            thrust = 0;
                            clearKeys();
                        }
                    }

                    if (isSelectHeld()) {
                        if (gameMode == 0) {
                            // A charge can start only when the controlled body's spot is not taken
                            // by another body.
                            if (!isOccupied(currentIndex, bodies[currentIndex][1], bodies[currentIndex][2])) {
                                gameMode = 1;
                                chargeSpeed = 512;

                                // Snapshot every non-pickup body
                                for (int i = 0; i < 64; i++) {
                                    if (bodies[i][7] != 8) {
                                        savedBodies[i][0] = bodies[i][0];
                                        savedBodies[i][1] = bodies[i][1];
                                        savedBodies[i][2] = bodies[i][2];
                                        savedBodies[i][3] = bodies[i][3];
                                        savedBodies[i][4] = bodies[i][4];
                                        if (i == currentIndex) {
                                            savedSequence = cellData[currentIndex];
                                        }
                                    }
                                }
                            }
                        } else if (gameMode == 1 && chargeSpeed < maxDistance) {
                            // While select is held, chargeSpeed grows by 512 each tick until it
                            // reaches maxDistance. The check comes before the add, so it can end
                            // up to 511 past maxDistance.
                            chargeSpeed = chargeSpeed + 512;
                        }
                    } else if (!isSelectHeld() && gameMode == 1) {
                        // Releasing select launches the body. The charged chargeSpeed becomes its
                        // speed and heading2 its angle, and resetAnimation then picks the sequence
                        // for that angle.
                        gameMode = 2;
                        bodies[currentIndex][5] = chargeSpeed;
                        bodies[currentIndex][4] = heading2;
                        resetAnimation(currentIndex);
                        launchX = bodies[currentIndex][1];
                        launchY = bodies[currentIndex][2];
                        thrust = 0;
                    }
                }

                // Any mode other than 0 or 1, including the starting -1, lets resolveCollisions
                // move the bodies.
                if (gameMode != 0 && gameMode != 1) {
                    resolveCollisions();
                } else {
                    resolveWallAngle(markerX, markerY, heading, true, -1);
                    markerX = (int) (markerX + offsetX);
                    markerY = (int) (markerY + offsetY2);
                    // The body is pushed from the marker in the direction opposite its launch
                    // angle; for example a heading2 of 90 gives 270. pushSpeed 56320 equals 220 <<
                    // 8.
                    int reverseAngle = (heading2 + 180) % 360;
                    int pushSpeed = 56320;
                    offsetX = cos(reverseAngle) * pushSpeed / 10000;
                    offsetY2 = sin(reverseAngle) * pushSpeed / 10000;
                    // contactCount is cleared before findWallBehind so the row read from
                    // collisionGrid reflects this search alone.
                    contactCount = 0;
                    findWallBehind(markerX, markerY, reverseAngle, offsetX, offsetY2);
                    int contact = collisionGrid[contactCount][0];
                    // The body moves to the pushed point only if resolveWallAngle returns heading2
                    // and that point is free of other bodies and is not matched by findPointIndex
                    // or findPolygon.
                    if (resolveWallAngle(markerX, markerY, reverseAngle, false, contact) == heading2) {
                        int pointIndex = findPointIndex((int) (markerX + offsetX), (int) (markerY + offsetY2));
                        int polygonIndex = findPolygon(markerX, markerY, reverseAngle);
                        if (!isOccupied(currentIndex, (int) (markerX + offsetX), (int) (markerY + offsetY2))
                                && pointIndex == -1 && polygonIndex == -1) {
                            bodies[currentIndex][1] = (int) (markerX + offsetX);
                            bodies[currentIndex][2] = (int) (markerY + offsetY2);
                        }
                    }

                    // The offsets are cleared first, so the position change below comes only from
                    // this resolveWallAngle call. They are cleared again afterwards so the next
                    // tick starts from zero.
                    offsetX = 0;
                    offsetY2 = 0;
                    resolveWallAngle(bodies[currentIndex][1], bodies[currentIndex][2],
                            heading, false, -1);
                    bodies[currentIndex][1] += offsetX;
                    bodies[currentIndex][2] += offsetY2;
                    offsetX = 0;
                    offsetY2 = 0;
                    // Only a non-pickup body that already has speed advances its animation while
                    // aiming.
                    if (bodies[currentIndex][5] > 0 && bodies[currentIndex][7] != 8) {
                        advanceAnimation(currentIndex);
                    }
                }

                // The link check runs only after a launch. It also requires that no scoring is
                // running or finished, that nothing moves, and that the shot is not to be undone.
                if (!linkScoring && !linkDone && !anyMoving && gameMode == 2 && !undoShot) {
                    linkedCount = 0;

                    for (int i = 0; i < 64; i++) {
                        if (bodies[i][0] == 2) {
                            linkedCount++;
                        }
                    }

                    scoreLinkedBodies();
                }

                // update() runs once scoreLinkedBodies found fewer than 3 linked bodies, or once the shot
                // is to be undone. linkDone is cleared so the next pass needs a fresh result.
                if (!anyMoving && gameMode == 2 && (linkDone || undoShot)) {
                    linkDone = false;
                    update();
                }
            }

            // render sits outside the !messageOpen block, so it runs even while a hint is shown. Any
            // exception skips the rest of that frame, render included.
            render();
        } catch (Exception ex) {
        }

    }


}
