/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. It holds only the
 * members that the game calls and draws them on the MIDP 2.0 Graphics it wraps.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {
	public static final int FLIP_HORIZONTAL = 8192;

	public Graphics graphics;

	public DirectGraphics(Graphics graphics) {
		this.graphics = graphics;
	}

	public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
		// FLIP_HORIZONTAL mirrors the image left to right.
		int transform = (manipulation & FLIP_HORIZONTAL) != 0 ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR
				: javax.microedition.lcdui.game.Sprite.TRANS_NONE;
		graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
	}

	public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int count, int argb) {
		int left = Integer.MAX_VALUE;
		int top = Integer.MAX_VALUE;
		int right = Integer.MIN_VALUE;
		int bottom = Integer.MIN_VALUE;
		for (int i = 0; i < count; i++) {
			left = Math.min(left, xPoints[xOffset + i]);
			right = Math.max(right, xPoints[xOffset + i]);
			top = Math.min(top, yPoints[yOffset + i]);
			bottom = Math.max(bottom, yPoints[yOffset + i]);
		}
		int w = right - left;
		int h = bottom - top;
		if (w <= 0 || h <= 0) {
			return;
		}
		// Each pixel whose centre lies inside the polygon, by the even-odd rule, takes the colour.
		// MicroEmulator's drawRGB stores alpha without blending, so an RGB image carries it.
		int[] pixels = new int[w * h];
		for (int row = 0; row < h; row++) {
			double centreY = top + row + 0.5;
			for (int column = 0; column < w; column++) {
				double centreX = left + column + 0.5;
				boolean inside = false;
				for (int i = 0, j = count - 1; i < count; j = i++) {
					int xi = xPoints[xOffset + i];
					int yi = yPoints[yOffset + i];
					int xj = xPoints[xOffset + j];
					int yj = yPoints[yOffset + j];
					if ((yi > centreY) != (yj > centreY)
							&& centreX < xi + (double) (xj - xi) * (centreY - yi) / (yj - yi)) {
						inside = !inside;
					}
				}
				if (inside) {
					pixels[row * w + column] = argb;
				}
			}
		}
		graphics.drawImage(Image.createRGBImage(pixels, w, h, true), left, top, Graphics.TOP | Graphics.LEFT);
	}
}
