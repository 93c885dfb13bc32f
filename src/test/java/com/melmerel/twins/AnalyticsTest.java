/*
 * Drives MainActivity through the profile screen and a single-player Pairs game. It checks the
 * screen views App.tracker records, in order and each tagged with dimension1 "1.30" and dimension2
 * "Play", and the single banner load event. Closing the activity must leave no hits behind.
 */
package com.melmerel.twins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

	@After
	public void tearDown() {
		Relaunch.reset();
	}

	@Test
	public void screensGameStartsAndAdEventsAreTrackedAndDispatchedOnDestroy() throws Exception {
		((App) RuntimeEnvironment.getApplication()).dispatchAnalytics();
		// The controller is kept so that Relaunch.close can end the activity at the end.
		ActivityController<MainActivity> controller = Host.launch(true);
		MainActivity activity = controller.get();
		activity.findViewById(R.id.button_profile).performClick();
		Host.idle(1000);
		back(activity);
		Host.idle(1000);
		activity.findViewById(R.id.button_play_single).performClick();
		Host.idle(1000);
		activity.findViewById(R.id.button_play).performClick();
		Host.idle(1000);
		back(activity);
		back(activity);
		Host.idle(1000);

		List<String> views = new ArrayList<String>();
		for (Map<String, String> hit : App.tracker.getHits()) {
			if ("screenview".equals(hit.get("type"))) {
				views.add(hit.get("screen"));
				assertEquals("1.30", hit.get("dimension1"));
				assertEquals("Play", hit.get("dimension2"));
			}
		}
		// Every return to the intro counts as a screen view of its own. The game screen is named
		// after its mode and the number 0.
		assertEquals(Arrays.asList("/intro", "/profile", "/intro", "/playsingle", "/game-PAIRS-0", "/intro"), views);
		assertEquals(1, AdsTest.events("Ad", "load"));

		// Closing the activity is expected to dispatch the tracked hits, leaving the list empty.
		Relaunch.close(controller);
		assertTrue(App.tracker.getHits().isEmpty());
	}

	private static void back(MainActivity activity) {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}
}
