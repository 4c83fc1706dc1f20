// Replacement for the Nokia UI API's DirectGraphics, which no registry serves:
// turned images through MIDP 2's drawRegion, and polygons filled with an ARGB
// colour blended over what is already drawn.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

	// quarter turns counter-clockwise
	public static final int ROTATE_90 = 90;
	public static final int ROTATE_180 = 180;
	public static final int ROTATE_270 = 270;

	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		int transform = Sprite.TRANS_NONE;
		if (manipulation == ROTATE_90) {
			transform = Sprite.TRANS_ROT270;
		} else if (manipulation == ROTATE_180) {
			transform = Sprite.TRANS_ROT180;
		} else if (manipulation == ROTATE_270) {
			transform = Sprite.TRANS_ROT90;
		}
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}

	public void fillPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int n, int argb) {
		int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
		for (int i = 0; i < n; i++) {
			left = Math.min(left, xs[xOffset + i]);
			right = Math.max(right, xs[xOffset + i]);
			top = Math.min(top, ys[yOffset + i]);
			bottom = Math.max(bottom, ys[yOffset + i]);
		}
		// only the part inside the clip is filled
		left = Math.max(left, g.getClipX());
		top = Math.max(top, g.getClipY());
		right = Math.min(right, g.getClipX() + g.getClipWidth());
		bottom = Math.min(bottom, g.getClipY() + g.getClipHeight());
		int w = right - left, h = bottom - top;
		if (w <= 0 || h <= 0) {
			return;
		}
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			double py = top + y + 0.5;
			for (int x = 0; x < w; x++) {
				double px = left + x + 0.5;
				// even-odd rule
				boolean inside = false;
				for (int i = 0, j = n - 1; i < n; j = i++) {
					int xi = xs[xOffset + i], yi = ys[yOffset + i];
					int xj = xs[xOffset + j], yj = ys[yOffset + j];
					if ((yi > py) != (yj > py) && px < xi + (xj - xi) * (py - yi) / (yj - yi)) {
						inside = !inside;
					}
				}
				if (inside) {
					pixels[y * w + x] = argb;
				}
			}
		}
		// an image with alpha, so that the host blends it over the screen
		g.drawImage(Image.createRGBImage(pixels, w, h, true), left, top, Graphics.LEFT | Graphics.TOP);
	}
}
