package com.melmerel.twins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melmerel.data.UserProperties;
import com.melmerel.twins.ai.AiPlayer;
import com.melmerel.twins.ai.SnapAiPlayer;
import com.melmerel.twins.ai.Board;
import com.melmerel.twins.ai.ComputerPlayer;
import com.melmerel.twins.ai.GameMode;
import com.melmerel.twins.ai.Match;
import com.melmerel.twins.ai.SnapMatch;
import com.melmerel.twins.ai.Player;
import com.melmerel.twins.ai.Tile;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystem;

/**
 * Pairs, Sequence and Snap against Android, each started from the intro through Play computer,
 * the game's radio button, the skill slider and Play, and played through the game view's own
 * touch handling against the computer opponent that the view's own thread runs, to the result.
 *
 * The game models, the computer players and the game views time everything with
 * System.currentTimeMillis; instrumenting them puts that clock on the looper clock. The test
 * gives the view the surface Robolectric leaves out ({@link Display}): each frame the game
 * thread draws takes 50 ms of that clock, so game time passes frame by frame as on a device,
 * only faster, and the test reads the model and touches the view between two frames.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = { "com.melmerel.twins.ai", "com.melmerel.twins.PairsGameView",
		"com.melmerel.twins.SequenceGameView", "com.melmerel.twins.SnapGameView" })
public class ComputerGameTest {
	private static final int MAX_FRAMES = 6000; // 300 s of game time
	private Display display;

	@Before
	public void closeDialogsOfEarlierTests() throws Exception {
		// Dialogs keeps each kind of dialog in a static field until its button closes it.
		for (Field f : Dialogs.class.getDeclaredFields())
			if (Modifier.isStatic(f.getModifiers()) && f.getType() == Dialog.class) {
				f.setAccessible(true);
				f.set(null, null);
			}
	}

	@After
	public void leaveGame() throws Exception {
		if (display != null && display.release()) {
			Host.activity.showIntro();
			Host.idle(1000);
		}
	}

	@Test
	public void pairsWonAtNoviceGivesTheBadgeTheDialogsAndTheNextSkill() throws Exception {
		MainActivity activity = Host.launch();
		PairsGameView view = (PairsGameView) startGame(activity, R.id.button_gametype_pairs, 0, "Novice", R.id.PairsGameView);
		display = Display.attach(view, "holder");
		Board board = field(view, "game");
		Board computerBoard = field(field(view, "computerPlayer"), "board");
		Player local = Player.findHumanLocal(board.getPlayers());
		Player android = Player.findComputer(board.getPlayers());
		View banner = ((View) view.getParent()).findViewById(R.id.AdLayout);
		assertEquals(View.GONE, banner.getVisibility());
		Tile[] twin = new Tile[1];
		// on each turn the player opens a pair it knows (the test reads it from the model)
		for (int frame = 0; display.awaitFrame(); frame++) {
			assertTrue("no result in 300 s of game time", frame < MAX_FRAMES);
			GridItemRenderer grid = field(view, "itemGrid");
			if (board.isFinished() || !board.hasTiles() || board.getCurrentPlayer() != local) {
				twin[0] = null;
			} else if (board.getRevealsThisTurn() == 0 && twin[0] == null) {
				Tile[] pair = closedPair(board);
				if (pair != null && tap(view, grid, pair[0]))
					twin[0] = pair[1];
			} else if (board.getRevealsThisTurn() == 1 && twin[0] != null && tap(view, grid, twin[0])) {
				twin[0] = null;
			}
			display.next();
		}
		assertTrue(board.isFinished());
		int score = board.getScore(local.getId()), computerScore = board.getScore(android.getId());
		assertTrue(score + "-" + computerScore, score > computerScore);
		// the computer's board saw every reveal of the player, and the player's board every one of
		// the computer's: both count the same pairs
		assertEquals(score, computerBoard.getScore(local.getId()));
		assertEquals(computerScore, computerBoard.getScore(android.getId()));
		Host.idle(500);

		assertEquals(String.valueOf(score), activity.getPlayerSession().getProperties().getValue("user.AI_PAIRS.1"));
		// and is posted with the player's properties
		String userId = String.valueOf(activity.getPlayerInfo().getUserId());
		assertTrue(Host.waitFor(() -> Host.server.users.containsKey(userId), 5000));
		assertEquals(String.valueOf(score), Host.server.users.get(userId).getProperty("user.AI_PAIRS.1"));
		assertTrue(started(activity, "winnerSound"));
		assertFalse(started(activity, "loserSound"));
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		assertEquals(2, dialogs.size());
		Dialog achievement = dialogs.get(0);
		assertEquals("New achievement!", text(achievement, R.id.dialog_title));
		assertTrue(text(achievement, R.id.dialog_content).contains("Won Pairs at skill 1"));
		achievement.findViewById(R.id.dialog_button1).performClick();
		Dialog scoreDialog = dialogs.get(1);
		assertTrue(scoreDialog.isShowing());
		assertEquals("Pairs Result " + score + "-" + computerScore + "  Novice", text(scoreDialog, R.id.dialog_title));
		assertEquals(View.VISIBLE, banner.getVisibility());
		// Submit score: the result goes to the server under its vs-Android board
		int posted = Host.server.scores.size();
		scoreDialog.findViewById(R.id.dialog_button2).performClick();
		assertFalse(scoreDialog.isShowing());
		assertTrue(Host.waitFor(() -> Host.server.scores.size() > posted, 5000));
		Properties record = Host.server.scores.get(posted);
		assertEquals(String.valueOf(HiScoreHandler.PAIRS_VS_ANDROID), record.getProperty("type"));
		assertEquals(score + "-" + computerScore, record.getProperty("info"));

		// a touch on the finished board leaves it; the won skill unlocks the next one
		tap(view, 10, 10);
		Host.idle(1000);
		assertNotNull(activity.findViewById(R.id.IntroView));
		activity.findViewById(R.id.button_play_computer).performClick();
		Host.idle(1000);
		activity.findViewById(R.id.button_gametype_pairs).performClick();
		assertEquals("Adept", pickSkill(activity, 3));
	}

	@Test
	public void sequenceWonAtAdeptRaisesTheBadgeOfThatSkill() throws Exception {
		MainActivity activity = Host.launch();
		UserProperties properties = activity.getPlayerSession().getProperties();
		properties.putEntry("user.AI_SEQUENCE.1", "9", new Date(), false);
		SequenceGameView view = (SequenceGameView) startGame(activity, R.id.button_gametype_sequence, 3, "Adept", R.id.SequenceGameView);
		display = Display.attach(view, "holder");
		Match match = field(view, "match");
		ComputerPlayer computer = field(view, "computerPlayer");
		Match computerMatch = field(computer, "engine");
		Player local = Player.findHumanLocal(match.getPlayers());
		Player android = Player.findComputer(match.getPlayers());
		assertEquals(2, android.getSkill());
		// the player picks the shown figures in order as soon as they can be picked, and then
		// goes on with the Continue button
		for (int frame = 0; display.awaitFrame(); frame++) {
			assertTrue("no result in 300 s of game time", frame < MAX_FRAMES);
			if (match.isGameOver()) {
				// the last frame
			} else if (match.getPhase() == Match.Phase.PLAY && match.countPlaced(local.getId()) == 0) {
				GridItemRenderer grid = field(view, "layout");
				for (int i = 0; i < match.getShowCount(); i++)
					for (int j = 0; j < match.getPlayCount(); j++)
						if (match.getPlayCell(j).matches(match.getShownCell(i)))
							assertTrue(tap(view, grid, match.getPlayCell(j)));
			} else if (match.getPhase() == Match.Phase.REVEAL) {
				tap(view, field(view, "continueButton"));
			}
			display.next();
		}
		assertTrue(match.isGameOver());
		int score = match.getScore(local.getId()), computerScore = match.getScore(android.getId());
		assertTrue(score + "-" + computerScore, score > computerScore);
		// each round the player was right and faster; both models score the rounds alike (the
		// computer's copy is left behind in the last round when the view's game ends)
		for (int round = 0; round < match.getRoundCount() - 1; round++) {
			assertEquals(2, match.getRoundScore(local.getId(), round));
			assertEquals(match.getRoundScore(local.getId(), round), computerMatch.getRoundScore(local.getId(), round));
			assertEquals(match.getRoundScore(android.getId(), round), computerMatch.getRoundScore(android.getId(), round));
		}
		Host.idle(500);

		assertEquals("9", properties.getValue("user.AI_SEQUENCE.1"));
		assertEquals(String.valueOf(score), properties.getValue("user.AI_SEQUENCE.2"));
		assertTrue(started(activity, "winnerSound"));
		Dialog scoreDialog = ShadowDialog.getLatestDialog();
		assertEquals("Sequence Result " + score + "-" + computerScore + "  Adept", text(scoreDialog, R.id.dialog_title));
		scoreDialog.findViewById(R.id.dialog_button1).performClick();
		assertFalse(scoreDialog.isShowing());
		assertTrue(activity.getFileStreamPath("twins_a_type_" + HiScoreHandler.SEQUENCE_VS_ANDROID).length() > 0);
	}

	@Test
	public void snapLostToTheFasterAndroidRecordsNothing() throws Exception {
		MainActivity activity = Host.launch();
		SnapGameView view = (SnapGameView) startGame(activity, R.id.button_gametype_snap, 0, "Novice", R.id.SnapGameView);
		display = Display.attach(view, "surfaceHolder");
		SnapMatch match = field(view, "game");
		SnapAiPlayer computer = field(view, "computerOpponent");
		SnapMatch computerMatch = field(computer, "match");
		Player local = Player.findHumanLocal(match.getPlayers());
		Player android = Player.findComputer(match.getPlayers());
		// the player snaps each picture, but only some time after Android's snap has come in
		for (int frame = 0; display.awaitFrame(); frame++) {
			assertTrue("no result in 300 s of game time", frame < MAX_FRAMES);
			if (!match.isOver() && match.getPhase() == SnapMatch.Phase.PLAY) {
				for (int i = 0; i < match.getShownCount(); i++) {
					Tile mine = match.getPlayerItem(local, i);
					long androidTime = match.getPlayerItem(android, i).getTimestamp();
					Tile shown = showing(match, mine);
					if (mine.getTimestamp() == 0 && androidTime > 0 && shown != null
							&& ShadowSystem.currentTimeMillis() - shown.getTimestamp() > androidTime + 200)
						tap(view, field(view, "cardBoard"), mine);
				}
			} else if (!match.isOver() && match.getPhase() == SnapMatch.Phase.REVEAL) {
				tap(view, field(view, "continueButton"));
			}
			display.next();
		}
		assertTrue(match.isOver());
		assertEquals(0, match.getTotalScore(local.getId()));
		// every picture went to Android; its copy of the game counts the same, so the player's
		// snaps reached it (a column is only decided once both snaps are in)
		for (int round = 0; round < match.getRoundCount() - 1; round++) {
			assertEquals(round < 1 ? 1 : round < 3 ? 2 : 3, match.getRoundScore(android.getId(), round));
			assertEquals(match.getRoundScore(android.getId(), round), computerMatch.getRoundScore(android.getId(), round));
			assertEquals(0, computerMatch.getRoundScore(local.getId(), round));
		}
		Host.idle(500);

		for (int skill = 1; skill <= 4; skill++)
			assertNull(activity.getPlayerSession().getProperties().getValue("user.AI_SNAP." + skill));
		assertTrue(started(activity, "loserSound"));
		assertFalse(started(activity, "winnerSound"));
		assertNull(ShadowDialog.getLatestDialog());

		// the app goes to the background and comes back: the new surface shows the result again
		view.surfaceDestroyed(display);
		BoardSurface.Holder screen = new BoardSurface.Holder();
		Field holder = SnapGameView.class.getDeclaredField("surfaceHolder");
		holder.setAccessible(true);
		holder.set(view, screen);
		screen.addCallback(view);
		screen.create(view.getWidth(), view.getHeight());
		assertTrue(screen.lastFrame().toString(), screen.lastFrame().contains("Unlucky, you were beaten!"));
	}

	@Test
	public void aSurfaceDestroyedDuringAFrameWaitsForTheFrameToEnd() throws Exception {
		MainActivity activity = Host.launch();
		PairsGameView view = (PairsGameView) startGame(activity, R.id.button_gametype_pairs, 0, "Novice", R.id.PairsGameView);
		display = Display.attach(view, "holder");
		assertTrue(display.awaitFrame());
		// the app goes to the background while the game thread is drawing a frame
		Thread destroy = new Thread(() -> view.surfaceDestroyed(display));
		destroy.start();
		destroy.join(500);
		assertTrue("the pictures were recycled under the frame", destroy.isAlive());
		// frames no longer wait, so a next frame that takes the lock first cannot hold it
		display.release();
		destroy.join(5000);
		assertFalse(destroy.isAlive());
	}

	@Test
	public void aTurnThePlayerLetsRunOutPassesToAndroidOnBothBoards() throws Exception {
		MainActivity activity = Host.launch();
		PairsGameView view = (PairsGameView) startGame(activity, R.id.button_gametype_pairs, 0, "Novice", R.id.PairsGameView);
		display = Display.attach(view, "holder");
		Board board = field(view, "game");
		AiPlayer computer = field(view, "computerPlayer");
		Board computerBoard = field(computer, "board");
		Player local = Player.findHumanLocal(board.getPlayers());
		Player android = Player.findComputer(board.getPlayers());
		// the player touches nothing: wait for its turn, then for the turn to pass
		int frame = 0;
		for (boolean playersTurn = false;; frame++) {
			assertTrue(frame < 1000 && display.awaitFrame());
			if (playersTurn && board.getCurrentPlayer() == android)
				break;
			playersTurn |= board.hasTiles() && board.getCurrentPlayer() == local;
			display.next();
		}
		display.next();
		assertTrue(display.awaitFrame());
		assertSame(android, computerBoard.getCurrentPlayer());
		// Android's two picks of that turn come through to the player's board
		for (; board.getRevealsThisTurn() < 2; frame++) {
			assertTrue(frame < 1000);
			display.next();
			assertTrue(display.awaitFrame());
		}
		int picks = 0;
		for (Tile tile : tiles(board)) {
			if (tile.getOwner() != android || tile.getState() == 4)
				continue;
			picks++;
			Tile picked = Tile.findAt(tiles(computerBoard), tile.getX(), tile.getY());
			assertTrue(picked.matches(tile));
			assertSame(android, picked.getOwner());
		}
		assertEquals(2, picks);
	}

	@Test
	public void theSkillSliderIsCappedByTheBadgesOfEachGame() throws Exception {
		MainActivity activity = Host.launch();
		UserProperties properties = activity.getPlayerSession().getProperties();
		properties.putEntry("user.AI_SNAP.2", "5", new Date(), false);
		properties.putEntry("user.AI_SEQUENCE.4", "8", new Date(), false);
		activity.findViewById(R.id.button_play_computer).performClick();
		Host.idle(1000);
		activity.findViewById(R.id.button_gametype_pairs).performClick();
		assertEquals("Novice", pickSkill(activity, 3));
		activity.findViewById(R.id.button_gametype_snap).performClick();
		assertEquals("Expert", pickSkill(activity, 3));
		assertEquals("Adept", pickSkill(activity, 1));
		activity.findViewById(R.id.button_gametype_sequence).performClick();
		assertEquals("Champion", pickSkill(activity, 3));
		activity.findViewById(R.id.button_gametype_pairs).performClick();
		assertEquals("Novice", pickSkill(activity, 2));
	}

	@Test
	public void theResultKeepsTheBestWinAndRecordsNoDrawOrLoss() throws Exception {
		MainActivity activity = Host.launch();
		UserProperties properties = activity.getPlayerSession().getProperties();
		properties.putEntry("user.AI_SNAP.2", "9", new Date(), false);
		// a draw and a loss: nothing recorded, the loser's sound, no dialog
		activity.sendComputerResult(GameMode.PAIRS, 6, 6, 1);
		activity.sendComputerResult(GameMode.SNAP, 3, 8, 2);
		Host.idle(100);
		assertNull(properties.getValue("user.AI_PAIRS.1"));
		assertEquals("9", properties.getValue("user.AI_SNAP.2"));
		assertTrue(started(activity, "loserSound"));
		assertFalse(started(activity, "winnerSound"));
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
		// a win below the best keeps the best and, the badge being held, shows only the score
		activity.sendComputerResult(GameMode.SNAP, 7, 4, 2);
		Host.idle(100);
		assertEquals("9", properties.getValue("user.AI_SNAP.2"));
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertEquals("Snap Result 7-4  Adept", text(ShadowDialog.getLatestDialog(), R.id.dialog_title));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button1).performClick();
		// a better win raises it
		activity.sendComputerResult(GameMode.SNAP, 10, 1, 2);
		Host.idle(100);
		assertEquals("10", properties.getValue("user.AI_SNAP.2"));
		assertEquals(2, ShadowDialog.getShownDialogs().size());
	}

	/** From the intro: Play computer, the game, the skill slider, Play; returns the game view. */
	static View startGame(MainActivity activity, int radioId, int progress, String skill, int viewId) throws Exception {
		activity.findViewById(R.id.button_play_computer).performClick();
		Host.idle(1000);
		activity.findViewById(radioId).performClick();
		assertEquals(skill, pickSkill(activity, progress));
		activity.findViewById(R.id.button_play).performClick();
		View view = activity.findViewById(viewId);
		assertNotNull(view);
		return view;
	}

	/** Drags the skill slider to progress; returns the skill it shows. */
	static String pickSkill(MainActivity activity, int progress) {
		SeekBar slider = (SeekBar) activity.findViewById(R.id.button_game_skill);
		slider.setProgress(progress);
		return ((TextView) activity.findViewById(R.id.text_game_skill)).getText().toString();
	}

	static Tile[] closedPair(Board board) {
		for (int i = 0; i < board.getTileCount(); i++)
			for (int j = i + 1; j < board.getTileCount(); j++) {
				Tile a = board.getTile(i), b = board.getTile(j);
				if (a.getState() == 0 && b.getState() == 0 && a.matches(b))
					return new Tile[] { a, b };
			}
		return null;
	}

	static Tile[] tiles(Board board) {
		Tile[] tiles = new Tile[board.getTileCount()];
		for (int i = 0; i < tiles.length; i++)
			tiles[i] = board.getTile(i);
		return tiles;
	}

	/** The picture on show (turning or open) that matches the player's card, or null. */
	static Tile showing(SnapMatch match, Tile card) {
		for (int j = 0; j < match.getPlayCount(); j++) {
			Tile shown = match.getPlayItem(j);
			if (shown.matches(card) && (shown.getState() == 2 || shown.getState() == 3))
				return shown;
		}
		return null;
	}

	static boolean started(MainActivity activity, String sound) throws Exception {
		ShadowMediaPlayer.State state = shadowOf((MediaPlayer) field(activity, sound)).getState();
		return state == ShadowMediaPlayer.State.STARTED || state == ShadowMediaPlayer.State.PLAYBACK_COMPLETED;
	}

	/** The text of the dialog's view id, with that of all text views inside it. */
	static String text(Dialog dialog, int id) {
		return text(dialog.findViewById(id));
	}

	static String text(View view) {
		if (view instanceof TextView)
			return ((TextView) view).getText().toString();
		StringBuilder sb = new StringBuilder();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				sb.append(text(((ViewGroup) view).getChildAt(i))).append('\n');
		return sb.toString();
	}

	static boolean tap(View view, GridItemRenderer grid, Tile tile) {
		int[] xy = grid.getCellOrigin(tile.getX(), tile.getY());
		return tap(view, xy[0] + grid.getIconSize() / 2, xy[1] + grid.getIconSize() / 2);
	}

	static void tap(View view, CustomButton button) throws Exception {
		Rect bounds = field(button, "bounds");
		tap(view, bounds.centerX(), bounds.centerY());
	}

	static boolean tap(View view, int x, int y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
		MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
		boolean consumed = view.dispatchTouchEvent(down);
		view.dispatchTouchEvent(up);
		down.recycle();
		up.recycle();
		return consumed;
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object target, String name) throws Exception {
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(target);
	}

	/**
	 * The display's part, which Robolectric leaves out (its SurfaceView holder gives no canvas):
	 * a surface on which every frame takes 50 ms of the host's clock. The game thread waits in
	 * lockCanvas until the test lets the frame go, so the test sees the model between two steps
	 * of the game, as a player sees it between two frames.
	 */
	static final class Display implements SurfaceHolder {
		private final Semaphore waiting = new Semaphore(0);
		private final Semaphore go = new Semaphore(0);
		private volatile boolean released;
		private volatile Thread gameThread;

		/** Once the view is laid out, gives it this surface, as Android does. */
		static Display attach(SurfaceView view, String holderField) throws Exception {
			assertTrue(Host.waitFor(() -> view.getWidth() > 0, 5000));
			Display display = new Display();
			Field f = view.getClass().getDeclaredField(holderField);
			f.setAccessible(true);
			f.set(view, display);
			((SurfaceHolder.Callback) view).surfaceCreated(display);
			return display;
		}

		/** Waits until the game thread has stepped and waits to draw; false once it has ended. */
		boolean awaitFrame() throws InterruptedException {
			long end = System.currentTimeMillis() + 10000;
			while (!waiting.tryAcquire(20, TimeUnit.MILLISECONDS)) {
				if (gameThread != null && !gameThread.isAlive())
					return false;
				assertTrue("no frame", System.currentTimeMillis() < end);
				shadowOf(Looper.getMainLooper()).idle();
			}
			return true;
		}

		/** Lets 50 ms pass on the host's clock, running the main looper, and the frame go. */
		void next() {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			go.release();
		}

		/** Lets the game thread run freely; true if it is still running. */
		boolean release() {
			released = true;
			go.release(1000);
			return gameThread != null && gameThread.isAlive();
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			gameThread = Thread.currentThread();
			if (!released) {
				waiting.release();
				try {
					go.tryAcquire(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			// a new canvas each frame: Robolectric's canvas keeps a record of what is drawn on it
			return new Canvas();
		}

		@Override
		public Canvas lockCanvas() {
			return lockCanvas(null);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
		}

		@Override
		public void addCallback(Callback callback) {
		}

		@Override
		public void removeCallback(Callback callback) {
		}

		@Override
		public boolean isCreating() {
			return false;
		}

		@Override
		public void setType(int type) {
		}

		@Override
		public void setFixedSize(int width, int height) {
		}

		@Override
		public void setSizeFromLayout() {
		}

		@Override
		public void setFormat(int format) {
		}

		@Override
		public void setKeepScreenOn(boolean screenOn) {
		}

		@Override
		public Surface getSurface() {
			return null;
		}

		@Override
		public Rect getSurfaceFrame() {
			return new Rect();
		}
	}
}
