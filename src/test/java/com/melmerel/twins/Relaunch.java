package com.melmerel.twins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.amazon.device.ads.AdLayout;
import com.melmerel.mpserver.MultiplayerService;
import com.melmerel.stubs.GameServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Test support for the tests of issue 7: the host's part as Host.launch() does it, but keeping the
 * ActivityController so a test can stop and recreate the activity; the game server's settings
 * kept and put back; the process-wide ad state (enum weights and failure counts, the stand-ins'
 * failing switches, the house-ad filter) put back after a test; dialog texts.
 */
final class Relaunch {
	private static Properties savedSettings;

	private Relaunch() {
	}

	/** Starts the game server if needed and remembers its settings; call in @Before. */
	static Properties serverSettings() throws Exception {
		if (Host.server == null)
			Host.server = GameServer.start();
		savedSettings = new Properties();
		savedSettings.putAll(Host.server.settings);
		// no lobby here: Connect must not reach a lobby another test may have set up
		for (String key : Host.server.settings.stringPropertyNames())
			if (key.startsWith("mpf."))
				Host.server.settings.remove(key);
		return Host.server.settings;
	}

	/** Puts back the server settings and the process-wide ad state; call in @After. */
	static void reset() {
		if (savedSettings != null) {
			Host.server.settings.clear();
			Host.server.settings.putAll(savedSettings);
			savedSettings = null;
		}
		AdView.failing = false;
		AdLayout.failing = false;
		com.google.android.gms.ads.InterstitialAd.failing = false;
		com.amazon.device.ads.InterstitialAd.failing = false;
		for (BannerAdHandler.BannerAdType t : BannerAdHandler.BannerAdType.values())
			t.failCount = 0;
		for (InterstitialAdHandler.InterstitialAdType t : InterstitialAdHandler.InterstitialAdType.values())
			t.failCount = 0;
		LocalAd.filterAvailable("");
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing())
			d.cancel();
	}

	/** As Host.launch(), keeping the controller; waits for the server properties when awaited. */
	static ActivityController<MainActivity> launch(boolean awaitProperties) throws Exception {
		if (Host.server == null)
			Host.server = GameServer.start();
		ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(100, 0));
		Application app = RuntimeEnvironment.getApplication();
		MultiplayerService service = Robolectric.buildService(MultiplayerService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MultiplayerService.class),
				service.onBind(null));
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		Host.activity = controller.get();
		if (awaitProperties)
			Host.waitFor(() -> controller.get().getServerProperties() != null, 5000);
		Host.idle(1000);
		return controller;
	}

	/** Android's way of closing the activity: pause, stop, destroy. */
	static void close(ActivityController<MainActivity> controller) {
		controller.pause().stop().destroy();
	}

	/** All texts of a view tree, in order. */
	static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	/** The dialog shown last, which must be showing. */
	static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d == null || !d.isShowing())
			throw new AssertionError("no dialog showing");
		return d;
	}

	static List<String> dialogTexts() {
		return texts(dialog().getWindow().getDecorView());
	}

	/** Types text into the showing dialog's edit field and presses its first button. */
	static void enter(String text) {
		View root = dialog().getWindow().getDecorView();
		editText(root).setText(text);
		root.findViewById(R.id.dialog_button1).performClick();
	}

	/** Presses the showing dialog's first button (OK). */
	static void ok() {
		dialog().getWindow().getDecorView().findViewById(R.id.dialog_button1).performClick();
	}

	static EditText editText(View v) {
		if (v instanceof EditText)
			return (EditText) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				EditText e = editText(((ViewGroup) v).getChildAt(i));
				if (e != null)
					return e;
			}
		return null;
	}
}
