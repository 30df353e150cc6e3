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
	public void keysStepThroughTheIntroIntoStageOne() throws InterruptedException {
		GameDriver game = new GameDriver();
		synchronized (game.state) {
			GameLevel level = game.level;
			for (int page = 0; page <= 8; page++) {
				game.paint();
				assertEquals(page, level.introPage);
				assertNull(level.player);
				game.press(GameState.FIRE);
				game.release(GameState.FIRE);
			}
			game.paint();
			assertEquals(0, game.state.pendingTransition);
			assertEquals(3, level.lives);
			assertEquals(level.checkpointX[0], level.player.x);
			assertEquals(level.checkpointY[0], level.player.y);
		}
	}
}
