/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves. It holds only the
 * member that the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
	public static DirectGraphics getDirectGraphics(Graphics graphics) {
		return new DirectGraphics(graphics);
	}
}
