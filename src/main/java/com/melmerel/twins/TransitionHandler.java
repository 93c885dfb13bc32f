/*
 * Replaces the screen inside the activity's ViewFlipper with a fade. transitionTo hides the
 * current screen's background, header and game views, inflates the new layout, moves the ad into
 * it, then adds it and flips to it. When the fade-in ends, a posted task removes the old child,
 * clears the animations, shows the new screen's background and header, and resets the
 * transitioning flag, so calls made before then are refused.
 */
package com.melmerel.twins;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ViewFlipper;

public class TransitionHandler {
	private MainActivity activity;
	/**
	 * Set while a fade runs; while it is true, transitionTo returns false and changes nothing.
	 */
	private boolean transitioning;

	public TransitionHandler(MainActivity activity){
		this.activity = activity;
	}

	private void hideViews(View view) {
		// Each lookup allows for layouts that lack the view, since findViewById then returns null.
		View backView = view.findViewById(R.id.IntroBackgroundView);
		if (backView !=null) {
			backView.setVisibility(View.GONE);
		}
		View hiScoreHeader = view.findViewById(R.id.HiScoresView);
		if (hiScoreHeader != null) {
			hiScoreHeader.setVisibility(View.GONE);
		}

		View pairsGameView = view.findViewById(R.id.PairsGameView);
		if (pairsGameView != null) {
			pairsGameView.setVisibility(View.GONE);
		}
		View sequenceGameView = view.findViewById(R.id.SequenceGameView);
		if (sequenceGameView != null) {
			sequenceGameView.setVisibility(View.GONE);
		}
		View snapGameView = view.findViewById(R.id.SnapGameView);
		if (snapGameView != null) {
			snapGameView.setVisibility(View.GONE);
		}

	}

	/**
	 * Only the background and header are made visible; game views keep whatever visibility the
	 * layout gives them.
	 */
	private void showViews(View view) {
		View backView = view.findViewById(R.id.IntroBackgroundView);
		if (backView !=null) {
            backView.setVisibility(View.VISIBLE);
		}
		View hiScoreHeader = view.findViewById(R.id.HiScoresView);
		if (hiScoreHeader != null) {
			hiScoreHeader.setVisibility(View.VISIBLE);
		}
	}

	public boolean  transitionTo(int layout, boolean showAd) {
		if (transitioning) return false;
		transitioning = true;

		final ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.viewFlipper);
		// The ad leaves its old container before the old screen is hidden, then is attached to the
		// new screen's AdLayout.
		activity.getAdManager().detachAd();

        hideViews(flipper);
		final View newView = activity.getLayoutInflater().inflate(layout, null, false);
		activity.getAdManager().setAdContainer((ViewGroup)newView.findViewById(R.id.AdLayout));
		activity.getAdManager().setVisible(showAd);

		flipper.setOutAnimation(activity, android.R.anim.fade_out);
		flipper.setInAnimation(activity, android.R.anim.fade_in);
		// Completion of the fade-in is the only place that clears the transitioning flag.
		flipper.getInAnimation().setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				Logger2.info("TransitionHandler", "Animation start");
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// remove the old view asynchronously
				flipper.post(new Runnable() {
					public void run() {
						Logger2.info("TransitionHandler", "Animation complete - remove item 0");
						flipper.setOutAnimation(null);
						flipper.setInAnimation(null);

						// Index 0 is the old screen because the new one was appended last; the
						// guard keeps the new view when it is the only child.
						if (flipper.getChildCount() > 1) {
							flipper.removeViewAt(0);
						}

						showViews(newView);
						transitioning = false;
					}
				});
			}
		});
		flipper.addView(newView);
		flipper.showNext();
		return true;
	}

}
