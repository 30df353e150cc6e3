import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Phoenix extends MIDlet {

	public GameState canvas;

	public void pauseApp() {
	}

	public void startApp() {
		// The first startApp call builds the GameState; a resume after pause shows the same one.
		if (canvas == null) {
			canvas = new GameState(this);
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	public void destroyApp(boolean unconditional) {
	}
}
