package com.mellato.core.Wrappers;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * J2ME-style graphics over an android.graphics.Canvas: colours are 0xRRGGBB, the clip is a
 * rectangle that may grow again, and images are anchored at their top left corner.
 */
public class TrantorGraphics {
	public static final int LEFT = 4;
	public static final int TOP = 16;

	private Canvas canvas;
	private int baseSaveCount;
	private final Paint paint = new Paint();
	private final Rect src = new Rect(), dst = new Rect();
	private int color, clipX, clipY, clipWidth, clipHeight;

	public TrantorGraphics() {
		paint.setAntiAlias(true);
		paint.setTextSize(14);
		setColor(0);
	}

	public void setGraphics(Canvas canvas) {
		this.canvas = canvas;
		baseSaveCount = canvas.save();
		clipX = 0;
		clipY = 0;
		clipWidth = canvas.getWidth();
		clipHeight = canvas.getHeight();
	}

	public void setColor(int rgb) {
		color = rgb & 0xFFFFFF;
		paint.setColor(0xFF000000 | color);
	}

	public int getColor() {
		return color;
	}

	public void setClip(int x, int y, int width, int height) {
		clipX = x;
		clipY = y;
		clipWidth = width;
		clipHeight = height;
		canvas.restoreToCount(baseSaveCount);
		canvas.save();
		canvas.clipRect(x, y, x + width, y + height);
	}

	public int getClipX() {
		return clipX;
	}

	public int getClipY() {
		return clipY;
	}

	public int getClipWidth() {
		return clipWidth;
	}

	public int getClipHeight() {
		return clipHeight;
	}

	public void fillRect(int x, int y, int width, int height) {
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(x, y, x + width, y + height, paint);
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		canvas.drawLine(x1, y1, x2, y2, paint);
	}

	public void drawImage(TrantorImage image, int x, int y, int anchor) {
		canvas.drawBitmap(image.bitmap, x, y, null);
	}

	/** Draws the part (sx, sy, width, height) of the image with its top left corner at (x, y). */
	public void drawRegion(TrantorImage image, int sx, int sy, int width, int height, int x, int y) {
		src.set(sx, sy, sx + width, sy + height);
		dst.set(x, y, x + width, y + height);
		canvas.drawBitmap(image.bitmap, src, dst, null);
	}

	/** Draws ARGB pixels, as J2ME's drawRGB; without processAlpha they are drawn opaque. */
	public void drawRGB(int[] rgbData, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha) {
		canvas.drawBitmap(rgbData, offset, scanLength, x, y, width, height, processAlpha, null);
	}

	public void drawString(String text, int x, int y, int anchor) {
		canvas.drawText(text, x, y - paint.ascent(), paint);
	}

	/** The Paint that measures and draws the debug text. */
	public Object getFont() {
		return paint;
	}
}
