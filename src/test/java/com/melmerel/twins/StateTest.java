/*
 * Checks that a player's settings and state survive a restart of MainActivity when the server
 * supplies nothing the second time. The first run starts from seeded preferences and server
 * settings. Through the screens it then changes the name, the options, the game type, the allowed
 * online games and the ad priorities, and records an online win. The settings are then cleared and
 * the user is removed from the test server, so after relaunch every asserted value must come from
 * what the first run saved locally.
 */
package com.melmerel.twins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.amazon.device.ads.AdLayout;
import com.melmerel.data.UserProperties;
import com.melmerel.twins.BannerAdHandler.BannerAdType;
import com.melmerel.twins.InterstitialAdHandler.InterstitialAdType;

import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StateTest {
	/**
	 * The properties the test server hands the app at launch; they are filled for the first run
	 * and cleared before the second.
	 */
	private Properties settings;

	@Before
	public void setUp() throws Exception {
		settings = Relaunch.serverSettings();
	}

	@After
	public void tearDown() {
		// Runs after every test, including one that fails.
		Relaunch.reset();
	}

	@Test
	public void preferencesAndPlayerPropertiesComeBackAfterARestart() throws Exception {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("preferences", 0);
		// Thirty minutes ago, 30 × 60000 = 1,800,000 ms. The final assertion requires this value
		// to come through both runs unchanged.
		long lastInterstitial = System.currentTimeMillis() - 30 * 60000;
		// userId 4711 is checked after each launch, and deviceId 99 is checked once the second run
		// is closed.
		prefs.edit().putLong("userId", 4711).putLong("deviceId", 99).putLong("lastInterstitialTime", lastInterstitial).commit();
		// These three server settings are given only to the first launch. The second run must
		// still report them: appsAvailable as the local ad filter, recentChanges as is, and
		// interstitial priorities 20 and 80.
		settings.setProperty("appsAvailable", "com.melmerel.quiz");
		settings.setProperty("recentChanges", "v1.30: Saved change");
		settings.setProperty("adInterstitialTypePri", "ADMOB:20,AMAZON:80");
		// Kept before the settings are cleared, so it can be compared with the secure server the
		// second run reports.
		String secureServer = settings.getProperty("secureServer");

		ActivityController<MainActivity> first = Host.launch(true);
		MainActivity activity = first.get();
		assertEquals(4711, activity.getPlayerInfo().getUserId());
		// name
		activity.findViewById(R.id.button_profile).performClick();
		Host.idle(1000);
		activity.findViewById(R.id.button_edit_name).performClick();
		Relaunch.enter("Zed");
		back(activity);
		Host.idle(1000);
		// options
		activity.findViewById(R.id.button_options).performClick();
		Host.idle(1000);
		// The three clicks below turn sound and vibration off and choose device notification.
		// After relaunch each of the three matching getters must return false.
		activity.findViewById(R.id.optionEnableSoundsCheckBox).performClick();
		activity.findViewById(R.id.optionEnableVibrateCheckBox).performClick();
		activity.findViewById(R.id.optionNotificationDeviceRadio).performClick();
		back(activity);
		Host.idle(1000);
		// game type: a Sequence game
		activity.findViewById(R.id.button_play_single).performClick();
		Host.idle(1000);
		activity.findViewById(R.id.button_gametype_sequence).performClick();
		activity.findViewById(R.id.button_play).performClick();
		Host.idle(1000);
		assertTrue(activity.findViewById(R.id.SequenceGameView) != null);
		// The first back from a game only warns, as backTwiceLeavesTheGame shows; the second one
		// leaves.
		back(activity);
		back(activity);
		Host.idle(1000);
		// allowed online games: Snap off, then Connect
		activity.findViewById(R.id.button_play_online).performClick();
		Host.idle(1000);
		activity.findViewById(R.id.checkbox_gametype_snap).performClick();
		// Pressing Connect with Snap unchecked must take effect at once, before any idle.
		activity.findViewById(R.id.button_connect).performClick();
		assertFalse(activity.isSnapAllowed());
		back(activity);
		Host.idle(1000);
		// ad priorities: the debug command "ad amazon"
		activity.findViewById(R.id.button_info).performClick();
		Host.idle(1000);
		activity.findViewById(R.id.helpDebug).performClick();
		// After relaunch, the effect of this debug command must show as banner priorities ADMOB 0
		// and AMAZON 100, with an Amazon AdLayout as the first child of the ad container.
		Relaunch.enter("ad amazon");
		Host.idle(1000);
		back(activity);
		Host.idle(1000);
		// the player's properties: an online win as the game reports it
		activity.sendMultiplayerResult(5, 3, 0, 0, 1500, 1500, 99);
		Host.idle(500);
		// The win must raise a star dialog before the properties are sent.
		assertTrue(Relaunch.dialogTexts().contains("Reached 1 star online rating"));
		Relaunch.ok();
		// sent to the server too; it must not hand them back below
		assertTrue(Host.waitFor(() -> Host.server.users.containsKey("4711"), 5000));
		Relaunch.close(first);

		// the server now sends nothing, so all must come from what was saved
		settings.clear();
		// Removing the user from the test server makes sure the played, won and star properties
		// checked below can only have come from the local save.
		Host.server.users.remove("4711");
		ActivityController<MainActivity> second = Host.launch(false);
		activity = second.get();
		// Null here confirms that the second launch got no server properties at all.
		assertEquals(null, activity.getServerProperties());
		assertEquals(4711, activity.getPlayerInfo().getUserId());
		assertEquals("Zed", activity.getPlayerInfo().getName());
		assertFalse(activity.getSoundSettings().isSoundEnabled());
		assertFalse(activity.getSoundSettings().isVibrateEnabled());
		assertFalse(activity.getSoundSettings().isMpNotificationInternal());
		assertEquals(secureServer, activity.getSecureServer());
		assertEquals("v1.30: Saved change", activity.getRecentChanges());
		assertEquals("com.melmerel.quiz", activity.getAdManager().getLocalAdFilter());
		assertEquals(0, activity.getAdManager().getPriority(BannerAdType.ADMOB));
		assertEquals(100, activity.getAdManager().getPriority(BannerAdType.AMAZON));
		assertTrue(((ViewGroup) activity.findViewById(R.id.AdLayout)).getChildAt(0) instanceof AdLayout);
		assertEquals(20, InterstitialAdType.ADMOB.priority);
		assertEquals(80, InterstitialAdType.AMAZON.priority);
		assertTrue(activity.isPairsAllowed() && activity.isSequenceAllowed());
		assertFalse(activity.isSnapAllowed());
		UserProperties props = activity.getPlayerSession().getProperties();
		assertEquals(1, props.getInt("user.pld", 0));
		assertEquals(1, props.getInt("user.won", 0));
		assertTrue(props.hasEntry("user.STAR.1"));

		activity.findViewById(R.id.button_play_single).performClick();
		Host.idle(1000);
		assertTrue(((CompoundButton) activity.findViewById(R.id.button_gametype_sequence)).isChecked());
		back(activity);
		Host.idle(1000);
		activity.findViewById(R.id.button_play_online).performClick();
		Host.idle(1000);
		assertFalse(((CheckBox) activity.findViewById(R.id.checkbox_gametype_snap)).isChecked());
		back(activity);
		Host.idle(1000);
		activity.findViewById(R.id.button_profile).performClick();
		Host.idle(1000);
		assertEquals("Zed", ((TextView) activity.findViewById(R.id.text_player_name)).getText().toString());
		// Shows the counts from the single online win recorded in the first run.
		assertEquals("Played 1\nWon 1  Drawn 0", ((TextView) activity.findViewById(R.id.profile_stats)).getText().toString());
		Relaunch.close(second);
		assertEquals(lastInterstitial, prefs.getLong("lastInterstitialTime", 0));
		assertEquals(99, prefs.getLong("deviceId", 0));
	}

	/**
	 * Sends only a key-down to the activity's own onKeyDown, the way the tests model the back key.
	 */
	private static void back(MainActivity activity) {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}
}
