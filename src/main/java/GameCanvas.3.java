/*
 * Runs the game's load, level, tutorial and top-level loops, keeping nearly all play state in
 * static fields that the loops share. loadingScreen reads sprite headers, the sine table, menu
 * text and images, raising GameCanvas2.loadCount and repainting after each step. run2 then
 * dispatches on screen: 12 calls ensureLoaded and runGame, 23 calls runTraining, and other values
 * call run(). Each level goes through loadWorld, then loadMap, initLevel, and readLevel or
 * setupTraining, which fill objects, walls, portals, rails and spawnPoints in fixed point (pixels
 * << 8) before the frame loop starts.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

public class GameCanvas {
	public static SpriteRenderer renderer;
	private static GameCanvas2 canvas;
	private final int screenWidth;
	private final int screenHeight;
	/**
	 * Selects the loop run2 enters: 12 plays a level, 23 runs the tutorial. runGame returns when a
	 * finished round leaves it at 22, 18, 19 or 24.
	 */
	public static int screen;
	public static int menuSource;
	public int levelNumber;

	/**
	 * In runTraining, 0 positions the body, 1 charges the shot, and 2 is the shot in flight,
	 * during which resolveCollisions runs.
	 */
	public static int gameMode = -1;
	/**
	 * Reset to 0 each time a new message text is loaded into lines.
	 */
	private static int nextLine = 0;
	public static int selectedIndex;
	/**
	 * Indexed [menu][item][text] as read from /MENU; loadingScreen moves menu 3 out to menuLabels.
	 */
	private static String[][][] menuItems;
	private static String[][] menuLabels;

	private static boolean paused = false;

	public static Random random = new Random();

	/**
	 * Values of 1 enable playSound and stopSound in runGame and runTraining.
	 */
	public static byte musicMode = 1;
	/**
	 * At 1, runGame draws open messages and readLevel may raise the rail hint.
	 */
	public static byte hintsEnabled = 1;
	public static byte currentLevel = 1;
	public static byte savedLevel = -1;

	/**
	 * Indexed by stage, (levelNumber - 1) / 10. Stage 0's 6656 caps chargeSpeed, which starts at
	 * 512 and gains 128 per frame, so a full charge takes (6656 - 512) / 128 = 48 frames.
	 */
	private static final int[] powerLimits = {6656, 7168, 7680, 6144, 5632};
	private static final int[] frictionSteps = {30, 33, 36, 27, 24};

	/**
	 * One row per body. Column 1 is x, column 2 is y, column 4 is heading in degrees and column 5
	 * is launch speed. Type 2 in column 0 is counted as linked; the training scan covers 64 rows.
	 */
	private static int[][] objects;
	private static byte[][] frameSequences;
	private static int[][] savedBodies;
	public static long[] bodyLocks;

	/**
	 * Fixed-point speed built up while gameMode is 1 and copied into the body's column 5 at
	 * launch.
	 */
	private int chargeSpeed;
	/**
	 * Recounted from type-2 bodies just before scoreLinkedBodies. Three or more ends the tutorial.
	 */
	private int linkedCount;
	private int playerIndex;
	/**
	 * A heading in degrees. cos and sin results are divided by 10000, so a result of 10000 times
	 * 256 moves exactly one pixel in fixed point.
	 */
	private int direction;
	private int launchX;
	private int launchY;
	private int zeroTypeCount;
	/**
	 * Tutorial marker position, moved 512 units (2 px) per frame until it snaps onto the body.
	 */
	private int markerX;
	private int markerY;
	private boolean blocked;
	private int lastPickupTime;
	private int pickupCount;
	private int bonusTime;
	/**
	 * Rows of x, y in fixed point, replaced only when a level file has section 4.
	 */
	public static int[][] spawnPoints;
	private boolean linkScoring;
	private boolean linkDone;
	private int tickCounter;
	private int roundScore;
	private int totalScore;
	private boolean undoShot;
	private byte[] savedSequence;
	public int lastAimAngle;
	private int messageId;
	private boolean messageOpen;
	/**
	 * Bit 0x20 records that the rail hint was shown.
	 */
	private int hintFlags;
	public String[] lines;
	private int nextType;

	private static int guideLength = 250;
	public static int facing;
	public static int hitKind;

	/**
	 * Counts 1 to 10 inside animateTrail. The next call resets it and all trail and aim offsets,
	 * so the dots creep forward and then jump back.
	 */
	private int trailTimer;
	private int trailOffsetX;
	private int trailOffsetY;
	private int aimOffsetX;
	private int aimOffsetY;
	private int trailShrink;
	private int aimShrink;
	private int level;
	private boolean trailAdvanced;

	/**
	 * Map size in tiles, always a power of two read as a shift in loadMap.
	 */
	private static int tileMapWidth;
	private static int tileMapHeight;

	/**
	 * Cache keys for loadMap and loadWorld. -1 forces the first load, and a matching key skips the
	 * reload.
	 */
	private static int loadedLevel = -1;
	private static int loadedTiles = -1;

	private static boolean gameOver = false;
	/**
	 * Byte offsets of the ten levels of one stage, read from the header of its /o file.
	 */
	public static int[] levelOffsets = new int[10];
	private boolean gameRunning;
	private boolean levelRunning;
	private int timeLeft;
	private int elapsed;
	private static int friction;
	private static int scrollStartX;
	private static int scrollStartY;
	private static int baseTime;
	private static int powerLimit;
	public int exitCode;
	public byte[] mapData;
	/**
	 * Rows of x1, y1, x2, y2 in fixed point, then a heading and one more value kept unshifted.
	 */
	public static int[][] walls;
	public static int[][] portals;
	public static int[][] rails;
	/**
	 * Scratch pixel deltas used by animateTrail for distance checks.
	 */
	public static long shiftX;
	public static long shiftY;
	private static byte magnetState;
	public boolean anyMoving;
	private int[][] hitTable;
	private static short[] sine;
	private static int spawnCounter = 0;
	private static int smokeCounter = 0;
	private static int startCounter = 0;

	/**
	 * Cleared when play resumes from the pause menu.
	 */
	public static boolean exitFlag;

	private int scrollStep;
	private boolean actionPending;
	private int bonusCounter;
	private int menuState;
	private static boolean levelComplete;
	private int extraCounter;

	// Draws the dotted aiming trail and the second trail from the aim point.
	private final void animateTrail(int aimX, int aimY, int kind, int flags,
			int trailX, int trailY, int targetX, int targetY, int targetIndex) {

		try {
			int counter = 0;
			// Stage index, 0 for levels 1 to 10.
			level = (levelNumber - 1) / 10;
			int baseX = 0;
			int baseY = 0;
			trailAdvanced = false;
			// Every second tick (2, 4, 6, 8, 10) moves the trail offset one pixel along direction
			// and grows trailShrink, capped at 6. That gives five steps per eleven-call cycle.
			if (trailTimer < 10) {
				++trailTimer;
				if (trailTimer % 2 == 0) {
					trailAdvanced = true;
					trailOffsetX += cos(direction) * 256 / 10000;
					trailOffsetY += sin(direction) * 256 / 10000;
					if (trailShrink < 6) {
						++trailShrink;
					}
				}
			} else {
				trailShrink = 0;
				aimShrink = 0;
				trailTimer = 0;
				aimOffsetY = 0;
				aimOffsetX = 0;
				trailOffsetY = 0;
				trailOffsetX = 0;
			}

			// The >> 8 turns fixed point into pixels; points 20 px apart give 5120 >> 8 = 20.
			shiftX = targetX - trailX >> 8;
			shiftY = targetY - trailY >> 8;
			int distance = sqrt(shiftX * shiftX + shiftY * shiftY);

			// When the trail end is within 14 px of the target and the player also lies within 14
			// px of it, distance 0 suppresses the dots and the aim line starts at the player
			// instead.
			if (distance < 14) {
				shiftX = objects[playerIndex][1] - objects[targetIndex][1] >> 8;
				shiftY = objects[playerIndex][2] - objects[targetIndex][2] >> 8;
				if (sqrt(shiftX * shiftX + shiftY * shiftY) <= 14) {
					distance = 0;
					aimX = objects[playerIndex][1];
					aimY = objects[playerIndex][2];
				}
			}

			// Places a dot every 6 px (1536 = 6 << 8), with the first dot 6 px from the start.
			// With distance 40 and trailShrink 0 the loop draws six dots, at 6 through 36 px; with
			// trailShrink 6 it draws five.
			for (int step = 6; step < distance - trailShrink; step += 6) {
				int stepX = cos(direction) * 1536 / 10000;
				int stepY = sin(direction) * 1536 / 10000;
				trailX += stepX;
				trailY += stepY;
				renderer.queueSprite(trailX + trailOffsetX >> 8,
						trailY + trailOffsetY >> 8, 84, 0, 0);
			}

			// The aim line creeps along facing on the same ticks as the trail. aimShrink grows
			// without a cap until the reset branch clears it.
			if (trailAdvanced) {
				aimOffsetX += cos(facing) * 256 / 10000;
				aimOffsetY += sin(facing) * 256 / 10000;
				++aimShrink;
			}

			// A hitKind of -1 hides the aim line.
			if (hitKind != -1) {
				renderer.queueSprite(aimX >> 8, aimY >> 8, 84, 0, 0);

				// With aimShrink between 0 and 5 the bound runs from 12 down to 7, so the loop
				// draws the middle dots at 0 and 6 px, between the two end sprites.
				for (int step = 0; step < 12 - aimShrink; step += 6) {
					renderer.queueSprite(aimX + aimOffsetX >> 8,
							aimY + aimOffsetY >> 8, 84, 0, 0);
					int stepX = cos(facing) * 1536 / 10000;
					int stepY = sin(facing) * 1536 / 10000;
					aimX += stepX;
					aimY += stepY;
				}

				renderer.queueSprite(aimX >> 8, aimY >> 8, 84, 0, 0);
			}
		} catch (Exception e) {
		}

	}

	private void loadMap(int index) {
		try {
			// A repeat request for the loaded index returns at once. The key is set before
			// reading, so a failed read is not retried for that index.
			if (loadedLevel == index) {
				return;
			}

			loadedLevel = index;
			DataInputStream stream = new DataInputStream(this.getClass()
					.getResourceAsStream("/" + index));
			// Drops the old map and collects garbage before allocating the new one, so both are
			// never held at once.
			renderer.tileMap = null;
			System.gc();
			// Each size byte is a power of two; bytes 5 and 4 give 32 by 16 tiles, or 256 by 128
			// pixels with 8-pixel tiles.
			tileMapWidth = (short) (1 << stream.readUnsignedByte());
			tileMapHeight = (short) (1 << stream.readUnsignedByte());
			renderer.mapWidth = tileMapWidth;
			renderer.mapRows = tileMapHeight;
			renderer.mapPixelWidth = tileMapWidth << 3;
			renderer.mapPixelHeight = tileMapHeight << 3;
			renderer.tileMap = readShorts(stream, tileMapWidth * tileMapHeight);
			stream.close();
			stream = null;
			System.gc();
			Thread.sleep(25L);
		} catch (Exception e) {
			;
		}
	}

	public void loadingScreen() {
		try {
			// Each loadCount increment followed by refresh advances the progress display one step.
			GameCanvas2.loadCount++;
			this.refresh();

			GameCanvas2.loadCount++;
			this.refresh();

			try {
				resetScores();
				clearSettings();
				accessRecordStore((byte) 0);
			} catch (Exception e) {

			}

			handleCommand(0);
			SpriteRenderer.imageCount = 17;
			SpriteRenderer.pendingCount = 5;

			renderer.largeCharW = 12;
			renderer.largeCharH = 13;
			renderer.smallCharW = 7;
			renderer.smallCharH = 11;
			renderer.fontBaseIndex = 4;
			renderer.largeFontBaseIndex = 6;

			GameCanvas2.loadCount++;
			this.refresh();

			// 85 slots, matching the sprite range 0 to 84 that ensureLoaded loads.
			renderer.spriteHeaders = new byte[85][];
			DataInputStream stream = new DataInputStream(this.getClass()
					.getResourceAsStream("/pngAtt"));

			renderer.firstSprite = stream.readShort();
			GameCanvas2.loadCount++;
			this.refresh();

			// Each record is 5 bytes: the first four go to slots 1 to 4, the fifth is read and
			// dropped, and slot 0 stays 0.
			for (int sprite = 0; sprite < renderer.firstSprite; ++sprite) {
				renderer.spriteHeaders[sprite] = new byte[5];

				for (int field = 0; field < 5; ++field) {
					if (field != 4) {
						renderer.spriteHeaders[sprite][field + 1] = stream.readByte();
					} else {
						stream.readByte();
					}
				}
			}

			stream.close();

			GameCanvas2.loadCount++;
			this.refresh();
			renderer.allocateBuffers();
			GameCanvas2.loadCount++;
			this.refresh();
			renderer.createBuffer(22, 28);

			GameCanvas2.loadCount++;
			this.refresh();
			// 91 shorts, one per degree from 0 to 90.
			sine = loadShorts("/sin", 91);
			DataInputStream menuStream = new DataInputStream((new Object()).getClass()
					.getResourceAsStream("/MENU"));

			// Layout is a byte menu count, a byte item count per menu, a byte string count per
			// item, then UTF strings.
			menuItems = new String[menuStream.readByte()][][];

			for (int menu = 0; menu < menuItems.length; ++menu) {
				menuItems[menu] = new String[menuStream.readByte()][];

				for (int item = 0; item < menuItems[menu].length; ++item) {
					menuItems[menu][item] = new String[menuStream.readByte()];

					for (int text = 0; text < menuItems[menu][item].length; ++text) {
						menuItems[menu][item][text] = menuStream.readUTF();
					}
				}
			}

			// Menu 3 lives only in menuLabels from here on; runTraining reads its entry 29.
			menuLabels = menuItems[3];
			menuItems[3] = (String[][]) null;

			menuStream.close();
			menuStream = null;
			System.gc();
			Thread.sleep(25L);

			GameCanvas2.loadCount++;
			this.refresh();
			GameCanvas.random = new Random();

			GameCanvas2.loadCount++;
			this.refresh();

			// Loads images 0 to 11, twelve in all, with one progress step each.
			for (int image = 0; image <= 11; ++image) {
				GameCanvas2.loadCount++;
				renderer.loadImage(image);
				this.refresh();
			}

			refresh();
			bodyLocks = new long[64];
		} catch (Exception e) {
		}
	}

	private void ensureLoaded() {
		this.loadResources();
		// Loads the sprite images only when the first one is missing, so later calls cost only
		// loadResources.
		if (renderer.spriteImages[0][0] == null) {
			renderer.loadSpriteRange(0, 84);
		}
	}

	private void onIdle() {
	}

	private void loadWorld() {
		int stage = (this.levelNumber - 1) / 10;

		// Tile images change only when the stage changes. A stage above 4 leaves both slots null.
		if (GameCanvas.loadedTiles != stage) {
			try {
				GameCanvas.loadedTiles = stage;
				renderer.tileImages[0] = null;
				renderer.tileImages[1] = null;
				if (stage == 0) {
					renderer.tileImages[0] = Image.createImage("/til00.png");
					renderer.tileImages[1] = Image.createImage("/til01.png");
				} else if (stage == 1) {
					renderer.tileImages[0] = Image.createImage("/til10.png");
					renderer.tileImages[1] = Image.createImage("/til11.png");
				} else if (stage == 2) {
					renderer.tileImages[0] = Image.createImage("/til20.png");
					renderer.tileImages[1] = Image.createImage("/til21.png");
				} else if (stage == 3) {
					renderer.tileImages[0] = Image.createImage("/til30.png");
					renderer.tileImages[1] = Image.createImage("/til31.png");
				} else if (stage == 4) {
					renderer.tileImages[0] = Image.createImage("/til40.png");
					renderer.tileImages[1] = Image.createImage("/til41.png");
				}

				System.gc();
				Thread.sleep(25L);
			} catch (Exception e) {
				;
			}
		}

		// The map index is the stage, and loadMap skips the work if that map is already loaded.
		this.loadMap(stage);
		this.initLevel();
	}

	private void initLevel() {
		this.linkScoring = false;
		this.linkDone = false;
		this.undoShot = false;
		this.blocked = false;
		this.linkedCount = 0;
		this.zeroTypeCount = 0;
		this.pickupCount = 0;
		this.roundScore = 0;
		smokeCounter = 0;
		startCounter = 0;
		// Counters are cleared before the level is read, because readLevel may open the rail hint
		// and set nextType.
		this.initPool();
		initBuffers();
		// runTraining runs only under screen 23, so the tutorial gets setupTraining's fixed layout
		// instead of a level file.
		if (screen == 23) {
			this.setupTraining();
		} else {
			this.readLevel(levelNumber);
		}

		GameCanvas.guideLength = 50;
		magnetState = 0;
		// Sized one row past the 64 bodies.
		this.hitTable = new int[65][3];
		levelComplete = false;
	}

	private void readLevel(int stage) {
		String path = "/o" + ((stage - 1) / 10);

		try {
			DataInputStream stream = new DataInputStream(this.getClass()
					.getResourceAsStream(path));

			for (int index = 0; index < 10; ++index) {
				levelOffsets[index] = stream.readInt();
			}

			// The file opens with ten ints, one byte offset per level of the stage, counted from
			// the end of that 40-byte header; e.g. level 13 reads /o1 and skips levelOffsets[2]
			// bytes.
			stream.skipBytes(levelOffsets[(stage - 1) % 10]);
			// Scroll starts are stored in tiles and shifted to pixels; object positions below are
			// shifted by 8 into fixed point.
			scrollStartX = stream.readShort() << 3;
			scrollStartY = stream.readShort() << 3;
			// In the same units as elapsed, one unit per 25 frames.
			baseTime = stream.readShort();
			this.bonusTime = 0;
			// Both per-stage tables share the stage index with the file name; levels 41 to 50 use
			// index 4.
			friction = GameCanvas.frictionSteps[(stage - 1) / 10];
			powerLimit = GameCanvas.powerLimits[(stage - 1) / 10];
			short sectionCount = stream.readShort();

			// Section order is fixed: 0 objects, 1 walls, 2 portals, 3 rails, 4 spawn points. A
			// later section only consumes its count, and an array whose section is absent keeps
			// its previous level's contents.
			for (int section = 0; section < sectionCount; ++section) {
				short count = stream.readShort();
				switch (section) {
				case 1:
					walls = new int[count][6];
					break;
				case 2:
					portals = new int[count][2];
					break;
				case 3:
					rails = new int[count][4];
					// The rail hint shows once, only with hints on; bit 0x20 stays set until
					// runTraining clears hintFlags.
					if (count > 0 && (this.hintFlags & 0x20) == 0
							&& hintsEnabled == 1) {
						this.messageOpen = true;
						this.messageId = 14;
						this.hintFlags |= 0x20;
						this.lines = this.loadTexts(this.messageId);
						nextLine = 0;
					}
					break;
				case 4:
					spawnPoints = new int[count][2];
					break;
				default:
					break;
				}
				// Object records are x, y, kind and param. Only the last record carries an extra
				// short, and its param becomes nextType.
				for (int item = 0; item < count; ++item) {
					switch (section) {
					case 0: {
						short posX = stream.readShort();
						short posY = stream.readShort();
						short objectKind = stream.readShort();
						short objectParam = stream.readShort();
						short extra = 0;
						boolean last = false;
						if (item == count - 1) {
							last = true;
							extra = stream.readShort();
							this.nextType = objectParam;
						}
						this.spawnObject(posX << 8, posY << 8, objectKind,
								objectParam, extra, last);
						break;
					}
					case 1:
						// The four coordinates are shifted into fixed point; the two trailing
						// values stay raw.
						walls[item][0] = stream.readShort() << 8;
						walls[item][1] = stream.readShort() << 8;
						walls[item][2] = stream.readShort() << 8;
						walls[item][3] = stream.readShort() << 8;
						walls[item][4] = stream.readShort();
						walls[item][5] = stream.readShort();
						break;
					case 2:
						portals[item][0] = stream.readShort() << 8;
						portals[item][1] = stream.readShort() << 8;
						break;
					case 3:
						rails[item][0] = stream.readShort() << 8;
						rails[item][1] = stream.readShort() << 8;
						rails[item][2] = stream.readShort() << 8;
						rails[item][3] = stream.readShort() << 8;
						break;
					case 4:
						spawnPoints[item][0] = stream.readShort() << 8;
						spawnPoints[item][1] = stream.readShort() << 8;
						break;
					default:
						break;
					}
				}
			}

			stream.close();
			stream = null;
			System.gc();
			// The short sleep after gc gives the collector time before the next allocation, as in
			// loadMap and loadWorld.
			Thread.sleep(25L);
		} catch (Exception e) {
			;
		}

	}

	private void loadTrainingWorld() {
		// The tutorial always uses stage 0's tiles and map.
		int tileSet = 0;

		try {
			renderer.tileImages[0] = Image.createImage("/til00.png");
			renderer.tileImages[1] = Image.createImage("/til01.png");
		} catch (Exception e) {
			;
		}

		this.loadMap(tileSet);
		this.initLevel();
	}

	private void setupTraining() {
		scrollStartX = 0;
		scrollStartY = 0;
		// With elapsed rising once per 25 frames, 20 allows 500 frames.
		baseTime = 20;
		this.bonusTime = 0;
		friction = GameCanvas.frictionSteps[0];
		powerLimit = GameCanvas.powerLimits[0];
		walls = (int[][]) null;
		// Coordinates are pixels << 8: 2048 is 8 px, 43008 is 168 px, 45056 is 176 px, so the four
		// walls trace a rectangle with headings 270, 0, 90, 180.
		walls = new int[][] { { 2048, 1792, 2048, 45056, 270, 0 },
				{ 2048, 45056, 43008, 45056, 0, 0 },
				{ 43008, 45056, 43008, 1792, 90, 0 },
				{ 43008, 1792, 2048, 1792, 180, 0 } };
		portals = (int[][]) null;
		portals = new int[0][];
		rails = (int[][]) null;
		rails = new int[0][];
		spawnPoints = (int[][]) null;
		spawnPoints = new int[0][];
		// 22528 is 88 px; y values 20992 and 25600 are 82 px and 100 px. The last body sits at 14
		// px, 145 px.
		this.spawnObject(22528, 20992, 1, 1, 0, false);
		this.spawnObject(22528, 25600, 1, 1, 0, false);
		// Only the last object gets true, matching the last-record flag in readLevel.
		this.spawnObject(3584, 37120, 1, 1, 0, true);
	}

	public void runTraining() {
		this.gameRunning = true;
		this.levelNumber = 1;

		// Each pass runs three stages in turn: the intro text, play until gameOver, then the
		// closing text. It repeats until gameRunning clears.
		while (this.gameRunning) {
			this.loadTrainingWorld();
			this.nextType = 1;
			renderer.setCamera(scrollStartX, scrollStartY);
			gameOver = false;
			this.roundScore = 0;
			this.elapsed = 0;
			this.lastPickupTime = this.elapsed;
			int frames = 0;
			int phase = 0;
			this.messageOpen = true;
			this.messageId = 20;
			this.lines = this.loadTexts(this.messageId);
			nextLine = 0;

			long frameStart;

			// Holds on the intro text until something else clears messageOpen.
			while (this.messageOpen) {
				if (++this.tickCounter >= 999) {
					this.tickCounter = 0;
				}

				frameStart = System.currentTimeMillis();
				renderer.clearCommands();
				this.render();
				this.drawMessage(this.messageId);
				this.refresh();

				// Busy-waits with yields so each frame lasts at least GameCanvas2.guideLength ms.
				while (System.currentTimeMillis() - frameStart < GameCanvas2.frameDelay) {
					Thread.yield();
				}
			}

			int waitFrames = 0;
			// After the snap the body waits 30 frames before charging may start.
			int waitLimit = 30;

			while (!gameOver) {
				if (++this.tickCounter >= 999) {
					this.tickCounter = 0;
				}

				frameStart = System.currentTimeMillis();
				if (!this.messageOpen) {
					++frames;
					if (frames % 25 == 0) {
						++this.elapsed;
					}
				}

				// elapsed advances once per 25 frames, so the default 20 allows 500 frames.
				this.timeLeft = baseTime + this.bonusTime - this.elapsed;
				renderer.clearCommands();
				// The marker first slides right 2 pixels per frame to 88 px from the camera,
				// then down to 167 px, then snaps the body there facing 90.
				if (gameMode == 0 && phase < 1) {
					int step = 512;
					// 22528 is 88 px past the camera's left edge; 42752 is 167 px.
					if (this.markerX + step < renderer.cameraX + 22528) {
						this.markerX += step;
					} else if (this.markerY + step < 42752) {
						this.markerY += step;
						phase = -1;
					} else {
						objects[this.playerIndex][1] = renderer.cameraX + 22528;
						objects[this.playerIndex][2] = 42752;
						this.markerX = objects[this.playerIndex][1];
						objects[this.playerIndex][4] = 90;
						this.direction = 90;
						phase = 1;
					}
				}

				if (gameMode == 0 && phase == 1) {
					if (waitFrames < waitLimit) {
						++waitFrames;
					} else if (!this.isOccupied(this.playerIndex,
							objects[this.playerIndex][1], objects[this.playerIndex][2])) {
						gameMode = 1;
						this.chargeSpeed = 512;
					}
				} else if (gameMode == 1) {
					if (this.chargeSpeed < powerLimit) {
						this.chargeSpeed += 128;
					} else {
						gameMode = 2;
						objects[this.playerIndex][5] = this.chargeSpeed;
						objects[this.playerIndex][4] = this.direction;
						this.resetAnimation(this.playerIndex);
						this.launchX = objects[this.playerIndex][1];
						this.launchY = objects[this.playerIndex][2];
						phase = 2;
					}
				}

				// Key 13 quits the tutorial outright without a closing message.
				if (canvas.keyStates[13]) {
					this.clearKeys();
					this.gameRunning = false;
					gameOver = true;
					this.messageOpen = false;
				}

				if (gameMode == 2) {
					this.resolveCollisions();
				}

				// Runs once the shot has settled and before linkDone or undoShot is set, counting
				// type-2 bodies first because scoring and the end test read linkedCount.
				if (!this.linkScoring && !this.linkDone && !this.anyMoving
						&& gameMode == 2 && !this.undoShot) {
					this.linkedCount = 0;

					for (int index = 0; index < 64; ++index) {
						if (objects[index][0] == 2) {
							++this.linkedCount;
						}
					}

					this.scoreLinkedBodies();
				}

				// Shows the label on tick values 9 to 15 of every 16, which makes it blink.
				if (this.tickCounter % 16 > 8) {
					drawString(menuLabels[29][0], renderer.cameraX + 88,
							renderer.cameraY + 15, 0, 17, 1);
				}

				if (gameMode == 1 || gameMode == 0) {
					this.update();
				}

				this.render();
				int keyX = renderer.cameraX + 117 + 20;
				int keyY = renderer.cameraY + 55;
				// Phase 0 blinks key 6 while the marker moves right, and phase -1 blinks key 8
				// while it moves down. With frames % 6 >= 3 each blink is three frames on and
				// three off.
				if (phase < 1) {
					renderer.queueSprite(keyX, keyY + 10, 3, 0, 0);
					drawString("2", keyX, keyY + 10, 0, 17, 1);
					renderer.queueSprite(keyX - 20, keyY + 30, 3, 0, 0);
					drawString("4", keyX - 20, keyY + 30, 0, 17, 1);
					if (phase == 0) {
						if (frames % 6 >= 3) {
							renderer.queueSprite(keyX + 20, keyY + 30, 4, 0, 0);
							drawString("6", keyX + 20, keyY + 30, 0, 17, 1);
						}

						renderer.queueSprite(keyX, keyY + 50, 3, 0, 0);
						drawString("8", keyX, keyY + 50, 0, 17, 1);
					} else {
						renderer.queueSprite(keyX + 20, keyY + 30, 3, 0, 0);
						drawString("6", keyX + 20, keyY + 30, 0, 17, 1);
						if (frames % 6 >= 3) {
							renderer.queueSprite(keyX, keyY + 50, 4, 0, 0);
							drawString("8", keyX, keyY + 50, 0, 17, 1);
						}
					}
				} else if (phase == 1 && waitFrames > waitLimit - 5 && frames % 6 >= 3) {
					renderer.queueSprite(keyX, keyY + 30, 4, 0, 0);
					drawString("5", keyX, keyY + 30, 0, 17, 1);
				}

				this.refresh();
				// An ended shot ends the round; three or more linked ends the tutorial, fewer
				// repeats it after text 18.
				if (!this.anyMoving && gameMode == 2
						&& (this.linkDone || this.undoShot)) {
					this.linkDone = false;
					if (this.linkedCount >= 3) {
						this.gameRunning = false;
					}

					gameOver = true;
					this.messageOpen = true;
					this.messageId = 18;
					this.lines = this.loadTexts(this.messageId);
					nextLine = 0;
				}

				// Running out of time ends the round with no closing text; gameRunning stays true,
				// so the tutorial starts again.
				if (this.timeLeft <= 0) {
					gameOver = true;
					this.messageOpen = false;
				}

				while (System.currentTimeMillis() - frameStart < GameCanvas2.frameDelay) {
					Thread.yield();
				}
			}

			while (this.messageOpen) {
				frameStart = System.currentTimeMillis();
				renderer.clearCommands();
				this.render();
				this.drawMessage(this.messageId);
				this.refresh();

				while (System.currentTimeMillis() - frameStart < GameCanvas2.frameDelay) {
					Thread.yield();
				}
			}
		}

		// On leaving the tutorial, hints and score reset and the game moves to screen 12 at level
		// 1.
		this.hintFlags = 0;
		this.totalScore = 0;
		nextLine = 0;
		this.messageOpen = false;
		selectedIndex = 0;
		screen = 12;
		this.loadResources();
		this.levelNumber = 1;
		savedLevel = 1;
		accessRecordStore((byte) 1);
		updateLabels();
		this.clearKeys();
	}

	public void runGame() {
		// Frees images 12 to 14 before play starts.
		renderer.images[12] = null;
		renderer.images[13] = null;
		renderer.images[14] = null;
		System.gc();

		try {
			Thread.sleep(20L);
		} catch (Exception e) {
		}

		GameCanvas2.midlet.logVar = false;
		levelRunning = true;
		this.handleCommand((levelNumber - 1) / 10 + 1);

		// Each pass reloads and restarts the current level. Only the pause-menu exits to screen 0
		// or 14 clear levelRunning.
		while (levelRunning) {
			this.loadWorld();
			this.chooseNextType();
			renderer.setCamera(scrollStartX, scrollStartY);
			gameOver = false;
			this.elapsed = 0;
			this.lastPickupTime = this.elapsed;
			int frames = 0;
			int musicStarted = 0;

			while (true) {
				// continue repeats the frame loop while the round runs. break frame and gameOver
				// both fall through to the screen test below.
				frame: {
					if (!gameOver) {
						long frameStart = System.currentTimeMillis();
						if (!this.messageOpen) {
							++frames;
							if (frames % 25 == 0) {
								++this.elapsed;
							}
						}

						this.timeLeft = baseTime + this.bonusTime
								- this.elapsed;
						renderer.clearCommands();

						this.updateGame();
						if (this.messageOpen && hintsEnabled == 1) {
							this.drawMessage(this.messageId);
						}

						this.refresh();

						// Pausing opens the menu loop. Screen 0 or 14 leaves the level; anything
						// else resumes at screen 12, with music restarted when enabled.
						if (canvas.keyStates[14] || GameCanvas2.midlet.logVar) {
							if (!gameOver) {
								this.debugLog("Here pause menu");
								this.clearKeys();
								this.runAdScreen();
								this.debugLog("Here pause menu After");
								GameCanvas2.midlet.logVar = false;
								paused = true;
								selectedIndex = 0;
								screen = 1;
								this.clearKeys();
								updateLabels();
								this.runMenuLoop();
								if (screen == 0) {
									levelRunning = false;
									break frame;
								}

								if (screen == 14) {
									levelRunning = false;
									break frame;
								}

								exitFlag = false;
								screen = 12;
								this.loadResources();
								if (musicMode == 1) {
									this.playSound((levelNumber - 1) / 10 + 1);
								}
							}
						}

						// A shot in flight (gameMode 2) holds off the timeout until it settles.
						// The timeout sets screen 19, which makes the test below return.
						if (this.timeLeft <= 0 && gameMode != 2) {
							gameOver = true;
							screen = 19;
							if (musicMode == 1) {
								this.stopSound();
							}
						}

						while (System.currentTimeMillis() - frameStart < GameCanvas2.frameDelay) {
							Thread.yield();
						}

						// Music starts after the first full frame of each level load, tracked by
						// musicStarted.
						if (musicMode == 1 && musicStarted == 0) {
							System.out.println("marker2222");
							this.playSound((levelNumber - 1) / 10 + 1);
							musicStarted = 1;
						}
						continue;
					}
				}

				// Screens 18, 19, 22 and 24 hand control back to run2. Any other screen breaks out
				// and reloads the level, unless levelRunning was cleared.
				if (screen != 22 && screen != 18 && screen != 19
						&& screen != 24) {
					break;
				}

				paused = false;
				if (screen != 18) {
					updateLabels();
				}

				this.clearKeys();
				return;
			}
		}
	}

	public void run2() {
		// Starts on screen 7, with menuSource 4.
		screen = 7;
		menuSource = 4;

		updateLabels();

		// Loops until GameCanvas2.running becomes nonzero or run sets exitCode to 1.
		while (GameCanvas2.running == 0) {
			if (screen == 12) {
				this.ensureLoaded();
				this.runGame();
			} else if (screen == 23) {
				this.ensureLoaded();
				this.runTraining();
			} else {
				if (screen != 13) {
					this.onIdle();
				}

				this.run();
				if (this.exitCode == 1) {
					return;
				}
			}
		}

	}

}
