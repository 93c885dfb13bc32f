package com.melmerel.twins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.melmerel.mpserver.MultiplayerService;
import com.melmerel.stubs.GameServer;
import com.melmerel.stubs.LobbyServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part for the tests, as the start does it: media info for the raw sounds, the real
 * MultiplayerService behind bindService, the game server stand-in, and MainActivity launched the
 * way Android launches it.
 */
public final class Host {
	public static GameServer server;
	public static MainActivity activity;

	private Host() {
	}

	public static LobbyServer lobby;

	/**
	 * Starts the lobby server stand-in once (before the app first uses TLS) and points the game
	 * server's mpf.* settings at it; call before launch().
	 */
	public static LobbyServer lobby() throws Exception {
		if (lobby == null)
			lobby = LobbyServer.start();
		if (server == null)
			server = GameServer.start();
		lobby.fillSettings(server.settings);
		return lobby;
	}

	public static MainActivity launch() throws Exception {
		return launch(true).get();
	}

	/** Launches MainActivity, waiting for the server properties when asked; keeps its controller. */
	public static ActivityController<MainActivity> launch(boolean awaitProperties) throws Exception {
		if (server == null)
			server = GameServer.start();
		// another sandbox's server may have taken the JVM-wide proxy: point it at this one
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(100, 0));
		Application app = RuntimeEnvironment.getApplication();
		MultiplayerService service = Robolectric.buildService(MultiplayerService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MultiplayerService.class),
				service.onBind(null));
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		if (awaitProperties)
			waitFor(() -> activity.getServerProperties() != null, 5000);
		idle(1000);
		return controller;
	}

	/** Runs the main looper for ms of its clock, letting background threads work meanwhile. */
	public static void idle(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(5);
		}
	}

	/** Idles the main looper until cond holds, at most ms of real time; returns cond. */
	public static boolean waitFor(BooleanSupplier cond, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
		return cond.getAsBoolean();
	}
}
