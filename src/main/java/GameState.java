import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's Canvas. It shows the intro until its last page, then plays the stages, ticking about
 * every 50 ms on its own thread.
 */
public class GameState extends Canvas implements Runnable {
	public Phoenix midlet;
	public GameLevel level;
	public Thread thread;
	public int viewWidth;
	public int viewHeight;
	/**
	 * The camera, in pixels.
	 */
	public int scrollX;
	public int scrollY;
	public int savedLives;
	/**
	 * 3 asks the next tick to restart the stage, which render sets at no lives left.
	 */
	public int nextState;
	/**
	 * The index of the stage being played. The intro's end sets -1 before the first loads.
	 */
	public int stageIndex;
	public boolean introPageChanged = true;
	/**
	 * Held game actions, each at bit 1 << action.
	 */
	public int heldActions;
	public boolean firePressed;

	public GameState(Phoenix midlet) {
		this.midlet = midlet;
		setFullScreenMode(true);
		viewWidth = getWidth();
		viewHeight = getHeight();
		level = new GameLevel();
		level.loadIntroImage(this);
	}

	protected void showNotify() {
		// The thread starts once the canvas is shown, when Phoenix.canvas already holds it.
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	public void run() {
		// The loop ends once Phoenix.canvas no longer holds this GameState.
		while (midlet.canvas == this) {
			tick();
			repaint();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
	}

	public synchronized void tick() {
		// tick, paint and the key handlers are synchronized, as the game thread and the
		// emulator's event thread both change the level.
		// The player is null during the intro.
		Player player = level.player;
		if (player == null) {
			return;
		}
		int speed = FixedMath.toFixed(level.speedParam);
		int dx = 0;
		if (isHeld(LEFT)) {
			player.velocityX = -speed;
			dx = -1;
		} else if (isHeld(RIGHT)) {
			player.velocityX = speed;
			dx = 1;
		}
		// Climbable tiles under her turn UP and DOWN into climbing, and elsewhere UP jumps.
		if (isHeld(UP) && player.grounded) {
			player.velocityY = -speed;
			player.skipSnap = true;
		} else if (isHeld(DOWN) && player.grounded) {
			player.velocityY = speed;
			player.skipSnap = true;
		} else if (isHeld(UP)) {
			player.kick(dx, 1, level.jumpParam);
		}
		player.updateFrame(level);
		// The shot comes after updateFrame, whose next call hides the companion again.
		if (firePressed) {
			firePressed = false;
			player.shoot(level);
		}
		scrollX = Math.max(0, Math.min(FixedMath.toInt(player.x) + 8 - viewWidth / 2, level.widthPx - viewWidth));
		scrollY = Math.max(0, Math.min(FixedMath.toInt(player.y) + 8 - viewHeight / 2, level.heightPx - viewHeight));
		if (nextState == 3) {
			// loadLevel keeps currentCheckpoint, so she restarts at the last one reached.
			level.loadLevel(stageIndex, 0, true);
			nextState = 0;
		}
	}

	public boolean isHeld(int action) {
		return (heldActions & (1 << action)) != 0;
	}

	protected synchronized void keyPressed(int keyCode) {
		if (level.player == null) {
			level.introPage++;
			introPageChanged = true;
			return;
		}
		int action = getGameAction(keyCode);
		heldActions |= 1 << action;
		if (action == FIRE) {
			firePressed = true;
		}
	}

	protected synchronized void keyReleased(int keyCode) {
		heldActions &= ~(1 << getGameAction(keyCode));
	}

	protected synchronized void paint(Graphics graphics) {
		DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
		if (level.player == null) {
			level.drawIntro(this, graphics, directGraphics, viewWidth, viewHeight, introPageChanged);
			introPageChanged = false;
			return;
		}
		graphics.setClip(0, 0, viewWidth, viewHeight);
		graphics.setColor(0);
		graphics.fillRect(0, 0, viewWidth, viewHeight);
		level.render(this, graphics, directGraphics);
	}

	public void nextScreen() {
		stageIndex++;
		level.currentCheckpoint = 0;
		level.loadLevel(stageIndex, 0, false);
		if (level.loadFailed) {
			// The stage after the last one ends the game, which goes back to the intro's first page.
			level.releaseResources();
			level.introPage = 0;
			level.loadIntroImage(this);
		} else if (stageIndex > 0) {
			level.lives = savedLives;
		}
	}

	public void checkpointReached() {
		// GameLevel has already moved currentCheckpoint, which the restart reads.
	}
}
