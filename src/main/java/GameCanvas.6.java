/*
 * Runs the game's menu and screen loop on a 176 by 220 view. run() reads key flags once per frame,
 * moves the cursor or changes midletState, then queues drawing onto the shared static
 * SpriteRenderer and calls refresh. midletState decides both which input branch applies and which
 * screen is drawn afterwards, so each transition is paired with updateKeyLabels and clearKeys.
 * updateEffects advances 64 effect slots whose positions carry 8 fractional bits, and adds
 * finished score effects into bonus2 or bonus3. drawTitleBar and showAdAndWait draw and refresh on
 * their own, outside the loop's frame.
 */
import java.util.Random;

public class GameCanvas {
	public static SpriteRenderer canvas;
	private static GameCanvas2 state;
	private int pageSize;
	/**
	 * Selects both the input handling and the drawing branch used by run() on each frame.
	 */
	public static int midletState;
	/**
	 * Read only in state 7: tells the confirmation rows which question is being answered.
	 */
	public static int menuSource;
	public int level;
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
	private static final int[] frictionSteps = new int[] { 30, 33, 36, 27, 24 };
	private static byte[][] levelCache;
	private static int[][] backgroundData;
	private static int highScoreAllocCount;
	private int currentIndex;
	private int lastKey;
	private int bonus2;
	private boolean scoreAnimationRunning;
	private boolean scoreAnimationDone;
	private int bonus3;
	private int totalScore;
	public int visibleItems;
	private boolean victoryShown;
	private int levelCompleteFlash;
	public String[] itemsInMenu;
	private int lastKeyHeld;
	private int remainingCooldown;
	private static int idleTicks;
	private static int activeSlot = -1;
	private static boolean gameOver = false;
	public static int[] hiScores = new int[10];
	private boolean startTimer;
	private static int friction;
	public int exitCode;
	public static boolean showTitle = true;
	public byte[] boldWidths;
	public byte[] plainWidths;
	/**
	 * Per-slot layout as used by updateEffects: [0] kind, [1] sprite index, [2] and [3] world x
	 * and y in 1/256 pixels, [4] and [5] per-tick velocity, [6] tick counter, [7] points value.
	 */
	private static int[][] effectSlots;
	private static int dirY = 0;
	private static int bonusTimer2 = 0;
	private int visibleRows;
	private int flashTimer;
	private int infoBarScrollY;
	public static boolean exit;
	/**
	 * Counts up to animTick, then jumps to 1000; run() turns 1000 into 1001 after the frame, so
	 * 1000 is seen for exactly one frame.
	 */
	private int idleCounter;
	private int animTick;
	/**
	 * Reduces levelCount by one when false, in the level and page lists.
	 */
	private boolean campaignMode;
	/**
	 * Set to 0 or 1 on entering the page list; while 0, up, down and select are ignored in states
	 * 2 and 6.
	 */
	private int maxLevelNumber;
	private int bossHealth;
	public int alpha;
	public int cursorHold;
	public static int lineHeight = 15;
	private int lastKeySmall;
	public static String leftLabel = "";
	public static String rightLabel = "";
	public static byte labelFont;
	public static byte cursorIndex;
	public int index;
	private int remainingCooldownSmall;

	/**
	 * Advances each of the 64 slots by one tick and queues its drawing; slots whose kind is not 1
	 * to 5, including 0, are skipped. Score flights aim at a fixed screen point, so their targets
	 * add the camera position in fixed point.
	 */
	private void updateEffects() {
		for (int i = 0; i < 64; i++) {
			int[] slot = effectSlots[i];
			switch (slot[0]) {
			case 1: // bonus display
				String bonusText = "+" + slot[7];
				// Ticks 1 to 7 blink the pickup on even ticks. At tick 7 the velocity is set; then
				// 4 rising ticks (7 to 10) and 20 falling ticks (11 to 30) give a net fall of 16
				// vy, hence the divide by 16. With y 3200 units above the target, vy is 200, and
				// 16 times 200 closes the gap.
				if (slot[6] < 7) {
					slot[6]++;
					if (slot[6] % 2 == 0)
						drawPickup(slot[2] >> 8, slot[3] >> 8, slot[1]);
					if (slot[6] == 7) {
						slot[4] = ((canvas.cameraX << 8) + 143 * 256 - slot[2])
								/ 31; // vx, towards x = 143 on screen
						slot[5] = ((canvas.cameraY << 8) + 184 * 256 - slot[3])
								/ 16; // vy
					}
				} else {
					slot[2] += slot[4];
					if (slot[6] < 11) {
						slot[3] -= slot[5]; // go up
					} else {
						slot[3] += slot[5]; // go down
					}
					drawString(bonusText, slot[2] >> 8, slot[3] >> 8, 1, 17, 1);
					slot[6]++;
				}
				// At tick 31 the slot is freed and its points are credited to bonus2.
				if (slot[6] >= 31) {
					releaseEffect(i);
					bonus2 += slot[7];
					bonusTimer2 = 32;
				}
				break;

			case 2: // floating score
				String scoreText = "+" + slot[7];
				// Velocity is set only on the first tick. 20 moves of dx/20 cover the horizontal
				// gap: a gap of 4000 units gives vx 200, and 20 times 200 is 4000, minus rounding.
				if (slot[6] == 0) {
					slot[4] = ((canvas.cameraX << 8) + 35 * 256 - slot[2])
							/ 20;
					slot[5] = ((canvas.cameraY << 8) + 184 * 256 - slot[3])
							/ 16;
				}
				slot[2] += slot[4];
				if (slot[6] < 4) {
					slot[3] -= slot[5]; // go up
				} else {
					slot[3] += slot[5]; // go down
				}
				drawString(scoreText, slot[2] >> 8, slot[3] >> 8, 1, 17, 1);
				slot[6]++;
				if (slot[6] >= 20) {
					releaseEffect(i);
					bonus3 += slot[7];
					dirY = 32;
				}
				break;

			case 3: // explosion followed by a floating score
				// Ticks 1 to 7 draw the burst, ticks 8 to 15 scatter particles, and tick 16 onward
				// is a score flight like kind 2 that ends at tick 36.
				slot[6]++;
				if (slot[6] < 8) {
					// u1 is tick/2. Odd u1 nudges the sprite one pixel left and passes 1 in the
					// last argument, so the sprite flickers every two ticks.
					int u1 = slot[6] / 2;
					int u2 = 0;
					int u3 = 0;
					if (u1 % 2 == 0) {
						u2 = 0;
						u3 = 0;
					} else {
						u2 = 1;
						u3 = -1;
					}
					canvas.queueSprite((slot[2] >> 8) + u3, slot[3] >> 8,
							slot[1], 0, u2);
					canvas.queueSprite(slot[2] >> 8, (slot[3] >> 8) - 5,
							60 + (u1 % 3), 0, 0);
					// From tick 5 to 7, four extra 51 sprites sit 3 pixels from the centre on each
					// axis.
					if (slot[6] > 4) {
						canvas.queueSprite((slot[2] >> 8) + 3, slot[3] >> 8, 51,
								0, 0);
						canvas.queueSprite((slot[2] >> 8) - 3, slot[3] >> 8, 51,
								0, 0);
						canvas.queueSprite(slot[2] >> 8, (slot[3] >> 8) + 3, 51,
								0, 0);
						canvas.queueSprite(slot[2] >> 8, (slot[3] >> 8) - 3, 51,
								0, 0);
					}
				} else if (slot[6] < 16) {
					// Particles move one pixel outward per tick: at tick 12 they sit 4 pixels from
					// the centre.
					int u1 = (slot[6]) - 8 + 0;
					canvas.queueSprite((slot[2] >> 8) + u1, slot[3] >> 8, 51
							+ this.randomInt(4) - 1, 0, 0);
					canvas.queueSprite((slot[2] >> 8) - u1, slot[3] >> 8, 51
							+ this.randomInt(4) - 1, 0, 0);
					canvas.queueSprite(slot[2] >> 8, (slot[3] >> 8) + u1, 51
							+ this.randomInt(4) - 1, 0, 0);
					canvas.queueSprite(slot[2] >> 8, (slot[3] >> 8) - u1, 51
							+ this.randomInt(4) - 1, 0, 0);
				} else {
					String scoreText2 = "+" + slot[7];
					// Velocity is set once, at tick 16, the first flight tick. The flight rises
					// while the tick is below 20.
					if (slot[6] - 8 == 8) {
						slot[4] = ((canvas.cameraX << 8) + 35 * 256 - slot[2])
								/ 20;
						slot[5] = ((canvas.cameraY << 8) + 184 * 256 - slot[3])
								/ 16;
					}
					slot[2] += slot[4];
					if (slot[6] - 8 - 8 < 4) {
						slot[3] -= slot[5]; // go up
					} else {
						slot[3] += slot[5]; // go down
					}
					drawString(scoreText2, slot[2] >> 8, slot[3] >> 8, 1, 17, 1);
					// Ending this kind also clears scoreAnimationRunning and sets
					// scoreAnimationDone.
					if (slot[6] >= 36) {
						releaseEffect(i);
						dirY = 32;
						bonus3 += slot[7];
						scoreAnimationRunning = false;
						scoreAnimationDone = true;
					}
				}
				break;

			case 4:
				if (slot[6] < 15) {
					slot[6]++;

					// blink the sprite every third tick
					if (slot[6] % 3 == 0) {
						canvas.queueSprite(slot[2] >> 8, slot[3] >> 8, slot[1],
								0, 0);
					}
				}

				// replace this effect with a new body
				if (slot[6] >= 15) {
					// queueEffect runs before releaseEffect(i), while slot i is still occupied.
					// The new effect keeps this slot's position and points.
					queueEffect(2, 1, slot[2], slot[3], 0, 0, 0, slot[7]);
					releaseEffect(i);
				}
				break;
			case 5: // two images sliding towards the centre
				// slot[2] is the slide offset, which gains 128 of speed each tick. It stops before
				// 22528, which is 88 pixels, half of 176. Image 10 slides in from the left, above
				// slot[3]. Image 11 enters from the right, level with slot[3], which is used as a
				// plain pixel y.
				if (slot[2] + slot[4] < 22528) {
					slot[2] += slot[4];
					slot[4] += 128;
					canvas.queueImage(canvas.cameraX + (slot[2] >> 8), slot[3]
							- canvas.images[10].getHeight(), 10, 0, 17);
					canvas.queueImage(canvas.cameraX + 176 - (slot[2] >> 8),
							slot[3], 11, 0, 17);
				} else {
					// finished moving: skip drawing every fourth tick
					if ((slot[6] & 0x03) != 0) {
						canvas.queueImage(canvas.cameraX + 88, slot[3]
								- canvas.images[10].getHeight(), 10, 0, 17);
						canvas.queueImage(canvas.cameraX + 88, slot[3], 11, 0, 17);
					}
					if (++slot[6] > 15) {
						releaseEffect(i);
					}

				}
				break;
			default:
				break;
			}

		}
	}

	public void drawIdleIcon() {
		try {
			// States 18, 19 and 22 draw the icon but leave the idle counter alone.
			if (midletState != 18 && midletState != 19 && midletState != 22) {
				canvas.queueImage(canvas.cameraX + 88,
						canvas.cameraY, 3, 0, 17);
				if (idleCounter <= animTick) {
					idleCounter++;
					if (idleCounter > animTick)
						idleCounter = 1000;
				}
			} else {
				canvas.queueImage(canvas.cameraX + 88,
						canvas.cameraY, 3, 0, 17);
			}
		} catch (Exception e) {
		}
	}

	public void run() {
		exit = false;
		clearKeys();
		while (!exit) {
			// Counts frames cyclically from 0 to 998.
			if (++bossHealth >= 999) {
				bossHealth = 0;
			}
			final long frameStart = System.currentTimeMillis();
			// State 12 leaves run() at the top of the next frame, before any input or drawing.
			if (midletState == 12) {
				return;
			}
			canvas.clearCommands();
			boolean upPressed = isUpPressed();
			boolean downPressed = isDownPressed();
			// Results are discarded; only the calls themselves take place.
			isLeftPressed();
			isRightPressed();
			boolean selectPressed = state.keyStates[8];
			boolean leftSoftPressed = state.keyStates[13];
			boolean backPressed = state.keyStates[14];
			if (!exit) {
				if (upPressed && (midletState == 0 || midletState == 4
						|| midletState == 5 || midletState == 7
						|| midletState == 2 && maxLevelNumber != 0
						|| midletState == 6 && maxLevelNumber != 0)) {
					// levelCount is maxLevel, or one less with a floor of 0 when campaignMode is
					// false. It is the number of entries shown in the page and level lists.
					byte levelCount = maxLevel;
					if (!campaignMode) {
						levelCount = maxLevel > 0 ? (byte) (maxLevel - 1) : (byte) 0;
					}
					// In state 6 each row is a page of ten levels, and infoBarScrollY is the top
					// row of a visibleRows-high window. Moving up from row 0 wraps to the last
					// page.
					if (midletState == 6) {
						if (selectedIndex > 0) {
							if (selectedIndex == infoBarScrollY)
								infoBarScrollY--;
							selectedIndex--;
						} else {
							// This is ceil(levelCount / 10): 25 gives 2 + 1 = 3 pages, and 20
							// gives 3 - 1 = 2 pages.
							int pageCount = levelCount / 10 + 1;
							if (levelCount % 10 == 0)
								pageCount--;
							selectedIndex = pageCount - 1;
							// If the last page fits, the window top becomes 0. Otherwise the last
							// row sits at the bottom: 8 pages with 5 visible rows give a top of 3.
							if (selectedIndex < visibleRows) {
								infoBarScrollY = selectedIndex - (pageCount - 1);
							} else {
								infoBarScrollY = selectedIndex
										- (visibleRows - 1);
							}
						}
					} else if (midletState == 2) {
						// In state 2, selectedIndex is the column 0 to 9 within page flashTimer.
						// For levelCount 25 on page 2, nEnd is min(29, 24) = 24, so lastCol is 4.
						int nBeg = 0;
						int nEnd = Math.min((flashTimer + 1) * 10 - 1, levelCount - 1);
						int firstCol = nBeg % 10;
						int lastCol = nEnd % 10;
						if (selectedIndex > firstCol) {
							if (selectedIndex == infoBarScrollY)
								infoBarScrollY--;
							selectedIndex--;
						} else {
							selectedIndex = lastCol;
							if (levelCount >= lastCol) {
								infoBarScrollY = selectedIndex
										- (visibleRows - 1);
								infoBarScrollY = Math.max(infoBarScrollY, firstCol);
							} else {
								infoBarScrollY = selectedIndex - lastCol;
							}
						}
					} else {
						// Other menus wrap within menuItems[midletState]. In state 5, row 0 is
						// skipped while savedLevel is -1.
						selectedIndex = (selectedIndex > 0) ? selectedIndex - 1
								: (menuItems[midletState].length - 1);
						if (midletState == 5 && selectedIndex == 0
								&& savedLevel == -1) {
							selectedIndex = menuItems[midletState].length - 1;
						}
					}
					clearKeys();
					// alpha records the last direction moved: 1 for up, 0 for down.
					alpha = 1;
					cursorHold = 0;
				} else if (downPressed && (midletState == 0 || midletState == 4
						|| midletState == 5 || midletState == 7
						|| midletState == 2 && maxLevelNumber != 0
						|| midletState == 6 && maxLevelNumber != 0)) {
					byte levelCount = maxLevel;
					if (!campaignMode) {
						levelCount = maxLevel > 0 ? (byte) (maxLevel - 1) : (byte) 0;
					}
					if (midletState == 6) {
						int pageCount = levelCount / 10 + 1;
						if (levelCount % 10 == 0)
							pageCount--;
						// Moving past the last page wraps to row 0 and scrolls the window back to
						// the top.
						if (selectedIndex < pageCount - 1) {
							if (selectedIndex == infoBarScrollY + (visibleRows - 1))
								infoBarScrollY++;
							selectedIndex++;
						} else {
							selectedIndex = 0;
							infoBarScrollY = 0;
						}
					} else if (midletState == 2) {
						int nBeg = flashTimer * 10;
						int nEnd = Math.min((flashTimer + 1) * 10 - 1, levelCount - 1);
						int firstCol = nBeg % 10;
						int lastCol = nEnd % 10;
						if (selectedIndex < lastCol) {
							if (selectedIndex == infoBarScrollY
									+ (visibleRows - 1))
								infoBarScrollY++;
							selectedIndex++;
						} else {
							selectedIndex = firstCol;
							infoBarScrollY = firstCol;
						}
					} else {
						selectedIndex = (selectedIndex < menuItems[midletState].length - 1) ? (selectedIndex + 1)
								: 0;
						if (midletState == 5 && selectedIndex == 0
								&& savedLevel == -1) {
							++selectedIndex;
						}
					}
					clearKeys();
					alpha = 0;
					cursorHold = 0;
				} else if (!selectPressed && !leftSoftPressed) {
					if (backPressed) {
						if (paused) {
							midletState = 1;
							updateKeyLabels();
							clearKeys();
						} else if (midletState == 21) {
							clearKeys();
						} else if (midletState == 18) {
							clearKeys();
						} else if (midletState == 24) {
							clearKeys();
						} else if (midletState == 22) {
							clearKeys();
							// index is read right after insertScore(totalScore). A value of -1
							// returns to state 0; any other value opens state 14 with that
							// position.
							insertScore(totalScore);
							if (index == -1) {
								midletState = 0;
								clearKeys();
							} else {
								midletState = 14;
								updateKeyLabels();
								clearKeys();
								enterHighScore(0, index);
							}
							updateKeyLabels();
							// Drops the two image references and requests garbage collection
							// before the next screen.
							canvas.images[15] = null;
							canvas.images[16] = null;
							System.gc();
							try {
								Thread.sleep(25L);
							} catch (Exception e) {
							}
						} else if (midletState == 7) {
							clearKeys();
						} else if (midletState == 2) {
							selectedIndex = 0;
							infoBarScrollY = 0;
							midletState = 6;
							updateKeyLabels();
							clearKeys();
						} else if (midletState == 29) {
							// Returns to the state saved in displayTimer2 before state 29 was
							// entered.
							midletState = state.displayTimer2;
							updateKeyLabels();
							clearKeys();
						} else if (midletState == 6) {
							selectedIndex = 0;
							midletState = 5;
							if (savedLevel == -1) {
								selectedIndex = 1;
							}
							updateKeyLabels();
							clearKeys();
						} else if (midletState == 6) {
							selectedIndex = 0;
							midletState = 5;
							if (savedLevel == -1) {
								selectedIndex = 1;
							}
							updateKeyLabels();
							clearKeys();
						} else if (midletState != 0 && midletState != 13) {
							midletState = 0;
							selectedIndex = 0;
							updateKeyLabels();
							clearKeys();
						}
						clearKeys();
					}
				} else {
					// Select or the left soft key was pressed.
					if (midletState == 29) {
						debug("here lsk***********");
						try {
							// The request URL takes the content name, width and height from
							// application properties. Only after a successful request is state 29
							// left, and run() returns. After a failure the state stays 29.
							GameCanvas2.midlet.platformRequest(
									"http://m2m1.inner-active.com/simpleM2M/clientRequestHtmlAd?aid="
									+ GameCanvas2.midlet.getAppProperty("IA-X-contentName")
									+ "&v=Sm2m-1.5.1&w="
									+ GameCanvas2.midlet.getAppProperty("IA-X-contentWidth")
									+ "&h="
									+ GameCanvas2.midlet.getAppProperty("IA-X-contentHeight"));
							midletState = state.displayTimer2;
							updateKeyLabels();
							clearKeys();
							return;
						} catch (Exception e) {
						}
					} else if (midletState == 13) {
						// Unloads images 0 and 1 and stops sound. displayTimer2 is set to 0 before
						// entering state 29, so leaving that screen lands on state 0.
						canvas.unloadImage(0);
						canvas.unloadImage(1);
						System.gc();
						try {
							Thread.sleep(20L);
						} catch (Exception e) {
						}
						showTitle = false;
						this.stopSound();
						midletState = 0;
						state.displayTimer2 = midletState;
						midletState = 29;
						updateKeyLabels();
						clearKeys();
					} else if (midletState == 0) {
						// Each main-menu row maps to a state. Row 0 opens state 5, skipping its
						// row 0 when savedLevel is -1, as BACK from state 6 does.
						switch (selectedIndex) {
						case 0:
							selectedIndex = 0;
							midletState = 5;
							if (savedLevel == -1) {
								selectedIndex = 1;
							}
							updateKeyLabels();
							clearKeys();
							break;
						case 1:
							firstItem = 0;
							midletState = 11;
							updateKeyLabels();
							clearKeys();
							break;
						case 2:
							// index -1 is passed to enterHighScore by the state-14 branch below.
							index = -1;
							midletState = 14;
							updateKeyLabels();
							clearKeys();
							break;
						case 3:
							midletState = 4;
							selectedIndex = 0;
							updateKeyLabels();
							clearKeys();
							break;
						case 4:
							firstItem = 0;
							midletState = 25;
							updateKeyLabels();
							clearKeys();
							break;
						case 5:
							firstItem = 0;
							midletState = 26;
							updateKeyLabels();
							clearKeys();
							break;
						case 6:
							selectedIndex = 1;
							midletState = 7;
							menuSource = 0;
							updateKeyLabels();
							clearKeys();
							break;
						default:
							break;
						}
					} else {
						if (midletState == 2 && maxLevelNumber != 0) {
							midletState = 12;
							drawTitleBar();
							// Page 2, column 4 gives level 4 + 1 + 20 = 25. The title bar is drawn
							// and refreshed before run() returns.
							level = selectedIndex + 1;
							level += flashTimer * 10;
							updateKeyLabels();
							clearKeys();
							selectedIndex = 0;
							refresh();
							return;
						}
						if (midletState == 6 && maxLevelNumber != 0) {
							midletState = 2;
							// The chosen row becomes the current page, and the cursor starts on
							// its first column.
							flashTimer = selectedIndex;
							infoBarScrollY = flashTimer * 10;
							selectedIndex = flashTimer * 10;
							infoBarScrollY = 0;
							selectedIndex = 0;
							updateKeyLabels();
							clearKeys();
							return;
						}
						if (midletState == 4) {
							switch (selectedIndex) {
							case 0:
								// musicMode and hintsEnabled toggle between 0 and 1.
								musicMode++;
								if (musicMode > 1) {
									musicMode = 0;
								}
								clearKeys();
								updateKeyLabels();
								break;
							case 1:
								hintsEnabled++;
								if (hintsEnabled > 1) {
									hintsEnabled = 0;
								}
								// Only the hintsEnabled change is written with accessRecordStore
								// here; musicMode is only toggled.
								accessRecordStore((byte) 1);
								clearKeys();
								updateKeyLabels();
								break;
							case 2:
								selectedIndex = 1;
								midletState = 7;
								menuSource = 2;
								updateKeyLabels();
								clearKeys();
								break;
							case 3:
								selectedIndex = 1;
								midletState = 7;
								menuSource = 5;
								updateKeyLabels();
								clearKeys();
								break;
							default:
								break;
							}
						} else if (midletState == 5) {
							switch (selectedIndex) {
							case 0:
								// accessRecordStore(0) runs before level is taken from savedLevel.
								accessRecordStore((byte) 0);
								victoryShown = false;
								campaignMode = true;
								levelCompleteFlash = 0;
								selectedIndex = 0;
								midletState = 12;
								level = savedLevel;
								updateKeyLabels();
								clearKeys();
								drawTitleBar();
								return;
							case 1:
								// With no saved level, a new campaign starts at once in state 23,
								// with maxLevel at least 1. Otherwise the confirmation asks first,
								// with menuSource 6.
								if (savedLevel == -1) {
									victoryShown = false;
									campaignMode = true;
									midletState = 23;
									updateKeyLabels();
									clearKeys();
									totalScore = 0;
									if (maxLevel == 0) {
										maxLevel = 1;
									}
									drawTitleBar();
									return;
								}
								selectedIndex = 1;
								midletState = 7;
								menuSource = 6;
								updateKeyLabels();
								return;
							case 2:
								accessRecordStore((byte) 0);
								// maxLevelNumber is 0 when maxLevel minus one, floored at 0, is 0,
								// which disables the page list's navigation and selection.
								maxLevelNumber = (maxLevel > 0 ? (byte) (maxLevel - 1) : (byte) 0) == 0 ? 0 : 1;
								campaignMode = false;
								victoryShown = false;
								selectedIndex = 0;
								totalScore = 0;
								infoBarScrollY = 0;
								midletState = 6;
								updateKeyLabels();
								clearKeys();
								return;
							default:
								break;
							}
						} else if (midletState == 7) {
							switch (selectedIndex) {
							case 0:
								// In state 7, menuSource holds which question is being asked: 0
								// exit, 2 reset scores, 5 clear settings, 6 start over a saved
								// game. Row 0 confirms and row 1 declines. The entry points set
								// selectedIndex to 1, so the cursor starts on the second row.
								if (menuSource == 0) {
									updateKeyLabels();
									clearKeys();
									// showAdAndWait runs before running is set to 1. The settings
									// are then saved and exitCode 1 is set before returning.
									showAdAndWait();
									GameCanvas2.running = 1;
									accessRecordStore((byte) 1);
									exitCode = 1;
									return;
								}
								if (menuSource == 2) {
									midletState = 17;
									selectedIndex = 0;
									resetScores();
									accessRecordStore((byte) 1);
									updateKeyLabels();
									clearKeys();
									break;
								}
								if (menuSource == 5) {
									infoBarScrollY = 0;
									midletState = 0;
									selectedIndex = 0;
									clearSettings();
									accessRecordStore((byte) 1);
									updateKeyLabels();
									clearKeys();
									break;
								}
								if (menuSource == 6) {
									victoryShown = false;
									campaignMode = true;
									midletState = 23;
									updateKeyLabels();
									clearKeys();
									totalScore = 0;
									drawTitleBar();
									return;
								}
								// menuSource 3 confirm starts play in state 12. menuSource 4
								// confirm turns music on, enters state 13 and plays sound 0.
								if (menuSource == 3) {
									selectedIndex = 0;
									midletState = 12;
									drawTitleBar();
									updateKeyLabels();
									clearKeys();
									return;
								}
								if (menuSource == 4) {
									musicMode = 1;
									midletState = 13;
									updateKeyLabels();
									playSound(0);
								}
								break;
							case 1:
								if (menuSource == 0) {
									selectedIndex = 0;
									infoBarScrollY = 0;
									midletState = 0;
									updateKeyLabels();
									clearKeys();
									break;
								}
								if (menuSource != 2 && menuSource != 5) {
									if (menuSource == 3) {
										// Declining menuSource 3 returns to the page list outside
										// campaign mode. In campaign mode it shows the ad, enters
										// state 20 and runs runScoreTally.
										if (!campaignMode) {
											selectedIndex = 0;
											totalScore = 0;
											infoBarScrollY = 0;
											midletState = 6;
											updateKeyLabels();
											clearKeys();
											break;
										}
										showAdAndWait();
										midletState = 20;
										updateKeyLabels();
										clearKeys();
										runScoreTally();
										break;
									}
									if (menuSource == 4) {
										musicMode = 0;
										midletState = 13;
										updateKeyLabels();
										selectedIndex = 0;
										break;
									}
									if (menuSource == 6) {
										midletState = 5;
										selectedIndex = 0;
										clearKeys();
										updateKeyLabels();
									}
									break;
								}
								midletState = 4;
								selectedIndex = 0;
								clearKeys();
								updateKeyLabels();
								break;
							default:
								break;
							}
						} else if (midletState == 1) {
							// exit game
							exit = true;
							updateKeyLabels();
							clearKeys();
							return;
						}
					}
					clearKeys();
				}
			}

			// Drawing happens after input, so a state changed this frame is drawn at once.
			if (midletState == 29) {
				canvas.queuePrimitive(0, 0, 0, 0, 5);
			} else if (midletState == 13) {
				drawFrame();
			} else {
				drawIdleIcon();
			}

			// The state is set back to 0 as soon as runScreen returns. These screens last only as
			// long as that call, and the first argument and line spacing choose which one is
			// shown.
			if (midletState == 25) {
				runScreen(1, lineHeight + 8);
				midletState = 0;
				updateKeyLabels();
				exit = false;
				selectedIndex = 0;
			} else if (midletState == 26) {
				runScreen(2, lineHeight + 8);
				midletState = 0;
				updateKeyLabels();
				exit = false;
				selectedIndex = 0;
			} else if (midletState == 14) {
				enterHighScore(0, index);
				index = -1;
			} else if (midletState == 17) {
				enterHighScore(0, -1);
			} else if (midletState == 11) {
				runScreen(0, lineHeight + 6);
				midletState = 0;
				updateKeyLabels();
				exit = false;
				selectedIndex = 0;
			} else if (midletState != 0 && midletState != 4 && midletState != 5
					&& midletState != 7 && midletState != 2 && midletState != 6) {
				if (midletState == 18) {
					runLevelResult();
				} else if (midletState == 19) {
					runSplashScreen();
				} else if (midletState == 24) {
					runHelpScreen();
				} else {
					if (midletState == 21) {
						updateKeyLabels();
						// The screen number rises by one for every ten levels: level 25 gives
						// runScreen(6).
						runScreen(4 + this.level / 10, lineHeight + 8);
						midletState = 12;
						drawTitleBar();
						updateKeyLabels();
						clearKeys();
						return;
					}
					if (midletState == 22) {
						drawWinAnimation();
					}
				}
			} else {
				// The menu states handled by the input code draw their item list here.
				drawMenu(menuItems[midletState]);
			}

			// The soft-key labels are drawn on every frame at the bottom corners, 2 pixels above
			// the bottom edge.
			drawString(leftLabel, canvas.cameraX + 3, canvas.cameraY + 220 - 2, cursorIndex,
					36, labelFont);
			drawString(rightLabel, canvas.cameraX + 176 - 2,
					canvas.cameraY + 220 - 2, cursorIndex,
					40, labelFont);

			refresh();

			if (idleCounter == 1000) idleCounter = 1001;
			while (System.currentTimeMillis() - frameStart < GameCanvas2.frameDelay) Thread.yield();
		}
	}

	/**
	 * Clears the screen and shows the prompt text in its centre.
	 */
	private void drawTitleBar() {
		canvas.queueFill(255, 0, 0, 0, 0);
		canvas.queueFill(canvas.cameraX, canvas.cameraY, 176, 220, 5);

		// Centred at half of 176 by 220. refresh is called right away because the callers switch
		// state and return from run() next.
		drawString(menuLabels[15][0], canvas.cameraX + 88, canvas.cameraY + 110,
				0, 17, 1);

		refresh();
	}

	/**
	 * Shows the ad screen until the game state changes, BACK is pressed or
	 * the ad request is sent.
	 */
	private void showAdAndWait() {
		// The loop never changes running itself. It ends on BACK, after a successful request, or
		// when running becomes nonzero.
		while (GameCanvas2.running == 0) {
			// The keys are read before clearCommands, so this pass acts on the flags as they were
			// before drawing.
			boolean ok = state.keyStates[8], cancel = state.keyStates[13], back = state.keyStates[14];
			canvas.clearCommands();
			canvas.queuePrimitive(0, 0, 0, 0, 5);
			if (back) {
				clearKeys();
				return;
			}
			if (ok || cancel) {
				try {
					GameCanvas2.midlet.platformRequest(
							"http://m2m1.inner-active.com/simpleM2M/clientRequestHtmlAd?aid="
							+ GameCanvas2.midlet.getAppProperty("IA-X-contentName")
							+ "&v=Sm2m-1.5.1&w="
							+ GameCanvas2.midlet.getAppProperty("IA-X-contentWidth")
							+ "&h="
							+ GameCanvas2.midlet.getAppProperty("IA-X-contentHeight"));
					return;
				} catch (Exception e) {
					// A failed request drops the keys, so the same press is not retried on the
					// next pass.
					clearKeys();
				}
			}
			refresh();
			// The pace is set by 100 yields rather than by frameDelay.
			int count = 0;
			while (count < 100) {
				count++;
				Thread.yield();
			}
		}
	}

}
