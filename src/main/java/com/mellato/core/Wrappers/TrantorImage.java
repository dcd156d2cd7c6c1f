package com.mellato.core.Wrappers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mellato.Android.Jumpmania;

import java.io.IOException;
import java.io.InputStream;

/** An image over an android.graphics.Bitmap, loaded from the app's assets or from PNG bytes. */
public class TrantorImage {
	Bitmap bitmap;

	private TrantorImage(Bitmap bitmap) throws IOException {
		if (bitmap == null) {
			throw new IOException("image cannot be decoded");
		}
		this.bitmap = bitmap;
	}

	/** The path is an asset path; a leading '/' is allowed. */
	public static TrantorImage createImage(String assetPath) throws IOException {
		try (InputStream is = Jumpmania.getInstance().getAssets().open(assetPath.startsWith("/") ? assetPath.substring(1) : assetPath)) {
			return new TrantorImage(BitmapFactory.decodeStream(is));
		}
	}

	public static TrantorImage createImage(byte[] data, int offset, int length) throws IOException {
		return new TrantorImage(BitmapFactory.decodeByteArray(data, offset, length));
	}

	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap.getHeight();
	}

	public void scaleImage(float scaleX, float scaleY) {
		bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(getWidth() * scaleX), Math.round(getHeight() * scaleY), true);
	}

	/** The ARGB pixels, row by row. */
	public int[] getRGB() {
		int[] pixels = new int[getWidth() * getHeight()];
		bitmap.getPixels(pixels, 0, getWidth(), 0, 0, getWidth(), getHeight());
		return pixels;
	}
}
