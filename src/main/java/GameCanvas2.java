/*
 * Runs a full-screen MIDP canvas through its startup pages (disclaimer, error, loading bar, intro
 * animation) and then hands each frame to a game object. One thread loops at a fixed frame delay.
 * It does the loading work while page is 2, or calls game.run2 once loaded, and forces a
 * synchronous repaint on every pass. paint dispatches on the static page value to one painter per
 * page. The left soft key on the disclaimer starts a second thread on this same Runnable. run
 * tells the two threads apart by comparing against connectThread and sends that one to
 * connectToServer, which sets page to 2 or 102.
 */
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas2 extends Canvas implements Runnable {

	public static long frameDelay = 35L;
	/**
	 * Selects the screen: 101 disclaimer, 102 error, 2 loading, 1 intro; once loaded is true, any
	 * value but 103 goes to the game.
	 */
	private static int page;
	/**
	 * Counts loading steps up to 235, then is reset and reused by paintIntro as its frame counter.
	 */
	public static int loadCount;
	public static int screenWidth;
	public static int screenHeight;
	private short introX = 0;
	/**
	 * The frame loop runs while this is 0; paint draws nothing when it is 1.
	 */
	public static int running = 0;
	public static Thread mainThread;
	public static GameMidlet midlet;
	private GameCanvas game;
	private SpriteRenderer renderer;
	private Image igImage;
	private Image arrowsImage;
	private Image beatThisImage;
	private Image brightMarbles;
	private Image closeEyes;
	private Image darkMarbles;
	private Image eyeBall;
	private Image openEyes;
	public boolean[] keyStates;

	public boolean loaded;
	public int counter;
	public static int arrowX1;
	public static boolean isPaused = false;
	public int scrollOffset = 0;
	public String disclaimerText = "";
	public boolean retryPending = false;
	public int retryCount = 0;

	public HttpConnection connection;
	public long lastUpdate = 0L;
	public int stepCount = 0;
	public int verticalOffset = -10;
	public boolean connecting = false;
	public Thread connectThread;
	/**
	 * Guards paint against re-entry; it is cleared for the duration of one paint call.
	 */
	public boolean canPaint = true;
	private int marbleCount = 0;
	public static int arrowX2;
	public static int arrowX3;

	public static int lastKeyCode;

	public GameCanvas2(final GameMidlet midlet) {
		this.setFullScreenMode(true);
		// Masking with 0xFFFFFFF8 rounds the width down to a multiple of 8, e.g. 180 becomes 176;
		// the height is fixed at 220 whatever the device reports.
		GameCanvas2.screenWidth = (this.getWidth() & 0xFFFFFFF8);
		GameCanvas2.screenHeight = 220;
		GameCanvas2.midlet = midlet;
		mainThread = new Thread(this);
		// Index 13 holds the left soft key and 14 the right; setKeyState maps the other keys into
		// 0 to 8.
		this.keyStates = new boolean[15];
		this.counter = 0;
		// All images load in one try, so a failure leaves that image and every later one null.
		try {
			this.igImage = Image.createImage("/ig.png");
			this.arrowsImage = Image.createImage("/arrows.png");
			this.beatThisImage = Image.createImage("/beatthis.png");
			this.brightMarbles = Image.createImage("/BrightMarbles.png");
			this.closeEyes = Image.createImage("/CloseEyes.png");
			this.darkMarbles = Image.createImage("/DarkMarbles.png");
			this.eyeBall = Image.createImage("/Eyeboll.png");
			this.openEyes = Image.createImage("/OpenEyes.png");
		} catch (Exception ex) {}
		GameCanvas2.page = 101;
		mainThread.start();
	}

	public void run() {
		// Both the frame thread and connectThread enter here.
		if (Thread.currentThread() == connectThread) {
			log("Here current therad started ");
			connectToServer();
		} else {
			long startTime = System.currentTimeMillis();
			while (GameCanvas2.running == 0) {
				final long frameStart = System.currentTimeMillis();
				if (loaded && GameCanvas2.page != 103) {
					game.run2();
					if (game.exitCode == 1) {
						midlet.exitApp();
						return;
					}
				} else if (GameCanvas2.page == 2) {
					GameCanvas2.loadCount++;
					repaintNow();
					renderer = new SpriteRenderer();
					GameCanvas2.loadCount++;
					repaintNow();
					game = new GameCanvas(this, renderer);
					GameCanvas2.loadCount++;
					repaintNow();
					game.initialize();
					System.out.println("**********NOTE **********\n ASSIGN THIS VALUE TO  \"TOTAL_LOAD_COUNT\" " + GameCanvas2.loadCount);
					System.out.println("current TOTAL_LOAD_COUNT value is " + "235");
					System.out.println("*************************");
					try {
						// Pads loadCount up to 235 with 3 ms sleeps so the bar always finishes,
						// whatever count initialization reached.
						while (GameCanvas2.loadCount < 235) {
							GameCanvas2.loadCount++;
							repaintNow();
							Thread.sleep(3L);
						}
					} catch (Exception ex2) {}
					// Draws one full-bar frame, then zeroes loadCount because paintIntro counts
					// from 0 on page 1.
					GameCanvas2.loadCount = 235;
					repaintNow();
					GameCanvas2.loadCount = 0;
					GameCanvas2.page = 1;
					GameCanvas.selectedIndex = 0;
					GameCanvas2.loadCount = 0;
				}
				// Busy-waits with yield until frameDelay (35 ms) has passed since frameStart; a
				// frame that takes longer is followed at once by the next.
				repaintNow();
				while (System.currentTimeMillis() - frameStart < GameCanvas2.frameDelay) Thread.yield();
			}
		}
	}

	/**
	 * While a connection is in progress nothing is done. Otherwise sound stops unless endReason is
	 * 13, and endReason 12 becomes 1 with the midlet flagged as interrupted. game is null before
	 * loading, so the call throws and the catch only prints it.
	 */
	public void hideNotify() {
		if (!connecting) {
			try {
				if (GameCanvas.endReason != 13) game.stopSound();
				if (GameCanvas.endReason == 12) {
					GameCanvas.endReason = 1;
					GameCanvas2.midlet.interrupted = true;
				}
			} catch (Exception ex) {
				System.out.println("Hide " + ex);
			}
		}
	}

	public void showNotify() {
	}

	// Splits text into lines at spaces and '^' (forced break); a leading '#' on a line is stripped.
	public void drawWrappedText(final Graphics graphics, final String s, final int maxWidth, final int visibleLines, final int y, final int flags) {
		final Font defaultFont = Font.getDefaultFont();
		try {
			int marginX = 5;
			int marginY = 5;
			byte lastLine = -1;
			final char[] charArray = s.toCharArray();
			final short length = (short)s.length();
			final int[] lineEnds = new int[defaultFont.stringWidth(s) / maxWidth + 30];
			final short[] lineWidths = new short[lineEnds.length - 1];
			lineEnds[0] = -1;
			int wordWidth = 0;
			for (int i = 0; i < length; ++i) {
				char upperCase = Character.toUpperCase(charArray[i]);
				if (upperCase == '@') upperCase = '#';
				if (upperCase == '<') upperCase = '[';
				if (upperCase == '>') upperCase = '\\';
				final int charWidth = defaultFont.charWidth(upperCase);
				if (charArray[i] != ' ' && charArray[i] != '^') wordWidth += charWidth + 1;
				if (i == length - 1 || charArray[i] == ' ' || charArray[i] == '^') {
					if (lastLine == -1 || lineWidths[lastLine] + wordWidth + 8 > maxWidth) ++lastLine;
					else lineWidths[lastLine] += charWidth;
					lineWidths[lastLine] += (short)wordWidth;
					// At the last char the end is i+1 so that char is included; elsewhere it is i,
					// which leaves the separator out of the substring.
					lineEnds[lastLine + 1] = ((i == length - 1) ? (i + 1) : i);
					wordWidth = 0;
					// After a forced break lastLine points at a fresh empty line, so the next word
					// fits there without another increment.
					if (charArray[i] == '^') {
						charArray[i] = ' ';
						++lastLine;
					}
				}
			}
			Object o = null;
			StringBuffer sb = new StringBuffer(0);
			int lineIndex = 0;
			int anchor = 17;
			// Draws visibleLines+1 rows from scrollOffset, skipping indexes outside 0..lastLine.
			for (int j = this.scrollOffset; j <= this.scrollOffset + visibleLines; ++j) {
				if (j < lastLine + 1 && j > -1) {
					sb.setLength(0);
					// Takes the text between the previous line's separator and this line's end,
					// from the original string s.
					sb.insert(0, s.substring(lineEnds[j] + 1, lineEnds[j + 1]));
					int indent;
					if (sb.length() > 0) {
						if (sb.charAt(0) == '#') {
							sb = sb.deleteCharAt(0);
							indent = 3;
						} else {
							indent = 0;
						}
					}
					graphics.setColor(16777215);
					// Centred white text (anchor 17 is HCENTER|TOP), 10 px per line. The row uses
					// the absolute index j, so with scrollOffset 2 the first drawn line sits at
					// y+24.
					graphics.drawString(sb.toString(), getWidth() >> 1, y + (j - 0) * 10 + 4, anchor);
				}
			}
		} catch (Exception ex) {
			System.out.println("error in auto text " + ex);
		}
	}



	public void paintDisclaimer(final Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		// The text is read from the application property only while empty, then kept across
		// frames.
		if (disclaimerText == null || disclaimerText.equals("")) {
			disclaimerText = midlet.getAppProperty("IA-X-disclaimerText");
		}
		drawWrappedText(graphics, disclaimerText, screenWidth, 10, 15, 0);
		graphics.drawString("ok", 5, getHeight() - 30, 20);
		graphics.drawString("exit", getWidth() - 30, getHeight() - 30, 20);
		// Keys are ignored while connecting so held keys cannot start a second connection thread.
		// Each handled key is cleared so it fires once.
		if (!connecting) {
			final boolean b = keyStates[13];
			if (b) {
				log("left key");
				log("Go to httpconnection");
				startConnection();
				keyStates[13] = false;
				log(new StringBuffer().append("PAGE after::").append(page).toString());
			} else if (keyStates[14]) {
				log("Right key");
				keyStates[14] = false;
				GameCanvas2.page = 102;
			}
		}
	}

	public void paintError(final Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);

		// The error text is re-read from the application property on every frame.
		disclaimerText = midlet.getAppProperty("IA-X-errorInDisclaimerNotice");
		drawWrappedText(graphics, disclaimerText, GameCanvas2.screenWidth, 10, 15, 0);
		graphics.drawString("exit", getWidth() - 30, getHeight() - 30, 20);
		if (keyStates[14]) {
			log("Exit dost");
			GameCanvas2.midlet.exitApp();
			keyStates[14] = false;
		}
	}


	public void connectToServer() {
		try {
			connection = null;
			log(new StringBuffer().append("Here for connectioin ::").append(midlet.getAppProperty("IA-X-firstURL")).toString());

			// A 200 response moves to the loading page, any other response to the error page. An
			// exception leaves page at 101, so the disclaimer reappears and can be accepted again.
			connection = (HttpConnection) Connector.open(midlet.getAppProperty("IA-X-firstURL"));
			if (connection == null) GameCanvas2.page = 102;
			else if (connection != null) {

				if (connection.getResponseCode() == 200) GameCanvas2.page = 2;
				else GameCanvas2.page = 102;
			}
		} catch (Exception ex) {} finally {
			if (GameCanvas2.page == 2)
				log("Connection finalyy method");
			// Clearing connecting here re-enables disclaimer keys and hideNotify on every outcome.
			connecting = false;
		}
	}

	public void startConnection() {

		// Set before the thread starts so paintDisclaimer stops reading keys on the very next
		// frame.
		connecting = true;
		connectThread = new Thread(this);
		connectThread.start();
	}

	public void log(final String s) {
		System.out.println(new StringBuffer().append("").append(s).toString());
	}

	public synchronized void paint(final Graphics graphics) {
		// synchronized keeps the frame thread's paint calls from overlapping, and canPaint skips
		// any call that re-enters while one is running.
		if (GameCanvas2.running == 1) return;
		if (canPaint == false) return;
		canPaint = false;
		if (loaded && GameCanvas2.page != 103) {
			final int top = 0;
			graphics.clipRect(0, top, screenWidth, screenHeight);
			renderer.render(graphics, 0, 0);
		} else if (GameCanvas2.page == 1) {
			paintIntro(graphics);
		} else if (GameCanvas2.page == 2) {
			paintLoading(graphics);
		} else if (GameCanvas2.page == 102) {
			paintError(graphics);
		} else if (GameCanvas2.page == 101) {
			paintDisclaimer(graphics);
		}
		canPaint = true;
	}

	public void repaintNow() {
		// serviceRepaints blocks until paint finishes, so each loading step is on screen before
		// run continues.
		repaint();
		serviceRepaints();
	}

	private void paintLoading(final Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		final int width = 2 * brightMarbles.getWidth();
		// The bar is two marble images wide (W), in six slots of W/6. Example: loadCount 100 gives
		// percent 42, progressWidth 100*W/235 and marbleCount 2.
		final int percent = loadCount * 100 / 235;
		final int progressWidth = loadCount * width / 235;
		final int startX = (screenWidth - 2 * brightMarbles.getWidth()) / 2;
		final int slotWidth = 2 * brightMarbles.getWidth() / 6;
		final int eyeFrameWidth = closeEyes.getWidth() / 3;
		marbleCount = percent / 16;
		graphics.setColor(16711680);
		final int rowY = screenHeight >> 1;
		// Bright marbles are drawn only right of the lit slots, and dark marbles only right of
		// progressWidth, so the part not yet reached stays dark.
		graphics.setClip(startX + marbleCount * slotWidth, rowY, 2 * darkMarbles.getWidth() - marbleCount * slotWidth, brightMarbles.getHeight());
		graphics.drawImage(brightMarbles, startX, rowY, 20);
		graphics.drawImage(brightMarbles, startX + brightMarbles.getWidth(), rowY, 20);
		graphics.setColor(16711680);
		graphics.setClip(startX + progressWidth, rowY, 2 * darkMarbles.getWidth(), darkMarbles.getHeight());
		graphics.drawImage(darkMarbles, startX, rowY, 20);
		graphics.drawImage(darkMarbles, startX + darkMarbles.getWidth(), rowY, 20);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		// Needs percent at least 16, i.e. loadCount at least 38, so game exists whenever randomInt
		// is called here.
		for (int i = 0; i < marbleCount; ++i) {
			final int offsetX = i * slotWidth;
			final int marbleY = rowY + 0;
			int eyeBallX = startX + offsetX + slotWidth / 2;
			int eyeBallY = rowY + 0;
			// The eyeball shifts 2 px right except on the newest marble while percent mod 16 is 1
			// to 3.
			if (percent % 16 < 1 || percent % 16 >= 4 || i != marbleCount - 1) eyeBallX += 2;

			graphics.setClip(startX + offsetX, marbleY, slotWidth, brightMarbles.getHeight());
			graphics.drawImage(brightMarbles, startX, marbleY, 20);
			graphics.drawImage(brightMarbles, startX + brightMarbles.getWidth(), marbleY, 20);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			// Eyes close on the newest marble while percent mod 16 is 4 or 5, or on any marble
			// when game.randomInt(40) returns 1.
			if ((percent % 16 >= 4 && percent % 16 < 6 && i == marbleCount - 1) || (i < marbleCount && (game.randomInt(40) == 1))) {
				int clipX = startX + offsetX + (slotWidth - eyeFrameWidth) / 2;
				int clipY = marbleY - 2;
				// closeEyes holds three frames side by side; shifting left by i%3 frame widths
				// shows frame i%3 through the clip.
				final int frameX = clipX - i % 3 * eyeFrameWidth;
				final int frameY = clipY;
				graphics.setClip(clipX, clipY, eyeFrameWidth, closeEyes.getHeight());
				graphics.drawImage(closeEyes, frameX, frameY, 20);
				graphics.setClip(0, 0, screenWidth, screenHeight);
			} else {
				graphics.drawImage(openEyes, startX + offsetX + slotWidth / 2, marbleY + 0, 3);
				graphics.drawImage(eyeBall, eyeBallX, eyeBallY + 3, 3);
			}
		}
	}

	private void paintIntro(final Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.drawImage(igImage, screenWidth / 2, screenHeight / 2, 3);
		// Later parts appear as loadCount passes 3, 9 and 14, and the switch below sets their x
		// positions frame by frame.
		if (loadCount >= 0) {
			graphics.setClip(introX, 163, 55, 11);
			graphics.drawImage(beatThisImage, introX, 163, 20);
			graphics.setClip(0, 0, getWidth(), getHeight());
		}
		if (loadCount > 3) {
			graphics.setClip(arrowX1, 177, 34, 15);
			graphics.drawImage(arrowsImage, arrowX1, 177, 20);
			graphics.setClip(0, 0, getWidth(), getHeight());
		}
		if (loadCount > 9) {
			graphics.setClip(arrowX2, 163, 55, 11);
			graphics.drawImage(beatThisImage, arrowX2 - 55, 163, 20);
			graphics.setClip(0, 0, getWidth(), getHeight());
		}
		if (loadCount > 14) {
			graphics.setClip(arrowX3, 177, 34, 15);
			graphics.drawImage(arrowsImage, arrowX3 - 33, 177, 20);
			graphics.setClip(0, 0, getWidth(), getHeight());
		}
		switch (loadCount) {
		case 0:
			introX = 0;
			break;
		case 1:
			introX = 16;
			break;
		case 2:
			introX = 32;
			break;
		case 3:
			arrowX1 = 0;
			break;
		case 4:
			arrowX1 = 23;
			break;
		case 5:
			arrowX1 = 63;
			break;
		case 6:
			arrowX1 = 103;
			break;
		case 7:
			arrowX1 = 123;
			break;
		case 8:
			arrowX2 = 148;
			break;
		case 9:
			arrowX2 = 128;
			break;
		case 10:
			arrowX2 = 108;
			break;
		case 11:
			arrowX2 = 98;
			break;
		case 12:
			arrowX2 = 88;
			break;
		case 13:
			arrowX2 = 98;
			break;
		case 14:
			arrowX3 = 0;
			break;
		case 15:
			arrowX3 = 19;
			break;
		case 16:
			arrowX3 = 49;
			break;
		case 17:
			arrowX3 = 99;
			break;
		case 18:
		case 20:
			arrowX3 = 119;
			break;
		case 19:
			arrowX3 = 122;
			break;
		default:
			break;
		}
		try {
			// Post-increment compares the old value, so the handover happens when it was 51.
			// Releasing the images lets them be collected, and loaded switches run and paint over
			// to the game.
			if (loadCount++ > 50) {
				arrowsImage = null;
				beatThisImage = null;
				igImage = null;
				brightMarbles = null;
				closeEyes = null;
				darkMarbles = null;
				eyeBall = null;
				openEyes = null;
				System.gc();
				Thread.sleep(25L);
				GameCanvas.selectedIndex = 0;
				loaded = true;
			}
		} catch (Exception ex) {}
	}

	public void keyPressed(final int keyCode) {
		lastKeyCode = keyCode;
		if (loaded) {
			// Once loaded, digit keys ('0' to '9', codes 48 to 57) are ignored unless endReason is
			// 12 or 23. Before loading completes only pages 101 to 103 record keys.
			if (keyCode >= 48 && keyCode <= 57 && GameCanvas.endReason != 12 && GameCanvas.endReason != 23) return;
			setKeyState(keyCode, true);
		} else if (GameCanvas2.page == 101 || GameCanvas2.page == 102 || GameCanvas2.page == 103) setKeyState(keyCode, true);
	}

	public void keyRepeated(final int keyCode) {
		lastKeyCode = keyCode;
		// A repeat is handled exactly like a fresh press.
		keyPressed(keyCode);
	}

	public void keyReleased(final int keyCode) {
		lastKeyCode = 0;
		setKeyState(keyCode, false);
		if (GameCanvas2.page != 101 && GameCanvas2.page != 102 && GameCanvas2.page != 103) {
			lastKeyCode = 0;
			setKeyState(keyCode, false);
		}
	}

	private void setKeyState(final int keyCode, final boolean pressed) {
		// Codes -6 and -7 set the soft-key slots 13 and 14.
		if (keyCode == -6) {
			keyStates[13] = pressed;
			return;
		}
		if (keyCode == -7) {
			keyStates[14] = pressed;
			return;
		}
		int keyIndex = 0;
		// Digit 2 and code -1 share slot 1, 4 and -3 slot 2, 6 and -4 slot 5, 8 and -2 slot 6, 5
		// and -5 slot 8; any other code lands in slot 0.
		if (keyCode == 50 || keyCode == -1) keyIndex = 1;
		if (keyCode == 52 || keyCode == -3) keyIndex = 2;
		if (keyCode == 54 || keyCode == -4) keyIndex = 5;
		if (keyCode == 56 || keyCode == -2) keyIndex = 6;
		if (keyCode == 53 || keyCode == -5) keyIndex = 8;
		if (keyIndex < 14) {
			keyStates[keyIndex] = pressed;
		}
	}

}
