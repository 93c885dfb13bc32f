package com.melmerel.twins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.amazon.device.ads.AdLayout;

import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	@Before
	public void setUp() throws Exception {
		Relaunch.serverSettings();
	}

	@After
	public void tearDown() {
		Relaunch.reset();
	}

	@Test
	public void helpShowsChangesPageButtonsVersionAndRunsDebugCommands() throws Exception {
		MainActivity activity = Host.launch();
		ShadowActivity shadow = shadowOf(activity);
		activity.findViewById(R.id.button_info).performClick();
		// Advances the main looper by 1000 ms of its clock in 50 ms steps, so the help view's
		// posted work runs before its texts are read.
		Host.idle(1000);

		assertEquals("Recent Changes:\n\u2713 v1.29: Hi-score boards for every game\n"
				+ "\u2713 v1.30: Play online against other players\n\u2717 v1.31: Next version: more pictures",
				text(activity, R.id.helpRecentChanges));
		assertEquals("file:///android_asset/help.html",
				shadowOf((WebView) activity.findViewById(R.id.helpWebView)).getLastLoadedUrl());
		assertEquals("Memory Games v1.30-Play\n\u00A91999-2011 Example Games Co", text(activity, R.id.helpCopyright));

		// the web page and this app's market page, where an activity resolves them
		for (Object[] button : new Object[][] { { R.id.buttonShowWebPage, "http://games.example/twins_a/" },
				{ R.id.buttonShowThisApp, "market://details?id=com.melmerel.twins" } }) {
			View view = activity.findViewById((Integer) button[0]);
			assertEquals(View.VISIBLE, view.getVisibility());
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse((String) button[1]));
			view.performClick();
			// With no activity resolving the intent, the click starts nothing; the ResolveInfo
			// added next lets the second click start the VIEW intent.
			assertNull(shadow.getNextStartedActivity());
			shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, new ResolveInfo());
			view.performClick();
			assertEquals(intent.getData(), shadow.getNextStartedActivity().getData());
		}
		assertEquals(View.VISIBLE, activity.findViewById(R.id.helpRating).getVisibility());

		// debug: id, adlog, ad <TYPE>, an unknown type, ad reset
		debug(activity, "id");
		// The id dialog must contain the current player's user id.
		assertTrue(Relaunch.dialogTexts().contains("id=" + activity.getPlayerInfo().getUserId()));
		Relaunch.ok();
		debug(activity, "adlog");
		List<String> log = Relaunch.dialogTexts();
		// The default ad weights are ADMOB 70 and AMAZON 30, with an empty log section.
		assertTrue(log.toString(), log.contains("Ad Log") && log.toString().contains("AdType:\nADMOB:70:70:0\nAMAZON:30:30:0\nLog:\n"));
		Relaunch.ok();

		debug(activity, "ad amazon");
		Host.idle(1000);
		// The help view is still shown after the command is run.
		assertTrue(activity.findViewById(R.id.HelpView) != null);
		assertTrue(activity.getAdManager().getDebugInfo().startsWith("AdType:\nADMOB:0:0:0\nAMAZON:100:100:0\n"));
		View banner = ((ViewGroup) activity.findViewById(R.id.AdLayout)).getChildAt(0);
		// Choosing amazon moves all weight to AMAZON (100) and ADMOB to 0, and replaces the banner
		// with an AdLayout.
		assertTrue(banner instanceof AdLayout);

		// An unknown type leaves the weights unchanged, and assertSame shows the banner view is
		// the same object, not rebuilt.
		debug(activity, "ad nosuch");
		Host.idle(1000);
		assertTrue(activity.getAdManager().getDebugInfo().startsWith("AdType:\nADMOB:0:0:0\nAMAZON:100:100:0\n"));
		assertSame(banner, ((ViewGroup) activity.findViewById(R.id.AdLayout)).getChildAt(0));

		// Reset restores the 70/30 split.
		debug(activity, "ad reset");
		Host.idle(1000);
		assertTrue(activity.getAdManager().getDebugInfo().startsWith("AdType:\nADMOB:70:70:0\nAMAZON:30:30:0\n"));
	}

	@Test
	public void recentChangesAreMarkedByVersionAndHiddenWhenNoneCame() throws Exception {
		// Removing recentChanges before launch means no list arrives, so the section is GONE.
		Relaunch.serverSettings().remove("recentChanges");
		MainActivity activity = Host.launch();
		activity.showHelp();
		Host.idle(1000);
		assertEquals(View.GONE, activity.findViewById(R.id.helpRecentChanges).getVisibility());

		// this app is 1.30: older and equal versions are ticked, newer crossed, others unmarked
		Properties props = new Properties();
		// Compared with 1.30: v1.29 is older and 1.30 is equal, so both are ticked; V1.31 with a
		// capital V is still parsed as newer and crossed. "Bug fixes" has no version, and "v2.0 no
		// colon" has no colon after its version, so both are left unmarked.
		props.setProperty("recentChanges", "v1.29: Old|1.30: Same|V1.31: New|Bug fixes|v2.0 no colon");
		activity.applyServerProperties(props);
		// Switching to intro and back shows help again after the new properties are applied.
		activity.showIntro();
		Host.idle(1000);
		activity.showHelp();
		Host.idle(1000);
		assertEquals("Recent Changes:\n\u2713 v1.29: Old\n\u2713 1.30: Same\n\u2717 V1.31: New\nBug fixes\nv2.0 no colon",
				text(activity, R.id.helpRecentChanges));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.helpRecentChanges).getVisibility());
	}

	/**
	 * Throws ClassCastException if the id is not a TextView.
	 */
	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Opens the debug dialog, checks that its texts include "Debug", then enters the command.
	 */
	private static void debug(MainActivity activity, String command) {
		activity.findViewById(R.id.helpDebug).performClick();
		assertTrue(Relaunch.dialogTexts().contains("Debug"));
		Relaunch.enter(command);
	}
}
