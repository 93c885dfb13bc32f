/*
 * Starts the lobby and game servers and registers the app's MultiplayerService binder so that
 * binding reaches it. It then builds MainActivity through its full lifecycle and waits for the
 * server properties to arrive. Last, it prints the visible view tree, writes a screenshot under
 * native graphics and stops both servers.
 */
package com.melmerel.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melmerel.mpserver.MultiplayerService;
import com.melmerel.stubs.GameServer;
import com.melmerel.stubs.LobbyServer;
import com.melmerel.twins.MainActivity;
import com.melmerel.twins.R;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start: launches MainActivity under Robolectric (Android's stand-in host) the way Android
 * launches it, with the game and lobby server stand-ins running, and prints what the screen shows. Where
 * Robolectric's native graphics load (-Drobolectric.graphicsMode=NATIVE), it also writes
 * target/screenshot.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		LobbyServer lobby = LobbyServer.start();
		GameServer server = GameServer.start();
		// This is done before the activity is built, so the lobby already holds the game server's
		// settings when MainActivity starts.
		lobby.fillSettings(server.settings);
		// the host's part: media info for the raw sounds
		ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(100, 0));
		// and the service that MainActivity binds: the app's own MultiplayerService
		Application app = RuntimeEnvironment.getApplication();
		// Built through Robolectric so that its onCreate runs; its onBind binder is then
		// registered for the component that MainActivity binds.
		MultiplayerService service = Robolectric.buildService(MultiplayerService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MultiplayerService.class),
				service.onBind(null));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Up to 50 rounds, each running 100 ms of main-looper time and sleeping 100 ms of real
		// time so the server threads can answer. After about 5 s the loop stops silently and the
		// properties may print as null.
		for (int i = 0; i < 50 && activity.getServerProperties() == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		// Two more seconds of looper time let posted work, such as the ad loads posted to the main
		// looper, finish before the screen is printed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		View screen = activity.findViewById(R.id.viewFlipper);
		System.out.println("Server properties: " + activity.getServerProperties());
		System.out.println("Screen:");
		print(screen, "  ");
		if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
			View root = activity.getWindow().getDecorView();
			// The bitmap takes the decor view's measured size, so a window not yet laid out (width
			// or height 0) makes createBitmap throw.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new android.graphics.Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Wrote target/screenshot.png");
		}
		// The servers are stopped only after all output is written.
		server.stop();
		lobby.stop();
	}

	private static void print(View view, String indent) {
		// Both INVISIBLE and GONE views are skipped together with their whole subtree, so the
		// print shows only what can be on screen.
		if (view.getVisibility() != View.VISIBLE)
			return;
		String id = view.getId() != View.NO_ID ? view.getResources().getResourceEntryName(view.getId()) : "";
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		// Each level adds two spaces of indent. The id appears as its resource entry name, and the
		// text is shown for every TextView subclass, Button included.
		System.out.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id) + text);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				print(group.getChildAt(i), indent + "  ");
		}
	}
}
