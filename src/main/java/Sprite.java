/*
 * Base sprite holding a 16.16 fixed-point position plus a sheet anchor and pixel size, with tile
 * counts derived by setBounds. updateFrame picks a frame from the level's animation tick and
 * phases via animTable or a random choice, and paint draws that frame through a clip, mirroring
 * with DirectGraphics when facing left. overlaps and awardScore serve contact and removal.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

public class Sprite {
	public int x;
	public int y;
	public char anchorX;
	public char anchorY;
	public char width;
	public char height;
	public byte frame;
	public boolean facingLeft;
	public boolean active = true;
	public byte tilesWide;
	public byte tilesHigh;
	public byte typeIndex;
	/**
	 * Rows are chosen by a type's animRow: three-entry rows are indexed by animPhaseA, four-entry
	 * ones by animPhaseB, while row 1 means random frames.
	 */
	public static int[][] animTable = {
		{0, 1, 2},
		{2, 0, 1},
		{0, 1, 0, 2},
		{}
	};
	public int blinkCounter = 0;
	public boolean grounded = false;

	public void reset(GameLevel gameLevel) {
		this.facingLeft = false;
		this.active = true;
	}

	public void updateFrame(GameLevel gameLevel) {
		if (typeIndex >= 0) {
			byte frameCount = gameLevel.spriteTypes[typeIndex].frameCount;
			if (frameCount <= 1) {
				return;
			}
			byte animRow = gameLevel.spriteTypes[typeIndex].animRow;
			if (animRow == 1) {
				if (gameLevel.animTick == 0) {
					byte previousFrame = frame;
					// Rerolls until the frame changes; the frameCount check above ensures at least
					// two frames exist.
					while (previousFrame == (frame = (byte) (gameLevel.nextRandom() % frameCount))) {
						;
					}
				}
			} else if (!(animTable[animRow].length == 3 && frameCount == 3)) {
				if (frameCount == 2) {
					if (gameLevel.animTick == 0) {
						frame = (byte) (frame + 1 & 1);
					}
				} else if (animTable[animRow].length == 4 && frameCount == 4) {
					frame = (byte) animTable[animRow][gameLevel.animPhaseB];
				}
			} else {
				frame = (byte) animTable[animRow][gameLevel.animPhaseA];
			}
		}
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	public void paint(Graphics graphics, DirectGraphics directGraphics, GameLevel gameLevel) {
		if (active) {
			int sx = FixedMath.toInt(x);
			int sy = FixedMath.toInt(y);
			// The clip shows one frame; the sheet is shifted left by frame times width, e.g.
			// anchorX 48, frame 2, width 16 draws at sx - 80.
			graphics.setClip(sx, sy, width, height);
			if (grounded) {
				// Grounded sprites draw the character image instead, with blinkCounter parity
				// shifting it 16 px to alternate cells.
				graphics.drawImage(gameLevel.characterImage, sx - (blinkCounter % 2) * 16, sy, 0);
			} else if (!facingLeft) {
				graphics.drawImage(gameLevel.tileImage, sx - anchorX - (frame * width), sy - anchorY, 0);
			} else {
				// The mirrored sheet is offset from its right edge.
				directGraphics.drawImage(gameLevel.tileImage, sx - (gameLevel.tileImage.getWidth() - anchorX - ((frame + 1) * width)), sy - anchorY, 0, DirectGraphics.FLIP_HORIZONTAL);
			}
		}
	}

	public void setBounds(int anchor, int w, int h) {
		// anchor holds anchorX as anchor % 256 and anchorY as anchor / 256, e.g. 1072 gives 48 and
		// 4. Tile counts round down.
		anchorX = (char) (anchor % 256);
		anchorY = (char) (anchor / 256);
		width = (char) w;
		height = (char) h;
		tilesWide = (byte) (w / 16);
		tilesHigh = (byte) (h / 16);
	}

	public boolean overlaps(Sprite other) {
		int deltaX = other.x - x;
		int deltaY = other.y - y;
		// Manhattan distance between top-left corners must be under height minus 4 px, e.g. 12 px
		// for a 16-high sprite.
		if (Math.abs(deltaX) + Math.abs(deltaY) < (65536 * (getHeight() - 4))) {
			return true;
		}
		return false;
	}

	public void awardScore(GameLevel gameLevel) {
		active = false;
		int bonus = gameLevel.lives + gameLevel.spriteTypes[typeIndex].lifeGain;
		int previousScore = gameLevel.score / 100;
		gameLevel.score += gameLevel.spriteTypes[typeIndex].scoreGain;
		// Crossing a multiple of 100 in score, e.g. 95 plus 10, grants an extra life. Lives are
		// capped at maxLives.
		if (gameLevel.score / 100 > previousScore) {
			bonus++;
		}
		gameLevel.lives = Math.min(bonus, GameLevel.maxLives);
	}
}
