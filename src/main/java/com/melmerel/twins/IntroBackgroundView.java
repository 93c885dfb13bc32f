/*
 * Animates pairs of images drifting across a transparent surface drawn above other views, on a
 * render thread ticking about 20 times a second. On each tick updateSprites adds a new pair when
 * few sprites remain, moves every sprite and drops those that have left the sides; draw then
 * paints them. surfaceCreated builds the image cache and starts the thread, and surfaceDestroyed
 * stops them and waits for the thread before clearing shared state.
 */
package com.melmerel.twins;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class IntroBackgroundView extends SurfaceView implements SurfaceHolder.Callback, Runnable 
{
	private SurfaceHolder holder;
   	private volatile Thread thread;
	private Paint paint = new Paint();	
	private BitmapCache imageLoader;
    private List<Sprite> sprites = new ArrayList<Sprite>();

    /**
     * An inner class so it can use the view's size and paint. Sprites wrap from top to bottom but
     * are removed once they leave either side.
     */
    public class Sprite 
    {
        private String imageName;
        private Bitmap bitmap;
        private float x, y;
        private float dx, dy;
        
        Sprite(String name, Bitmap bitmap, float x, float y, float dx, float dy) {
        	this.imageName = name;
            this.bitmap = bitmap;
            this.x = x;
            this.y = y;
            this.dx = dx;		//x velocity
            this.dy = dy;		//y velocity        
        }
      
        void update() {
        	if (bitmap!=null) {
		       this.x += dx;
		       this.y += dy;
		       // Vertical wrap example: in an 800 px view with a 66 px image, a sprite at y -70
		       // moves to 796 and re-enters at the bottom.
		       while (this.y < -bitmap.getHeight()) {
		           y += getHeight() + bitmap.getHeight();
		       }
		       while (this.y > getHeight()) {
		           y -= getHeight() + bitmap.getHeight();
		       }
        	}
        }
        
        void draw(Canvas canvas) {
        	if (bitmap!=null && !bitmap.isRecycled())
        		canvas.drawBitmap(bitmap, x, y, paint);
        }
        
        boolean isOnScreen() {
			// New sprites start exactly at these limits, at x -width or at the view width, and
			// update moves them inward before this check, so they are kept.
			return (bitmap!=null && x >= -bitmap.getWidth() && x <= getWidth());
        }
    }    

    public IntroBackgroundView(Context context, AttributeSet atts) 
    {
    	super(context, atts);
        holder = getHolder();
        holder.setFormat(PixelFormat.TRANSPARENT);
        holder.addCallback(this);
        setZOrderOnTop(true);
    }    

	private void drawSprites(Canvas canvas)
	{
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC_OUT);		        
            for (Sprite sprite : sprites) {
                sprite.draw(canvas);
            }
	}

	private void updateSprites()
	{
		if (imageLoader==null)
			return;
        // Pairs are added only while four or fewer sprites exist, two at a time, so the list never
        // holds more than six.
        if (sprites.size() <= 4) {
			String imageName = imageLoader.randomKey();
			// With no image available the whole tick returns early, so existing sprites do not
			// move either.
			if (imageName==null) {  //no loaded images found
				Logger2.verbose("IntroView", "Could not find image "+imageName);
				return;
			}
			Bitmap bitmap = imageLoader.getBitmap(imageName);
			if (bitmap!=null) {
                int width = bitmap.getWidth();
    			// The start y ranges from 0 to the view height minus the image width.
    			float y0 = (float)(Math.random() * (getHeight() - width));
    			float x1 = getWidth();  //right side of screen
    			float y1 = (float)(Math.random() * (getHeight() - width));
    			double speed = 2.0 + Math.random() * 4.0;
    			// The factor uses whole-number division: a 720 px wide screen multiplies the speed
    			// by 2 and a 480 px one by 1.
    			speed *= getResources().getDisplayMetrics().widthPixels / 320 ;	// calibrated for 'medium' screen	
    			// Compute X and Y components of velocity (angle from vertical)
    			double angle = Math.PI/16 + Math.random()*Math.PI * 7.0/8.0;
    			// The angle runs from π/16 to 15π/16, so its sine is always positive: dx always
    			// points right, while dy may point up or down.
    			float dx = (float) (speed * Math.sin(angle)); // Horizontal component
    			float dy = (float) (speed * Math.cos(angle)); // Vertical component
                this.sprites.add(new Sprite(imageName, bitmap, -width, y0, dx, dy));
                // The second sprite mirrors the first from the right edge with the opposite
                // velocity and the same image.
                this.sprites.add(new Sprite(imageName, bitmap, x1, y1, -dx, -dy));
            }
        }
        // Update sprites
        Iterator<Sprite> iter = sprites.iterator();
		while (iter.hasNext()) {
			Sprite sprite = iter.next();
			sprite.update();
			if (!sprite.isOnScreen())
				iter.remove();
		}
	}

	public void draw()
	{
	    Canvas canvas = holder.lockCanvas(null);
	    if (canvas != null) {
	    	drawSprites(canvas);
	    	holder.unlockCanvasAndPost(canvas);
	    }
	}

	@Override
	public void run() 
	{
		long lastUpdateTime = System.currentTimeMillis();
		while (true) {
			long delta = 1000/20 - (System.currentTimeMillis() - lastUpdateTime);
			if (delta > 0) {
				try {
					Thread.sleep(delta);
				} 
				catch (InterruptedException e) {
					Logger2.info("IntroView", "Exit thread : interrupted");
					return;
				}
			}
			lastUpdateTime = System.currentTimeMillis();
			Thread thisThread = Thread.currentThread();
			if (this.thread != thisThread)
				return;		//thread change - usually ends as interrupted
			// Updating and drawing run one after the other on this thread, so this loop never
			// changes the sprite list while drawing it.
			updateSprites();
			draw();
		}
	}

//SurfaceHolder
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
	{
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{
	  	Logger2.info("IntroView", "IntroBackgroundView surfaceCreated "+getWidth()+"x"+getHeight());
		// Images are about 33 dp, which is 50 px at density 1.5 and doubles to 100 px on
		// extra-large screens.
		int size = Math.round(33.33f*getResources().getDisplayMetrics().density);
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
			size *= 2;	//bigger images on extra large screens
		imageLoader = new BitmapCache(getContext(), "item", 31, size);
	  	thread = new Thread(this);
		thread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
	  	Logger2.info("IntroView", "IntroBackgroundView surfaceDestroyed");
		// The thread is stopped and waited for before the cache is cleared, so it no longer
		// touches the sprites, the bitmaps or the surface.
		if (thread!=null) {
			// The field is cleared before the interrupt so the loop's identity check stops it as
			// well. An interrupt during join is ignored and cleanup continues.
			Thread renderThread = thread;
       		thread = null;
			renderThread.interrupt();
			try {
				renderThread.join();
			}
			catch (InterruptedException e) {
			}
		}
		imageLoader.clear();
		imageLoader = null;
		sprites.clear();
	}

}
