/*
 * Checks the MIDlet's start. The shown Displayable must be Phoenix's GameState, and a pause and
 * resume must keep that GameState and its Player. Fire presses must step through the nine intro
 * pages into stage one at its first checkpoint.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest {
	@Test
	public void midletShowsItsGameState() throws InterruptedException {
		Phoenix phoenix = GameDriver.startMidlet();
		assertTrue(Display.getDisplay(phoenix).getCurrent() instanceof GameState);
		assertSame(phoenix.canvas, Display.getDisplay(phoenix).getCurrent());
	}

	@Test
	public void aResumeKeepsTheGame() throws InterruptedException {
		GameDriver game = new GameDriver();
		synchronized (game.state) {
			game.skipIntro();
		}
		// The lock is released by now, so the game thread may run while the MIDlet pauses and
		// resumes.
		Player player = game.level.player;
		Phoenix phoenix = GameDriver.phoenix;
		phoenix.pauseApp();
		phoenix.startApp();
		assertSame(game.state, phoenix.canvas);
		assertSame(game.state, Display.getDisplay(phoenix).getCurrent());
		assertSame(player, phoenix.canvas.level.player);
	}

	@Test
	public void keysStepThroughTheIntroIntoStageOne() throws InterruptedException {
		GameDriver game = new GameDriver();
		synchronized (game.state) {
			GameLevel level = game.level;
			int[] pictures = new int[9];
			for (int page = 0; page <= 8; page++) {
				game.paint();
				assertEquals(page, level.introPage);
				assertNull(level.player);
				// Saves each page's top-left pixel in pictures[page].
				game.screen.getRGB(pictures, page, 1, 0, 0, 1, 1);
				game.press(GameState.FIRE);
				game.release(GameState.FIRE);
			}
			// Pages 1, 3, 5 and 7 show /i1.png to /i4.png, each its own colour.
			for (int page = 3; page <= 7; page += 2) {
				assertTrue(pictures[page] != pictures[page - 2]);
			}
			// The paint after the ninth press starts stage one.
			game.paint();
			assertEquals(0, game.state.stageIndex);
			assertEquals(3, level.lives);
			assertEquals(level.checkpointX[0], level.player.x);
			assertEquals(level.checkpointY[0], level.player.y);
		}
	}
}
