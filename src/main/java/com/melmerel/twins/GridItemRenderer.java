/*
 * Draws game tiles into grid cells on a Canvas and converts grid positions to screen pixels. The
 * constructor fixes the grid origin, cell size and icon size and loads frame and curtain bitmaps
 * into a BitmapCache. draw picks a frame and content from the tile's numeric state, drawHighlight
 * adds an animated outline, and hitTest uses the same cell geometry to test touches. Icons sit
 * centred in their cells, and frames reach padding (iconSize / 8) beyond them on each side.
 * recycle clears the bitmap cache.
 */
package com.melmerel.twins;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.melmerel.twins.ai.Player;
import com.melmerel.twins.ai.Tile;

public class GridItemRenderer 
{
	private BitmapCache spriteLoader;
	private int originX;
	private int originY;
	private int cellWidth;
	private int cellHeight;
	private int iconSize;
	private int padding;
	private boolean showIconNames = false;
	/**
	 * Shared by bitmap drawing and the highlight outline; drawHighlight changes its colour and
	 * width and sets the width to 1 afterwards.
	 */
	private Paint strokePaint = new Paint();
	private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	public GridItemRenderer(Context context, int x, int y, int cellWidth, int cellHeight, String icon, int cacheSize, int iconSize)
	{
		this(context, x, y, cellWidth, cellHeight, new String[] { icon }, cacheSize, iconSize);
	}
	
	public GridItemRenderer(Context context, int x, int y, int cellWidth, int cellHeight, String[] icons, int cacheSize, int iconSize)
	{
		Logger2.info("GridItemRenderer", "Create GridItemRenderer size="+ cellWidth +"x"+ cellHeight +" iconsize="+ iconSize);   		
		 
    	spriteLoader = new BitmapCache(context, icons, cacheSize, iconSize);
    	this.originX = x;
    	this.originY = y;
    	this.cellWidth = cellWidth;
    	this.cellHeight = cellHeight;
    	this.iconSize = iconSize;
    	// Example: iconSize 64 gives padding 8 and frames of 80 px, which drawn at the icon origin
    	// minus padding cover the icon plus 8 px on every side.
    	padding = iconSize / 8;
    	final int frameSize = iconSize + padding * 2;
    	spriteLoader.addScaledBitmap("frame", R.drawable.frame, frameSize, frameSize);
    	spriteLoader.addScaledBitmap("frame_blue", R.drawable.frame_blue, frameSize, frameSize);
    	spriteLoader.addScaledBitmap("frame_green", R.drawable.frame_green, frameSize, frameSize);
    	spriteLoader.addScaledBitmap("frame_closed", R.drawable.frame_closed, frameSize, frameSize);
    	// Stretched into two strips in draw, so its stored size only sets the source rectangle.
    	spriteLoader.addScaledBitmap("curtain", R.drawable.curtain, iconSize / 2, iconSize); // half image width
    	strokePaint.setStyle(Paint.Style.STROKE);
    	fillPaint.setStyle(Paint.Style.FILL);
	}
	
	public int getCellWidth()
	{
		return cellWidth;
	}

	public void draw(Canvas canvas, Tile tile)
	{
		if (tile == null)
			return;
		// draw tile background
		int[] screenCoords = getCellOrigin(tile.getX(), tile.getY());
		strokePaint.setColor(Color.BLACK);
		Bitmap bitmap;
		// States used here: 0 is the closed frame with the tile symbol, 1 and 2 the icon under the
		// sliding curtain, 3 the icon, and 4 the icon in a frame coloured by owner plus a
		// countdown; any other state, such as 5, draws no frame or icon.
		if (tile.getState() == 0)
		{
			// closed
			bitmap = spriteLoader.getBitmap("frame_closed");
			canvas.drawBitmap(bitmap, screenCoords[0] - padding, screenCoords[1] - padding, strokePaint);
		}
		else if ((tile.getState() == 1) || (tile.getState() == 2) || (tile.getState() == 3))
		{
			bitmap = spriteLoader.getBitmap("frame");
			canvas.drawBitmap(bitmap, screenCoords[0] - padding, screenCoords[1] - padding, strokePaint);
		}
		else if (tile.getState() == 4)
		{
			// Blue frame for a local human owner, green for any other owner, and the plain frame
			// when there is no owner.
			if ((tile.getOwner() != null) && (tile.getOwner().getType() == Player.PlayerType.HUMAN_LOCAL))
				bitmap = spriteLoader.getBitmap("frame_blue");
			else if ((tile.getOwner() != null) && (tile.getOwner().getType() != Player.PlayerType.HUMAN_LOCAL))
				bitmap = spriteLoader.getBitmap("frame_green");
			else
				bitmap = spriteLoader.getBitmap("frame");
			canvas.drawBitmap(bitmap, screenCoords[0] - padding, screenCoords[1] - padding, strokePaint);
		}
		// is closed?
		if (tile.getState() == 0)
		{
			// show symbol
			fillPaint.setColor(Color.YELLOW);
			fillPaint.setTextSize(iconSize / 4);
			String symbolText = String.valueOf(tile.getSymbol());
			float textWidth = fillPaint.measureText(symbolText);
			// Centres the symbol and puts its baseline at 3/5 of the icon height; with iconSize 64
			// and text 10 px wide, x is left + 32 - 5 and y is top + 38.
			canvas.drawText(symbolText, screenCoords[0] + iconSize / 2 - (int)textWidth / 2, screenCoords[1] + iconSize * 3 / 5, fillPaint);
		}
		// paint animation while revealing new tile
		else if ((tile.getState() == 1) || (tile.getState() == 2))
		{
			// An icon can have several layers, drawn in order; null layers are skipped.
			for (Bitmap layer : spriteLoader.getBitmaps(tile.getIcon()))
				if (layer != null)
					canvas.drawBitmap(layer, screenCoords[0], screenCoords[1], strokePaint);
			bitmap = spriteLoader.getBitmap("curtain");
			// slide the curtain left and right
			int dx = (int)(iconSize * tile.getFlip() * 0.5);
			Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			Rect dst1 = new Rect(screenCoords[0], screenCoords[1], screenCoords[0] + dx, screenCoords[1] + iconSize);
			Rect dst2 = new Rect(screenCoords[0] + iconSize - dx, screenCoords[1], screenCoords[0] + iconSize, screenCoords[1] + iconSize);
			canvas.drawBitmap(bitmap, src, dst1, strokePaint);
			canvas.drawBitmap(bitmap, src, dst2, strokePaint);
		}
		else if ((tile.getState() == 3) || (tile.getState() == 4))
		{
			for (Bitmap layer : spriteLoader.getBitmaps(tile.getIcon()))
				if (layer != null)
					canvas.drawBitmap(layer, screenCoords[0], screenCoords[1], strokePaint);
		}
		// draw countdown
		if ((tile.getState() == 4) && (tile.getCountdown() >= 0))
		{
			fillPaint.setColor(Color.BLACK);
			fillPaint.setTextSize(cellWidth / 4);
			// Shows countdown + 1, so a countdown of 0 shows 1, and a negative countdown shows no
			// number.
			canvas.drawText(String.valueOf(tile.getCountdown() + 1), screenCoords[0] + iconSize * 3 / 4, screenCoords[1] + iconSize * 1 / 3, fillPaint);
		}
  		// tile symbol hint
		if ((tile.getState() != 5) && showIconNames)
		{
			fillPaint.setColor(Color.LTGRAY);   				
			fillPaint.setTextSize(cellWidth / 6);
			canvas.drawText(tile.getIcon(), screenCoords[0] + iconSize * 1 / 6, screenCoords[1] + iconSize * 11 / 12, fillPaint);
		}
	}
	
	public void drawHighlight(Canvas canvas, Tile tile, int arrowDirection, boolean alwaysVisible)
	{
		if (tile == null)
			return;
		if ((tile.getHighlight() > 0) || alwaysVisible)
		{
			// arrowDirection 0 inverts the highlight value so the animation runs the other way;
			// progress 0 gives the tightest and most opaque outline, progress 1 the widest and
			// fully transparent one.
			float progress = (arrowDirection == 0) ? 1f - tile.getHighlight() : tile.getHighlight();
			// With alwaysVisible and no active highlight, progress is held at 0, which gives a
			// still outline.
			if ((tile.getHighlight() <= 0) && alwaysVisible)
				progress = 0;
			int[] screenCoords = getCellOrigin(tile.getX(), tile.getY());
			int left = screenCoords[0] - padding * 3 / 2;
			int top = screenCoords[1] - padding * 3 / 2;
			int size = iconSize + padding * 3;
			int deltaWidth = (int)(iconSize / 4 * progress);
			// Alpha falls from 153 at progress 0 to 0 at progress 1; progress 0.5 gives 76.
			final int alpha = (int)((0.6f - 0.6f * progress) * 255);
			if ((tile.getOwner() != null) && (tile.getOwner().getType() != Player.PlayerType.HUMAN_LOCAL))
				strokePaint.setColor(Color.argb(alpha, 0, 192, 0));
			else
				strokePaint.setColor(Color.argb(alpha, 0, 0, 255));
			// The outline is as thick as the padding; the width goes back to 1 after drawing
			// because strokePaint is shared.
			strokePaint.setStrokeWidth(padding);
			RectF rectF = new RectF(left - deltaWidth, top - deltaWidth, left + size + deltaWidth, top + size + deltaWidth);
			canvas.drawRoundRect(rectF, deltaWidth, deltaWidth, strokePaint);
			strokePaint.setStrokeWidth(1);
		}
	}
	
	public boolean hitTest(int x, int y, Tile tile)
	{
		if (tile == null)
			return false;
		int[] coord = getCellOrigin(tile.getX(), tile.getY());
		// true if the point (x,y) is inside the icon rect
		return (x >= coord[0]) && (x <= coord[0] + iconSize) && (y >= coord[1]) && (y <= coord[1] + iconSize);
	}
	
	public int[] toScreenPosition(float x, float y)
	{
		// Gives the cell's top-left corner without the centring offset that getCellOrigin adds.
		return new int[] { this.originX + (int) (x * cellWidth), this.originY + (int) (y * cellHeight) };
	}

	public int getCellHeight()
	{
		return cellHeight;
	}
	
	public int[] getCellOrigin(float gridPositionX, float gridPositionY)
	{
		int left = this.originX + (int) (gridPositionX * cellWidth);
		int top = this.originY + (int) (gridPositionY * cellHeight);
		// Centres the icon in the cell; with origin 0, cellWidth 80, iconSize 64 and grid x 2,
		// left is 160 and the icon starts at 168.
		return new int[] { left + (cellWidth - iconSize) / 2, top + (cellHeight - iconSize) / 2 };
	}
	
	public int getIconSize()
	{
		return iconSize;
	}
	
	public void recycle()
	{
		spriteLoader.clear();
	}
}
