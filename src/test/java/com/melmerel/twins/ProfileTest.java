/*
 * Seeds the userProperties preferences with play counts, a star rating and unlocked achievements,
 * then launches the app and opens the Profile screen. The test checks the stats text, the star
 * drawable and an achievement grid of six per row. It opens one achievement's dialog, closes it
 * with OK, then edits the name and checks that the filtered name reaches both the label and the
 * player info. tearDown restores the shared server and ad state through Relaunch.reset.
 */
package com.melmerel.twins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	@After
	public void tearDown() {
		Relaunch.reset();
	}

	@Test
	public void profileShowsStatsStarsAchievementGridAndEditsTheName() throws Exception {
		// the player's stored properties, as UserPropertiesLifecycle keeps them
		SharedPreferences.Editor props = RuntimeEnvironment.getApplication().getSharedPreferences("userProperties", 0).edit();
		// Each stored value is the shown value followed by this suffix; only the part before the
		// comma is displayed, so "9" + date shows as Played 9.
		String date = ",2024-01-01 10:00:00";
		props.putString("user.pld", "9" + date).putString("user.won", "5" + date).putString("user.drawn", "1" + date)
				.putString("user.stars", "3" + date);
		// seven unlocked achievements: a full row of six and one more
		for (String key : new String[] { "user.STAR.1", "user.STAR.2", "user.STAR.3", "user.CONSEC_WINS.2",
				"user.BEST_BEATEN.4", "user.AI_SNAP.1" })
			props.putString(key, "2024-01-01" + date);
		// This achievement's value is a score rather than an unlock time, and its dialog reports
		// it as the best score.
		props.putString("user.AI_PAIRS.2", "17" + date).commit();

		MainActivity activity = Host.launch();
		activity.findViewById(R.id.button_profile).performClick();
		Host.idle(1000);

		// No username is stored, so the profile falls back to "Player".
		assertEquals("Player", ((TextView) activity.findViewById(R.id.text_player_name)).getText().toString());
		assertEquals("Played 9\nWon 5  Drawn 1", ((TextView) activity.findViewById(R.id.profile_stats)).getText().toString());
		assertEquals("Current\nRating", ((TextView) activity.findViewById(R.id.profile_stars_text)).getText().toString());
		ImageView stars = (ImageView) activity.findViewById(R.id.profile_stars);
		assertEquals(R.drawable.achieve_star3, shadowOf(stars.getDrawable()).getCreatedFromResId());

		TableLayout table = (TableLayout) activity.findViewById(R.id.achieve_table);
		// Seven achievements at six per row give two rows, holding six and one.
		assertEquals(2, table.getChildCount());
		TableRow first = (TableRow) table.getChildAt(0);
		assertEquals(6, first.getChildCount());
		assertEquals(1, ((TableRow) table.getChildAt(1)).getChildCount());
		// in Achievement order: STAR_1..3, CONSEC_WINS_2, BEST_BEATEN_4, AI_PAIRS_2 | AI_SNAP_1
		ImageView pairs = (ImageView) first.getChildAt(5);
		assertEquals(R.drawable.achieve_ai_pairs2, shadowOf(pairs.getDrawable()).getCreatedFromResId());
		pairs.performClick();
		List<String> dialog = Relaunch.dialogTexts();
		assertTrue(dialog.toString(), dialog.containsAll(Arrays.asList("Won Pairs at skill 2", "Best Score Achieved: 17")));
		Relaunch.ok();
		// After OK, the dialog shown last must no longer be showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// Edit opens the name dialog; the name is filtered and shown
		activity.findViewById(R.id.button_edit_name).performClick();
		// The filter drops the second word and the trailing space, leaving "Ann".
		Relaunch.enter("Ann bugger ");
		assertEquals("Ann", ((TextView) activity.findViewById(R.id.text_player_name)).getText().toString());
		// The filtered name must reach the player info as well as the label.
		assertEquals("Ann", activity.getPlayerInfo().getName());
	}
}
