/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no package registry serves:
 * only what the game calls. DirectUtils.getDirectGraphics gives the implementation.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
	public static final int FLIP_HORIZONTAL = 0x2000;
	public static final int FLIP_VERTICAL = 0x4000;
	public static final int ROTATE_90 = 90;
	public static final int ROTATE_270 = 270;
	public static final int TYPE_INT_8888_ARGB = 8888;

	/**
	 * manipulation is a counter-clockwise turn of 0, 90, 180 or 270 degrees plus the flips, which
	 * apply after the turn.
	 */
	public void drawImage(Image img, int x, int y, int anchor, int manipulation);

	public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
			int width, int height, int manipulation, int format);
}
