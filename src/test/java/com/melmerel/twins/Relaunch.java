package com.melmerel.twins;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.amazon.device.ads.AdLayout;
import com.melmerel.stubs.GameServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test support: the game server's settings kept and put back; the process-wide ad state (enum
 * weights and failure counts, the stand-ins' failing switches, the house-ad filter) put back
 * after a test; closing the activity; dialog texts.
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
