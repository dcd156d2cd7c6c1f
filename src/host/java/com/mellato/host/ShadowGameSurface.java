package com.mellato.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's surface: under Robolectric a SurfaceView has none, so this holder locks a Canvas over
 * a Bitmap of the view's size, and show() tells the view's callbacks the surface exists.
 */
@Implements(SurfaceView.class)
public class ShadowGameSurface extends ShadowSurfaceView {
	private final BitmapHolder holder = new BitmapHolder();

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	/** Creates the surface at the view's size, as a device does once the view is laid out. */
	public static void show(SurfaceView view) {
		BitmapHolder holder = (BitmapHolder) view.getHolder();
		holder.bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
		}
	}

	/** The picture the game drew last. */
	public static Bitmap screen(SurfaceView view) {
		return ((BitmapHolder) view.getHolder()).bitmap;
	}

	static class BitmapHolder extends FakeSurfaceHolder {
		volatile Bitmap bitmap;

		@Override
		public Canvas lockCanvas() {
			return lockCanvas(null);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			Bitmap b = bitmap;
			return (b == null) ? null : new Canvas(b);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
		}
	}
}
