/*
 * Robolectric tests of MainActivity's banner and interstitial ads. Banners are picked by weight
 * among AdMob and Amazon from priority strings, and failed loads lower a network's weight and fall
 * back to a house ad. Interstitials are kept at least an hour apart. Results are read from the
 * banner area's single child and from analytics events counted in App.tracker's hits. Each test
 * starts with Relaunch.serverSettings() and ends with Relaunch.reset().
 */
package com.melmerel.twins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.amazon.device.ads.AdLayout;
import com.google.android.gms.ads.AdView;
import com.melmerel.twins.BannerAdHandler.BannerAdType;
import com.melmerel.twins.InterstitialAdHandler.InterstitialAdType;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	/**
	 * One hour in milliseconds, 3,600,000, matching the "lastInterstitialTime" values stored in
	 * preferences.
	 */
	private static final long HOUR = 60 * 60 * 1000L;

	@Before
	public void setUp() throws Exception {
		Relaunch.serverSettings();
		// only this test's analytics hits
		((App) RuntimeEnvironment.getApplication()).dispatchAnalytics();
	}

	@After
	public void tearDown() {
		Relaunch.reset();
	}

	@Test
	public void bannerOnEachScreenHiddenInGamesAndInterstitialShownAfterAGame() throws Exception {
		// The last interstitial is set to an hour and a minute ago, so one is due. Compare the
		// other test, which sets 50 minutes ago.
		RuntimeEnvironment.getApplication().getSharedPreferences("preferences", 0).edit()
				.putLong("lastInterstitialTime", System.currentTimeMillis() - HOUR - 60000).commit();
		MainActivity activity = Host.launch();
		// Launching loads exactly one banner.
		assertEquals(1, events("Ad", "load"));
		int[] buttons = { R.id.button_play_single, R.id.button_play_computer, R.id.button_play_online,
				R.id.button_hiscores, R.id.button_profile, R.id.button_info, R.id.button_options, R.id.button_more };
		// Each intro button must show a network banner both on its screen and again after Back
		// returns to the intro.
		for (int button : buttons) {
			assertNetworkBanner(activity);
			activity.findViewById(button).performClick();
			Host.idle(1000);
			assertNetworkBanner(activity);
			back(activity);
			Host.idle(1000);
		}
		// the interstitial was loaded a few seconds after the start
		assertEquals(1, events("Interstitial", "load"));

		for (int game = 0; game < 2; game++) {
			activity.findViewById(R.id.button_play_single).performClick();
			Host.idle(1000);
			activity.findViewById(R.id.button_play).performClick();
			Host.idle(1000);
			assertTrue(activity.findViewById(R.id.PairsGameView) != null);
			ViewGroup adArea = (ViewGroup) activity.findViewById(R.id.AdLayout);
			// During a game the ad area is hidden and holds no view.
			assertEquals(View.GONE, adArea.getVisibility());
			assertEquals(0, adArea.getChildCount());
			// Two Back presses leave the game and then the play screen, returning to the intro.
			back(activity);
			back(activity);
			Host.idle(1000);
			assertTrue(activity.findViewById(R.id.IntroView) != null);
			assertNetworkBanner(activity);
			// shown after the first game only: the next may come an hour later
			assertEquals(1, events("Interstitial", "dismiss"));
		}
	}

	@Test
	public void weightedPickFollowsThePriorities() throws Exception {
		MainActivity activity = Host.launch();
		BannerAdHandler ads = activity.getAdManager();
		int admob = 0;
		int amazon = 0;
		for (int i = 0; i < 300; i++) {
			// Destroying the current banner makes setVisible(true) pick a network afresh, so each
			// pass is one weighted draw.
			ads.destroy();
			ads.setVisible(true);
			if (banner(activity) instanceof AdView)
				admob++;
			else if (banner(activity) instanceof AdLayout)
				amazon++;
		}
		// ADMOB:70,AMAZON:30 - 210 expected, 7 standard deviations either side
		assertEquals(300, admob + amazon);
		// 210 plus or minus 55 gives the bounds 155 and 265.
		assertTrue("ADMOB " + admob, admob > 155 && admob < 265);

		// With ADMOB at weight 0, only AMAZON can be drawn.
		ads.parsePriorities("ADMOB:0,AMAZON:5");
		for (int i = 0; i < 20; i++) {
			ads.destroy();
			ads.setVisible(true);
			assertTrue(banner(activity) instanceof AdLayout);
		}
		// no weight left: the house ad
		ads.parsePriorities("ALL:0");
		ads.destroy();
		ads.setVisible(true);
		assertHouseAd(activity);
	}

	@Test
	public void failedLoadDemotesTheNetworkAndFallsBackDownToTheHouseAd() throws Exception {
		MainActivity activity = Host.launch();
		BannerAdHandler ads = activity.getAdManager();
		AdView.failing = true;
		// a failing AdMob falls back to Amazon; its second failure in a row drops its weight to 1
		for (int i = 0; i < 60 && BannerAdType.ADMOB.failCount < 2; i++) {
			ads.destroy();
			ads.setVisible(true);
			Host.idle(100);
			assertTrue(banner(activity) instanceof AdLayout);
		}
		// The configured 70 is kept while the weight in use drops to 1 after two failures. AMAZON
		// is untouched.
		assertEquals("ADMOB:70:1:2", BannerAdType.ADMOB.toString());
		assertEquals("AMAZON:30:30:0", BannerAdType.AMAZON.toString());
		assertTrue(events("Ad", "fail") >= 2);
		// The failed AdMob load shows in the debug text as ":ADMOB:-".
		assertTrue(ads.getDebugInfo().contains(":ADMOB:-"));

		// both failing: the house ad
		AdLayout.failing = true;
		ads.destroy();
		ads.setVisible(true);
		Host.idle(100);
		assertHouseAd(activity);
		assertTrue(BannerAdType.AMAZON.failCount >= 1);

		// a load that works again clears the failures and restores the weight
		AdView.failing = false;
		// With AMAZON at 0, only AdMob can be picked, so its successful load is what restores it.
		ads.parsePriorities("ADMOB:70,AMAZON:0");
		ads.destroy();
		ads.setVisible(true);
		Host.idle(100);
		assertTrue(banner(activity) instanceof AdView);
		assertEquals("ADMOB:70:70:0", BannerAdType.ADMOB.toString());
	}

	@Test
	public void parsePrioritiesTakesValidPairsAndAllAndSkipsBadOnes() throws Exception {
		// from the server: a bad number and an unknown name are skipped, ALL sets every type
		String priorities = "ALL:10,ADMOB:x,NOSUCH:3,AMAZON:40";
		// Traced: ALL:10 sets both to 10, "ADMOB:x" and "NOSUCH:3" are skipped, and AMAZON:40
		// overrides its 10. The result is ADMOB 10 and AMAZON 40, for banners and interstitials
		// alike.
		Relaunch.serverSettings().setProperty("adTypePri", priorities);
		Host.server.settings.setProperty("adInterstitialTypePri", priorities);
		MainActivity activity = Host.launch();
		assertEquals("ADMOB:10:10:0", BannerAdType.ADMOB.toString());
		assertEquals("AMAZON:40:40:0", BannerAdType.AMAZON.toString());
		assertEquals("ADMOB:10:10:0", InterstitialAdType.ADMOB.toString());
		assertEquals("AMAZON:40:40:0", InterstitialAdType.AMAZON.toString());

		BannerAdHandler ads = activity.getAdManager();
		ads.parsePriorities("ADMOB:25,AMAZON:75");
		assertEquals(25, ads.getPriority(BannerAdType.ADMOB));
		assertEquals(75, ads.getPriority(BannerAdType.AMAZON));
		// Every pair is malformed: no number, three parts, a non-integer and an empty number. Each
		// is skipped, so 25 and 75 remain.
		ads.parsePriorities("ADMOB,AMAZON:5:6,ADMOB:1.5,AMAZON:");
		assertEquals(25, ads.getPriority(BannerAdType.ADMOB));
		assertEquals(75, ads.getPriority(BannerAdType.AMAZON));
		// Pairs apply left to right: ALL:0 overwrites ADMOB:5, then AMAZON:9 overwrites the 0.
		ads.parsePriorities("ADMOB:5,ALL:0,AMAZON:9");
		assertEquals(0, ads.getPriority(BannerAdType.ADMOB));
		assertEquals(9, ads.getPriority(BannerAdType.AMAZON));
	}

	@Test
	public void houseAdsFollowTheServerFilterAndOpenThePromotedApp() throws Exception {
		Relaunch.serverSettings().setProperty("appsAvailable", "com.melmerel.quiz,com.melmerel.nosuch");
		MainActivity activity = Host.launch();
		BannerAdHandler ads = activity.getAdManager();
		// The filter string comes back exactly as the server sent it, unknown app included.
		assertEquals("com.melmerel.quiz,com.melmerel.nosuch", ads.getLocalAdFilter());
		// With every weight at 0 only house ads remain, and the filter keeps just the quiz one.
		ads.parsePriorities("ALL:0");
		for (int i = 0; i < 10; i++) {
			ads.destroy();
			ads.setVisible(true);
			assertEquals(R.drawable.ad_quiz, assertHouseAd(activity));
		}
		// not installed: its store page; installed: the app
		Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.melmerel.quiz"));
		// Giving the shadow package manager a resolver for the store intent lets the click start
		// it.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(store, new ResolveInfo());
		banner(activity).performClick();
		assertEquals(store.getData(), shadowOf(activity).getNextStartedActivity().getData());
		ComponentName quiz = new ComponentName("com.melmerel.quiz", "com.melmerel.quiz.MainActivity");
		// Once the package has a MAIN activity, the same click starts the app instead.
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(quiz);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(quiz, new IntentFilter(Intent.ACTION_MAIN));
		banner(activity).performClick();
		assertEquals(quiz, shadowOf(activity).getNextStartedActivity().getComponent());

		// a filter naming no known app leaves every house ad in play
		ads.setLocalAdFilter("com.melmerel.nosuch");
		Set<Integer> images = new HashSet<Integer>();
		for (int i = 0; i < 40; i++) {
			ads.destroy();
			ads.setVisible(true);
			images.add(assertHouseAd(activity));
		}
		// Forty draws must show more than three different images.
		assertTrue(images.toString(), images.size() > 3);
	}

	@Test
	public void noInterstitialWithinAnHourOfTheLastOne() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("preferences", 0).edit()
				.putLong("lastInterstitialTime", System.currentTimeMillis() - HOUR + 10 * 60000).commit();
		MainActivity activity = Host.launch();
		// Five seconds give the interstitial time to load, since it loads a few seconds after
		// start.
		Host.idle(5000);
		activity.showIntroWithInterstitial();
		Host.idle(1000);
		// A null action counts every Interstitial event, so not even a load took place.
		assertEquals(0, events("Interstitial", null));
	}

	@Test
	public void anAmazonInterstitialIsShownOnceOnly() throws Exception {
		// ADMOB at 0 makes Amazon the only interstitial source.
		Relaunch.serverSettings().setProperty("adInterstitialTypePri", "ADMOB:0,AMAZON:30");
		RuntimeEnvironment.getApplication().getSharedPreferences("preferences", 0).edit()
				.putLong("lastInterstitialTime", System.currentTimeMillis() - HOUR - 60000).commit();
		MainActivity activity = Host.launch();
		Host.idle(5000);
		for (int game = 0; game < 2; game++) {
			activity.showIntroWithInterstitial();
			Host.idle(1000);
			// the ad already shown is not shown, nor counted, again
			assertEquals(1, events("Interstitial", "show"));
			assertEquals(1, events("Interstitial", "dismiss"));
		}
	}

	private static void back(MainActivity activity) {
		// Sends only the key-down event, straight to onKeyDown.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * Asserts that the ad area is visible with exactly one child, and returns that child.
	 */
	private static View banner(MainActivity activity) {
		ViewGroup adArea = (ViewGroup) activity.findViewById(R.id.AdLayout);
		assertEquals(View.VISIBLE, adArea.getVisibility());
		assertEquals(1, adArea.getChildCount());
		return adArea.getChildAt(0);
	}

	private static void assertNetworkBanner(MainActivity activity) {
		View ad = banner(activity);
		assertTrue(String.valueOf(ad), ad instanceof AdView || ad instanceof AdLayout);
	}

	/** The banner is a house ad; returns its image. */
	private static int assertHouseAd(MainActivity activity) {
		View ad = banner(activity);
		assertTrue(String.valueOf(ad), ad instanceof ImageView);
		// The drawable resource id the shown image was created from.
		return shadowOf(((ImageView) ad).getDrawable()).getCreatedFromResId();
	}

	/** Analytics events of this category (and action, unless null) sent so far. */
	static int events(String category, String action) {
		int n = 0;
		// App.tracker is static and keeps hits across tests, which is why setUp dispatches them
		// first.
		for (Map<String, String> hit : App.tracker.getHits())
			if ("event".equals(hit.get("type")) && category.equals(hit.get("category"))
					&& (action == null || action.equals(hit.get("action"))))
				n++;
		return n;
	}
}
