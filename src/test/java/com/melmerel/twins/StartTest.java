/*
 * Drives MainActivity from its intro screen and checks where each button and options menu item
 * leads. Each step is followed by a Host.idle wait before anything is checked. Screens are found
 * either by view id or, through screen(), by the type of the ViewFlipper's current child. The last
 * test uses the BoardSurface shadow to create and destroy the intro background's surface by hand,
 * so the game thread's lifetime can be checked against it.
 */
package com.melmerel.twins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startsOnIntroAndEachButtonOpensItsScreen() throws Exception {
		MainActivity activity = Host.launch();
		assertNotNull(activity.findViewById(R.id.IntroView));
		// Each row pairs an intro button with the id of the screen it must open. In the loop each
		// screen must replace the intro, and a single back must bring the intro back.
		int[][] buttons = {
				{ R.id.button_play_single, R.id.PlaySingleView },
				{ R.id.button_play_computer, R.id.PlayComputerView },
				{ R.id.button_play_online, R.id.PlayOnlineView },
				{ R.id.button_hiscores, R.id.HiScoresView },
				{ R.id.button_profile, R.id.ProfileView },
				{ R.id.button_info, R.id.HelpView },
				{ R.id.button_more, R.id.MoreView } };
		for (int[] pair : buttons) {
			activity.findViewById(pair[0]).performClick();
			Host.idle(1000);
			// The message carries the button's resource entry name, so a failure shows which
			// button opened nothing.
			assertNotNull("screen of " + activity.getResources().getResourceEntryName(pair[0]), activity.findViewById(pair[1]));
			assertNull(activity.findViewById(R.id.IntroView));
			activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			Host.idle(1000);
			assertNotNull(activity.findViewById(R.id.IntroView));
		}
		// Options is checked by the type of the flipper's current view rather than by a view id.
		activity.findViewById(R.id.button_options).performClick();
		Host.idle(1000);
		assertTrue(screen(activity) instanceof OptionsView);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.idle(1000);
		// This second back is pressed on the intro itself, and there it must finish the activity.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void optionsMenuItemsDoTheirActions() throws Exception {
		MainActivity activity = Host.launch();
		ShadowActivity shadow = shadowOf(activity);
		Class<?>[] screens = { HelpView.class, OptionsView.class, MoreView.class };
		// Menu items 0, 1 and 2 must show Help, Options and More, in the order of the screens
		// array.
		for (int item = 0; item < 3; item++) {
			assertTrue(shadow.clickMenuItem(item));
			Host.idle(1000);
			assertTrue(screens[item].isInstance(screen(activity)));
		}
		assertTrue(shadow.clickMenuItem(4));
		Host.idle(1000);
		assertNotNull(activity.findViewById(R.id.IntroView));
		// View website opens the web page where a browser resolves it
		Intent view = new Intent(Intent.ACTION_VIEW, activity.getUrlBuilder().getWebpageUri());
		// Registering a ResolveInfo lets the package manager resolve this VIEW intent, so item 3
		// can start it. The started intent must carry the same web page uri.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, new ResolveInfo());
		assertTrue(shadow.clickMenuItem(3));
		assertEquals(view.getData(), shadow.getNextStartedActivity().getData());
		// Item 5 must finish the activity.
		assertTrue(shadow.clickMenuItem(5));
		assertTrue(activity.isFinishing());
	}

	@Test
	@Config(shadows = BoardSurface.class)
	public void introBackgroundThreadHasEndedWhenItsSurfaceIsDestroyed() throws Exception {
		MainActivity activity = Host.launch();
		View background = activity.findViewById(R.id.IntroBackgroundView);
		BoardSurface.Holder surface = ((BoardSurface) Shadow.extract(background)).holder();
		surface.create(480, 800);
		Host.idle(500);
		// Reads the background view's field named thread by reflection.
		Thread thread = OnlineTest.field(background, "thread");
		assertTrue(thread.isAlive());
		surface.destroy();
		// Checked straight after destroy with no idle in between, so the thread must already have
		// ended when destroy returns.
		assertFalse(thread.isAlive());
	}

	static View screen(MainActivity activity) {
		return ((ViewFlipper) activity.findViewById(R.id.viewFlipper)).getCurrentView();
	}
}
