/*
 * Starts the game by building the GameScreen canvas and making it current, and tears it down on
 * request: releaseResources drops the logic's menu data and the renderer's image arrays and
 * command buffer, sets the shared stop flag, clears the screen's logic and renderer, waits 100 ms,
 * then reports the MIDlet destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
	private GameScreen screen;

	public boolean pauseRequested;

	public Display display;

	public GameMidlet() {
		// The GameScreen constructor already starts the game thread, so loading begins before the
		// canvas is made current.
		screen = new GameScreen(this);
		display = Display.getDisplay(this);
		display.setCurrent(screen);
	}

	protected void startApp() {

	}

	protected void destroyApp(boolean unconditional) {
	}

	public void releaseResources() {
		// Any exception in the teardown is swallowed, so notifyDestroyed is reached only if every
		// earlier step succeeds.
		try {
			screen.logic.menuItems = null;
			for (int i = 0; i < screen.logic.menuText.length; i++) {
				for (int j = 0; j < screen.logic.menuText[i].length; j++) {
					screen.logic.menuText[i][j] = null;
				}
			}
			screen.logic.menuText = null;

			int i = 0;

			for (i = 0; i < screen.renderer.pngImages.length; i++)
				screen.renderer.pngImages[i] = null;
			screen.renderer.pngImages = null;

			for (i = 0; i < screen.renderer.tileImages.length; i++) {
				screen.renderer.tileImages[i] = null;
				screen.renderer.mirroredImages[i] = null;
			}
			screen.renderer.tileImages = null;
			screen.renderer.mirroredImages = null;
			screen.renderer.spriteInfo = null;
			for (i = 0; i < screen.renderer.frameImages.length; i++) {
				for (int j = 0; j < screen.renderer.frameImages[i].length; j++)
					screen.renderer.frameImages[i][j] = null;
			}
			screen.renderer.frameImages = null;
			screen.renderer.tileFlags = null;
			screen.renderer.commandBuffer = null;

			screen.stopFlag = 1;
			screen.logic = null;
			screen.renderer = null;
			Thread.sleep(100);
			screen.gameThread = null;
			screen = null;
			destroyApp(true);

			this.notifyDestroyed();
		} catch (Exception e) {
		}
	}

	protected void pauseApp() {

		screen.debugLog += " PA";
	}
}
