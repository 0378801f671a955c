import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
	private GameScreen s;

	public boolean pauseRequested;

	public Display display;

	public GameMidlet() {
		s = new GameScreen(this);
		display = Display.getDisplay(this);
		display.setCurrent(s);
	}

	protected void startApp() {

	}

	protected void destroyApp(boolean unconditional) {
	}

	public void releaseResources() {
		try {
			s.logic.menuItems = null;
			for (int i = 0; i < s.logic.menuText.length; i++) {
				for (int j = 0; j < s.logic.menuText[i].length; j++) {
					s.logic.menuText[i][j] = null;
				}
			}
			s.logic.menuText = null;

			int i = 0;

			for (i = 0; i < s.renderer.pngImages.length; i++)
				s.renderer.pngImages[i] = null;
			s.renderer.pngImages = null;

			for (i = 0; i < s.renderer.tileImages.length; i++) {
				s.renderer.tileImages[i] = null;
				s.renderer.mirroredImages[i] = null;
			}
			s.renderer.tileImages = null;
			s.renderer.mirroredImages = null;
			s.renderer.tileInfo = null;
			for (i = 0; i < s.renderer.frameImages.length; i++) {
				for (int j = 0; j < s.renderer.frameImages[i].length; j++)
					s.renderer.frameImages[i][j] = null;
			}
			s.renderer.frameImages = null;
			s.renderer.tileFlags = null;
			s.renderer.commandBuffer = null;

			s.stopFlag = 1;
			s.logic = null;
			s.renderer = null;
			Thread.sleep(100);
			s.gameThread = null;
			s = null;
			destroyApp(true);

			this.notifyDestroyed();
		} catch (Exception e) {
		}
	}

	protected void pauseApp() {

		s.debugLog += " PA";
	}
}
