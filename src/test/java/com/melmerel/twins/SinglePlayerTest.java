package com.melmerel.twins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melmerel.data.HiScore;
import com.melmerel.data.HiScoreTable;
import com.melmerel.twins.ai.Board;
import com.melmerel.twins.ai.Match;
import com.melmerel.twins.ai.SnapMatch;
import com.melmerel.twins.ai.Player;
import com.melmerel.twins.ai.Tile;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The three single-player time trials, each played from the intro to its end through the game
 * view's own touch and key handling, while the view's own game thread runs it. The test reads the
 * game model from the view only to know where to touch.
 *
 * The game models and the Sequence and Snap views time their phases with
 * System.currentTimeMillis; instrumenting them puts that clock on the looper clock, which the
 * test drives, so waits of game time (2.5 s to get ready, 5 s to read a result) pass quickly.
 * Their animations still step once per 50 ms of real time on the game thread.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = { "com.melmerel.twins.ai", "com.melmerel.twins.SequenceGameView",
		"com.melmerel.twins.SnapGameView" })
public class SinglePlayerTest {

	@Test
	public void pairsTimeTrialPlayedToTheEndSavesLocalScoreOnBoard0() throws Exception {
		MainActivity activity = Host.launch();
		int posted = Host.server.scores.size();
		PairsGameView view = (PairsGameView) startGame(activity, R.id.button_gametype_pairs, R.id.PairsGameView);
		Board board = (Board) get(view, "game");
		GridItemRenderer grid = (GridItemRenderer) get(view, "itemGrid");
		Player local = board.getPlayers()[0];
		assertTrue(Host.waitFor(board::hasTiles, 5000));
		// find the pairs: reveal a tile and its twin each turn until the board is cleared
		for (int pair = 0; pair < 12; pair++) {
			Tile first = null, second = null;
			for (int i = 0; i < board.getTileCount() && second == null; i++) {
				Tile t = board.getTile(i);
				if (t.getState() != 0)
					continue;
				if (first == null)
					first = t;
				else if (first.matches(t))
					second = t;
			}
			assertNotNull(second);
			final Tile a = first, b = second;
			// as a player does, wait for the turn to be open before each touch
			assertTrue(Host.waitFor(() -> board.canReveal(local, a), 5000));
			tap(view, grid, a);
			assertTrue(Host.waitFor(() -> a.getState() != 0 && board.canReveal(local, b), 2000));
			// the twin by its letter key
			press(view, KeyEvent.KEYCODE_A + b.getSymbol() - 'A');
			assertTrue(Host.waitFor(() -> b.getState() == 4, 5000));
		}
		assertTrue(Host.waitFor(board::isFinished, 2000));
		assertEquals(12, board.getScore(0));
		int score = board.getTurnTimeLeft() / 10;
		assertTrue(score > 0);
		assertTrue(shadowOf((android.media.SoundPool) get(view, "soundPool")).wasResourcePlayed(R.raw.match_success));

		Dialog dialog = waitForDialog();
		assertEquals("Pairs Score " + score, text(dialog, R.id.dialog_title));
		EditText name = nameField(dialog);
		assertEquals("", name.getText().toString());
		name.setText("Bob shit");
		dialog.findViewById(R.id.dialog_button1).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("Bob", activity.getPlayerInfo().getName());

		HiScore best = personalBest(activity, 0);
		assertEquals(score, best.getScore());
		assertEquals("Bob", best.getPlatform());
		assertEquals(1, best.getRank());
		Host.idle(500);
		assertEquals("Save local only posts nothing", posted, Host.server.scores.size());

		// a second local save shows on board 0, loaded above, at its next visit, best first
		activity.sendScoreMessage(score + 5, 0, null, HiScoreHandler.PAIRS);
		Host.idle(500);
		waitForDialog().findViewById(R.id.dialog_button1).performClick();
		activity.getHiScoreHandler().loadScore(0);
		HiScore[] rows = activity.getHiScoreHandler().getScore(0).getScores(1, 3);
		assertEquals(score + 5, rows[0].getScore());
		assertEquals(score, rows[1].getScore());
		assertEquals(2, rows[1].getRank());
		assertNull(rows[2]);

		// a touch on the finished game leaves it for the intro
		tap(view, 160, 200);
		Host.idle(1000);
		assertNotNull(activity.findViewById(R.id.IntroView));
		assertNull(activity.findViewById(R.id.PairsGameView));
	}

	@Test
	public void sequenceTimeTrialPlayedToTheEndSubmitsScore() throws Exception {
		// as left by an earlier run: the player's name, and sound switched off
		RuntimeEnvironment.getApplication().getSharedPreferences("preferences", 0).edit()
				.putString("username", "Ann").putBoolean("soundEnabled", false).commit();
		MainActivity activity = Host.launch();
		SequenceGameView view = (SequenceGameView) startGame(activity, R.id.button_gametype_sequence, R.id.SequenceGameView);
		Match match = (Match) get(view, "match");
		GridItemRenderer grid = (GridItemRenderer) get(view, "layout");
		for (int round = 0; round < 7; round++) {
			final int r = round;
			assertTrue(run(() -> match.getPhase() == Match.Phase.PLAY && match.getRound() == r, 20000, 100));
			// pick the figures in the order they were shown
			for (int i = 0; i < match.getShowCount(); i++)
				for (int j = 0; j < match.getPlayCount(); j++)
					if (match.getPlayCell(j).matches(match.getShownCell(i)))
						tap(view, grid, match.getPlayCell(j));
			assertTrue(run(() -> match.getPhase() != Match.Phase.PLAY, 10000, 0));
			assertTrue(run(() -> match.getPhase() == Match.Phase.REVEAL, 10000, 100));
			assertTrue(match.getRoundScore(0, r) > match.getPlayCount() * 50);
			assertFalse(match.isGameOver());
			pressContinue(view);
			assertTrue(run(() -> match.getPhase() != Match.Phase.REVEAL, 2000, 0));
		}
		assertTrue(run(match::isGameOver, 5000, 100));
		int score = match.getScore(0);
		assertFalse(shadowOf((android.media.SoundPool) get(view, "soundPool")).wasResourcePlayed(R.raw.item_select));

		Dialog dialog = waitForDialog();
		assertEquals("Sequence Score " + score, text(dialog, R.id.dialog_title));
		assertEquals("Ann", nameField(dialog).getText().toString());
		dialog.findViewById(R.id.dialog_button2).performClick();
		assertFalse(dialog.isShowing());

		assertEquals(score, personalBest(activity, 3).getScore());
		Properties[] post = new Properties[1];
		assertTrue(Host.waitFor(() -> (post[0] = posted(String.valueOf(score), "Ann")) != null, 10000));
		assertEquals("twins_a", post[0].getProperty("game"));
		assertEquals(App.appVersion, post[0].getProperty("version"));
		assertEquals(String.valueOf(HiScoreHandler.SEQUENCE), post[0].getProperty("type"));
		assertEquals(String.valueOf(activity.getPlayerInfo().getUserId()), post[0].getProperty("userid"));

		// Continue on the finished game leaves it for the intro, and its sounds are released
		pressContinue(view);
		Host.idle(1000);
		assertNotNull(activity.findViewById(R.id.IntroView));
		assertEquals("released", 0, (int) org.robolectric.util.ReflectionHelpers.getField(get(view, "soundPool"), "mState"));
	}

	@Test
	public void snapTimeTrialPlayedToTheEndSavesLocalScoreOnBoard6() throws Exception {
		MainActivity activity = Host.launch();
		SnapGameView view = (SnapGameView) startGame(activity, R.id.button_gametype_snap, R.id.SnapGameView);
		SnapMatch game = (SnapMatch) get(view, "game");
		GridItemRenderer grid = (GridItemRenderer) get(view, "cardBoard");
		Player local = game.getPlayers()[0];
		for (int round = 0; round < 5; round++) {
			final int r = round;
			assertTrue(run(() -> game.getPhase() == SnapMatch.Phase.PLAY && game.getRound() == r, 20000, 200));
			// snap each picture of the round when it shows
			for (int snapped = 0; snapped < game.getShownCount(); snapped++) {
				Tile[] mine = new Tile[1];
				assertTrue(run(() -> (mine[0] = showing(game, local)) != null, 45000, 200));
				Host.idle(50);
				tap(view, grid, mine[0]);
				assertTrue(run(() -> mine[0].getTimestamp() > 0, 2000, 0));
			}
			assertTrue(run(() -> game.getPhase() == SnapMatch.Phase.REVEAL, 10000, 100));
			assertTrue(game.getRoundScore(0, r) > 0);
			assertFalse(game.isOver());
			// the D-pad centre goes on to the next round (the game's clock stands still)
			press(view, KeyEvent.KEYCODE_DPAD_CENTER);
			assertTrue(run(() -> game.getPhase() != SnapMatch.Phase.REVEAL, 2000, 0));
		}
		assertTrue(run(game::isOver, 5000, 100));
		int score = game.getTotalScore(0);

		Dialog dialog = waitForDialog();
		assertEquals("Snap Score " + score, text(dialog, R.id.dialog_title));
		nameField(dialog).setText("Cy");
		dialog.findViewById(R.id.dialog_button1).performClick();
		HiScore best = personalBest(activity, 6);
		assertEquals(score, best.getScore());
		assertEquals("Cy", best.getPlatform());

		// the D-pad centre leaves the finished game; Play single opens on the mode last played
		press(view, KeyEvent.KEYCODE_DPAD_CENTER);
		Host.idle(1000);
		assertNotNull(activity.findViewById(R.id.IntroView));
		activity.findViewById(R.id.button_play_single).performClick();
		Host.idle(1000);
		assertTrue(((RadioButton) activity.findViewById(R.id.button_gametype_snap)).isChecked());
		assertFalse(((RadioButton) activity.findViewById(R.id.button_gametype_pairs)).isChecked());
	}

	@Test
	public void backTwiceLeavesTheGame() throws Exception {
		MainActivity activity = Host.launch();
		startGame(activity, R.id.button_gametype_pairs, R.id.PairsGameView);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		Host.idle(1000);
		assertEquals("Press BACK again to exit", ShadowToast.getTextOfLatestToast());
		assertNotNull(activity.findViewById(R.id.PairsGameView));
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		Host.idle(1000);
		assertNull(activity.findViewById(R.id.PairsGameView));
		assertNotNull(activity.findViewById(R.id.IntroView));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void noScoreDialogForAScoreOfZero() throws Exception {
		MainActivity activity = Host.launch();
		activity.sendScoreMessage(0, 0, null, HiScoreHandler.PAIRS);
		Host.idle(500);
		assertNull(ShadowDialog.getLatestDialog());
	}

	/** Board index's table, read back from the local file. */
	static HiScore personalBest(MainActivity activity, int board) {
		HiScoreHandler handler = activity.getHiScoreHandler();
		handler.loadScore(board);
		HiScoreTable table = handler.getScore(board);
		assertEquals(HiScoreTable.STATE_READY, table.getState());
		assertEquals(1, table.getSize());
		return table.getScores(1, 1)[0];
	}

	static Properties posted(String score, String name) {
		synchronized (Host.server.scores) {
			for (Properties p : Host.server.scores)
				if (score.equals(p.getProperty("score")) && name.equals(p.getProperty("name")))
					return p;
		}
		return null;
	}

	/** The local player's tile whose picture is showing now and is not snapped yet. */
	static Tile showing(SnapMatch game, Player local) {
		for (int i = 0; i < game.getPlayCount(); i++) {
			Tile shown = game.getPlayItem(i);
			if (shown.getState() != 2 && shown.getState() != 3)
				continue;
			for (int j = 0; j < game.getShownCount(); j++) {
				Tile mine = game.getPlayerItem(local, j);
				if (mine.matches(shown) && mine.getTimestamp() == 0)
					return mine;
			}
		}
		return null;
	}

	/** From the intro: Play single, pick the game, Play; returns the game view, its surface made. */
	static View startGame(MainActivity activity, int radioId, int viewId) throws Exception {
		activity.findViewById(R.id.button_play_single).performClick();
		Host.idle(1000);
		activity.findViewById(radioId).performClick();
		activity.findViewById(R.id.button_play).performClick();
		Host.idle(1000);
		SurfaceView view = (SurfaceView) activity.findViewById(viewId);
		assertNotNull(view);
		// the host's part: Android creates the surface of a SurfaceView on screen
		SurfaceHolder holder = view.getHolder();
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(holder);
		return view;
	}

	/** Touches the view's Continue button once it is offered (the game's clock stands still). */
	static void pressContinue(View view) throws Exception {
		CustomButton button = (CustomButton) get(view, "continueButton");
		Rect bounds = (Rect) get(button, "bounds");
		assertTrue(run(() -> button.hitTest(bounds.centerX(), bounds.centerY()), 2000, 0));
		tap(view, bounds.centerX(), bounds.centerY());
	}

	static void press(View view, int keyCode) {
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	static void tap(View view, GridItemRenderer grid, Tile tile) {
		int[] xy = grid.getCellOrigin(tile.getX(), tile.getY());
		tap(view, xy[0] + grid.getIconSize() / 2, xy[1] + grid.getIconSize() / 2);
	}

	static void tap(View view, int x, int y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
		MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
		view.dispatchTouchEvent(down);
		view.dispatchTouchEvent(up);
		down.recycle();
		up.recycle();
	}

	static Dialog waitForDialog() throws InterruptedException {
		assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000));
		return ShadowDialog.getLatestDialog();
	}

	static EditText nameField(Dialog dialog) {
		return (EditText) ((LinearLayout) dialog.findViewById(R.id.dialog_content)).getChildAt(0);
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/**
	 * Runs the main looper in steps of step ms of its clock (the game's clock too) until cond
	 * holds, at most ms of real time.
	 */
	static boolean run(BooleanSupplier cond, long ms, long step) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
			if (step > 0)
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
			Thread.sleep(10);
		}
		return cond.getAsBoolean();
	}

	static Object get(Object target, String name) throws Exception {
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}
}
