/*
 * Runs the game on its own thread and draws each frame into an offscreen image that paint then
 * copies to the screen. The constructor loads the loading-bar images, sets state 2 and starts the
 * thread. run builds SceneRenderer and SpaceBilliards, has the logic load its resources, counts
 * loadProgress up to 108 with a synchronous repaint after each step, then moves to state 1. paint
 * shows the loading bar in state 2 and the splash in state 1. The splash sets inGame, after which
 * run steps the logic and paint replays the renderer's command queue every frame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class GameScreen extends Canvas implements Runnable {

	public static long frameDelay = 40;

	/**
	 * Startup phase: 2 while loading, 1 during the splash, 100 once play begins; visibility events
	 * are ignored in 1 and 2.
	 */
	private static int state;

	/** The loading progress. */
	public static int loadProgress;

	/** 屏幕宽度 */
	public static int screenWidth;

	/** 屏幕高度 */
	public static int screenHeight;

	private short spareValue = 0;
	public static int stopFlag = 0;

	public static Thread gameThread;

	public static GameMidlet midlet;

	public SpaceBilliards logic;

	public SceneRenderer renderer;

	private Image logoImage;

	private Image progressBack;

	private Image sliceImage;

	private Image progressFill;

	private Image markerImage;

	private Image dotImage;

	/**
	 * Indexed by game-action code, plus slots 13 and 14 for the translated codes 21 and 22.
	 */
	public boolean[] keyHeld;

	public boolean inGame;

	public int mode;


	public GameScreen(GameMidlet mm) {
		setFullScreenMode(true);
		screenWidth = 136;
		screenHeight = 176;

		midlet = mm;


		gameThread = new Thread(this);
		keyHeld = new boolean[15];
		mode = 0;
		try {
			this.logoImage = Image.createImage("/ig.png");
			this.progressBack = Image.createImage("/BM.png");
			this.sliceImage = Image.createImage("/CE.png");
			this.progressFill = Image.createImage("/DM.png");
			this.markerImage = Image.createImage("/EB.png");
			this.dotImage = Image.createImage("/OE.png");
			this.offscreen = Image.createImage(screenWidth, screenHeight);

		} catch (Exception e) {
		}

		state = 2;
		running = true;
		gameThread.start();
		System.out.println("Thread is started");
	}
	public static boolean started = false;
	String debugLog = "";
	String lastLog = "";
	int frameTick = 0;

	public void run() {
		// The outer loop keeps the thread alive, while frames run only while running is true;
		// hideNotify clears running and showNotify sets it again.
		while (stopFlag == 0) {
			while (this.running) {
				long startTime = System.currentTimeMillis();
				if (this.inGame) {
					this.logic.run();
					if (this.logic.quitFlag == 1) {
						this.midlet.releaseResources();
						return;
					}
				} else {
					// Each loading step bumps loadProgress and repaints before the next slow step;
					// the rest of the bar up to 108 then fills in 3 ms steps.
					if (state == 2) {
						this.loadProgress++;
						this.refresh();
						this.renderer = new SceneRenderer(this);

						this.loadProgress++;
						this.refresh();

						this.logic = new SpaceBilliards(this, this.renderer);

						this.loadProgress++;
						this.refresh();
						
						this.logic.loadResources();

						try {
							while (loadProgress < 108) {
									this.loadProgress++;
									this.refresh();
									Thread.sleep(3);
							}
						} catch (Exception e) {
						}
						
						this.loadProgress = 108;
						this.refresh();
						
						// Reset so the splash can reuse loadProgress as its frame counter.
						this.loadProgress = 0;
						state = 1;

						this.loadProgress = 0;
					}
				}
				this.refresh();

				// Yields until frameDelay ms have passed since the frame began; a frame that
				// already took longer starts the next one at once.
				while (System.currentTimeMillis() - startTime < frameDelay)
					Thread.yield();
			}
		}
	}

	public boolean running = true;

	public boolean hidden = false;

	protected void hideNotify() {
		try {
			if ((state == 1) || (state == 2)) {
				return;
			}
			
			if (this.logic == null) {
				return;	// 游戏尚未初始化 
			}
			//隐藏时执行
			hidden = true;
			
			// In screenState 12 held keys are cleared and the MIDlet's pauseRequested is raised.
			// In 13 a non-null midiPlayer is stopped if started and then dropped. In both states
			// stopMusic runs.
			if (this.logic.screenState == 12) {
				this.logic.clearKeys();	// 清除按键状态
			}
			//如果正在播放则结束音乐
			if (((this.logic.screenState == 13) && (this.logic.midiPlayer != null))) {
				if (this.logic.midiPlayer.getState() == Player.STARTED) {
					this.logic.midiPlayer.stop();
				}
				this.logic.midiPlayer = null;
			}
			
			if ((this.logic.screenState == 12) || (this.logic.screenState == 13)) {
				this.logic.stopMusic();
			}
			
			if (this.logic.screenState == 12) {
				this.midlet.pauseRequested = true;	// 在游戏中暂停
			}
		
			// showNotify restarts frames only when it finds this reference null.
			if (gameThread != null) {
				gameThread = null;
				//游戏线程暂停
				running = false;
			}

		} catch (Exception e) {
			debugLog += " Hide" + e;
		}
	}

	protected void showNotify() {
		
		if ((state == 1) || (state == 2)) {
			return;
		}
		System.out.println("in hides");
		// 暂停 --> 恢复
		try {
			if (gameThread == null) {
				gameThread = new Thread();
				//游戏线程重新启动
				gameThread.start();
				//游戏线程继续运行
				running = true;
			}

		} catch (Exception e) {
			debugLog += " Show" + e;
		}
	}
	int counter = 0;
	private int progressSteps = 0;
	private Image offscreen;
	private Graphics screenGraphics;

	public synchronized void paint(Graphics g) {
		if (running && !gameThread.isAlive()) {
			gameThread = new Thread();
			gameThread.start();
		}
		//双缓存
		screenGraphics = g;
		Graphics g2 = this.offscreen.getGraphics();
		
		if (stopFlag == 1) {
			return;
		}
		
		// canPaint blocks re-entry while a frame is being drawn and is restored after the copy to
		// the screen.
		if (!canPaint) {
			return;
		}
		canPaint = false;
	
		if (inGame) {											//进入游戏进行绘制
			//绘制游戏画面
			g2.setClip(0, 0, screenWidth, screenHeight);
			this.renderer.renderCommands(g2, 0, 0);
		} else if (state == 1) {
			//绘制splash
			drawSplashScreen(g2);
		} else if (state == 2) {
			drawLoadingScreen(g2);
		}

		// While introActive is set, a black screen with a Loading text covers anything drawn
		// above.
		if ((this.logic != null) && (this.logic.introActive)) {
			g2.setClip(0, 0, 136, 176);
			g2.setColor(0x000000);
			g2.fillRect(0, 0, 136, 176);

			g2.setColor(0xffffff);
			g2.drawString("Loading...", 40, 85, 20);
		}
		
		//双缓冲
		screenGraphics.drawImage(this.offscreen, 0, 0, 20);
		canPaint = true;									
	}

	private void refresh() {
		repaint();
		serviceRepaints();
	}

	private void drawLoadingScreen(Graphics g) {
		int tmpLoadState = loadProgress;
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		
		int tmpProgressBackWidth = progressBack.getWidth();	
		int tmpFillX;
		int tmpTotalLoads = 108;
		int tmpBarX; 
		int tmpWidth;
		
		// For loadProgress 54 the percentage is 54*100/108 = 50, the completed thirds are 50/33 =
		// 1, and the fill starts halfway across the back image.
		tmpLoadState = loadProgress * 100 / tmpTotalLoads;
		tmpFillX = loadProgress * tmpProgressBackWidth / tmpTotalLoads;
		tmpBarX = (screenWidth - this.progressBack.getWidth()) / 2 + 1;
		// tmpTotalLoads now holds the width of one third of the bar, and tmpWidth one frame of the
		// three-frame slice strip.
		tmpTotalLoads = this.progressBack.getWidth() / 3;
		tmpWidth = this.sliceImage.getWidth() / 3;
		progressSteps = tmpLoadState / 33;

		g.setColor(0xff0000);
		int barY = screenHeight >> 1;

		
		//裁剪之前背景
		g.setClip(tmpBarX + progressSteps * tmpTotalLoads, barY,this.progressFill.getWidth() - progressSteps * tmpTotalLoads,this.progressBack.getHeight());
		//绘制之前背景
		g.drawImage(this.progressBack, tmpBarX, barY, 20);
		
		//裁剪进度条前界面
		g.setColor(0xff0000);
		g.setClip(tmpBarX + tmpFillX, barY, this.progressFill.getWidth(),this.progressFill.getHeight());
		//绘制进度条前界面
		g.drawImage(this.progressFill, tmpBarX, barY, 20);
		g.setClip(0, 0, screenWidth, screenHeight);

		//逐段绘制已完成的进度
		for (int t = 0; t < progressSteps; t++) {
			int segmentX = tmpBarX + t * tmpTotalLoads;
			//标记的 x 坐标
			int markerX = segmentX + tmpTotalLoads / 2;
			//对tmpLoadState计数器摆动
			if (((tmpLoadState % 33) < 1) || ((tmpLoadState % 33) >= 4) || (t != progressSteps - 1)) {
				// The marker shifts 2 px right except on the newest segment while the percentage
				// within its third is 1 to 3, e.g. 34 to 36 with one third done.
				markerX += 2;
			}
			//裁剪之前界面
			g.setClip(segmentX, barY, tmpTotalLoads, this.progressBack.getHeight());
			//绘制之前界面
			g.drawImage(this.progressBack, tmpBarX, barY, 20);			
			g.setClip(0, 0, screenWidth, screenHeight);
			
			//计数器摆动
			if ((((tmpLoadState % 33) >= 4) && ((tmpLoadState % 33) < 6) && (t == progressSteps - 1)) ||(t < progressSteps && this.logic.randomRange(40) == 1)) {
				// The newest segment shows the slice when its in-third percentage is 4 or 5, and
				// any segment shows it whenever randomRange(40) returns 1.
				int tmpSliceX = segmentX + (tmpTotalLoads - tmpWidth) / 2;
				int tmpSliceY = barY - 2;
				// Shifting the strip by t % 3 frames inside a one-frame clip shows frame 0, 1 or 2
				// for segments 0, 1 and 2.
				int sliceDrawX = tmpSliceX - (t % 3) * tmpWidth;
				//在这个矩形区域内绘制图片（tmpSliceX,tmpSliceY,tmpWidth,this.sliceImage.getHeight()）
				g.setClip(tmpSliceX, tmpSliceY, tmpWidth,this.sliceImage.getHeight());
				g.drawImage(this.sliceImage, sliceDrawX, tmpSliceY, 20);			
				g.setClip(0, 0, screenWidth, screenHeight);
			} else {
				g.drawImage(this.dotImage, segmentX + tmpTotalLoads / 2, barY, Graphics.HCENTER | Graphics.VCENTER);
				g.drawImage(this.markerImage, markerX, barY + 2, Graphics.HCENTER | Graphics.VCENTER);
				g.setColor(0x000000);
				g.fillRect(segmentX + tmpTotalLoads / 2 - 1, barY - 1, 2, 6);
			}
		}
	}

	private void drawSplashScreen(Graphics g) {
		
		debugLog = "in bt";

		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);

		g.drawImage(this.logoImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);

	
		try {
		
			// With loadProgress reset to 0, the post-increment test below first passes on the 52nd
			// splash paint; the loading images are then dropped and play begins.
			int loadingTime = 10;
			
			//启动画面显示一段时间后进入游戏
			if (this.loadProgress++ > 5 * loadingTime) {
				debugLog = "in loop";
				this.logoImage = null;
				this.progressBack = null;
				this.sliceImage = null;
				this.progressFill = null;
				this.markerImage = null;
				this.dotImage = null;
				state = 100;
				this.logic.menuSelection = 0;
				this.inGame = true;
			}
			
		} catch (Exception e) {
		}		
	}
	//将方向软键码转换为内部键码
	public int translateKey(int keyCode) {
		int key = keyCode;
		if (keyCode == -1)
			key = 21;
		if (keyCode == -4)
			key = 22;
		return key;
	}	

	boolean canPaint = true;

	protected void keyPressed(int keyCode) {
		keyCode = translateKey(keyCode);
		lastKeyCode = keyCode;
		if (this.inGame) {
			// Digit presses are ignored in game outside screenStates 12 and 23, but releases are
			// not filtered.
			if ((keyCode >= '0') && (keyCode <= '9') && (this.logic.screenState != 12) && (this.logic.screenState != 23)) 	return;
			setKeyState(keyCode, true);
		}
	}

	protected void keyRepeated(int keyCode) {
		keyCode = translateKey(keyCode);
		lastKeyCode = keyCode;
		// keyPressed translates again, which leaves 21 and 22 unchanged.
		keyPressed(keyCode);
	}

	static int lastKeyCode;

	protected void keyReleased(int keyCode) {
		keyCode = translateKey(keyCode);
		lastKeyCode = 0;
		setKeyState(keyCode, false);
	}

	private void setKeyState(int keyCode, boolean state) {

		if (keyCode == 21) {
			this.keyHeld[13] = state;
			return;
		} else if (keyCode == 22) {
			this.keyHeld[14] = state;
			return;
		}
		
		int i = 0;
		// Digits 2, 4, 6, 8 and 5 map straight to game actions; other keys use getGameAction,
		// which gives 0 when a key has no action.
		if (keyCode == '2') {
			i = Canvas.UP;
		} else if (keyCode == '4' ) {
			i = Canvas.LEFT;
		} else if (keyCode == '6') {
			i = Canvas.RIGHT;
		} else if (keyCode == '8') {
			i = Canvas.DOWN;
		} else if (keyCode == '5') {
			i = Canvas.FIRE;
		} else {
			i = getGameAction(keyCode);
		}
		
 		if (i < 14){
			this.keyHeld[i] = state;
		}
	}

}
