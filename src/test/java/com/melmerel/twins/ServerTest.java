package com.melmerel.twins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melmerel.data.HiScoreLoader;
import com.melmerel.data.HiScoreTable;
import com.melmerel.data.PlayerInfo;
import com.melmerel.data.PropertiesSubmitter;
import com.melmerel.data.ScoreSubmitter;
import com.melmerel.data.UserProperties;
import com.melmerel.stubs.GameServer;
import com.melmerel.twins.ai.GameMode;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

/**
 * The jobs that use the game server (stand-in): server properties, submitted and loaded
 * hi-scores on the Hi-scores screen, the server down, and the properties post.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BoardSurface.class)
public class ServerTest {
	/** The player's id: the device id the app takes from ANDROID_ID ("5a17", hex). */
	private static final long USER_ID = 0x5a17;

	private final Properties savedSettings = new Properties();
	private String savedProxyPort;
	private BoardSurface.Holder board;
	private final List<Closeable> closeAfter = new ArrayList<Closeable>();

	@Before
	public void setUp() throws Exception {
		savedProxyPort = System.getProperty("http.proxyPort");
		if (Host.server == null)
			Host.server = GameServer.start();
		// the server of this test class (another class may have pointed the proxy elsewhere)
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(Host.server.getPort()));
		savedSettings.putAll(Host.server.settings);
		Host.server.scores.clear();
		Host.server.users.clear();
		for (String key : savedSettings.stringPropertyNames())
			if (key.startsWith("mpf."))
				Host.server.settings.remove(key);
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5a17");
	}

	@After
	public void tearDown() throws Exception {
		if (board != null)
			board.destroy();
		// the app keeps its dialogs in static fields: none may outlive the test
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing())
				d.cancel();
		Host.idle(100);
		for (Closeable c : closeAfter)
			c.close();
		Host.server.settings.clear();
		Host.server.settings.putAll(savedSettings);
		Host.server.scores.clear();
		Host.server.users.clear();
		System.setProperty("http.proxyPort", savedProxyPort != null ? savedProxyPort : String.valueOf(Host.server.getPort()));
	}

	@Test
	public void serverPropertiesTakeEffect() throws Exception {
		Properties s = Host.server.settings;
		s.setProperty("adTypePri", "ADMOB:15,AMAZON:85");
		s.setProperty("adInterstitialTypePri", "ADMOB:40,AMAZON:60");
		s.setProperty("appsAvailable", "com.melmerel.bunny");
		s.setProperty("recentChanges", "v1.29: Boards|v1.31: More pictures");
		ServerSocket lobby = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		closeAfter.add(lobby);
		s.setProperty("mpf.h", "127.0.0.1");
		s.setProperty("mpf.p", String.valueOf(lobby.getLocalPort()));
		s.setProperty("mpf.s", "lobby.test");
		s.setProperty("mpf.c", "conference.lobby.test");
		s.setProperty("mpf.u", "player_{0}");
		s.setProperty("mpf.r", "twins-lobby");
		s.setProperty("mpf.1", "Lobby open");
		// the player's values kept on the server, and the player's name on this device
		Properties values = new Properties();
		values.setProperty("user.pld", "12");
		values.setProperty("user.won", "7");
		new PropertiesSubmitter(new URL(s.getProperty("secureServer")), "twins_a", App.appVersion, null)
				.submitUserProperties(new PlayerInfo(USER_ID, "Ann"), values);
		assertTrue(Host.waitFor(() -> Host.server.users.containsKey(String.valueOf(USER_ID)), 5000));
		preferences("preferences").edit().putString("username", "Ann").commit();

		MainActivity activity = Host.launch();
		// ad priorities and the house-ad filter
		assertEquals(15, activity.getAdManager().getPriority(BannerAdHandler.BannerAdType.ADMOB));
		assertEquals(85, activity.getAdManager().getPriority(BannerAdHandler.BannerAdType.AMAZON));
		assertEquals(40, InterstitialAdHandler.InterstitialAdType.ADMOB.priority);
		assertEquals(60, InterstitialAdHandler.InterstitialAdType.AMAZON.priority);
		for (int i = 0; i < 5; i++)
			assertEquals("com.melmerel.bunny", LocalAd.pickRandom().getPackageName());
		// user.* merged into the player's properties: the Profile shows them
		activity.findViewById(R.id.button_profile).performClick();
		Host.idle(1000);
		assertTrue(allText(activity.findViewById(R.id.ProfileView)).contains("Played 12\nWon 7"));
		back(activity);
		// Help's recent changes, marked by version (this is 1.30)
		activity.findViewById(R.id.button_info).performClick();
		Host.idle(1000);
		String changes = ((TextView) activity.findViewById(R.id.helpRecentChanges)).getText().toString();
		assertTrue(changes, changes.contains("\u2713 v1.29: Boards") && changes.contains("\u2717 v1.31: More pictures"));
		back(activity);
		// mpf.*: the Play online status, and Connect reaches the lobby the settings name
		activity.findViewById(R.id.button_play_online).performClick();
		Host.idle(1000);
		assertEquals("Status: Lobby open", ((TextView) activity.findViewById(R.id.play_online_status_text)).getText().toString());
		assertTrue(activity.findViewById(R.id.button_connect).isEnabled());
		activity.findViewById(R.id.button_connect).performClick();
		lobby.setSoTimeout(10000);
		try (Socket client = lobby.accept()) {
			client.setSoTimeout(10000);
			String opening = readUntil(client.getInputStream(), "lobby.test");
			assertTrue(opening, opening.contains("lobby.test"));
		}
		// that lobby closed the connection: the app says so, and OK closes the message
		assertTrue(Host.waitFor(() -> showing() != null, 15000));
		Dialog error = showing();
		assertTrue(allText(error.getWindow().getDecorView()).contains(activity.getString(R.string.multiplayer_connection_error)));
		error.findViewById(R.id.dialog_button1).performClick();
	}

	@Test
	public void submittedScoreComesBackOnItsBoard() throws Exception {
		MainActivity activity = Host.launch();
		openHiScores(activity);
		// the time-trial button goes 1 -> 4 -> 7: Snap's recent bests, empty for now
		for (int i = 0; i < 3; i++)
			activity.findViewById(R.id.button_hi_single).performClick();
		assertTrue(shows("Recent best Snap Time Trial", "(no high-scores found)"));
		leave(activity);

		// a Snap time trial ends with 1234: Submit score under the name Ann
		activity.sendScoreMessage(1234, 0, null, HiScoreHandler.SNAP);
		Dialog dialog = waitForDialog();
		((EditText) findFirst((ViewGroup) dialog.findViewById(R.id.dialog_content), EditText.class)).setText("Ann");
		dialog.findViewById(R.id.dialog_button2).performClick();
		assertTrue(Host.waitFor(() -> Host.server.scores.size() == 1, 5000));
		Properties posted = Host.server.scores.get(0);
		assertEquals("twins_a", posted.getProperty("game"));
		assertEquals(App.appVersion, posted.getProperty("version"));
		assertEquals(String.valueOf(HiScoreHandler.SNAP), posted.getProperty("type"));
		assertEquals("Ann", posted.getProperty("name"));
		assertEquals(String.valueOf(USER_ID), posted.getProperty("userid"));
		// the reply flags Snap's boards, so they load again
		assertTrue(Host.waitFor(() -> activity.getHiScoreHandler().getScore(7).getState() == HiScoreTable.STATE_PARTIAL, 5000));
		// a Snap win 7-5 against Android at skill 3 (Expert), submitted too
		activity.sendComputerResult(GameMode.SNAP, 7, 5, 3);
		Host.idle(500);
		waitForDialog().findViewById(R.id.dialog_button2).performClick();
		assertTrue(Host.waitFor(() -> Host.server.scores.size() == 2, 5000));
		waitForDialog().findViewById(R.id.dialog_button1).performClick();	// OK to the new achievement
		openHiScores(activity);
		for (int i = 0; i < 3; i++)
			activity.findViewById(R.id.button_hi_single).performClick();
		assertTrue(shows("Recent best Snap Time Trial", "1.", "Ann  1234  "));
		// v Android goes 2 -> 5 -> 8, My best 0 -> 3 -> 6 (the player's own best, from the local file)
		for (int i = 0; i < 3; i++)
			activity.findViewById(R.id.button_hi_comp).performClick();
		assertTrue(shows("Recent best Snap v Android", "1.", "Ann  7-5  Expert  "));
		for (int i = 0; i < 3; i++)
			activity.findViewById(R.id.button_hi_user).performClick();
		assertTrue(shows("Your best Snap Time Trial", "1.", "Ann  1234  "));
	}

	@Test
	public void hiScoresButtonsSwipesAndKeysMoveBetweenBoardsAndPages() throws Exception {
		// twenty Pairs time trials on the server, more than a page
		URL url = new URL("http://games.example/");
		for (int i = 1; i <= 20; i++)
			new ScoreSubmitter(url, "twins_a", App.appVersion, null).submitScore(new PlayerInfo(100 + i, String.format("P%02d", i)),
					1000 + i, 0, null, HiScoreHandler.PAIRS);
		assertTrue(Host.waitFor(() -> Host.server.scores.size() == 20, 10000));
		MainActivity activity = Host.launch();
		HiScoresView view = openHiScores(activity);
		activity.findViewById(R.id.button_hi_single).performClick();
		assertTrue(shows("Recent best Pairs Time Trial", "1.", "P20  1020  "));
		// D-pad: down a page and up again, right to the next board and left back
		view.requestFocus();
		key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
		assertTrue(firstRankAbove(1));
		key(activity, KeyEvent.KEYCODE_DPAD_UP);
		assertTrue(shows("Recent best Pairs Time Trial", "1.", "P20  1020  "));
		key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertTrue(shows("Recent best Pairs v Android", "(no high-scores found)"));
		key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
		assertTrue(shows("Recent best Pairs Time Trial", "1.", "P20  1020  "));
		// swipes do the same
		swipe(view, 0, -100);
		assertTrue(firstRankAbove(1));
		swipe(view, 0, 100);
		assertTrue(shows("Recent best Pairs Time Trial", "1.", "P20  1020  "));
		swipe(view, -100, 0);
		assertTrue(shows("Recent best Pairs v Android"));
		swipe(view, 100, 0);
		assertTrue(shows("Recent best Pairs Time Trial", "1."));
		// the web button opens the board's page; on the Online board, the rankings
		Uri pairs = activity.getUrlBuilder().getHiscoreUri(USER_ID, HiScoreHandler.PAIRS);
		Uri rankings = activity.getUrlBuilder().getRankingUri(USER_ID);
		for (Uri uri : new Uri[] { pairs, rankings })
			shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, uri), new ResolveInfo());
		activity.findViewById(R.id.button_hi_web).performClick();
		assertEquals(pairs, shadowOf(activity).getNextStartedActivity().getData());
		activity.findViewById(R.id.button_hi_multi).performClick();
		assertTrue(shows("Play Online - Top ranked players"));
		activity.findViewById(R.id.button_hi_web).performClick();
		assertEquals(rankings, shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void aBoardLoadsForAVersionNameWithASpace() throws Exception {
		URL url = new URL("http://games.example/");
		for (int type : new int[] { HiScoreHandler.PAIRS, HiScoreHandler.SNAP })
			new ScoreSubmitter(url, "twins_a", App.appVersion, null).submitScore(new PlayerInfo(101, "Ann"), 1001, 0, null, type);
		assertTrue(Host.waitFor(() -> Host.server.scores.size() == 2, 5000));
		// the query after the version reaches the server: only the Pairs score
		HiScoreTable table = HiScoreTable.createForType("Your best", "twins_a", "1.31 beta", HiScoreHandler.PAIRS);
		new HiScoreLoader(url, table, null).run();
		assertEquals(HiScoreTable.STATE_READY, table.getState());
		assertEquals(1, table.getSize());
	}

	@Test
	public void serverDownShowsFailureAndAppGoesOn() throws Exception {
		MainActivity activity = Host.launch();
		// the server hangs: it takes each connection and says nothing
		ServerSocket hung = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		closeAfter.add(hung);
		List<Socket> held = new CopyOnWriteArrayList<Socket>();
		closeAfter.add(() -> {
			for (Socket s : held)
				s.close();
		});
		new Thread(() -> {
			try {
				while (true)
					held.add(hung.accept());
			} catch (Exception e) {
				// closed
			}
		}).start();
		System.setProperty("http.proxyPort", String.valueOf(hung.getLocalPort()));
		// a score submitted meanwhile is still kept on the device
		activity.sendScoreMessage(987, 0, null, HiScoreHandler.PAIRS);
		waitForDialog().findViewById(R.id.dialog_button2).performClick();
		HiScoresView view = openHiScores(activity);
		assertTrue(shows("Your best Pairs Time Trial", "1.", "Player  987  "));
		activity.findViewById(R.id.button_hi_single).performClick();
		view.requestFocus();
		key(activity, KeyEvent.KEYCODE_DPAD_UP);	// to the top of the board, still loading
		assertTrue(shows("Recent best Pairs Time Trial", "Loading high-scores..."));
		// and then the server is down
		for (Closeable c : closeAfter)
			c.close();
		assertTrue(shows("Recent best Pairs Time Trial", "[Unable to load high-scores]"));
		key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertTrue(shows("Recent best Pairs v Android", "[Unable to load high-scores]"));
		// the app goes on
		leave(activity);
		assertNotNull(activity.findViewById(R.id.IntroView));
		activity.findViewById(R.id.button_profile).performClick();
		Host.idle(1000);
		assertNotNull(activity.findViewById(R.id.ProfileView));
	}

	@Test
	public void quitGameRecoveredAndPropertiesPostReachesServer() throws Exception {
		// an online game was quit early: its loss was kept as temp.* (UserPropertiesLifecycle)
		String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		preferences("userProperties").edit()
				.putString("user.pld", "4," + date).putString("user.rating", "1500," + date)
				.putString("user.wonconsec", "3," + date).putString("temp.pld", "5," + date)
				.putString("user.won", "2,2020-01-01 00:00:00")
				.putString("temp.rating", "1484," + date).putString("temp.stars", "2," + date).commit();
		// the server has a newer value of one of them
		Host.server.settings.setProperty("user.won", "3," + date);
		MainActivity activity = Host.launch();
		// recovered when the server properties arrive, and posted to secureServer
		assertTrue(Host.waitFor(() -> Host.server.users.containsKey(String.valueOf(USER_ID)), 5000));
		Properties stored = Host.server.users.get(String.valueOf(USER_ID));
		assertEquals("5", stored.getProperty("user.pld"));
		assertEquals("1484", stored.getProperty("user.rating"));
		assertEquals("2", stored.getProperty("user.stars"));
		assertEquals("0", stored.getProperty("user.wonconsec"));
		SharedPreferences kept = preferences("userProperties");
		assertFalse(kept.contains("temp.pld"));
		assertTrue(kept.getString("user.pld", "").startsWith("5,"));
		// on the reply the local entries are marked saved and the ranking board is flagged
		UserProperties properties = activity.getPlayerSession().getProperties();
		assertTrue(Host.waitFor(() -> properties.toProperties().isEmpty(), 5000));
		assertEquals("5", properties.getValue("user.pld"));
		assertEquals("3", properties.getValue("user.won"));
		assertEquals(HiScoreTable.STATE_PARTIAL, activity.getHiScoreHandler().getScore(9).getState());
		// the ranking board shows the player with the stars posted
		openHiScores(activity);
		activity.findViewById(R.id.button_hi_multi).performClick();
		assertTrue(shows("Play Online - Top ranked players", "1.", "Player  \u26052  "));
	}

	// ---- helpers ----

	private static SharedPreferences preferences(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
	}

	private static void back(MainActivity activity) throws InterruptedException {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.idle(1000);
	}

	/** Opens the Hi-scores screen and plays the host's part: window focus and the board's surface. */
	private HiScoresView openHiScores(MainActivity activity) throws InterruptedException {
		activity.findViewById(R.id.button_hiscores).performClick();
		Host.idle(1000);
		activity.getWindow().getDecorView().getViewRootImpl().windowFocusChanged(true);
		HiScoresView view = (HiScoresView) activity.findViewById(R.id.HiScoresView);
		board = ((BoardSurface) Shadow.extract(view)).holder();
		board.create(view.getWidth(), view.getHeight());
		return view;
	}

	/** Back to the intro with the screen's Back button; the board's surface goes with the screen. */
	private void leave(MainActivity activity) throws InterruptedException {
		activity.findViewById(R.id.button_hi_back).performClick();
		Host.idle(1000);
		board.destroy();
		board = null;
	}

	/** Waits until the board's frame shows the title, then each text (a text ending "  " starts a row). */
	private boolean shows(String... texts) throws InterruptedException {
		return Host.waitFor(() -> {
			List<String> frame = board.lastFrame();
			if (frame.isEmpty() || !frame.get(0).equals(texts[0]))
				return false;
			for (String t : texts)
				if (!frame.stream().anyMatch(f -> t.endsWith("  ") ? f.startsWith(t) : f.equals(t)))
					return false;
			return true;
		}, 8000);
	}

	/** Waits until the board's first row is a rank above the given one (a later page). */
	private boolean firstRankAbove(int rank) throws InterruptedException {
		return Host.waitFor(() -> {
			List<String> frame = board.lastFrame();
			return frame.size() > 1 && frame.get(1).matches("\\d+\\.")
					&& Integer.parseInt(frame.get(1).replace(".", "")) > rank;
		}, 8000);
	}

	private static void key(MainActivity activity, int keyCode) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	private static void swipe(HiScoresView view, int dx, int dy) {
		long now = SystemClock.uptimeMillis();
		int x = view.getWidth() / 2, y = view.getHeight() / 2;
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
		MotionEvent up = MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0);
		view.dispatchTouchEvent(down);
		view.dispatchTouchEvent(up);
		down.recycle();
		up.recycle();
	}

	/** Waits for a dialog to show and returns the last shown that is showing. */
	private static Dialog waitForDialog() throws InterruptedException {
		assertTrue(Host.waitFor(() -> showing() != null, 5000));
		return showing();
	}

	private static Dialog showing() {
		Dialog last = null;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing())
				last = d;
		return last;
	}

	private static View findFirst(ViewGroup group, Class<?> type) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (type.isInstance(child))
				return child;
			if (child instanceof ViewGroup && findFirst((ViewGroup) child, type) != null)
				return findFirst((ViewGroup) child, type);
		}
		return null;
	}

	private static String allText(View view) {
		if (view instanceof TextView)
			return ((TextView) view).getText() + "\n";
		StringBuilder sb = new StringBuilder();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				sb.append(allText(((ViewGroup) view).getChildAt(i)));
		return sb.toString();
	}

	private static String readUntil(InputStream in, String text) throws IOException {
		StringBuilder sb = new StringBuilder();
		byte[] buf = new byte[512];
		int n;
		while (!sb.toString().contains(text) && (n = in.read(buf)) > 0)
			sb.append(new String(buf, 0, n, StandardCharsets.UTF_8));
		return sb.toString();
	}
}
