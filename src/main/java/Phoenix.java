import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Phoenix extends MIDlet {

	public GameState canvas;

	public void pauseApp() {
	}

	public void startApp() {
		// Every startApp call, including a resume after pause, builds a fresh GameState.
		canvas = new GameState(this);
		Display.getDisplay(this).setCurrent(canvas);
	}

	public void destroyApp(boolean arg0) {
	}
}
