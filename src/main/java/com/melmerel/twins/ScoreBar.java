/*
 * Draws a labelled horizontal bar: the label above the box, then a red fill whose width is
 * percentage times the bar width (1 fills it). A shadow band covers the fill's lower third, and a
 * black outline is drawn last.
 */
package com.melmerel.twins;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class ScoreBar {

	private Paint paint;
	private Rect bounds;
	
	public ScoreBar(Rect bounds) {
		this.bounds = bounds;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(bounds.height()*2/3);
	}
	
	public void drawBar(Canvas canvas, String label, float percentage) {
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.FILL);
		// The baseline sits an eighth of the bar height above its top, so the label is drawn
		// outside bounds.
		int textOffset = bounds.top - bounds.height()/8;
		canvas.drawText(label, bounds.centerX(), textOffset, paint);
		
		paint.setColor(Color.RED);
		canvas.drawRect(bounds.left, bounds.top, bounds.left + (int) (bounds.width() * percentage), bounds.bottom, paint);
		
		paint.setColor(MainActivity.shadowColor);
		// Shades the bottom third of the filled part only.
		canvas.drawRect(bounds.left, bounds.top + 2 * bounds.height()/3, bounds.left + (int) (bounds.width() * percentage), bounds.bottom, paint);

		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(bounds, paint);
	}
}
