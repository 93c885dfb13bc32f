/*
 * Turns touch events into four-way swipe callbacks: ACTION_DOWN records a start point, and each
 * later MOVE or UP compares the current position with it. Listeners receive the start point, not
 * the end point.
 */
package com.melmerel.twins;

import android.view.MotionEvent;

public class SwipeDetector {
	/**
	 * -1 means no start is recorded; reset() goes back to this, so moves without a fresh
	 * touch-down are ignored.
	 */
	private int startX = -1;
	private int startY = -1;
	
	private SwipeListener listener;
	
	public SwipeDetector(SwipeListener listener) {
		this.listener = listener;
	}
	
	public void reset() {
		startX = -1;
		startY = -1;
	}
	
	public void setStart(int x, int y) {
		startX = x;
		startY = y;
	}
	
	public boolean handleTouch(MotionEvent e) {
		
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			setStart((int) e.getX(), (int) e.getY());
			return true;
		} else if ((e.getAction() == MotionEvent.ACTION_UP) || (e.getAction() == MotionEvent.ACTION_MOVE) ) {
			if (startX > -1 && startY > -1) {
				int dx = (int)e.getX() - startX;
				int dy = (int)e.getY() - startY;
				// The larger axis decides the direction, and a tie counts as vertical. Movement
				// must exceed 30 px, so dx=-40 with dy=10 swipes left. The start is not cleared
				// here, so each further MOVE past the threshold calls the listener again.
				if (Math.abs(dx) > Math.abs(dy)) {
					if (dx < -30) {
						listener.onSwipeLeft(startX, startY);
						return true;
					} else if (dx > 30) {
						listener.onSwipeRight(startX, startY);	
						return true;				
					}
				} else {
					if (dy < -30) {
						listener.onSwipeUp(startX, startY);
						return true;						
					} else if (dy > 30) {
						listener.onSwipeDown(startX, startY);
						return true;
					}
				}	
			}
		}
		// Other actions and movements of 30 px or less are reported as not handled.
		return false;
	}
	
	public interface SwipeListener {
		public void onSwipeLeft(int startX, int startY);
		public void onSwipeRight(int startX, int startY);
		public void onSwipeUp(int startX, int startY);
		public void onSwipeDown(int startX, int startY);
	}
}
