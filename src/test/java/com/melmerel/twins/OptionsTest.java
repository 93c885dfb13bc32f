/*
 * Runs the Options screen under Robolectric and checks that its controls drive the Options model,
 * the Listen button and the notification sound the multiplayer service takes at Connect. The test
 * first connects once to see the default sound, then opens Options, finds every box and the
 * internal radio checked, turns them off and checks the model follows. It then checks that Listen
 * plays the game's own sound only while the internal radio is chosen. Finally it picks the device
 * radio and connects again to see the device's default notification sound taken instead.
 */
package com.melmerel.twins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

	@Before
	public void setUp() throws Exception {
		// Keeps the server settings and strips every mpf.* key, so Connect reaches no lobby
		// another test left configured.
		Relaunch.serverSettings();
	}

	@After
	public void tearDown() {
		// Restores the kept server settings and the ad failure state, and cancels any dialog still
		// showing.
		Relaunch.reset();
	}

	@Test
	public void checkBoxesAndRadioButtonsSetTheOptionsAndListenPlaysTheChosenSound() throws Exception {
		// a player with a name, so Connect logs in instead of asking for one
		RuntimeEnvironment.getApplication().getSharedPreferences("preferences", 0).edit().putString("username", "Ann").commit();
		MainActivity activity = Host.launch();
		// the multiplayer notification takes the chosen sound at Connect: the game's own by default
		activity.showPlayOnline();
		Host.idle(1000);
		activity.findViewById(R.id.button_connect).performClick();
		// intentUri is private, so reflection reads the value the service stored when Connect was
		// pressed.
		Uri uri = ReflectionHelpers.getField(activity.getMultiplayerService(), "intentUri");
		// The expected value is built from the package and the raw resource id, the form Android
		// uses for a packaged resource.
		assertEquals("android.resource://com.melmerel.twins/" + R.raw.notify_opponent_found, uri.toString());
		activity.showIntro();
		Host.idle(1000);

		activity.findViewById(R.id.button_options).performClick();
		Host.idle(1000);
		Options options = activity.getSoundSettings();
		CheckBox sound = (CheckBox) activity.findViewById(R.id.optionEnableSoundsCheckBox);
		CheckBox vibrate = (CheckBox) activity.findViewById(R.id.optionEnableVibrateCheckBox);
		RadioButton internal = (RadioButton) activity.findViewById(R.id.optionNotificationInternalRadio);
		assertTrue(sound.isChecked() && vibrate.isChecked() && internal.isChecked());

		sound.performClick();
		vibrate.performClick();
		activity.findViewById(R.id.optionNotificationDeviceRadio).performClick();
		assertFalse(options.isSoundEnabled());
		assertFalse(options.isVibrateEnabled());
		assertFalse(options.isMpNotificationInternal());
		// The internal radio unchecking here shows the two radios exclude each other.
		assertFalse(internal.isChecked());

		// listen: the device's notification sound, then the game's own sound
		View screen = StartTest.screen(activity);
		// Reading the screen's private pool lets its shadow report which resource ids were played.
		SoundPool pool = ReflectionHelpers.getField(screen, "soundPool");
		View listen = activity.findViewById(R.id.optionNotificationListen);
		listen.performClick();
		// While the device sound is chosen, Listen must not touch the game's resource.
		assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.notify_opponent_found));
		internal.performClick();
		assertTrue(options.isMpNotificationInternal());
		listen.performClick();
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.notify_opponent_found));

		// and the device's sound once chosen
		activity.findViewById(R.id.optionNotificationDeviceRadio).performClick();
		activity.showPlayOnline();
		Host.idle(1000);
		activity.findViewById(R.id.button_connect).performClick();
		uri = ReflectionHelpers.getField(activity.getMultiplayerService(), "intentUri");
		// After the device radio is chosen, Connect takes RingtoneManager's default notification
		// Uri in place of the game resource.
		assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), uri);
	}
}
