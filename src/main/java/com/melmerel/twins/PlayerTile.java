/*
 * Draws one player's panel: a gray outline, a fill tinted by who the player is, an optional icon
 * at the left, and centred multi-line text with a drop shadow. A single Paint serves every
 * outline, fill and text call, so each step sets its own colour and style first.
 */
package com.melmerel.twins;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.melmerel.twins.ai.Player;

public class PlayerTile {
	private Rect bounds;
	private Paint paint;
	public static final int LOCAL_COLOR = Color.rgb(192, 192, 255);
	public static final int OPPONENT_COLOR = Color.rgb(192, 255, 192);
	
	public PlayerTile(Rect bounds, float textSize){
		this.bounds  = bounds;
		this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.paint.setTextSize(textSize);
	}

	public void draw(Canvas canvas, String label, Drawable icon, Player player) {
		
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.GRAY);
		canvas.drawRect(bounds, paint);
        // A local human gets the blue tint, any other player the green one, and a null player
        // light gray.
        if (player != null && player.getType() == Player.PlayerType.HUMAN_LOCAL) {
            paint.setColor(LOCAL_COLOR);
        } else if (player != null) {
            paint.setColor(OPPONENT_COLOR);
        }else {
            paint.setColor(Color.LTGRAY);
        }
        paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(bounds, paint);
		
		if (icon!=null){
			final int width = icon.getIntrinsicWidth();
			final int height = icon.getIntrinsicHeight();
			
			// Leaves a 4 px margin above and below and never enlarges the icon. A 100 px tile with
			// a 200 px icon gives 92/200 = 0.46, while a 40 px icon stays at 1.
			float scaleFactor = Math.min(1,(bounds.height()-8)/(float)icon.getIntrinsicHeight());
			int iconLeft = bounds.left + 4;
			int iconTop = bounds.centerY() - (int)(height*scaleFactor)/2;
			// The width uses the same factor as the height, which keeps the icon's aspect ratio.
			int iconRight = bounds.left + 4 + (int) (width * scaleFactor);
			int iconBottom = bounds.centerY() + (int)(height*scaleFactor)/2;
			icon.setBounds(new Rect(iconLeft,iconTop,iconRight,iconBottom));
			icon.draw(canvas);
		}

		
		String[] lines = label.split("\n");
		// One line sits at 70% of the height, so a tile 100 high starting at 0 gives 70. Two lines
		// start from 60.
		int baseVerticalTextOffset = bounds.top + bounds.height() * 7/10;
		if (lines.length > 1) {
			baseVerticalTextOffset -= bounds.height() / 10; // tweak it for 2-row text
		}

		int verticalTextInc = bounds.height()/(lines.length+1);
		for (int i =0;i<lines.length;i++) {
			int width = (int)paint.measureText(lines[i]);
			int horizontalTextOffset = bounds.centerX() - width/2;
			// Lines are height/(n+1) apart and centred on the base. For 2 lines in 100 px the step
			// is 33, so the lines land at 60-16=44 and 77.
			int verticalTextOffset = baseVerticalTextOffset - (((lines.length-1) * verticalTextInc)/2) + (i * verticalTextInc);

			paint.setColor(Color.DKGRAY);
			// A dark copy one pixel down and right forms the shadow under the gray text drawn
			// next.
			canvas.drawText(lines[i], horizontalTextOffset + 1, verticalTextOffset + 1, paint);
			paint.setColor(Color.GRAY);
			canvas.drawText(lines[i], horizontalTextOffset, verticalTextOffset, paint);
		}
	}

	public void draw(Canvas canvas, String label, Player player) {
		draw(canvas,label,null,player);
	}
	
	
}
