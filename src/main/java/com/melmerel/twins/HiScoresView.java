/*
 * Shows one high-score board at a time on a transparent surface drawn over the other views,
 * animated by a render thread at about 20 ticks a second. Swipes and D-pad keys only set
 * slideDirection. On each tick advanceSlide moves the board one step and swaps the board or page
 * halfway through a slide; when idle it counts scrollTicks to reveal rows and start
 * auto-scrolling. drawBoard then paints the selected table using the offsets and row count set in
 * surfaceChanged.
 */
package com.melmerel.twins;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.melmerel.data.HiScore;
import com.melmerel.data.HiScoreTable;
import com.melmerel.flags.FlagCache;

import java.text.SimpleDateFormat;

public class HiScoresView extends SurfaceView implements SurfaceHolder.Callback, View.OnKeyListener, View.OnTouchListener, SwipeDetector.SwipeListener, Runnable 
{
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd");
	private MainActivity activity;
	private HiScoreHandler scoreStore;
    private SurfaceHolder holder;
   	private volatile Thread thread;
	private SwipeDetector touchHandler;
	private FlagCache imageCache;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Drawable cupDrawable;
	/**
	 * Rows per page, set from the board height in surfaceChanged; it is zero until then.
	 */
	private int rowCount;
	/**
	 * Counts idle ticks on the current page: the title's rows start after 8, row i shows after
	 * (i+1)*8 ticks, and auto-scroll begins after rowCount*12.
	 */
	private int scrollTicks = 0;
    /**
     * Null until the first surfaceChanged; until then drawBoard only clears the surface.
     */
    private RectF boardRect;
	
	private int slideX = 5;	//0=in position; -5(R) to 5(L)
	private int slideY = 0;	//0=partly up; -5(to centre) to 5(to top)
	/**
	 * 'R' and 'L' slide to the next or previous board, 'D' and 'U' page down or back to the top,
	 * and 0 means idle. Starting at 'R' with slideX at 5 makes the first board slide in from the
	 * right.
	 */
	private char slideDirection = 'R';
	private int selectedIndex = 0;
	private int pageIndex = 1;	//first page to view
		
    public HiScoresView(Context context, AttributeSet attrs) 
    {
    	super(context, attrs);  
		activity = (MainActivity) context;
		scoreStore = activity.getHiScoreHandler();
		imageCache = FlagCache.getInstance();
		cupDrawable = getResources().getDrawable(R.drawable.button_cup_web);
    	touchHandler = new SwipeDetector(this);
        
        holder = getHolder();
        holder.setFormat(PixelFormat.TRANSPARENT);
        holder.addCallback(this);
        setZOrderOnTop(true);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setOnTouchListener(this);
		setOnKeyListener(this);
        // Loads board 0 at construction, before any frame is drawn.
        refreshBoard();
    	Logger2.debug("HiScoresView", "Created HiScoresView");
    } 

	private String formatScore(HiScore score)
    {
		StringBuilder sb = new StringBuilder();
		String label = "";
		// Boards 0 to 8 are score tables and 9 is the ranking table; any higher index gives an
		// empty string.
		if (selectedIndex < 9) {		//Normal
			if (score.getType()==HiScoreHandler.PAIRS_VS_ANDROID ||
					score.getType()==HiScoreHandler.SEQUENCE_VS_ANDROID ||
							score.getType()==HiScoreHandler.SNAP_VS_ANDROID) {
				label = "?";
				// In games against the device the stored score is a skill level that indexes
				// skillNames; a value at or past its length shows '?'.
				if (score.getScore()<PlayComputerView.skillNames.length)
					label = PlayComputerView.skillNames[score.getScore()];
				sb.append(score.getPlatform()).append("  ").append(score.getLabel()).append("  ").append(label);
				sb.append("  ").append(dateFormat.format(score.getDate()));
			}
			else {
				sb.append(score.getPlatform()).append("  ").append(score.getScore());
				sb.append("  ").append(dateFormat.format(score.getDate()));        				
			}
		}
		else if (selectedIndex == 9){	//Ranking
			sb.append(score.getPlatform()).append("  ");
			label = "";
			// A ranking row shows its label after a star only when the label is non-empty.
			if (score.getLabel()!=null && score.getLabel().length()>0)
				label = "\u2605"+score.getLabel()+"  ";
			sb.append(label);
			sb.append(dateFormat.format(score.getDate()));			
		} 
		return sb.toString();
    }

	private void drawBoard(Canvas canvas)
	{
		// Clears the whole surface to transparent on every frame, so only the board covers the
		// views beneath it.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC_OUT);		
		if (boardRect==null)
			return;

		HiScoreTable scores = scoreStore.getScore(selectedIndex);
		String label = "";
		int baseX = 0;
		int baseY = 0;
		// Offsets are in fifths of the board size: on a 300 px wide board, slideX 2 shifts it 120
		// px to the right and -5 moves it fully off to the left.
		int slideXPx = (slideX==0? 0 : (slideX*(int)boardRect.width())/5);
		int slideYPx = (slideY==0? 0 : (slideY*(int)boardRect.height())/5);
		RectF rect = boardRect;		//boardRect is used widely - don't mess with it
		if (slideXPx!=0) {
			rect = new RectF(boardRect);
			rect.offset(slideXPx, 0);
		}
    	float density = getResources().getDisplayMetrics().density;

		//outline
	    paint.setStrokeWidth(rect.width()/32);
	    paint.setColor(Color.GRAY);
	    paint.setStyle(Paint.Style.STROKE);
    	float radius = 5f * density; 
	    canvas.drawRoundRect(rect, radius, radius, paint);

    	paint.setStrokeWidth(0f);
	    paint.setColor(Color.LTGRAY);
	    paint.setStyle(Paint.Style.FILL);
	    canvas.drawRoundRect(rect, radius, radius, paint);
	    // Clipping keeps rows shifted by slideY from drawing outside the board.
	    canvas.clipRect(rect);
	    
		// The height is split into rowCount plus three lines: a 480 px view with 10 rows gives 37
		// px lines.
		int lineHeight = getHeight()/(rowCount+3);
		
		baseX = (int)rect.left+(int)rect.width()/32;
		baseY = (int)rect.top+lineHeight+slideYPx;
		
	    //cup icon
		int imageSize = lineHeight*7/8;
		cupDrawable.setBounds(baseX, baseY-imageSize, baseX+imageSize, baseY);
		cupDrawable.draw(canvas);
	    
		paint.setColor(Color.DKGRAY);
		paint.setTextSize(lineHeight*8/10);
		canvas.drawText(scores.getName(), baseX+imageSize*3/2, baseY, paint);
		baseY += lineHeight;		

	    paint.setTextSize(lineHeight*7/10);
	    // Only the title shows until scrollTicks passes 8.
	    if (scrollTicks<=8)		//shown first
	    	return;
	    if (scores.getState()==HiScoreTable.STATE_READY) {	//completed
	    	paint.setColor(Color.BLUE);
	    	int found = scores.getScoreAtRank(1);	//the top score
    		if (found > 0) {
	        	// Requests ranks pageIndex to pageIndex+rowCount-1, for example 1 to 8 on the
	        	// first page of an 8-row board.
	        	HiScore[] display = scores.getScores(pageIndex, pageIndex+rowCount-1);
	        	
	        	for (int i=0; i<display.length; i++, baseY+=lineHeight) {
		        	if (display[i]==null || scrollTicks<=(i+1)*8)
		        		continue;		//incremental display of scores
		        	label = display[i].getRank()+".";
		        	canvas.drawText(label, baseX, baseY, paint);        	
		        	label = formatScore(display[i]);
		        	// Horizontal positions scale with the view width against a 320 px reference.
		        	// On a 320 px view the flag spans 22 to 42 px and the text starts 45 px right
		        	// of baseX; on a 640 px view these distances double.
		        	canvas.drawText(label, getWidth()*45/320+baseX, baseY, paint);
		        	// Rows whose country has no cached flag are drawn without one.
		        	Bitmap flag = imageCache.getFlag(display[i].getCountry());
		        	if (flag!=null) {
			    		Drawable flagDrawable = new BitmapDrawable(getResources(), flag);
			    		flagDrawable.setBounds(getWidth()*22/320+baseX, baseY-getWidth()*10/320, getWidth()*42/320+baseX, baseY);
			    		flagDrawable.draw(canvas);
		        	}
		        }
	    	}
	    	else {
	    		label = "(no high-scores found)";
	    		canvas.drawText(label, baseX, baseY, paint);        	
	    	}
	    }
	    else if (scores.getState()==HiScoreTable.STATE_RUNNING) {	//loading
	    	label = "Loading high-scores...";
    		canvas.drawText(label, baseX, baseY, paint);        	
	    }
	    else if (scores.getState()==HiScoreTable.STATE_FAILED) {	//load failed
	    	label = "[Unable to load high-scores]";
    		canvas.drawText(label, baseX, baseY, paint);        	
	    }
	}
	
    /**
     * Advances the current slide one step per tick and marks it done by resetting slideDirection
     * to 0. A board change from rest takes 11 ticks: for 'R', slideX goes from 0 to -5, jumps to 5
     * while the next board is selected, then counts back down to 0.
     */
    private void advanceSlide()
    {
    	boolean completed = true;
    	
        if (slideDirection=='R') {
        	slideX--;
        	if (slideX<-5) {
        		slideX = 5;
        		selectNext();
        		slideY = 0;
        	}
        	completed = (slideX==0);
        }
        else if (slideDirection=='L') {
        	slideX++;
        	if (slideX>5) {
        		slideX = -5;
        		selectPrevious();
        		slideY = 0;
        	}
        	completed = (slideX==0);
        }        
        else if (slideDirection=='U') {
        	// Paging up works on slideY in the same way: the old page moves down off the board,
        	// then the top page comes in from above.
        	slideY++;
        	if (slideY>5) {
        		slideY = -5;
        		scrollToTop();
        		slideX = 0;
        	}
        	completed = (slideY==0);
        }        
        else if (slideDirection=='D') {
        	// scrollPageDown runs with slideY already at 5, so the new page rises from below. On
        	// the last page it switches to 'R' instead; because slideY is not 0 the slide is not
        	// marked done, and the next tick moves on to the next board.
        	slideY--;
        	if (slideY<-5) {
        		slideY = 5;
        		scrollPageDown();
        		slideX = 0;
        	}
        	completed = (slideY==0);
        }
        else {
        	// At rest, ticks count only while the window has focus and the table is not loading.
        	// With 8 rows, auto-scroll starts after 96 ticks, about 4.8 seconds.
        	HiScoreTable scores = scoreStore.getScore(selectedIndex);
        	if (hasWindowFocus() && scores.getState()!=HiScoreTable.STATE_RUNNING) {
	        	scrollTicks++;
	        	if (scrollTicks>rowCount*12)	//auto-scroll
	        		slideDirection = 'D';
	        }
        	return;
        }
        if (completed)
        	slideDirection = 0;
    }    
    
    private void selectPrevious()
    {
       	selectedIndex--;
    	// Wraps from the first board to the last, for example from 0 to 9 when there are ten
    	// tables.
    	if (selectedIndex<0)
    		selectedIndex = scoreStore.getScores().length - 1;
	    refreshBoard();
	    pageIndex = 1;
	    scrollTicks = 0;
	}
    
	private void selectNext()
	{
	   	selectedIndex++;
    	if (selectedIndex >= scoreStore.getScores().length)
    		selectedIndex = 0;
	    refreshBoard();
	    pageIndex = 1;
	    scrollTicks = 0;
	}
	
	/**
	 * A value of 10 rather than 0 shows the title and first row at once instead of revealing the
	 * page again.
	 */
	private void scrollToTop()
	{
		pageIndex = 1;
	    scrollTicks = 10;
	}
	
	private void scrollPageDown()
	{
	   	HiScoreTable scores = scoreStore.getScore(selectedIndex);
	    // Pages forward only while another page starts inside the table. With 8 rows and 20
	    // scores, pageIndex goes 1, 9, 17, and the next step moves on to the next board.
	    if (pageIndex + rowCount < scores.getSize()) {
	    	pageIndex += rowCount;
	    	scrollTicks = 0;
	    }
	    else	//end of board, go to next
	    	slideDirection = 'R';
	}
	
	/*
	 * Loads (or reloads) selected board from scoreStore
	 */
	private void refreshBoard()
	{
    	scoreStore.loadScore(selectedIndex);
	}
	
	public void redraw()
	{
	    // lockCanvas gives null when the surface is unavailable, and that frame is skipped.
	    Canvas canvas = holder.lockCanvas(null);
	    if (canvas != null) {
	    	drawBoard(canvas);
	    	holder.unlockCanvasAndPost(canvas);
	    }
	}
	
    /**
     * Unlike selectNext and selectPrevious, this takes the index as given without wrapping.
     */
    public void setSelectedIndex(int index)
    {
    	selectedIndex = index;
	   	refreshBoard();
	   	pageIndex = 1;
	   	scrollTicks = 0;
    }
	
	@Override
	public void onSwipeLeft(int x, int y) 
	{
		// A left swipe runs the 'R' slide, which brings the next board in from the right.
		touchHandler.reset();
		slideDirection = 'R';
	}
	
	@Override
	public void onSwipeRight(int x, int y) 
	{
		touchHandler.reset();
		slideDirection = 'L';
	}
	
	@Override
	public void onSwipeUp(int x, int y)
	{
		// An upward swipe pages down.
		touchHandler.reset();
		slideDirection = 'D';
	}
	
	@Override
	public void onSwipeDown(int x, int y)
	{
		touchHandler.reset();
		slideDirection = 'U';
	}

	public int getCurrentHiSelected() {
		return selectedIndex;
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event)
	{
		// Keys act only on release. Other key codes return false so they pass on to other
		// handlers.
		if (event.getAction()==KeyEvent.ACTION_UP) {
			switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_DOWN:
					slideDirection = 'D';
					break;
				case KeyEvent.KEYCODE_DPAD_UP:
					slideDirection = 'U';
					break;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					slideDirection = 'L';
					break;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					slideDirection = 'R';
					break;
				default:
					return false;
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
    	if (touchHandler.handleTouch(event))
    		return true;		//no sub behaviour required
    	return false;
	}
	
	@Override
	public void run() 
	{
		long lastUpdateTime = System.currentTimeMillis();
		while (true) {
			// Aims for one tick every 50 ms: if the last tick's work took 12 ms the thread sleeps
			// 38 ms, and if it took 50 ms or more it does not sleep at all.
			long delta = 1000/20 - (System.currentTimeMillis() - lastUpdateTime);
			if (delta > 0) {
				try {
					Thread.sleep(delta);
				} 
				catch (InterruptedException e) {
					Logger2.info("HiScoresView", "Exit thread : interrupted");
					return;
				}
			}
			lastUpdateTime = System.currentTimeMillis();
			Thread thisThread = Thread.currentThread();
			// A thread that is no longer the one stored in thread exits here, even if no interrupt
			// reached it while sleeping.
			if (this.thread != thisThread)
				return;		//thread change - usually ends as interrupted
			// Slides keep advancing without window focus, but drawing waits until focus returns.
			advanceSlide();
			if (hasWindowFocus()) {
				redraw();
			}
		}
	}

//SurfaceHolder
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
	{
		// The margin is a 24th of the width, for example 20 px on a 480 px view.
		int margin = getWidth()/24;
		boardRect = new RectF(margin, margin, getWidth()-margin, getHeight()-margin);
    	float density = getResources().getDisplayMetrics().density;
		// Row count follows the board height in dp: over 300 gives 15, over 240 gives 12, over 200
		// gives 10, otherwise 8. A 520 px board at density 2 is 260 dp and gets 12 rows.
		rowCount = 8;
		if (boardRect.height() > 300*density)
			rowCount = 15;
		else if (boardRect.height() > 240*density) 
			rowCount = 12;
		else if (boardRect.height() > 200*density) 
			rowCount = 10;
	}

	@Override
	public void surfaceCreated(SurfaceHolder arg0) 
	{
		Logger2.info("HiScoresView", "HiScoresView surfaceCreated "+getWidth()+"x"+getHeight());
		// A new render thread starts each time the surface is created, and run checks this
		// reference to decide whether to keep going.
		thread = new Thread(this);
		thread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) 
	{
		if (thread!=null) {
			// The interrupt ends the loop at its current or next sleep, and the cleared field also
			// stops it at the identity check.
			thread.interrupt();
			Thread.yield();
       		thread = null;
		}
	}

}
