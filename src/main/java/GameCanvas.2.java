import java.util.Random;

public class GameCanvas {
	public static SpriteRenderer canvas;
	private static GameCanvas2 state;
	public static int endReason;
	public static int gameMode = -1;
	private static String[][] menuLabels;
	public static Random random = new Random();
	public static byte numFrames = 1;
	private static final int[] frictionSteps = { 30, 33, 36, 27, 24 };
	private static final int[] iconIndex = { 0, 2, 4, 6, 11, 13, 18, 23, 28, 30, 32 };
	// Per body: [0] state (0 = free), [1] x and [2] y in 8.8 fixed point,
	// [3] frame, [6] type, [7] kind (8 = pickup)
	private static int[][] bodies;
	private static byte[][] cellData;
	private static int[][] savedBodies;
	private static int allocCount;
	private static int baseLimit;
	private int chargeSpeed;
	private int linkedCount;
	private int currentIndex;
	private int heading2;
	private int launchX;
	private int launchY;
	private int zeroTypeCount;
	private int markerX;
	private int markerY;
	private boolean blocked;
	private int lastPickupTime;
	private int pickupCount;
	private int counter;
	public static int[][] spawnPoints;
	private int frameTick;
	private int roundScore;
	private boolean undoShot;
	private byte[] savedSequence;
	public int columns;
	private boolean messageOpen;
	private int value;
	public String[] messageLines;
	private int nextType;
	private static int guideLength = 250;
	public static int arcAngle;
	public static int hitKind;
	private int startX;
	private int boundsY;
	private int pauseTicks;
	private int animTicks;
	private static boolean gameOver = false;
	private boolean enabled;
	private int timeLeft;
	private int elapsed;
	private static int maxDistance;
	public byte[] boldWidths;
	public static int[][] walls;
	public static int[][] blocks;
	private static long[] hitPoint = new long[2];
	public static int[][] angleRanges = { { 44, 0, 360, 225 }, { 89, 0, 360, 270 }, { 134, 0, 360, 315 },
			{ 179, 0, -1, -1 }, { 224, 45, -1, -1 }, { 269, 90, -1, -1 }, { 314, 135, -1, -1 },
			{ 359, 180, -1, -1 } };
	public static int bestDistance;
	public static long deltaX;
	public static long deltaY;
	private static byte magnetState;
	public boolean anyMoving;
	public static int bodyRadius;
	private static int dirY = 0;
	private static int bonusTimer = 0;
	private boolean active;
	private int position;

	/**
	 * Kind 1 and 4 index iconIndex by type and kind 2 by type + 7, with type 4 sharing entry 10
	 * with type 3. Any other kind gives offset 0.
	 */
	private int getFrameOffset(int body) {
		int result = 0;
		if (bodies[body][7] == 1 || bodies[body][7] == 4) {
			result = iconIndex[bodies[body][6]];
		} else if (bodies[body][7] == 2) {
			if (bodies[body][6] == 4)
				result = iconIndex[bodies[body][6] + 7 - 1];
			else
				result = iconIndex[bodies[body][6] + 7];
		}

		return result;
	}

	private void render() {
		// Check collision
		if (isOccupied(currentIndex, bodies[currentIndex][1],
				bodies[currentIndex][2])) {
			blocked = true;// There is a collision
		} else
			blocked = false;
		if (!blocked && (gameMode == 1 || gameMode == 0)) {
			// The aim ghost is only recomputed once the heading has held for a render; a new
			// heading first resets the aim animation fields.
			if (columns == heading2)
				computeAimGhost();
			else {
				columns = heading2;
				animTicks = 0;
				pauseTicks = 0;
				boundsY = 0;
				startX = 0;
			}
			
		}
		// Draw the frames of powered bodies first

		for (int v = 0; v < 64; v++) {
			int dr[] = bodies[v];
			if (dr[0] != 0 && (anyMoving || gameMode != 2)) {
				if (dr[0] == 2 && dr[7] != 8) {
					// Steps through 0, 1, 2, each held for 4 renders.
					int f = frameTick % 12 / 4;
					if (dr[7] == 1 || dr[7] == 4) {
						canvas.queueSprite(dr[1] >> 8,
								dr[2] >> 8, 40 + f, 0, 0);
					} else if (dr[7] == 2) {
						canvas.queueSprite(dr[1] >> 8,
								dr[2] >> 8, 43 + f, 0, 0);
					}
				}
			}
		}
		if (gameMode == 1) {
			int widthbox = 0;
			if (chargeSpeed < maxDistance) {
				// Divides before multiplying, so the arc grows in whole steps. A maxDistance of
				// 100 pixels and a chargeSpeed of 50 pixels give 3 * 50 = 150, not 180. Needs
				// maxDistance of at least 256, one pixel.
				widthbox = 360 / (maxDistance >> 8) * (chargeSpeed >> 8);
			} else {
				widthbox = 360;
			}
			canvas.queuePrimitive(255, 255, 0, 0, 0);
			canvas.queuePrimitive(bodies[currentIndex][1] >> 8, bodies[currentIndex][2] >> 8, 90, widthbox, 10);
			canvas.queuePrimitive(255, 255, 255, 255, 0);
			canvas.queuePrimitive(bodies[currentIndex][1] >> 8, bodies[currentIndex][2] >> 8, 90, widthbox, 11);
		}
		for (int v = 0; v < 64; v++) {
			int dr[] = bodies[v];
			if (dr[0] != 0) {
				if (dr[7] == 8) {
					if (dr[0] == 1 && messageOpen == false) {
						// A pickup advances one frame per render and is released after
						// 150. While a message is open it stays drawn without advancing.
						if (++dr[3] <= 150) {
							drawFrame(dr[1] >> 8, dr[2] >> 8, dr[6]);
						} else {
							releaseSlot(v, 0);
						}
					} else if (dr[0] == 1 && messageOpen == true) {
						drawFrame(dr[1] >> 8, dr[2] >> 8, dr[6]);
					}
				} else {
					if (anyMoving || gameMode != 2 || dr[0] != 2) {

						// Draw the base
						int pp = getFrameOffset(v);
						int dir = 0;
						if (dr[6] == 7) {
							try {
								// The path byte holds the frame step in its units digit and the
								// direction in its tens: 23 gives step 3, direction 2. Reading
								// past the path or from a missing row is swallowed, keeping the
								// base frame and direction 0.
								pp += cellData[v][dr[3]] % 10;
								dir = cellData[v][dr[3]] / 10;
							} catch (Exception e) {
							}
						} else if (dr[6] == 3
								|| dr[6] == 5
								|| dr[6] == 6) {
							try {
								pp += cellData[v][dr[3]] % 10;
								dir = cellData[v][dr[3]] / 10;
							} catch (Exception e) {
							}
						} else {
							pp = pp + (dr[3]);
						}
						// A type 7 body in state 1 with [5] at 0 is not drawn here; the marker
						// pass draws its animation, frames 66 to 69, instead.
						if (dr[6] != 7 || dr[5] != 0
								|| dr[0] == 2)
							// Draw the body
							canvas.queueSprite(dr[1] >> 8,	dr[2] >> 8, 5 + pp, 0, dir);
						if (dr[7] == 4)// Extra overlay for kind 4 bodies
							canvas.queueSprite(dr[1] >> 8,	dr[2] >> 8, 39, 0, 0);

					}
				}
			}

		}
		// Draw the markers above the bodies
		for (int v = 0; v < 64; v++) {
			int dr[] = bodies[v];
			if (dr[0] != 0) {
				if (dr[7] != 8) {
					if (dr[6] == 7 && dr[5] == 0
							&& dr[0] != 2)
						canvas.queueSprite(dr[1] >> 8,
								dr[2] >> 8,
								66 + frameTick / 5 % 4, 0, 0);
					else if (dr[5] == 0 && dr[0] != 2) {
						if (dr[6] == 0) {
							canvas.queueSprite(dr[1] >> 8,	(dr[2] >> 8) - 2,	63, 0, 0);
						} else {
							if (dr[7] != 4) {
								if (randomInt(70) == 1)
									canvas.queueSprite(dr[1] >> 8,
											(dr[2] >> 8) - 2,	55, 0, 0);
								else {
									int faceFrame = 58, horizontal = 0;
									// choose the correct image for
									// facing
									// up/down
									if (markerY < dr[2])
										faceFrame = 58; // up
									else
										faceFrame = 59; // down
									// choose the correct image for facing
									// left/right
									if (markerX < dr[1])
										horizontal = 0; // left
									else
										horizontal = 4; // right
									canvas.queueSprite(
											dr[1] >> 8,
											(dr[2] >> 8) - 2,
											faceFrame, 0, horizontal);
								}
							}
						}
					}

				}
			}
		}

		// Draw other parts of the interface
		drawHud();
		updateEffects();

		if (blocked && gameMode == 0) {
			drawPlayerMarks();
		}
		if (gameMode == 0) {
			canvas.queueSprite(markerX >> 8, markerY >> 8, 46, 0, 0);
		}
	}

	private void drawPlayerMarks() {
		// Blinking marks on the four sides of the current body
		int dir;
		// Shows for 4 of every 8 frames; 1792 places each mark 7 pixels from the center.
		if (frameTick % 8 < 4) {
			dir = 1;
			canvas.queueSprite(bodies[currentIndex][1] + 1792 >> 8,
					bodies[currentIndex][2] >> 8, 0, 0, dir);
			dir = 3;
			canvas.queueSprite(bodies[currentIndex][1] - 1792 >> 8,
					bodies[currentIndex][2] >> 8, 0, 0, dir);
			dir = 0;
			canvas.queueSprite(bodies[currentIndex][1] >> 8,
					bodies[currentIndex][2] - 1792 >> 8, 0, 0, dir);
			dir = 5;
			canvas.queueSprite(bodies[currentIndex][1] >> 8,
					bodies[currentIndex][2] + 1792 >> 8, 0, 0, dir);
		}
	}

	private void update() {
		if (!undoShot) {
			int i = 0;
			// At linkedCount 3 or more, bodies in state 2 are killed; below that they fall back to state 1.
			// Pickups are left alone either way.
			if (linkedCount >= 3) {
				for (i = 0; i < 64; i++) {
					if (bodies[i][0] == 2) {
						if (bodies[i][7] != 8)
							killBody(i);
					}
				}
			} else {
				for (i = 0; i < 64; i++) {
					if (bodies[i][0] == 2) {
						if (bodies[i][7] != 8)
							bodies[i][0] = 1;
					}
				}
			}
			// Once the allocation count reaches the sum of these limits, the round ends with
			// endReason 18 and nothing is spawned.
			if (allocCount != baseLimit + zeroTypeCount + pickupCount) {
				if (magnetState == 1) {
					magnetState = 2;
				}

				spawnObject(launchX, launchY, 1, nextType, heading2, true);
				chooseNextType();
				// Place a pickup on a free spawn point
				if (elapsed - lastPickupTime > 25) {
					// Taking % before Math.abs keeps the index in 0..length-1. Math.abs of a raw
					// nextInt stays negative for Integer.MIN_VALUE.
					int di = Math.abs(random.nextInt() % spawnPoints.length);
					for (int l = 0; l < spawnPoints.length; l++) {
						if (isOccupied(-1, spawnPoints[di][0], spawnPoints[di][1]) == false) {
							int w1 = Math.abs(random.nextInt() % 5);
							spawnPickup(w1, spawnPoints[di][0],
									spawnPoints[di][1]);
							break;
						} else {
							// The step grows with l and the first step adds 0, so probes can
							// repeat. With 5 cells starting at 0 they visit 0, 0, 1, 3, 1. If
							// every probe is occupied no pickup is placed.
							di = (di + l) % spawnPoints.length;
						}
					}
				}
			} else {
				endReason = 18;
				gameOver = true;
			}
		} else {
			for (int l = 0; l < 64; l++) {
				// Restores fields 0 to 4 from the saved copy and clears [5], then puts the current
				// body's saved path back.
				bodies[l][0] = savedBodies[l][0];
				bodies[l][1] = savedBodies[l][1];
				bodies[l][2] = savedBodies[l][2];
				bodies[l][5] = 0;
				bodies[l][3] = savedBodies[l][3];
				bodies[l][4] = savedBodies[l][4];
				resetAnimation(l);
				if (l == currentIndex)
					cellData[currentIndex] = savedSequence;
			}
			undoShot = false;
			gameMode = 0;
		}

	}

	private void drawMessage(int type) {
		boolean released = state.flashing[8];
		canvas.queueImage(canvas.cameraX + 88,
				canvas.cameraY + 35, 2, 0, 17);
		canvas.queueImage(canvas.cameraX + 88,
				canvas.cameraY + 35 + canvas.images[2].getHeight(),
				2, 0, 17);

		int color = 0;
		int pic = 0;
		int pic2 = 0;
		int shift = 5;
		switch (type) {
		case 9:
			pic2 = 1;
			break;
		case 10:
			pic2 = 1;
			shift = 7;
			break;
		case 11:
			pic2 = 4;
			break;
		case 12:
			pic2 = 2;
			break;
		case 13:
			pic2 = 1;
			shift = 0;
			break;
		case 15:
			pic = 0;
			color = 1;
			break;
		case 16:
			pic = 3;
			color = 1;
			break;
		case 17:
			pic = 4;
			color = 1;
			break;
		}
		if (type != 18 && type != 20) {
			// >> binds after -, so the whole difference is halved: 3 items give (195 - 15 * 4) >>
			// 1 = 67. At most 6 rows are counted.
			int h = 195 - 15 * (messageLines.length <= 5 ? messageLines.length + 1
							: 6) >> 1;
			if (type == 13) {
				canvas.queuePrimitive(255, 128, 128, 128, 0);
			} else {
				canvas.queuePrimitive(255, 0, 0, 0, 0);
			}
			canvas.queuePrimitive(canvas.cameraX + 88 - 20, h - 18, 40, 28, 7);
			canvas.queuePrimitive(255, 255, 255, 255, 0);
			canvas.queuePrimitive(canvas.cameraX + 88 - 20, h - 18, 40, 28, 6);

			if (type == 14) {
				canvas.queueSprite(canvas.cameraX + 88 + 2, h - 4, 81, 0, 0);
			} else if (color != 0) {
				drawFrame(canvas.cameraX + 88, h - 4, pic);
			} else {
				drawIcon(canvas.cameraX + 88, h - 2, shift, pic2);
			}

			drawMenu(messageLines, 5, canvas.cameraX + 88, h + 15, 1);
		} else {
			int len = messageLines.length <= 5 ? messageLines.length : 5;
			drawMenu(messageLines, 5, canvas.cameraX + 88, 195 - 15 * len >> 1,
					1);
		}
		if (released == true) // If the key is released
		{
			if (GameCanvas2.lastKeyCode != 53) { // not the '5' key
				messageOpen = false;
				clearKeys();
			}
		}
	}

	private void drawHud() {
		canvas.queueImage(canvas.cameraX + 88,
				canvas.cameraY + 220 - canvas.images[8].getHeight(),
				8, 0, 17);

		int mm = iconIndex[nextType];
		canvas.queueSprite(canvas.cameraX + 88,
				canvas.cameraY + 200 - (1) + (3), 5 + mm, 0, 0);

		if (frameTick % 16 < 8) {
			canvas.queueImage(canvas.cameraX + 88,
					canvas.cameraY + 184, 9, 0, 17);
			if (endReason == 23 && !messageOpen) {
				canvas.queueSprite(canvas.cameraX + 6, canvas.cameraY + 220 - 8, 2, 0, 0);
			}
		}
		if (endReason == 12) {
			canvas.queueSprite(canvas.cameraX + 176 - 14, canvas.cameraY + 220 - 8, 2, 0, 0);
		}
		drawString("" + roundScore, canvas.cameraX + 33,
				canvas.cameraY + 184 - (1) + (3),
				(dirY > 0
						&& frameTick % 8 < 4 ? 1
						: 0), 17, 0);// 13

		// These timers count down once per HUD draw, so their values are in frames.
		if (dirY > 0)
			dirY--;
		if (bonusTimer > 0)
			bonusTimer--;
		// Display the time left
		if (timeLeft <= 0) {
			drawString("0", canvas.cameraX + 143,
					canvas.cameraY + 184 - (1) + (3), 0, 17, 0);// 13
		} else if (timeLeft >= 10 && bonusTimer <= 0
				|| frameTick % 8 >= 4) {
			// && binds before ||, so the count is drawn plainly from 10 up once bonusTimer has run
			// out, and in the second half of every 8-frame cycle. Otherwise it is highlighted,
			// with a box behind it below 10.
			drawString("" + timeLeft, canvas.cameraX + 143,
					canvas.cameraY + 184 - (1) + (3), 0, 17, 0);// 13

		} else {
			if (timeLeft < 10) {
				canvas.queuePrimitive(255, 255, 255, 255, 0);
				canvas.queuePrimitive(canvas.cameraX + 143 - 15, canvas.cameraY + 184, 30, 13, 4);
			}
			drawString("" + timeLeft, canvas.cameraX + 143,
					canvas.cameraY + 184 - (1) + (3), 1, 17, 0);// 13

		}

	}

	private void chooseNextType() {
		int si2 = -1;
		// Loops until it finds a live, non-pickup body with a nonzero type. It never returns if
		// no such body exists or every candidate is turned back, for example when only type 7
		// bodies remain.
		while (si2 == -1) {
			// These two draws are discarded but still advance the shared generator; removing them
			// changes every later value taken from random.
			Math.abs(random.nextInt() % 64);
			Math.abs(random.nextInt() % 64);
			si2 = Math.abs(random.nextInt() % 64);
			// Choose a random body, its type is the next type
			if (bodies[si2][0] != 0
					&& bodies[si2][7] != 8
					&& bodies[si2][6] != 0) {
				// If it is the same type as the current one,
				// check whether others exist
				if (nextType == bodies[si2][6]) {
					for (int l1 = 0; l1 < 64; l1++) {
						if (bodies[l1][0] != 0
								&& bodies[l1][7] != 8
								&& bodies[l1][6] != 0
								&& bodies[l1][6] != nextType) {
							si2 = -1;
							break;
						}
					}
					if (si2 != -1)
						nextType = bodies[si2][6];
				} else {
					nextType = bodies[si2][6];
					int has_special_attack = Math.abs(random.nextInt() % 15);
					if (nextType == 7)
						si2 = -1;
					else if (nextType == 3)
						nextType = 2;
					else if (nextType == 5)
						nextType = 1;
					else if (nextType == 6)
						nextType = 4;
					else if (has_special_attack == 7) // 1 / 15 chance
					{
						nextType = 7;
					} else if (has_special_attack == 8) {
						if (nextType <= 2 || nextType == 4) {
							// 1 / 15 chance of
							// combining with the current body's type
							if (bodies[currentIndex][6] <= 2
									|| bodies[currentIndex][6] == 4) {
								// Combined types are bit unions of 1, 2 and 4: 1|2 = 3, 1|4 = 5,
								// 2|4 = 6. That is why types 3, 5 and 6 picked from a body are
								// reduced to one component above.
								nextType = nextType
										| bodies[currentIndex][6];
							}
						}
					}
				}
			} else
				si2 = -1;
		}
	}

	private boolean isOccupied(int j, int onedM, int ap) {
		// j: the body to test, or -1 for a free position
		int w2 = 1536;
		int radius = 1536;
		if (j == -1) {
			w2 = 1792;
		} else if (bodies[j][7] == 2) {
			w2 = 1792;
		}
		// Check whether there is collision or not
		for (int u = 0; u < 64; u++) {
			// A free-position test (j == -1) also counts pickups; a body test ignores
			// them.
			if (u != j && bodies[u][0] != 0
					&& (j == -1 || bodies[u][7] != 8)) {
				radius = 1536;
				if (bodies[u][7] == 2)
					radius = 1792;
				int tj = bodies[u][1];
				int tw = bodies[u][2];
				// deltaX and deltaY are long so the squares of 8.8 distances cannot overflow int;
				// the square root brings the sum back to 8.8.
				deltaX = (onedM - tj);
				deltaY = (ap - tw);
				deltaX = deltaX * deltaX;
				deltaY = deltaY * deltaY;
				long size1 = sqrt(deltaX + deltaY);
				// Bodies overlap when the center distance is below radius + w2. Example: 12.5
				// pixels apart (3200) against 1792 + 1536 = 3328 is a collision.
				size1 -= radius + w2;
				if (size1 < 0) {
					// colliding
					return true;
				}
			}
		}

		return false;
	}

	public final void computeAimGhost() {
		// Any exception ends the computation silently, leaving hitKind, arcAngle and bestDistance
		// as far as they were set.
		try {
			// Find the closest collision position
			int nX = 0;
			int nY = 0;
			// 56320 is 220 pixels in 8.8 fixed point, the farthest hit considered. hitKind then
			// records what was hit first: -1 nothing, 0 a body, 1 a wall.
			bestDistance = 56320;
			hitKind = -1;
			int selected_id = -1;// Id of the body or wall hit first
			int kmx = 0;
			int kmy = 0;
			int kmx2 = 0;
			int kmy2 = 0;
			int modpx = 0;
			int modpy = 0;
			int modpx2 = 0;
			int modpy2 = 0;
			// Calculate the collision with the bodies
			for (int i = 0; i < 64; i++) {
				int tj = bodies[i][1];
				int tw = bodies[i][2];
				int st = bodies[i][7];
				if (bodies[i][0] != 0
						&& bodies[i][7] != 8
						&& i != currentIndex) {
					bodyRadius = 1536;
					if (st == 2)
					{
						bodyRadius = 1792;
					}
					int dgr = (heading2 + 90) % 360;

					// cos and sin are scaled by 10000, so this is a bodyRadius-long offset
					// perpendicular to the heading, in 8.8 fixed point.
					int xl = cos(dgr) * bodyRadius / 10000;
					int yl = sin(dgr) * bodyRadius / 10000;
					kmx = tj + xl;
					kmy = tw + yl;
					kmx2 = tj - xl;
					kmy2 = tw - yl;
					// Reach of the shot in the aiming direction
					int reachX = (cos(heading2)
							* ((guideLength << 8) + bodyRadius) / 10000);
					int reachY = (sin(heading2)
							* ((guideLength << 8) + bodyRadius) / 10000);
					dgr = (heading2 + 90) % 360;
					int gdr2 = heading2 - 90;
					if (gdr2 < 0)
						gdr2 += 360;
					int xl2 = cos(dgr) * bodyRadius / 10000;
					int yl2 = sin(dgr) * bodyRadius / 10000;
					// Tests the shot edge at heading + 90 first and, only if it misses, the edge
					// at heading - 90.
					for (int u = 0; u < 2; u++) {
						modpx = bodies[currentIndex][1]
								+ (xl2);
						modpy = bodies[currentIndex][2]
								+ (yl2);
						modpx2 = bodies[currentIndex][1]
								+ (xl2 + reachX);
						modpy2 = bodies[currentIndex][2]
								+ (yl2 + reachY);
						if (checkIntersection(kmx, kmy, kmx2, kmy2, modpx,
								modpy, modpx2, modpy2)) {
							// Check the distance
							deltaX = hitPoint[0]
									- bodies[currentIndex][1] - xl2 >> 8;
							deltaY = hitPoint[1]
									- bodies[currentIndex][2] - yl2 >> 8;
							deltaX = deltaX * deltaX;
							deltaY = deltaY * deltaY;
							int distance = sqrt(deltaX + deltaY) << 8;
							// On an exact tie the body whose center is nearer the shooter wins.
							if (distance == bestDistance) {
								deltaX = bodies[selected_id][1] - bodies[currentIndex][1] >> 8;
								deltaY = bodies[selected_id][2] - bodies[currentIndex][2] >> 8;
								deltaX = deltaX * deltaX;
								deltaY = deltaY * deltaY;
								int best_distance = sqrt(deltaX + deltaY) << 8;

								deltaX = bodies[i][1] - bodies[currentIndex][1] >> 8;
								deltaY = bodies[i][2] - bodies[currentIndex][2] >> 8;
								deltaX = deltaX * deltaX;
								deltaY = deltaY * deltaY;

								if (best_distance > sqrt(deltaX + deltaY) << 8)
									selected_id = i;
								break;
							}
							if (distance < bestDistance) {
								nX = (int) hitPoint[0] - xl2;
								nY = (int) hitPoint[1] - yl2;
								bestDistance = distance;
								hitKind = 0;
								selected_id = i;
							}
							break;
						} else {
							// Consider the second side
							xl2 = cos(gdr2) * bodyRadius / 10000;
							yl2 = sin(gdr2) * bodyRadius / 10000;
						}
					}
				}
			}
			// Calculate the collision with the walls of the map
			int stepX = cos(heading2) * (guideLength << 8) / 10000;
			int stepY = sin(heading2) * (guideLength << 8) / 10000;

			for (int u = 0; u < walls.length; u++) {
				kmx = walls[u][0];
				kmy = walls[u][1];
				kmx2 = walls[u][2];
				kmy2 = walls[u][3];
				int ge = walls[u][4];
				if (ge == 0)
					ge = 360;
				// Maps a wall angle of 45..360 to a row 0..7 of angleRanges; 0 counts as 360 and
				// lands on row 7. Example: 90 gives row 1, which accepts headings 0..89 or
				// 270..360.
				ge = ge / 45 - 1;
				// Rows 3 to 7 have -1 as their second range, which no heading in 0..359 meets, so
				// only their first range applies.
				if ((heading2 <= angleRanges[ge][0] && heading2 >= angleRanges[ge][1])
						|| (heading2 <= angleRanges[ge][2] && heading2 >= angleRanges[ge][3])) {
					int dgr = 0;
					int dgr_mod = 0;

					if (heading2 <= moveTable[ge][0]
							&& heading2 >= moveTable[ge][1]
							|| (heading2 <= moveTable[ge][2] && heading2 >= moveTable[ge][3])) {
						dgr_mod = -90;
						dgr = heading2 + dgr_mod;
					} else {
						dgr_mod = 90;
						dgr = heading2 + dgr_mod;
					}

					// Try both sides of the shot, then its center line
					int st = 0;
					// Passes 0 and 1 test the two edges of the shot, bodyRadius to either side of
					// the heading; pass 2 tests the center line. The first pass that hits ends the
					// loop.
					while ((st < 3)) {
						if (dgr < 0)
							dgr += 360;
						int xl;
						int yl;
						if (st == 2) {
							xl = 0;
							yl = 0;
						} else {
							xl = cos(dgr) * bodyRadius
									/ 10000;
							yl = sin(dgr) * bodyRadius
									/ 10000;
						}
						if (!checkIntersection(
								kmx,
								kmy,
								kmx2,
								kmy2,
								bodies[currentIndex][1] + xl,
								bodies[currentIndex][2]
										+ yl,
								bodies[currentIndex][1] + stepX
										+ xl,
								bodies[currentIndex][2]
										+ stepY + yl)) {

							if (dgr_mod == -90) {
								dgr = heading2 + 90;
							} else {
								dgr = heading2 - 90;
							}
							st++;
							continue;
						}
						// Check the distance
						deltaX = hitPoint[0] - bodies[currentIndex][1] - xl >> 8;
						deltaY = hitPoint[1] - bodies[currentIndex][2] - yl >> 8;
						deltaX = deltaX * deltaX;
						deltaY = deltaY * deltaY;

						int distance = sqrt(deltaX + deltaY) << 8;
						if (distance < bestDistance) {
							// This side has a closer collision point

							nX = (int) (hitPoint[0] - xl);
							nY = (int) (hitPoint[1] - yl);
							bestDistance = distance;
							hitKind = 1;
							selected_id = u;
						}
						break;
					}

					modpx = bodies[currentIndex][1];
					modpy = bodies[currentIndex][2];
					modpx2 = bodies[currentIndex][1] + stepX;
					modpy2 = bodies[currentIndex][2] + stepY;
				}

			}
			// Display the shot's path according to the collision
			if (hitKind == 1) {
				// Reflect the shot on the wall
				int dgr = (walls[selected_id][4] + 90) % 360;
				// Mirrors the heading about the wall normal. Example: wall angle 0 gives normal
				// 90, and heading 45 gives (270 + 45) % 360 = 315.
				int snap = ((dgr + 180) % 360 + (dgr - heading2)) % 360;
				if (snap < 0)
					snap += 360;

				arcAngle = snap;
				kmx = nX;
				kmy = nY;
			} else if (hitKind == 0) {
				// Step back from the hit point
				int backX = cos(heading2) * 3072 / 10000;
				int backY = sin(heading2) * 3072 / 10000;
				nX -= backX;
				nY -= backY;
				deltaX = nX - bodies[selected_id][1];
				deltaY = nY - bodies[selected_id][2];
				int xl = 0;
				int yl = 0;
				int bullet_xl = cos(heading2)
						* maxDistance / 10000;
				int bullet_yl = sin(heading2)
						* maxDistance / 10000;
				int col1 = sqrt(deltaX * deltaX + deltaY * deltaY);
				long ax = (deltaX << 8) / col1;
				long ay = (deltaY << 8) / col1;
				long distance2 = bullet_xl * ax + bullet_yl * ay >> 8;
				long distance1 = xl * ax + yl * ay >> 8;
				long distance3 = bullet_xl * ay - bullet_yl * ax >> 8;
				long distance4 = xl * ay - yl * ax >> 8;
				long rr = bodyRadius * bodyRadius;
				long sum = rr * distance2 + rr * distance1;
				long diff = distance1 - distance2;
				long d = (sum + rr * diff) / (rr << 1);
				long e = (sum - rr * diff) / (rr << 1);

				long xl2 = d * ax + distance3 * ay >> 8;
				long yl2 = d * ay - distance3 * ax >> 8;
				if (bodies[selected_id][1] == 4) {
					xl2 = 256L;
					yl2 = 0L;
				}
				int arc = angleOf(xl2, yl2);
				if (heading2 == 90 && arc == 90)
					arc = 270;
				arcAngle = arc;
				kmx = nX;
				kmy = nY;
			}

			if (hitKind == -1) {
				animateTrail(0, 0, 0, 0, modpx, modpy, modpx2, modpy2, selected_id);
			} else {
				animateTrail(kmx, kmy, kmx2, kmy2, modpx, modpy, nX, nY,
						selected_id);
			}
		} catch (Exception e) {
		}
	}
}
