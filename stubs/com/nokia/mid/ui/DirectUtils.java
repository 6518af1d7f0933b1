/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no package registry serves:
 * only what the game calls, drawn through the MIDP 2.0 Graphics of the host.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
	// Sprite.TRANS_ values by [mirrored ? 4 : 0] + clockwise quarter turns
	private static final int[] TRANSFORMS = { Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180,
			Sprite.TRANS_ROT270, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180,
			Sprite.TRANS_MIRROR_ROT270 };

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
				boolean mirror = false;
				int clockwise = (360 - (manipulation & 0x1FF)) % 360;
				if ((manipulation & FLIP_HORIZONTAL) != 0) {
					mirror = !mirror;
					clockwise = (360 - clockwise) % 360;
				}
				if ((manipulation & FLIP_VERTICAL) != 0) {
					mirror = !mirror;
					clockwise = (540 - clockwise) % 360;
				}
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
						TRANSFORMS[(mirror ? 4 : 0) + clockwise / 90], x, y, anchor);
			}

			public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
					int width, int height, int manipulation, int format) {
				// This stub ignores manipulation and format and draws the pixels as ARGB with no
				// turn or flip, while Nokia's drawPixels applies the manipulation and reads pixels
				// in the given format.
				g.drawRGB(pixels, offset, scanlength, x, y, width, height, transparency);
			}
		};
	}

	/**
	 * A mutable width x height image filled with argb. The host's mutable images have no alpha
	 * channel, so the fill is opaque.
	 */
	public static Image createImage(int width, int height, int argb) {
		Image img = Image.createImage(width, height);
		Graphics g = img.getGraphics();
		g.setColor(argb);
		g.fillRect(0, 0, width, height);
		return img;
	}
}
