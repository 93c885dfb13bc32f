/*
 * Robolectric tests of the More screen's link buttons and of the online games icons. Each test
 * launches MainActivity through Host, clicks into a screen and idles so the switch completes. It
 * then clicks buttons and reads the intents that the shadow activity recorded as started. Link
 * buttons are expected to start a view activity only after the package manager resolves their URI.
 * Game icons open the app when its main activity is registered, and otherwise its store page.
 */
package com.melmerel.twins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MoreTest {

	@After
	public void tearDown() {
		Relaunch.reset();
	}

	@Test
	public void eachButtonOpensItsPageWhereABrowserResolvesIt() throws Exception {
		MainActivity activity = Host.launch();
		ShadowActivity shadow = shadowOf(activity);
		activity.findViewById(R.id.button_more).performClick();
		// Idled after the click so the More screen is showing before its buttons are looked up.
		Host.idle(1000);
		// Read here because the high scores and rankings URLs embed this uid.
		long id = activity.getPlayerInfo().getUserId();
		// Each row pairs a button id with the exact URI its click must open; Object[] lets int ids
		// and strings share one table, cast back below.
		Object[][] pages = { { R.id.view_melmerel, "http://games.example/" },
				{ R.id.button_view_web, "http://games.example/twins_a/" },
				{ R.id.button_web_highs, "http://studio.example/cgi-bin/hiscore.pl?game=twins_a&uid=" + id + "&type=0" },
				{ R.id.button_web_rankings, "http://studio.example/cgi-bin/ranking.pl?game=twins_a&uid=" + id },
				{ R.id.button_facebook, "http://games.example/social/facebook" },
				{ R.id.button_googleplus, "http://games.example/social/googleplus" },
				{ R.id.button_more_apps, "market://search?q=pub:Example+Games&from=com.melmerel.twins" } };
		for (Object[] page : pages) {
			View button = activity.findViewById((Integer) page[0]);
			assertEquals(View.VISIBLE, button.getVisibility());
			button.performClick();
			// With nothing registered for this URI, the click must start no activity.
			assertNull("nothing resolves " + page[1], shadow.getNextStartedActivity());
			Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse((String) page[1]));
			// Registering a ResolveInfo for this exact intent makes it resolvable; registrations
			// accumulate, so each row checks its unresolved case before registering.
			shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, new ResolveInfo());
			button.performClick();
			Intent started = shadow.getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, started.getAction());
			// Comparing data checks the whole URI, uid included.
			assertEquals(view.getData(), started.getData());
		}
	}

	@Test
	public void onlineGamesIconsOpenTheAppOrItsStorePage() throws Exception {
		MainActivity activity = Host.launch();
		ShadowActivity shadow = shadowOf(activity);
		activity.findViewById(R.id.button_play_online).performClick();
		Host.idle(1000);
		activity.findViewById(R.id.button_online_games).performClick();
		Host.idle(1000);

		// not installed: the store page
		Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.melmerel.quiz"));
		// Only the quiz's market URI resolves, its app is absent, so the click must open the store
		// page.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(store, new ResolveInfo());
		activity.findViewById(R.id.online_other_quiz).performClick();
		assertEquals(store.getData(), shadow.getNextStartedActivity().getData());

		// installed: the app itself
		ComponentName word = new ComponentName("com.melmerel.word", "com.melmerel.word.MainActivity");
		// The activity plus an ACTION_MAIN filter makes the word app look installed, so the click
		// launches it by component.
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(word);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(word,
				new android.content.IntentFilter(Intent.ACTION_MAIN));
		activity.findViewById(R.id.online_other_word).performClick();
		Intent started = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, started.getAction());
		assertEquals(word, started.getComponent());

		// Back leaves the games list for the Play online screen.
		activity.findViewById(R.id.button_back).performClick();
		Host.idle(1000);
		assertEquals(R.id.PlayOnlineView, StartTest.screen(activity).getId());
	}
}
