import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives the game as MicroEmulator does: the MIDlet's start, key events, ticks and paints. Each
 * test holds the GameState's lock, so its game thread waits instead of ticking alongside.
 */
public class GameDriver {
	public static Phoenix phoenix;
	public GameState state;
	public GameLevel level;
	public Image screen;

	public static Phoenix startMidlet() throws InterruptedException {
		if (phoenix == null) {
			Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Phoenix"});
			for (int i = 0; i < 200 && !(MIDletBridge.getCurrentMIDlet() instanceof Phoenix
					&& Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameState); i++) {
				Thread.sleep(50);
			}
			phoenix = (Phoenix) MIDletBridge.getCurrentMIDlet();
		}
		return phoenix;
	}

	/**
	 * Starts the MIDlet again as at its first start, which builds a fresh GameState.
	 */
	public GameDriver() throws InterruptedException {
		startMidlet().canvas = null;
		phoenix.startApp();
		state = phoenix.canvas;
		level = state.level;
		screen = Image.createImage(state.viewWidth, state.viewHeight);
	}

	public void press(int action) {
		state.keyPressed(state.getKeyCode(action));
	}

	public void release(int action) {
		state.keyReleased(state.getKeyCode(action));
	}

	public void paint() {
		// Like the emulator, each paint gets a fresh Graphics.
		state.paint(screen.getGraphics());
	}

	public void ticks(int count) {
		for (int i = 0; i < count; i++) {
			state.tick();
			paint();
		}
	}

	/**
	 * Moves the player to a pixel position, to start a case where it happens.
	 */
	public void teleport(int x, int y) {
		level.player.x = FixedMath.toFixed(x);
		level.player.y = FixedMath.toFixed(y);
	}

	public int playerX() {
		return FixedMath.toInt(level.player.x);
	}

	public int playerY() {
		return FixedMath.toInt(level.player.y);
	}

	public void hold(int action, int count) {
		press(action);
		ticks(count);
		release(action);
	}

	public void skipIntro() {
		for (int page = 0; page <= 8; page++) {
			paint();
			press(GameState.FIRE);
			release(GameState.FIRE);
		}
		paint();
		// A few ticks let gravity settle her on the ground before a case moves her.
		ticks(5);
	}
}
