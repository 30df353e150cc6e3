/*
 * Plays stage one through GameDriver, and each test holds the GameState's lock so that only its
 * own ticks move the game. Each test builds a fresh driver, skips the intro, then presses keys,
 * teleports the player and ticks. It then checks her position, the score, the lives, the
 * checkpoint and the actors' state against the layout in the class comment. The constants below
 * index level.actors, whose order the stage file sets.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Plays stage 1 of the shipped ls.bin: ground at y 192, low walls at columns 18 and 42, a pit at
 * columns 26 and 27, a climbable column at 60 up to a ledge at y 128, and the actors in file order.
 */
public class PlayTest {
	static final int DECOR_ROW_0 = 2;
	static final int DECOR_ROW_2 = 3;
	static final int ITEM = 4;
	static final int LIFE_ITEM = 5;
	static final int WALKER = 6;
	static final int TALL = 9;

	@Test
	public void movement() throws InterruptedException {
		GameDriver game = new GameDriver();
		synchronized (game.state) {
			game.skipIntro();
			int x = game.playerX();
			game.hold(Canvas.RIGHT, 40);
			// The check expects about 2 px per tick, so 40 ticks move her 80 px, give or take 2.
			assertEquals(x + 80, game.playerX(), 2);
			// The scroll is checked without tick's clamp, so she must be far enough from both
			// stage edges here for scrollX to equal the centring value.
			assertEquals(game.playerX() + 8 - game.state.viewWidth / 2, game.state.scrollX);
			game.hold(Canvas.RIGHT, 150);
			// The low wall at column 18 stops her.
			int stop = game.playerX();
			// Column 18 starts at 288 px, and she stops 16 px before it, at 272, within 4.
			assertEquals(18 * 16 - 16, stop, 4);
			game.hold(Canvas.RIGHT, 10);
			// Ten more ticks against the wall must not move her by even a pixel.
			assertEquals(stop, game.playerX());
			assertEquals(192, game.playerY());
			game.hold(Canvas.LEFT, 30);
			// Thirty ticks left at about 2 px per tick come to 60 px, within 3.
			assertEquals(stop - 60, game.playerX(), 3);
			assertEquals(game.playerX() + 8 - game.state.viewWidth / 2, game.state.scrollX);

			// Held UP gives one rise and one fall until she lands, then jumps again.
			game.press(Canvas.UP);
			int previousY = game.playerY();
			int turns = 0;
			boolean rising = true;
			// A switch from rising to falling counts as the first turn, and any rise after that
			// counts again. The loop stops once she has turned once and is back at 192, or after
			// 60 ticks.
			for (int i = 0; i < 60 && !(turns == 1 && game.playerY() == 192); i++) {
				game.ticks(1);
				if (rising && game.playerY() > previousY) {
					rising = false;
					turns++;
				} else if (!rising && game.playerY() < previousY) {
					turns++;
				}
				previousY = game.playerY();
			}
			assertEquals(1, turns);
			assertEquals(192, game.playerY());
			// UP is still held, so two ticks on the ground must start another jump.
			game.ticks(2);
			assertTrue(game.playerY() < 192);
			game.release(Canvas.UP);
			// Forty ticks with UP released let her land before the teleport.
			game.ticks(40);

			// The climbable column at column 60 leads up to the ledge and down again.
			game.teleport(60 * 16, 192);
			// One tick settles her on the ground, so grounded is set before UP climbs.
			game.ticks(1);
			assertTrue(game.level.player.grounded);
			game.press(Canvas.UP);
			// The bound of 100 ticks stops a climb that never reaches the ledge, and the exact 128
			// is checked below.
			for (int i = 0; i < 100 && game.playerY() > 128; i++) {
				game.ticks(1);
			}
			game.release(Canvas.UP);
			assertEquals(128, game.playerY());
			// She walks right off the column onto the ledge, past column 61's left edge, and stays
			// at ledge height.
			game.hold(Canvas.RIGHT, 20);
			game.ticks(5);
			assertTrue(game.playerX() > 61 * 16);
			assertEquals(128, game.playerY());
			game.hold(Canvas.LEFT, 20);
			game.ticks(5);
			assertTrue(game.level.player.grounded);
			// Back on the column she is grounded, so DOWN climbs her down to the ground at 192.
			game.press(Canvas.DOWN);
			for (int i = 0; i < 100 && game.playerY() < 192; i++) {
				game.ticks(1);
			}
			assertEquals(192, game.playerY());
		}
	}

	@Test
	public void shotsScoreCreatures() throws InterruptedException {
		GameDriver game = new GameDriver();
		synchronized (game.state) {
			game.skipIntro();
			GameLevel level = game.level;
			// A plain Sprite goes away.
			game.teleport(10 * 16 - 22, 192);
			game.hold(Canvas.FIRE, 1);
			assertFalse(level.actors[ITEM].active);
			assertEquals(5, level.score);

			// A Player-type one is knocked away.
			Sprite walker = level.actors[WALKER];
			game.teleport(FixedMath.toInt(walker.x) - 22, 192);
			game.hold(Canvas.FIRE, 1);
			// The hit on the walker adds 1 point, from 5 to 6.
			assertEquals(6, level.score);
			int walkerX = FixedMath.toInt(walker.x);
			// Ten ticks later the walker is still active but has been thrown more than 30 px right
			// and is above the ground.
			game.ticks(10);
			assertTrue(walker.active);
			assertTrue(FixedMath.toInt(walker.x) > walkerX + 30);
			assertTrue(FixedMath.toInt(walker.y) < 192);

			// The 32-high sprite takes 50 shots, one per press.
			Player tall = (Player) level.actors[TALL];
			game.teleport(FixedMath.toInt(tall.x) - 25, 192);
			// Forty-nine shots, each with an extra tick after it, leave attackCharge at 1 with no
			// knock-back and no score. The 50th then knocks it back and adds 50, from 6 to 56.
			for (int shot = 1; shot < 50; shot++) {
				game.hold(Canvas.FIRE, 1);
				game.ticks(1);
			}
			assertEquals(1, level.attackCharge);
			assertFalse(tall.knockedBack);
			assertEquals(6, level.score);
			game.hold(Canvas.FIRE, 1);
			assertTrue(tall.knockedBack);
			assertEquals(56, level.score);
		}
	}

	@Test
	public void creaturesPatrolAndShoot() throws InterruptedException {
		GameDriver game = new GameDriver();
		synchronized (game.state) {
			game.skipIntro();
			GameLevel level = game.level;
			// The walker turns at the pit's ledge and at the low wall.
			Player walker = (Player) level.actors[WALKER];
			game.teleport(14 * 16, 192);
			int leftmost = 9999;
			int rightmost = 0;
			int turns = 0;
			boolean right = walker.velocityX > 0;
			for (int i = 0; i < 200; i++) {
				game.ticks(1);
				leftmost = Math.min(leftmost, FixedMath.toInt(walker.x));
				rightmost = Math.max(rightmost, FixedMath.toInt(walker.x));
				// A turn is any change in the sign of velocityX from the last one seen, and zero
				// counts as moving left.
				if (right != walker.velocityX > 0) {
					right = !right;
					turns++;
				}
			}
			assertTrue(turns >= 3);
			// The pit begins at 416 px, so the walker's right end is 400, and its left end is 304,
			// the right edge of the wall at column 18.
			assertEquals(26 * 16 - 16, rightmost, 2);
			assertEquals(19 * 16, leftmost, 4);
			assertEquals(192, FixedMath.toInt(walker.y));

			// A shooter holds fire while she is behind it, and its shot stops at the wall at
			// column 42.
			Sprite spare = level.actors[level.firstActorIndex];
			game.teleport(33 * 16, 192);
			game.ticks(20);
			assertFalse(spare.active);
			game.teleport(40 * 16, 192);
			game.ticks(1);
			assertTrue(spare.active);
			int ticks = 0;
			for (; spare.active && ticks < 100; ticks++) {
				// The shot's right edge, x + 16, must stay within 3 px of the wall at 672 px, and
				// the shot must end within 30 ticks.
				assertTrue(FixedMath.toInt(spare.x) + 16 <= 42 * 16 + 3);
				game.ticks(1);
			}
			assertTrue(ticks < 30);

			// In the open, the shot lives 100 ticks.
			game.teleport(49 * 16, 192);
			game.ticks(1);
			assertTrue(spare.active);
			// The shot is fired on the first tick, is still active after 99 ticks and is gone on
			// the 100th.
			game.ticks(98);
			assertTrue(spare.active);
			game.ticks(1);
			assertFalse(spare.active);
		}
	}

	@Test
	public void touchingCreaturesCostsLivesUntilARestart() throws InterruptedException {
		GameDriver game = new GameDriver();
		synchronized (game.state) {
			game.skipIntro();
			GameLevel level = game.level;
			Sprite walker = level.actors[WALKER];
			game.teleport(14 * 16, 192);
			game.ticks(1);
			assertEquals(1, level.currentCheckpoint);
			// This is where the walker must stand again after the restart.
			int walkerStartX = 22 * 16;
			// Each pass puts her on the walker, leaving 2 and then 1 lives. The pass at 0 breaks
			// before any checks, as render has then asked for the restart.
			for (int lives = 2; lives >= 0; lives--) {
				game.teleport(FixedMath.toInt(walker.x), 192);
				game.ticks(1);
				if (lives == 0) {
					break;
				}
				assertEquals(lives, level.lives);
				assertTrue(level.invulnerable);
				// Away from the walker she flickers, and the lives icons show what is left.
				game.teleport(14 * 16, 192);
				int shown = 0;
				// Over 79 ticks the pixel at her centre is sampled, and flickering must light it
				// between 11 and 69 times.
				for (int i = 0; i < 79; i++) {
					game.ticks(1);
					shown += isLit(game, game.playerX() - game.state.scrollX + 8, game.playerY() - game.state.scrollY + 8) ? 1 : 0;
				}
				assertTrue(shown > 10 && shown < 70);
				// The lives icons are 13 px apart along y 5, so the last one left is lit and the
				// next slot is dark.
				assertTrue(isLit(game, (lives - 1) * 13 + 8, 5));
				assertFalse(isLit(game, lives * 13 + 12, 5));
				assertTrue(level.invulnerable);
				// Invulnerability outlasts the contact tick plus 79 ticks and ends within 2 more.
				game.ticks(2);
				assertFalse(level.invulnerable);
			}
			// At no lives left the stage restarts at the last checkpoint reached.
			assertEquals(3, game.state.nextState);
			game.ticks(1);
			assertEquals(0, game.state.nextState);
			// The restart tick gives 3 lives, puts the walker back near its start and places her
			// at checkpoint 1, column 14.
			assertEquals(3, level.lives);
			assertEquals(walkerStartX, FixedMath.toInt(walker.x), 2);
			assertEquals(14 * 16, game.playerX(), 2);
		}
	}

	static boolean isLit(GameDriver game, int x, int y) {
		int[] pixel = new int[1];
		game.screen.getRGB(pixel, 0, 1, x, y, 1, 1);
		// Alpha is masked off, so lit means any non-black colour.
		return (pixel[0] & 0xFFFFFF) != 0;
	}

	@Test
	public void itemsAddScoreAndLives() throws InterruptedException {
		GameDriver game = new GameDriver();
		synchronized (game.state) {
			game.skipIntro();
			GameLevel level = game.level;
			// Sixty ticks right pass ITEM for 5 points, and 20 more pass LIFE_ITEM for 1 point and
			// a life.
			game.hold(Canvas.RIGHT, 60);
			assertFalse(level.actors[ITEM].active);
			assertEquals(5, level.score);
			assertEquals(3, level.lives);
			game.hold(Canvas.RIGHT, 20);
			assertFalse(level.actors[LIFE_ITEM].active);
			assertEquals(6, level.score);
			assertEquals(4, level.lives);
		}
		// Crossing 100 gives a life, and lives stop at 5.
		game = new GameDriver();
		synchronized (game.state) {
			game.skipIntro();
			GameLevel level = game.level;
			// 96 + 5 = 101 crosses 100, which raises lives from 4 to 5, and then LIFE_ITEM cannot
			// go past 5.
			level.score = 96;
			level.lives = 4;
			game.hold(Canvas.RIGHT, 60);
			assertEquals(101, level.score);
			assertEquals(5, level.lives);
			game.hold(Canvas.RIGHT, 20);
			assertFalse(level.actors[LIFE_ITEM].active);
			assertEquals(5, level.lives);
		}
	}

	@Test
	public void checkpointsOnlyMoveForward() throws InterruptedException {
		GameDriver game = new GameDriver();
		synchronized (game.state) {
			game.skipIntro();
			game.hold(Canvas.RIGHT, 100);
			assertEquals(1, game.level.currentCheckpoint);
			// Walking back to her start, near column 2, must leave checkpoint 1 in place.
			game.hold(Canvas.LEFT, 100);
			assertEquals(2 * 16, game.playerX(), 16);
			assertEquals(1, game.level.currentCheckpoint);
		}
	}

	@Test
	public void stageEndsLoadTheNextStageThenTheIntro() throws InterruptedException {
		GameDriver game = new GameDriver();
		synchronized (game.state) {
			game.skipIntro();
			GameLevel level = game.level;
			// Eighty ticks collect the life item, so she enters stage two with 4 lives.
			game.hold(Canvas.RIGHT, 80);
			assertEquals(4, level.lives);
			game.teleport(107 * 16, 192);
			game.press(Canvas.RIGHT);
			for (int i = 0; i < 40 && game.state.stageIndex == 0; i++) {
				game.ticks(1);
			}
			game.release(Canvas.RIGHT);
			assertEquals(1, game.state.stageIndex);
			assertEquals(24, level.columns);
			assertEquals(4, level.lives);
			assertEquals(0, level.currentCheckpoint);
			assertEquals(2 * 16, game.playerX(), 2);
			// Stage two has no stage after it, so finishing it returns to intro page 0 with no
			// player, and FIRE then turns the page.
			game.hold(Canvas.RIGHT, 200);
			assertEquals(null, level.player);
			assertEquals(0, level.introPage);
			game.press(Canvas.FIRE);
			game.paint();
			assertEquals(1, level.introPage);
		}
	}

	@Test
	public void plainSpritesAnimate() throws InterruptedException {
		GameDriver game = new GameDriver();
		synchronized (game.state) {
			game.skipIntro();
			String row0 = "";
			String row2 = "";
			for (int i = 0; i < 40; i++) {
				game.ticks(1);
				row0 = appendChange(row0, game.level.actors[DECOR_ROW_0].frame);
				row2 = appendChange(row2, game.level.actors[DECOR_ROW_2].frame);
			}
			// Each string holds only the frame changes, and it must fit in the cycle 0, 1, 2 for
			// one row and 0, 1, 0, 2 for the other, with at least six changes.
			assertTrue(row0, "012012012012".indexOf(row0) >= 0 && row0.length() >= 6);
			assertTrue(row2, "0102010201020102".indexOf(row2) >= 0 && row2.length() >= 6);
		}
	}

	static String appendChange(String frames, int frame) {
		// A frame is recorded only when it differs from the last one recorded.
		return frames.endsWith("" + frame) ? frames : frames + frame;
	}
}
