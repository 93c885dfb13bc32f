package com.melmerel.twins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melmerel.data.UserProperties;
import com.melmerel.lobby.GameListener;
import com.melmerel.lobby.GameNegotiator;
import com.melmerel.lobby.GameNegotiator.NegotiationState;
import com.melmerel.lobby.ModuloResolver;
import com.melmerel.lobby.Participant;
import com.melmerel.mpserver.MultiplayerService;
import com.melmerel.stubs.LobbyServer;
import com.melmerel.twins.ai.Board;
import com.melmerel.twins.ai.Connection;
import com.melmerel.twins.ai.Player;
import com.melmerel.twins.ai.Tile;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Play online against the lobby server stand-in. The other player is a second device: a second
 * GameNegotiator of the project's own on its own connection, whose game is the project's own
 * model (ai.Board) fed by the messages it receives, as the other copy of the app would run it.
 * The app runs through MainActivity, the real MultiplayerService, GameNegotiator and
 * GameEventAdapter; its player plays through the game view's touch input.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
	private static final long RIVAL_ID = 777;
	private final List<Device> devices = new ArrayList<Device>();
	private final List<MainActivity> activities = new ArrayList<MainActivity>();

	@Before
	public void setUp() throws Exception {
		// Dialogs keeps each kind of dialog in a static field until its button closes it
		for (Field f : Dialogs.class.getDeclaredFields())
			if (Modifier.isStatic(f.getModifiers()) && f.getType() == Dialog.class) {
				f.setAccessible(true);
				f.set(null, null);
			}
		Host.lobby();
	}

	@After
	public void disconnectBothSides() throws Exception {
		for (Device d : devices) {
			if (d.game != null)
				d.game.stop = true;
			Thread worker = field(d.negotiator, "worker");
			d.negotiator.disconnect();
			if (worker != null) {
				worker.interrupt();
				worker.join(10000);
			}
		}
		for (MainActivity a : activities) {
			MultiplayerService service = a.getMultiplayerService();
			GameNegotiator negotiator = service == null ? null : field(service, "game");
			Thread worker = negotiator == null ? null : field(negotiator, "worker");
			// leaving a game ends its thread, and disconnects
			if (a.findViewById(R.id.PairsGameView) != null) {
				a.showIntro();
				Host.idle(1000);
			}
			if (service != null)
				service.disconnect();
			if (negotiator != null) {
				// the disconnecting thread, then the negotiation's own thread
				((Thread) field(negotiator, "worker")).join(10000);
				worker.join(10000);
			}
		}
		Host.idle(100);
		Host.lobby();
	}

	private MainActivity launch() throws Exception {
		MainActivity activity = Host.launch();
		activities.add(activity);
		return activity;
	}

	@Test
	public void twoPlayersMeetInTheLobbyAndFinishARatedGame() throws Exception {
		MainActivity activity = launch();
		UserProperties props = activity.getPlayerSession().getProperties();
		Date date = new Date();
		props.putEntry("user.pld", "40", date, false);
		props.putEntry("user.won", "20", date, false);
		props.putEntry("user.wonconsec", "1", date, false);
		props.putEntry("user.rating", "1500", date, false);
		props.putEntry("user.stars", "3", date, false);
		// the other device, in the lobby first: rating 1700, 4 stars, Pairs only; its rank is the
		// highest, so the app is the one that chooses
		Device rival = device(RIVAL_ID + ":Rival:1700:4:" + Integer.MAX_VALUE + ":pairs:" + App.appVersion);
		rival.connect();
		assertTrue(rival.await(NegotiationState.WAITING_FOR_OPPONENT, 10000));

		activity.findViewById(R.id.button_play_online).performClick();
		Host.idle(1000);
		assertStatus(activity, "Status: " + LobbyServer.STATUS_OPEN);
		assertButtons(activity, true, false, false);
		assertEquals(R.drawable.led_off, led(activity));
		// only Pairs
		((CheckBox) activity.findViewById(R.id.checkbox_gametype_sequence)).setChecked(false);
		((CheckBox) activity.findViewById(R.id.checkbox_gametype_snap)).setChecked(false);

		// without a name, Connect asks for one first
		activity.findViewById(R.id.button_connect).performClick();
		Dialog nameDialog = ShadowDialog.getLatestDialog();
		assertTrue(nameDialog.isShowing());
		assertTrue(texts(nameDialog.getWindow().getDecorView()).contains(activity.getString(R.string.enter_name)));
		assertEquals(NegotiationState.DISCONNECTED, activity.getMultiplayerService().getState());
		Relaunch.editText(nameDialog.getWindow().getDecorView()).setText("Ann");
		nameDialog.findViewById(R.id.dialog_button1).performClick();
		assertEquals("Ann", activity.getPlayerInfo().getName());

		activity.findViewById(R.id.button_connect).performClick();
		assertTrue(activity.isPairsAllowed());
		assertFalse(activity.isSequenceAllowed() || activity.isSnapAllowed());
		assertTrue(waitState(activity, NegotiationState.WAITING_FOR_OPPONENT, 10000));
		assertStatus(activity, "Status: " + activity.getString(R.string.multiplayer_wait_available));
		assertButtons(activity, false, true, false);
		assertEquals(R.drawable.led_green, led(activity));
		assertNotified(activity, activity.getString(R.string.multiplayer_wait_available));
		assertEquals(activity.getPackageName() + ".CONNECTED", notificationIntent(activity).getAction());

		// before the app has picked anyone, the other player writes to it in private: the app
		// goes on waiting
		MultiUserChat lobby = field(rival.negotiator, "lobbyRoom");
		Participant self = field(field(activity.getMultiplayerService(), "game"), "localPlayer");
		Chat hello = lobby.createPrivateChat(lobby.getRoom() + "/" + self.serialize(), null);
		hello.sendMessage("CHAT hello");
		hello.close();
		// after a short wait in the lobby the app picks the other player: opponent found
		assertTrue(waitState(activity, NegotiationState.WAITING_FOR_USER_PROPOSE, 20000));
		assertStatus(activity, "Status: " + activity.getString(R.string.multiplayer_found_notification));
		assertButtons(activity, false, true, true);
		// the red LED flashes
		assertTrue(activity.findViewById(R.id.play_online_status_img).getBackground() instanceof AnimationDrawable);
		assertEquals(R.drawable.led_red, led(activity));
		assertNotified(activity, "Found opponent Rival. Play?");
		Intent propose = notificationIntent(activity);
		assertEquals(activity.getPackageName() + ".PROPOSE", propose.getAction());
		// the player answers through the notification
		activity.onNewIntent(propose);
		Host.idle(1000);
		assertNotNull(activity.findViewById(R.id.PlayOnlineView));
		assertTrue(rival.await(NegotiationState.WAITING_FOR_USER_ACCEPT, 10000));
		assertEquals(NegotiationState.WAITING_FOR_ACCEPT, activity.getMultiplayerService().getState());
		rival.negotiator.acceptGame();
		// the app confirms by itself, opens the game room, and both meet there
		assertTrue(Host.waitFor(() -> activity.findViewById(R.id.PairsGameView) != null, 20000));
		assertTrue(rival.await(NegotiationState.PLAYING, 5000));
		assertEquals(NegotiationState.PLAYING, activity.getMultiplayerService().getState());
		assertNotified(activity, "Game in progress");
		assertEquals("pairs", rival.gameType);

		PairsGameView view = (PairsGameView) activity.findViewById(R.id.PairsGameView);
		Board board = field(view, "game");
		Player local = Player.findHumanLocal(board.getPlayers());
		Player remote = Player.findHumanRemote(board.getPlayers());
		assertEquals("Ann", local.getName());
		assertEquals("Rival", remote.getName());
		assertEquals(RIVAL_ID, remote.getUserId());
		RivalPairs rivalGame = rival.play();
		createSurface(view);

		// the app's player opens a known pair each turn; the other device misses its first turn,
		// then also opens a known pair each turn
		long end = System.currentTimeMillis() + 120000;
		Tile twin = null;
		while (!board.isFinished()) {
			assertTrue("game not over in 120 s", System.currentTimeMillis() < end);
			assertNull(rivalGame.failure);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
			GridItemRenderer grid = field(view, "itemGrid");
			if (!board.hasTiles() || board.getCurrentPlayer() != local) {
				twin = null;
			} else if (board.getRevealsThisTurn() == 0 && twin == null) {
				Tile[] pair = ComputerGameTest.closedPair(board);
				if (pair != null && tap(view, grid, pair[0]))
					twin = pair[1];
			} else if (board.getRevealsThisTurn() == 1 && twin != null && tap(view, grid, twin)) {
				twin = null;
			}
		}
		assertEquals(7, board.getScore(local.getId()));
		assertEquals(5, board.getScore(remote.getId()));
		// the other device's board saw the same game
		assertTrue(waitFor(() -> rivalGame.board.isFinished(), 10000));
		assertEquals(7, rivalGame.board.getScore(local.getId()));
		assertEquals(5, rivalGame.board.getScore(remote.getId()));
		Host.idle(500);

		// the result: Elo rating against 1700, stars, streak and achievements, posted to the server
		assertEquals("41", props.getValue("user.pld"));
		assertEquals("21", props.getValue("user.won"));
		assertEquals("2", props.getValue("user.wonconsec"));
		assertEquals("1524", props.getValue("user.rating"));
		assertEquals("4", props.getValue("user.stars"));
		assertEquals("2", props.getValue("user.lastoutcome"));
		assertEquals(String.valueOf(RIVAL_ID), props.getValue("user.lastoppid"));
		assertNotNull(props.getValue("user.STAR.4"));
		assertNotNull(props.getValue("user.CONSEC_WINS.2"));
		assertNotNull(props.getValue("user.BEST_BEATEN.4"));
		assertNull(props.getValue("temp.pld"));
		assertTrue(started(activity, "winnerSound"));
		Dialog achievement = ShadowDialog.getLatestDialog();
		assertTrue(achievement.isShowing());
		assertTrue(texts(achievement.getWindow().getDecorView()).contains("Reached 4 star online rating"));
		String userId = String.valueOf(activity.getPlayerInfo().getUserId());
		assertTrue(Host.waitFor(() -> Host.server.users.containsKey(userId)
				&& "1524".equals(Host.server.users.get(userId).getProperty("user.rating")), 5000));
		Properties posted = Host.server.users.get(userId);
		assertEquals("4", posted.getProperty("user.stars"));
		assertNotNull(posted.getProperty("user.BEST_BEATEN.4"));

		// a touch on the finished board leaves the game, which disconnects; the other device sees
		// the app leave the game room
		ComputerGameTest.tap(view, 10, 10);
		Host.idle(1000);
		assertNotNull(activity.findViewById(R.id.IntroView));
		assertEquals(NegotiationState.DISCONNECTED, activity.getMultiplayerService().getState());
		MultiUserChat room = field(rival.negotiator, "gameRoom");
		assertTrue(waitFor(() -> room.getOccupantsCount() == 1, 10000));
	}

	@Test
	public void aRejectedChallengeShowsTheChallengeDialogWhoseNoDisconnects() throws Exception {
		MainActivity activity = launch();
		activity.getPlayerInfo().setName("Ann");
		// the lowest rank: the other device chooses the app, and proposes
		Device rival = device(RIVAL_ID + ":Rival:1700:4:0:pairs:" + App.appVersion);
		rival.autoPropose = true;
		rival.connect();
		assertTrue(rival.await(NegotiationState.WAITING_FOR_OPPONENT, 10000));
		activity.findViewById(R.id.button_play_online).performClick();
		Host.idle(1000);
		activity.findViewById(R.id.button_connect).performClick();
		assertTrue(waitState(activity, NegotiationState.WAITING_FOR_USER_ACCEPT, 30000));
		assertStatus(activity, "Status: " + activity.getString(R.string.multiplayer_found_notification));
		assertButtons(activity, false, true, true);
		assertNotified(activity, "Found opponent Rival. Play?");
		assertEquals(activity.getPackageName() + ".ACCEPT", notificationIntent(activity).getAction());
		// the player accepts with the Accept button; the other player turns the game down
		activity.findViewById(R.id.button_accept).performClick();
		assertEquals(NegotiationState.WAITING_FOR_CONFIRM, activity.getMultiplayerService().getState());
		assertStatus(activity, "Status: " + activity.getString(R.string.multiplayer_wait_response));
		assertButtons(activity, false, true, false);
		assertTrue(rival.await(NegotiationState.WAITING_FOR_USER_CONFIRM, 10000));
		rival.negotiator.rejectPartner();
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null, 10000));
		Dialog challenge = ShadowDialog.getLatestDialog();
		assertTrue(challenge.isShowing());
		assertTrue(texts(challenge.getWindow().getDecorView()).contains(
				"Game initialization failed:\nOpponent rejected or didn't respond.\n\nContinue to find players ?"));
		assertTrue(waitState(activity, NegotiationState.WAITING_FOR_OPPONENT, 5000));
		// "No": no more players, disconnected
		challenge.findViewById(R.id.button_no).performClick();
		assertFalse(challenge.isShowing());
		assertEquals(NegotiationState.DISCONNECTED, activity.getMultiplayerService().getState());
		assertStatus(activity, "Status: " + LobbyServer.STATUS_OPEN);
		assertButtons(activity, true, false, false);
		// a later rejection gets a dialog of its own, not the one closed with No
		activity.onStateRejected(NegotiationState.WAITING_FOR_CONFIRM, false);
		assertTrue(ShadowDialog.getLatestDialog() != challenge && ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void participantsOtherThanTwoStartNoGame() throws Exception {
		MainActivity activity = launch();
		activity.onParticipants(new Participant[] { new Participant(RIVAL_ID, "Rival", 1700, 4, "pairs", "pairs") }, "pairs");
		Host.idle(1000);
		assertNotNull(activity.findViewById(R.id.IntroView));
	}

	@Test
	public void connectionErrorsShowTheirDialogAndDisconnectLeavesTheLobby() throws Exception {
		// the lobby server down: nothing listens on its port
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			closedPort = socket.getLocalPort();
		}
		Host.server.settings.setProperty("mpf.p", String.valueOf(closedPort));
		MainActivity activity = launch();
		activity.getPlayerInfo().setName("Ann");
		activity.findViewById(R.id.button_play_online).performClick();
		Host.idle(1000);
		activity.findViewById(R.id.button_connect).performClick();
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null, 10000));
		Dialog error = ShadowDialog.getLatestDialog();
		assertTrue(texts(error.getWindow().getDecorView()).contains(activity.getString(R.string.multiplayer_connection_error)));
		assertEquals(NegotiationState.DISCONNECTED, activity.getMultiplayerService().getState());
		assertStatus(activity, "Status: " + LobbyServer.STATUS_OPEN);
		assertButtons(activity, true, false, false);
		error.findViewById(R.id.dialog_button1).performClick();
		assertFalse(error.isShowing());

		// the server up, but it turns the account away: closed for maintenance
		Host.lobby();
		Host.server.settings.setProperty("mpf.u", "closed_{0}");
		activity = launch();
		activity.getPlayerInfo().setName("Ann");
		activity.findViewById(R.id.button_play_online).performClick();
		Host.idle(1000);
		activity.findViewById(R.id.button_connect).performClick();
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != error, 10000));
		Dialog maintenance = ShadowDialog.getLatestDialog();
		assertTrue(texts(maintenance.getWindow().getDecorView()).contains(activity.getString(R.string.multiplayer_unavailable_maintenance)));
		assertEquals(NegotiationState.DISCONNECTED, activity.getMultiplayerService().getState());
		maintenance.findViewById(R.id.dialog_button1).performClick();

		// and in order: connected in the lobby, Disconnect leaves it
		Host.lobby();
		activity = launch();
		activity.getPlayerInfo().setName("Ann");
		activity.findViewById(R.id.button_play_online).performClick();
		Host.idle(1000);
		activity.findViewById(R.id.button_connect).performClick();
		assertTrue(waitState(activity, NegotiationState.WAITING_FOR_OPPONENT, 10000));
		assertStatus(activity, "Status: " + activity.getString(R.string.multiplayer_wait_available));
		assertButtons(activity, false, true, false);
		GameNegotiator negotiator = field(activity.getMultiplayerService(), "game");
		activity.findViewById(R.id.button_disconnect).performClick();
		assertEquals(NegotiationState.DISCONNECTED, activity.getMultiplayerService().getState());
		assertStatus(activity, "Status: " + LobbyServer.STATUS_OPEN);
		assertButtons(activity, true, false, false);
		XMPPTCPConnection connection = field(negotiator, "connection");
		assertTrue(waitFor(() -> !connection.isConnected(), 10000));
		assertNull(notification(activity));
	}

	@Test
	public void aGameQuitEarlyCountsAsALossOnTheNextStart() throws Exception {
		MainActivity activity = launch();
		activity.getPlayerInfo().setName("Ann");
		UserProperties props = activity.getPlayerSession().getProperties();
		Date date = new Date();
		props.putEntry("user.pld", "40", date, false);
		props.putEntry("user.wonconsec", "3", date, false);
		props.putEntry("user.rating", "1500", date, false);
		props.putEntry("user.stars", "4", date, false);
		Device rival = device(RIVAL_ID + ":Rival:1700:4:" + Integer.MAX_VALUE + ":pairs:" + App.appVersion);
		rival.connect();
		assertTrue(rival.await(NegotiationState.WAITING_FOR_OPPONENT, 10000));
		activity.findViewById(R.id.button_play_online).performClick();
		Host.idle(1000);
		activity.findViewById(R.id.button_connect).performClick();
		assertTrue(waitState(activity, NegotiationState.WAITING_FOR_USER_PROPOSE, 30000));
		// the Accept button proposes the game
		assertStatus(activity, "Status: " + activity.getString(R.string.multiplayer_found_notification));
		activity.findViewById(R.id.button_accept).performClick();
		assertEquals(NegotiationState.WAITING_FOR_ACCEPT, activity.getMultiplayerService().getState());
		assertTrue(rival.await(NegotiationState.WAITING_FOR_USER_ACCEPT, 10000));
		rival.negotiator.acceptGame();
		assertTrue(Host.waitFor(() -> activity.findViewById(R.id.PairsGameView) != null, 20000));
		// the game has started: a loss is kept in store until the game ends
		assertNotNull(activity.getSharedPreferences("userProperties", 0).getString("temp.rating", null));
		assertEquals("1500", props.getValue("user.rating"));

		// the app is killed during the game; on the next start the game counts as lost
		MainActivity next = launch();
		UserProperties nextProps = next.getPlayerSession().getProperties();
		assertEquals("41", nextProps.getValue("user.pld"));
		assertEquals("1492", nextProps.getValue("user.rating"));
		assertEquals("3", nextProps.getValue("user.stars"));
		assertEquals("0", nextProps.getValue("user.wonconsec"));
		assertNull(nextProps.getValue("temp.rating"));
		String userId = String.valueOf(next.getPlayerInfo().getUserId());
		assertTrue(Host.waitFor(() -> Host.server.users.containsKey(userId)
				&& "1492".equals(Host.server.users.get(userId).getProperty("user.rating")), 5000));
		// counted once
		assertFalse(next.getPlayerSession().recoverPrematureQuit());
	}

	@Test
	public void twoIgnoredChallengesDisconnect() throws Exception {
		MainActivity activity = launch();
		activity.getPlayerInfo().setName("Ann");
		activity.findViewById(R.id.button_play_online).performClick();
		Host.idle(1000);
		activity.findViewById(R.id.button_connect).performClick();
		assertTrue(waitState(activity, NegotiationState.WAITING_FOR_OPPONENT, 10000));
		GameNegotiator negotiator = field(activity.getMultiplayerService(), "game");
		Thread negotiation = field(negotiator, "worker");
		for (int challenge = 1; challenge <= 2; challenge++) {
			// another player comes into the lobby, chooses the app and proposes a game
			Device rival = device((RIVAL_ID + challenge) + ":Rival" + challenge + ":1700:4:0:pairs:" + App.appVersion);
			rival.autoPropose = true;
			rival.connect();
			assertTrue(waitState(activity, NegotiationState.WAITING_FOR_USER_ACCEPT, 30000));
			assertNotified(activity, "Found opponent Rival" + challenge + ". Play?");
			if (challenge == 1) {
				// the player lets it lapse (20 s): one ignored challenge, still in the lobby
				assertTrue(waitState(activity, NegotiationState.WAITING_FOR_OPPONENT, 30000));
				assertNull(ShadowDialog.getLatestDialog());
				rival.negotiator.disconnect();
			}
		}
		// the second one lapses too: the app leaves the lobby, and its notification turns from the
		// ongoing one into a notice that can be dismissed
		XMPPTCPConnection connection = field(negotiator, "connection");
		assertTrue(waitFor(() -> !connection.isConnected(), 40000));
		// the negotiation may step once more before it sees the closed connection, and ends
		assertTrue(waitFor(() -> !negotiation.isAlive(), 20000));
		assertTrue(waitState(activity, NegotiationState.DISCONNECTED, 5000));
		assertStatus(activity, "Status: " + LobbyServer.STATUS_OPEN);
		assertButtons(activity, true, false, false);
		waitFor(() -> notification(activity) != null && notification(activity).flags == Notification.FLAG_AUTO_CANCEL, 5000);
		assertEquals(Notification.FLAG_AUTO_CANCEL, notification(activity).flags);
	}

	// ---- the second device ----

	private Device device(String participant) throws Exception {
		Device d = new Device(participant);
		devices.add(d);
		return d;
	}

	/** The other copy of the app: its own GameNegotiator, connection and listener. */
	static final class Device implements GameListener {
		final Participant me;
		final GameNegotiator negotiator;
		final ConcurrentLinkedQueue<String> inbox = new ConcurrentLinkedQueue<String>();
		volatile NegotiationState state = NegotiationState.DISCONNECTED;
		volatile Participant[] participants;
		volatile String gameType;
		volatile RivalPairs game;
		volatile boolean autoPropose;

		Device(String participant) {
			me = Participant.parse(participant);
			me.setResolver(new ModuloResolver(me.getRank()));
			LobbyServer lobby = Host.lobby;
			negotiator = new GameNegotiator(this, lobby.getHost(), lobby.getPort(), lobby.getDomain(),
					lobby.getConferenceDomain());
		}

		void connect() throws Exception {
			negotiator.connectAsync(LobbyServer.appUser(), LobbyServer.appPassword(), me, LobbyServer.LOBBY_ROOM, 2);
		}

		boolean await(NegotiationState s, long ms) throws InterruptedException {
			return waitFor(() -> state == s, ms);
		}

		RivalPairs play() {
			game = new RivalPairs(this);
			game.start();
			return game;
		}

		@Override
		public void onClosed() {
		}

		@Override
		public void onStateChanged(NegotiationState newState) {
			state = newState;
			// the other player proposes the game as soon as its partner is available
			if (autoPropose && newState == NegotiationState.WAITING_FOR_USER_PROPOSE)
				new Thread(negotiator::proposeGame).start();
		}

		@Override
		public void onStateRejected(NegotiationState s, boolean rejected) {
		}

		@Override
		public void onError(Exception exception) {
		}

		@Override
		public void onMessage(String message) {
			inbox.add(message);
		}

		@Override
		public void onParticipants(Participant[] p, String commonPreference) {
			participants = p;
			gameType = commonPreference;
		}

		@Override
		public void onChat(String message) {
		}
	}

	/**
	 * The other device's Pairs game: the model with its player, stepped every 50 ms like the game
	 * view's thread, its messages sent and received through the device's negotiator. It misses
	 * its first turn (two different pictures) and then opens a known pair each turn.
	 */
	static final class RivalPairs implements com.melmerel.twins.ai.GameListener, Runnable {
		final Device device;
		final Board board;
		final Player self;
		final Connection link = new Connection();
		final Thread thread = new Thread(this, "rival-pairs");
		volatile Throwable failure;
		volatile boolean stop;
		private int turns;
		private Tile twin;

		RivalPairs(Device device) {
			this.device = device;
			Participant[] p = device.participants;
			Player[] players = new Player[p.length];
			Player me = null;
			for (int i = 0; i < p.length; i++) {
				boolean mine = p[i].equals(device.me);
				players[i] = new Player(i, p[i].getName(), mine ? Player.PlayerType.HUMAN_LOCAL
						: Player.PlayerType.HUMAN_REMOTE, p[i].getStars(), p[i].getRating(), p[i].getId());
				if (mine)
					me = players[i];
			}
			self = me;
			board = new Board(players, self, 5, 5, link, this);
		}

		void start() {
			thread.setDaemon(true);
			thread.start();
		}

		@Override
		public void run() {
			try {
				while (!stop) {
					String in;
					while ((in = device.inbox.poll()) != null)
						link.enqueueIncoming(in);
					if (!board.isFinished()) {
						board.update();
						play();
					}
					String out = link.pollOutgoing();
					if (out != null)
						device.negotiator.sendGameMessage(out);
					else if (board.isFinished())
						break;
					Thread.sleep(50);
				}
			} catch (Throwable t) {
				failure = t;
			}
		}

		private void play() {
			if (!board.hasTiles() || board.getCurrentPlayer() != self) {
				twin = null;
			} else if (board.getRevealsThisTurn() == 0 && twin == null) {
				Tile[] pick = turns++ == 0 ? differentPair(board) : ComputerGameTest.closedPair(board);
				if (pick != null && board.canReveal(self, pick[0])) {
					board.queueReveal(self, pick[0]);
					twin = pick[1];
				}
			} else if (board.getRevealsThisTurn() == 1 && twin != null && board.canReveal(self, twin)) {
				board.queueReveal(self, twin);
				twin = null;
			}
		}

		@Override public void onReveal(Tile cell, int revealCount) { }
		@Override public void onTurnChange(Player currentPlayer) { }
		@Override public void onMismatch() { }
		@Override public void onMatch() { }
		@Override public void onGameOver() { }
	}

	// ---- helpers ----

	static Tile[] differentPair(Board board) {
		for (int i = 0; i < board.getTileCount(); i++)
			for (int j = i + 1; j < board.getTileCount(); j++) {
				Tile a = board.getTile(i), b = board.getTile(j);
				if (a.getState() == 0 && b.getState() == 0 && !a.matches(b))
					return new Tile[] { a, b };
			}
		return null;
	}

	/** What Android does once the view is laid out: creates its surface. */
	static void createSurface(View view) throws Exception {
		assertTrue(Host.waitFor(() -> view.getWidth() > 0, 5000));
		SurfaceHolder.Callback callback = (SurfaceHolder.Callback) view;
		SurfaceHolder holder = ((android.view.SurfaceView) view).getHolder();
		callback.surfaceCreated(holder);
		callback.surfaceChanged(holder, 0, view.getWidth(), view.getHeight());
	}

	static boolean tap(View view, GridItemRenderer grid, Tile tile) {
		int[] xy = grid.getCellOrigin(tile.getX(), tile.getY());
		return ComputerGameTest.tap(view, xy[0] + grid.getIconSize() / 2, xy[1] + grid.getIconSize() / 2);
	}

	static boolean waitState(MainActivity activity, NegotiationState state, long ms) throws InterruptedException {
		return Host.waitFor(() -> activity.getMultiplayerService().getState() == state, ms);
	}

	/** Waits for cond in real time, running the main looper meanwhile. */
	static boolean waitFor(BooleanSupplier cond, long ms) throws InterruptedException {
		return Host.waitFor(cond, ms);
	}

	static String status(MainActivity activity) {
		return ((TextView) activity.findViewById(R.id.play_online_status_text)).getText().toString();
	}

	/** The Play online screen's status text, once the looper has run the refresh. */
	static void assertStatus(MainActivity activity, String text) throws InterruptedException {
		Host.waitFor(() -> text.equals(status(activity)), 5000);
		assertEquals(text, status(activity));
	}

	/** The text of the service's notification, once the service has posted it. */
	static void assertNotified(MainActivity activity, String text) throws InterruptedException {
		Host.waitFor(() -> text.equals(notificationText(activity)), 5000);
		assertEquals(text, notificationText(activity));
	}

	/** The LED's drawable (the first frame of a flashing one). */
	static int led(MainActivity activity) {
		Drawable led = activity.findViewById(R.id.play_online_status_img).getBackground();
		if (led instanceof AnimationDrawable)
			led = ((AnimationDrawable) led).getFrame(0);
		return shadowOf(led).getCreatedFromResId();
	}

	static void assertButtons(MainActivity activity, boolean connect, boolean disconnect, boolean accept) {
		assertEquals("connect", connect, activity.findViewById(R.id.button_connect).isEnabled());
		assertEquals("disconnect", disconnect, activity.findViewById(R.id.button_disconnect).isEnabled());
		assertEquals("accept", accept, activity.findViewById(R.id.button_accept).isEnabled());
	}

	static Notification notification(MainActivity activity) {
		MultiplayerService service = activity.getMultiplayerService();
		NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(R.string.multiplayer_service);
	}

	static String notificationText(MainActivity activity) {
		Notification n = notification(activity);
		return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	static Intent notificationIntent(MainActivity activity) {
		return shadowOf(notification(activity).contentIntent).getSavedIntent();
	}

	static boolean started(MainActivity activity, String sound) throws Exception {
		ShadowMediaPlayer.State state = shadowOf((MediaPlayer) field(activity, sound)).getState();
		return state == ShadowMediaPlayer.State.STARTED || state == ShadowMediaPlayer.State.PLAYBACK_COMPLETED;
	}

	static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object target, String name) throws Exception {
		Class<?> c = target.getClass();
		while (c != null) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(target);
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
			}
		}
		throw new NoSuchFieldException(name);
	}
}
