package com.melmerel.twins;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's surface for a SurfaceView (Robolectric's holder gives no canvas): a holder whose
 * canvas keeps the text drawn on it, so a test can read the last frame posted.
 */
@Implements(SurfaceView.class)
public class BoardSurface extends ShadowSurfaceView {
	private final Holder holder = new Holder();

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	public Holder holder() {
		return holder;
	}

	public static class Holder implements SurfaceHolder {
		private final List<Callback> callbacks = new CopyOnWriteArrayList<Callback>();
		private volatile List<String> lastFrame = new ArrayList<String>();
		private int width, height;

		/** What Android does once the view is laid out: creates the surface and gives its size. */
		public void create(int width, int height) {
			this.width = width;
			this.height = height;
			for (Callback c : callbacks) {
				c.surfaceCreated(this);
				c.surfaceChanged(this, 0, width, height);
			}
		}

		public void destroy() {
			for (Callback c : callbacks)
				c.surfaceDestroyed(this);
		}

		/** The text of the last frame posted, in drawing order. */
		public List<String> lastFrame() {
			return lastFrame;
		}

		@Override public void addCallback(Callback callback) { callbacks.add(callback); }
		@Override public void removeCallback(Callback callback) { callbacks.remove(callback); }
		@Override public boolean isCreating() { return false; }
		@Override public void setType(int type) { }
		@Override public void setFixedSize(int width, int height) { }
		@Override public void setSizeFromLayout() { }
		@Override public void setFormat(int format) { }
		@Override public void setKeepScreenOn(boolean screenOn) { }
		@Override public Canvas lockCanvas() { return lockCanvas(null); }
		@Override public Canvas lockCanvas(Rect dirty) {
			return width == 0 ? null : new TextCanvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
		}
		@Override public void unlockCanvasAndPost(Canvas canvas) {
			lastFrame = ((TextCanvas) canvas).texts;
		}
		@Override public Rect getSurfaceFrame() { return new Rect(0, 0, width, height); }
		@Override public Surface getSurface() { return null; }
	}

	private static class TextCanvas extends Canvas {
		final List<String> texts = new ArrayList<String>();

		TextCanvas(Bitmap bitmap) {
			super(bitmap);
		}

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			texts.add(text);
			super.drawText(text, x, y, paint);
		}
	}
}
