/*
 * Runs the whole app as one activity: it swaps screen layouts through a TransitionHandler, tracks
 * each screen shown, and starts Pairs, Sequence or Snap games played alone, against the computer
 * or against a remote player. Game code on other threads reports results through the send*
 * methods. These post Bundles to Handlers that run on the main thread, update the saved player
 * session, play a win or lose sound and show score dialogs. Online play goes through a bound
 * MultiplayerService. Server properties arriving in applyServerProperties trigger the binding,
 * connectToOpponent logs in, and onParticipants starts the match. Game messages then flow in
 * through onMessage and out through trySendGameMessage, sharing one Connection. Preferences, ad
 * priorities and the device id are loaded in onCreate and written back in onStop.
 */
package com.melmerel.twins;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.melmerel.data.PlayerInfo;
import com.melmerel.lobby.GameListener;
import com.melmerel.lobby.ModuloResolver;
import com.melmerel.lobby.Participant;
import com.melmerel.lobby.GameNegotiator.NegotiationState;
import com.melmerel.mpserver.MultiplayerService;
import com.melmerel.twins.ai.Connection;
import com.melmerel.twins.ai.GameMode;
import com.melmerel.twins.ai.Player;

import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.android.AndroidSmackInitializer;

public class MainActivity extends Activity implements GameListener {
    /**
     * Window for the double press of BACK that quits a running game; onKeyDown compares the gap
     * between two presses against it.
     */
    private static final long BACK_PRESS_INTERVAL_MS = 4000;
    /**
     * Light background colour and a faint shadow (alpha 16 of 255 over black), public so views can
     * share them.
     */
    public static final int backgroundColor = Color.rgb(242, 230, 230);
    public static final int shadowColor = Color.argb(16, 0, 0, 0);

    static {
        // disable all but SEVERE and WARNING messages
        Logger.getLogger("").setLevel(Level.WARNING);
    }

    private BannerAdHandler adManager;
    private InterstitialAdHandler interstitialManager;
    private AppLinks urlBuilder;
    /**
     * Shared by both directions of online play: onMessage adds incoming messages to it,
     * trySendGameMessage drains its outgoing queue, and connectToOpponent clears it before each
     * new login.
     */
    private Connection gameController = new Connection();

    /**
     * Null until applyServerProperties receives a non-empty set, and never holds keys starting
     * with "user.", which go to the player session instead. Several methods test it for null to
     * decide whether properties still have to be requested.
     */
    private Properties serverProperties;
    private String recentChanges;
    private String secureServer;

    private Options soundSettings = new Options();
    private HiScoreHandler hiScoreHandler;
    private UserPropertiesLifecycle playerSession;

    /**
     * Kept across runs through preferences; 0 means not yet created, and onCreate then derives it
     * from ANDROID_ID or a random value.
     */
    private long deviceId;
    /**
     * Built in onCreate from the stored user id, or from deviceId when none is stored; its id is
     * compared with each participant's id to find the local player.
     */
    private PlayerInfo user;

    private ConnectivityManager connectivityManager;

    /**
     * Each Handler below is created while the activity is constructed on the main thread, so it is
     * bound to the main looper. The send* methods can therefore be called from game threads, and
     * the handling still runs on the UI thread.
     */
    private ScoreHandler scoreHandler = new ScoreHandler();
    private ComputerResultHandler computerResultHandler = new ComputerResultHandler();
    private MultiplayerResultHandler multiplayerResultHandler = new MultiplayerResultHandler();
    private ToastHandler toastHandler = new ToastHandler();

    /**
     * Non-null while bound. unbindMultiplayer resets it to null, and applyServerProperties only
     * binds when it is null.
     */
    private ServiceConnection serviceConnection;
    private MultiplayerService multiplayerService;
    private MediaPlayer winnerSound;
    private MediaPlayer loserSound;

    /**
     * Last game type used: restored from preferences in onCreate, overwritten by startGame, saved
     * in onStop, and passed to the single-player and computer screens to preselect.
     */
    private GameMode gameType = GameMode.PAIRS;
    private Player players[];
    private String gameInfo;
    /**
     * Time of the previous BACK press during a game. Starting at 0 makes the first press always
     * show the warning toast instead of quitting.
     */
    private long lastBackPressTime = 0;
    private TransitionHandler viewNavigator;

    /**
     * Which game types this player accepts online; persisted in preferences and turned into the
     * list carried by the Participant.
     */
    private boolean pairsAllowed = true;
    private boolean sequenceAllowed = true;
    private boolean snapAllowed = true;
    /**
     * Blocks a second startGame while a game runs; only showIntro sets it back to false.
     */
    private boolean inGame = false;
    private boolean adsDisabled = false;

    /**
     * Builds a comma-terminated list of the allowed types in fixed order. With all three allowed
     * it returns "pairs,sequence,snap,", with only snap "snap,", and with none the empty string.
     */
    private String getAllowedGameTypes() {
        StringBuffer sb = new StringBuffer();
        if (pairsAllowed)
            sb.append("pairs,");
        if (sequenceAllowed)
            sb.append("sequence,");
        if (snapAllowed)
            sb.append("snap,");
        return sb.toString();
    }

    public Options getSoundSettings() {
        return soundSettings;
    }

    public HiScoreHandler getHiScoreHandler() {
        return hiScoreHandler;
    }

    public Properties getServerProperties() {
        return serverProperties;
    }

    public UserPropertiesLifecycle getPlayerSession() {
        return playerSession;
    }

    public MultiplayerService getMultiplayerService() {
        return multiplayerService;
    }

    /**
     * Finishes the activity, which leads to onStop and onDestroy; used by the Exit menu item and
     * by BACK on the intro screen.
     */
    public void exitApp() {
        this.finish();
    }

    public boolean isPairsAllowed() {
        return pairsAllowed;
    }

    public boolean isSequenceAllowed() {
        return sequenceAllowed;
    }

    public boolean isSnapAllowed() {
        return snapAllowed;
    }

    public boolean shouldShowAds() {
        return !adsDisabled;
    }

    /**
     * Only logs; this close callback changes no state here.
     */
    @Override
    public void onClosed() {
        Logger2.errorMessage("MainActivity", "onOpponentLeft");
    }

    /**
     * Shows the "text" string from the message as a long toast; showToast packs it so that any
     * thread can trigger a toast.
     */
    private class ToastHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            String text = msg.getData().getString("text");
            Toast.makeText(MainActivity.this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finishes an online match on the main thread, using the values packed by
     * sendMultiplayerResult under the same keys.
     */
    private class MultiplayerResultHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            int scoreLocal = msg.getData().getInt("scoreLocal");
            int scoreRemote = msg.getData().getInt("scoreRemote");
            int skillLocal = msg.getData().getInt("skillLocal");
            int skillRemote = msg.getData().getInt("skillRemote");
            int ratingLocal = msg.getData().getInt("ratingLocal");
            int ratingRemote = msg.getData().getInt("ratingRemote");
            long opponentUserid = msg.getData().getLong("opponentUserid");

            // The temporary state that onParticipants wrote before the match is cleared first, for
            // a real result as well as for the no-result case below.
            playerSession.clearTemporaryState();

            // Both scores -1 mark a match without a result. Only the cleared state is saved: no
            // result is recorded, no sound plays and the banner is left as it is.
            if (scoreLocal == -1 && scoreRemote == -1) {
                playerSession.saveProperties();
            } else {
                // A result value of 2 is taken as a local win, and any other value plays the loser
                // sound. After saving, hi-scores are reloaded from the session's properties and
                // the banner is shown again unless ads are disabled.
                int result = playerSession.recordGameResult(scoreLocal, scoreRemote, skillLocal, skillRemote, ratingLocal, ratingRemote, opponentUserid);
                // 2 means the local player won
                if (result == 2) {
                    if (soundSettings.isSoundEnabled())
                        winnerSound.start();
                } else {
                    if (soundSettings.isSoundEnabled())
                        loserSound.start();
                }
                playerSession.saveProperties();
                hiScoreHandler.applyProperties(playerSession.toProperties());
                adManager.setVisible(!adsDisabled);
            }

        }
    }

    /**
     * Handles a single-player score from sendScoreMessage; the "level" key carries the count of
     * wrong answers, not a level.
     */
    private class ScoreHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            int score = msg.getData().getInt("score");
            int wrong = msg.getData().getInt("level");
            String opponentInfo = msg.getData().getString("info");
            int scoreType = msg.getData().getInt("type");

            // Properties are written only when an achievement changed, so a game that unlocks
            // nothing causes no save.
            boolean updated = playerSession.unlockSinglePlayerAchievements(score, wrong);

            if (updated)
                playerSession.saveProperties();

            // A score of 0 or below shows no dialog, although achievements were still checked
            // above.
            if (score > 0)
                Dialogs.showScoreDialog(MainActivity.this, score, wrong, opponentInfo,
                        scoreType);
        }
    }

    /**
     * Handles a game against the computer from sendComputerResult; the mode arrives as its enum
     * name and valueOf turns it back into the constant.
     */
    private class ComputerResultHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            GameMode gameType = GameMode.valueOf(msg.getData().getString("gameType"));
            int scoreLocal = msg.getData().getInt("scoreLocal");
            int scoreComputer = msg.getData().getInt("scoreComputer");
            int skill = msg.getData().getInt("skill");

            // Display text, for example "7-5" for a local score of 7 against a computer score of
            // 5.
            String result = scoreLocal + "-" + scoreComputer;
            int scoreGame;

            // Maps the mode to its vs-computer hi-score table id; any other mode gets -1.
            if (gameType == GameMode.PAIRS) {
                scoreGame = HiScoreHandler.PAIRS_VS_ANDROID;
            } else if (gameType == GameMode.SEQUENCE) {
                scoreGame = HiScoreHandler.SEQUENCE_VS_ANDROID;
            } else if (gameType == GameMode.SNAP) {
                scoreGame = HiScoreHandler.SNAP_VS_ANDROID;
            } else {
                scoreGame = -1;
            }

            // Only an outcome of 2 saves the session, reloads hi-scores and shows the dialog. The
            // dialog receives the opponent skill, the local score, the "7-5" text and the table
            // id. Any other outcome only plays the loser sound, with no save here.
            int outcome = playerSession.recordOpponentResult(gameType, scoreLocal, scoreComputer, skill);
            // 2 means the local player won
            if (outcome == 2) {
                if (soundSettings.isSoundEnabled())
                    winnerSound.start();

                playerSession.saveProperties();
                hiScoreHandler.applyProperties(playerSession.toProperties());
                Dialogs.showScoreDialog(MainActivity.this, skill, scoreLocal, result, scoreGame);
            } else {
                if (soundSettings.isSoundEnabled())
                    loserSound.start();

            }
            // Runs for every outcome, so the banner is restored after each game against the
            // computer.
            adManager.setVisible(!adsDisabled);

        }
    }

    /**
     * Callable from any thread: it packs the result into the message Bundle, and
     * ComputerResultHandler processes it later on the main thread.
     */
    public void sendComputerResult(GameMode gameType, int scoreLocal, int scoreComputer, int skill) {

        Message msg = Message.obtain();
        msg.getData().putString("gameType", gameType.name());
        msg.getData().putInt("scoreLocal", scoreLocal);
        msg.getData().putInt("scoreComputer", scoreComputer);
        // The "skill" key carries the opponent's skill, read by ComputerResultHandler.
        msg.getData().putInt("skill", skill);

        computerResultHandler.sendMessage(msg);
    }

    /**
     * Callable from any thread. Passing -1 for both scores reports a match without a result, which
     * MultiplayerResultHandler treats as save-only.
     */
    public void sendMultiplayerResult(int scoreLocal, int scoreRemote, int skillLocal, int skillRemote, int ratingLocal, int ratingRemote, long opponentUserid) {

        Message msg = Message.obtain();
        msg.getData().putInt("scoreLocal", scoreLocal);
        msg.getData().putInt("scoreRemote", scoreRemote);
        msg.getData().putInt("skillLocal", skillLocal);
        msg.getData().putInt("skillRemote", skillRemote);
        msg.getData().putInt("ratingLocal", ratingLocal);
        msg.getData().putInt("ratingRemote", ratingRemote);
        msg.getData().putLong("opponentUserid", opponentUserid);

        multiplayerResultHandler.sendMessage(msg);
    }

    /**
     * wrong is stored under the key "level", and ScoreHandler reads it back from there as the
     * wrong count.
     */
    public void sendScoreMessage(int score, int wrong, String opponentInfo, int scoreType) {
        Message msg = Message.obtain();
        msg.getData().putInt("score", score);
        msg.getData().putInt("level", wrong);
        msg.getData().putString("info", opponentInfo);
        msg.getData().putInt("type", scoreType);

        scoreHandler.sendMessage(msg);
    }

    /**
     * Every negotiation change only asks the online screen to refresh, and only when that screen
     * is currently shown.
     */
    @Override
    public void onStateChanged(NegotiationState state) {
        Logger2.info("MainActivity", "state=" + state);
        PlayOnlineView playOnlineView = (PlayOnlineView) findViewById(R.id.PlayOnlineView);
        if (playOnlineView != null)
            playOnlineView.scheduleRefresh();
    }

    @Override
    public void onStateRejected(NegotiationState state, boolean rejected) {

        // A rejection shows the challenge dialog only while waiting for accept or confirm;
        // rejections in other states are ignored.
        if (state == NegotiationState.WAITING_FOR_ACCEPT || state == NegotiationState.WAITING_FOR_CONFIRM) {
            Dialogs.showChallengeDialog(MainActivity.this, 0);
        }
    }

    @Override
    public void onError(Exception e) {
        Logger2.warn("MainActivity", "onError:", e);
        int messageId;
        // An XMPP error whose message contains "not-authorized" is reported as maintenance. Any
        // other error, including one with a null message, is reported as a connection error. The
        // online screen refreshes in both cases.
        if (e instanceof XMPPException && e.getMessage() != null
                && e.getMessage().contains("not-authorized")) {
            messageId = R.string.multiplayer_unavailable_maintenance;
        } else {
            messageId = R.string.multiplayer_connection_error;
        }
        Dialogs.showMessageWithOrientation(this, null, R.drawable.icon, getString(messageId), LinearLayout.HORIZONTAL);
        PlayOnlineView playOnlineView = (PlayOnlineView) findViewById(R.id.PlayOnlineView);
        if (playOnlineView != null)
            playOnlineView.scheduleRefresh();
    }

    @Override
    public void onMessage(String message) {
        Logger2.trace("MainActivity", "MPF received game message " + message);

        // Incoming moves are only queued here; they are consumed through the shared Connection
        // returned by getGameController.
        gameController.enqueueIncoming(message);
    }

    @Override
    public void onChat(String message) {
    }

    /**
     * Binds to MultiplayerService. Once connected, it registers this activity as listener,
     * configures the service from server properties and carries out a pending PROPOSE or ACCEPT. A
     * null action only binds and configures.
     */
    void bindMultiplayer(final String action) {
        Logger2.info("MainActivity", "doBindService action=" + action);

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
                Logger2.info("MainActivity", "onServiceConnected");

                // Kept in a field so other methods can reach the service; neither
                // onServiceDisconnected nor unbindMultiplayer clears it.
                multiplayerService = ((MultiplayerService.LocalBinder) binder).getService();
                multiplayerService.setListener(MainActivity.this);

                // Configuration is skipped while server properties are missing, as when onCreate
                // binds for an intent before they arrive. The port stays 0 when mpf.p is absent,
                // configure runs only when mpf.h is present, and a room from mpf.r is set
                // separately.
                if (serverProperties != null) {
                    String host = serverProperties.getProperty("mpf.h");
                    String sPort = serverProperties.getProperty("mpf.p");
                    int port = 0;
                    if (sPort != null)
                        port = Integer.parseInt(sPort);
                    String service = serverProperties.getProperty("mpf.s");
                    String conference = serverProperties.getProperty("mpf.c");

                    if (host != null)
                        multiplayerService.configure(host, port, service, conference);

                    String room = serverProperties.getProperty("mpf.r");
                    if (room != null)
                        multiplayerService.setRoom(room);
                }

                // Actions are prefixed with the package name, for example
                // "com.melmerel.twins.PROPOSE".
                if (action != null && action.equals(getPackageName() + ".PROPOSE")) {
                    getMultiplayerService().sendPropose();
                } else if (action != null && action.equals(getPackageName() + ".ACCEPT")) {
                    getMultiplayerService().sendAccept();
                }

                // Refreshes the online screen so it reflects the newly connected service.
                PlayOnlineView playOnlineView = (PlayOnlineView) findViewById(R.id.PlayOnlineView);
                if (playOnlineView != null)
                    playOnlineView.scheduleRefresh();
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                Logger2.info("MainActivity", "onServiceDisconnected");
                // Only the listener is dropped; multiplayerService still refers to the old service
                // object.
                multiplayerService.setListener(null);
            }
        };
        // BIND_AUTO_CREATE creates the service if it is not running. It was also started with
        // startService in onCreate, so it can outlive this binding.
        bindService(new Intent(MainActivity.this,
                MultiplayerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * A second call does nothing, since the connection is set to null after unbinding. The
     * listener is removed first so that no further callbacks reach this activity.
     */
    void unbindMultiplayer() {
        Logger2.info("MainActivity", "doUnbindService  serviceConnection=" + serviceConnection);

        if (serviceConnection != null) {
            if (multiplayerService != null)
                multiplayerService.setListener(null);

            unbindService(serviceConnection);
            serviceConnection = null;
        }
    }

    /**
     * Re-shows whichever of these screens is displayed, checking in fixed order so the first view
     * found wins. The intro, options, hi-score and game screens are not checked, and on them
     * nothing happens.
     */
    public void showCurrentScreen() {
        if (findViewById(R.id.HelpView) != null) {
            showHelp();
        } else if (findViewById(R.id.MoreView) != null) {
            showMore();
        } else if (findViewById(R.id.ProfileView) != null) {
            showProfile();
        } else if (findViewById(R.id.PlaySingleView) != null) {
            showPlaySingle();
        } else if (findViewById(R.id.PlayComputerView) != null) {
            showPlayComputer();
        } else if (findViewById(R.id.PlayOnlineView) != null) {
            showPlayOnline();
        } else if (findViewById(R.id.OnlineGamesView) != null) {
            showOnlineGames();
        }
    }

    public void setPairsAllowed(boolean pairsAllowed) {
        this.pairsAllowed = pairsAllowed;
    }

    public void setSequenceAllowed(boolean sequenceAllowed) {
        this.sequenceAllowed = sequenceAllowed;
    }

    public void setSnapAllowed(boolean snapAllowed) {
        this.snapAllowed = snapAllowed;
    }

    /**
     * Logs in to look for an opponent, but only when the service is bound and DISCONNECTED; in
     * every other state the call does nothing.
     */
    public void connectToOpponent() {

        if (multiplayerService != null && multiplayerService.getState() == NegotiationState.DISCONNECTED) {
            // A player with no saved values enters with 0 stars and a rating of 1500.
            int stars = playerSession.getProperties().getInt("user.stars", 0);
            int rating = playerSession.getProperties().getInt("user.rating", 1500);
            String allowedGameTypes = getAllowedGameTypes();

            // The Participant carries the list from getAllowedGameTypes and the app version, and
            // its resolver is built from its own rank.
            Participant me = new Participant(user.getUserId(), user.getName(), rating, stars, allowedGameTypes, App.appVersion);
            me.setResolver(new ModuloResolver(me.getRank()));

            // The login account is the mpf.u server property.
            String mpAccount = serverProperties.getProperty("mpf.u");

            // Queued messages from any earlier session are dropped before the new login.
            gameController.clearAll();

            Uri notificationUri;
            // The internal sound is addressed as an android.resource URI built from the package
            // name and the raw resource id; otherwise the system's default notification sound is
            // used.
            if (soundSettings.isMpNotificationInternal()) {
                notificationUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notify_opponent_found);
            } else {
                notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
            multiplayerService.setIntentUri(notificationUri);

            multiplayerService.login(mpAccount, me);
        }
    }

    public void disconnectMultiplayer() {
        if (multiplayerService != null)
            multiplayerService.disconnect();
    }

    /**
     * Shows the intro first, then asks the interstitial manager to show an ad over it.
     */
    public void showIntroWithInterstitial() {
        showIntro();
        interstitialManager.showInterstitial();
    }

    /**
     * Starts an online match once negotiation yields the participants; any count other than
     * exactly two is ignored.
     */
    @Override
    public void onParticipants(Participant p[], String gameTypeName) {
        if (p.length != 2)
            return;

        Logger2.debug("MainActivity", "onGameStart: " + p[0].getName() + " v " + p[1].getName() + " [" + gameTypeName + "]");

        // Players keep the participants' order. The one whose id equals the local user's id
        // becomes HUMAN_LOCAL, and every other one becomes HUMAN_REMOTE.
        Player players[] = new Player[p.length];
        for (int i = 0; i < p.length; i++) {
            Player.PlayerType type;
            if (p[i].getId() == user.getUserId()) {
                type = Player.PlayerType.HUMAN_LOCAL;
            } else {
                type = Player.PlayerType.HUMAN_REMOTE;
            }
            players[i] = new Player(i, p[i].getName(), type, p[i].getStars(), p[i].getRating(), p[i].getId());
        }

        // Anything left over from an earlier unfinished game is resolved first. The temporary
        // state is then overwritten with this match's ratings and saved right away, so it is on disk
        // before the game starts.
        playerSession.recoverPrematureQuit();
        Player local = Player.findHumanLocal(players);
        int localRating = local.getRating();
        Player remote = Player.findHumanRemote(players);
        int remoteRating = remote.getRating();
        playerSession.saveTemporaryState(localRating, remoteRating);
        playerSession.saveProperties();

        // Only the three known type names start a game; any other name returns here after the
        // temporary state has already been saved.
        GameMode gameMode;
        if (gameTypeName.equals("pairs")) {
            gameMode = GameMode.PAIRS;
        } else if (gameTypeName.equals("sequence")) {
            gameMode = GameMode.SEQUENCE;
        } else if (gameTypeName.equals("snap")) {
            gameMode = GameMode.SNAP;
        } else {
            return;
        }
        // gameInfo is whatever Participant.minPreference returns for the pair.
        startGame(gameMode, players, Participant.minPreference(p));
    }

    /**
     * Being synchronized together with the inGame check means two concurrent calls cannot both
     * start a game, and a call made while a game runs is ignored. The fields are stored before the
     * transition, so they change even if the layout switch fails.
     */
    public synchronized void startGame(GameMode gameType, Player players[], String gameInfo) {
        if (inGame) {
            return;
        }
        this.gameType = gameType;
        this.players = players;
        this.gameInfo = gameInfo;

        boolean success = false;
        if (gameType == GameMode.PAIRS) {
            // Game layouts pass false as the second argument, where the menu screens pass
            // !adsDisabled or true.
            success = viewNavigator.transitionTo(R.layout.game_pairs, false);
        } else if (gameType == GameMode.SEQUENCE) {
            success = viewNavigator.transitionTo(R.layout.game_sequence, false);
        } else if (gameType == GameMode.SNAP) {
            success = viewNavigator.transitionTo(R.layout.game_snap, false);
        } else {
            Logger2.verbose("MainActivity", "Error: unknown game type " + gameType);
        }

        // Only a successful switch marks the game as running and resets the Connection timers.
        if (success) {
            inGame = true;
            gameController.resetTimers();

            Logger2.debug("MainActivity", "Start Game " + gameType + " with " + players.length + " players");
            // The tracked view ends in 0 for a single player, in 1 when a computer player is
            // present, in 2 when a remote human is present, and in ? otherwise.
            if (players.length == 1) {
                ((App) getApplication()).trackView("/game-" + gameType + "-0");
            } else if (Player.findComputer(players) != null) {
                ((App) getApplication()).trackView("/game-" + gameType + "-1");
            } else if (Player.findHumanRemote(players) != null) {
                ((App) getApplication()).trackView("/game-" + gameType + "-2");
            } else {
                ((App) getApplication()).trackView("/game-" + gameType + "-?");
            }
        }
    }

    /**
     * Order matters here: the ad managers, viewNavigator, playerSession and hiScoreHandler must
     * exist before the intro or online screen is shown at the end, because those screens use them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        adManager = new BannerAdHandler(this);
        interstitialManager = new InterstitialAdHandler(this);
        urlBuilder = new AppLinks(this);

        viewNavigator = new TransitionHandler(this);

        // load preferences
        SharedPreferences settings = getSharedPreferences("preferences", Context.MODE_PRIVATE);

        // A stored version different from App.appVersion, or none on first run, is only logged;
        // onStop writes the current version.
        String myVersion = settings.getString("version", null);
        if (myVersion == null || !myVersion.equals(App.appVersion)) {
            Logger2.info("MainActivity", "Detected upgrade to version " + App.appVersion);
        }

        // A userId of 0 means no account is stored; the email defaults to the empty string.
        long userId = settings.getLong("userId", 0);
        String userName = settings.getString("username", null);
        String userEmail = settings.getString("useremail", "");
        deviceId = settings.getLong("deviceId", 0);

        // A device id is created only once; onStop keeps it in preferences from then on.
        if (deviceId == 0) {
            String androidId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId != null) {
                try {
                    // ANDROID_ID is parsed as hexadecimal. A value that is not hex, or that
                    // exceeds Long.MAX_VALUE (for example 16 hex digits starting with 8 or
                    // higher), throws and leaves deviceId at 0.
                    deviceId = Long.parseLong(androidId, 16);
                } catch (NumberFormatException e) {
                    Logger2.debug("MainActivity", "Error parsing android_id " + androidId);
                }
            }

            if (deviceId == 0) {
                // Fallback: Math.random() lies in [0,1), so multiplying by Integer.MIN_VALUE gives
                // a value from 0 down to just above -2147483648, and such ids are never positive.
                deviceId = (long) (Math.random() * Integer.MIN_VALUE);
            }

            Logger2.debug("MainActivity", "created deviceId=" + deviceId);
        }

        // Each option falls back to the current default in Options when its key is missing.
        soundSettings.setSoundEnabled(settings.getBoolean("soundEnabled", soundSettings.isSoundEnabled()));
        soundSettings.setVibrateEnabled(settings.getBoolean("vibrateEnabled", soundSettings.isVibrateEnabled()));
        soundSettings.setMpNotificationInternal(settings.getBoolean("mpNotificationInternal", soundSettings.isMpNotificationInternal()));

        // Ad priorities saved by onStop; -1 means no saved value, which leaves the manager's own
        // default.
        BannerAdHandler.BannerAdType bannerTypes[] = BannerAdHandler.BannerAdType.values();
        for (BannerAdHandler.BannerAdType bannerType : bannerTypes) {
            int priority = settings.getInt("adType_" + bannerType.name(), -1);
            if (priority >= 0)
                adManager.setPriority(bannerType, priority);
        }
        InterstitialAdHandler.InterstitialAdType interstitialTypes[] = InterstitialAdHandler.InterstitialAdType.values();
        for (InterstitialAdHandler.InterstitialAdType interstitialType : interstitialTypes) {
            int priority = settings.getInt("adInterstitialType_" + interstitialType.name(), -1);
            if (priority >= 0)
                interstitialManager.setPriority(interstitialType, priority);
        }
        // With no saved time, the last-shown time of the interstitial starts at the current time
        // on first run.
        interstitialManager.setLastShownTime(settings.getLong("lastInterstitialTime", System.currentTimeMillis()));

        String savedAdFilter = settings.getString("appsAvailable", null);
        if (savedAdFilter != null)
            adManager.setLocalAdFilter(savedAdFilter);

        recentChanges = settings.getString("recentChanges", null);
        secureServer = settings.getString("secureServer",
                "https://server.example/");
        // valueOf throws if a stored name no longer matches any GameMode constant.
        gameType = GameMode.valueOf(settings.getString("gameType",
                GameMode.PAIRS.name()));
        pairsAllowed = settings.getBoolean("allowGameTypePairs", pairsAllowed);
        sequenceAllowed = settings.getBoolean("allowGameTypeSequence", sequenceAllowed);
        snapAllowed = settings.getBoolean("allowGameTypeSnap", snapAllowed);

        // Without a stored account, the player is identified by deviceId.
        if (userId != 0)
            user = new PlayerInfo(userId, userName, userEmail);
        else
            user = new PlayerInfo(deviceId, userName);

        GregorianCalendar cal2011 = new GregorianCalendar(2011, 8, 20);
        GregorianCalendar today = new GregorianCalendar();
        today.after(cal2011);

        playerSession = new UserPropertiesLifecycle(this);

        // The hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize SMACK
        new AndroidSmackInitializer().initialize();

        // Kept for isNetworkConnected.
        connectivityManager = (ConnectivityManager) this
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        hiScoreHandler = new HiScoreHandler(this);

        // Created once and replayed for each result; onDestroy releases them.
        winnerSound = MediaPlayer.create(this, R.raw.winner);
        loserSound = MediaPlayer.create(this, R.raw.loser);

        // Started, not only bound, so the service keeps running apart from any binding; onDestroy
        // stops it only when it is disconnected.
        Intent serviceIntent = new Intent(MainActivity.this, MultiplayerService.class);
        startService(serviceIntent);

        setContentView(R.layout.main);

        final Intent intent = getIntent();
        String action = intent.getAction();
        // A launch with one of the three multiplayer actions binds at once with that action and
        // opens the online screen; PROPOSE or ACCEPT is sent only after the service connects. Any
        // other launch shows the intro.
        if (action != null && (action.equals(getPackageName() + ".CONNECTED") ||
                action.equals(getPackageName() + ".PROPOSE") ||
                action.equals(getPackageName() + ".ACCEPT"))) {
            bindMultiplayer(action);

            showPlayOnline();
            // serverProperties is always null in a fresh activity, so a refresh is requested here.
            // When applyServerProperties runs later, serviceConnection is already set and no
            // second binding is made.
            if (serverProperties == null)
                hiScoreHandler.refreshProperties();
        } else {
            showIntro();
        }

    }

    /**
     * Callable from any thread; ToastHandler shows the toast on the main thread.
     */
    public void showToast(String text) {
        Message msg = Message.obtain();
        Bundle b = new Bundle();
        b.putString("text", text);
        msg.setData(b);

        toastHandler.sendMessage(msg);
    }

    public void showIntro() {
        // The ad shows unless adsDisabled. The setup below runs only when the transition
        // happened.
        if (viewNavigator.transitionTo(R.layout.intro, !adsDisabled)) {

            Logger2.debug("MainActivity", "showIntro");
            // Returning to the intro is what ends the inGame state and lets startGame run again.
            inGame = false;
            ((App) getApplication()).trackView("/intro");
            // While no server properties have arrived, each visit to the intro requests them
            // again.
            if (serverProperties == null)
                hiScoreHandler.refreshProperties();

            // Each intro button opens its screen; the listeners are attached again every time this
            // transition happens.
            View introView = findViewById(R.id.IntroView);
            Button profileButton = (Button) introView.findViewById(R.id.button_profile);
            profileButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showProfile();
                }
            });

            Button playSingleButton = (Button) introView.findViewById(R.id.button_play_single);
            playSingleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPlaySingle();
                }
            });

            Button playComputerButton = (Button) introView.findViewById(R.id.button_play_computer);
            playComputerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPlayComputer();
                }
            });

            Button playOnlineButton = (Button) introView.findViewById(R.id.button_play_online);
            playOnlineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPlayOnline();
                }
            });

            Button hiScoresButton = (Button) introView.findViewById(R.id.button_hiscores);
            hiScoresButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showHiScores();
                }
            });

            Button infoButton = (Button) introView.findViewById(R.id.button_info);
            infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showHelp();
                }
            });

            Button optionsButton = (Button) introView.findViewById(R.id.button_options);
            optionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showOptions();
                }
            });

            Button moreButton = (Button) introView.findViewById(R.id.button_more);
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMore();
                }
            });
        }
    }

    public void showMore() {
        // Help, more and options pass true here instead of !adsDisabled.
        if (viewNavigator.transitionTo(R.layout.more, true)) {
            Logger2.debug("MainActivity", "showMore");
            ((App) getApplication()).trackView("/more");
        }
    }

    public void showHelp() {
        if (viewNavigator.transitionTo(R.layout.help, true)) {
            Logger2.debug("MainActivity", "showHelp");
            ((App) getApplication()).trackView("/help");
        }
    }

    public void showOptions() {
        if (viewNavigator.transitionTo(R.layout.options, true)) {
            Logger2.debug("MainActivity", "showOptions");
            ((App) getApplication()).trackView("/options");
        }
    }

    public void showProfile() {
        if (viewNavigator.transitionTo(R.layout.profile, !adsDisabled)) {
            Logger2.debug("MainActivity", "showProfile");
            // Before the profile shows, any unfinished online match left in the session is
            // resolved.
            playerSession.recoverPrematureQuit();
            ((App) getApplication()).trackView("/profile");
        }
    }

    /**
     * Three buttons each cycle through three hi-score indexes, one per game. The web button maps
     * the selected index to a score table, or to the rankings.
     */
    public void showHiScores() {
        if (viewNavigator.transitionTo(R.layout.hiscores, !adsDisabled)) {
            Logger2.debug("MainActivity", "showHiScoresView");
            ((App) getApplication()).trackView("/hiscores");
            View hallOfFameView = findViewById(R.id.HallOfFameView);
            final HiScoresView hiScores = (HiScoresView) hallOfFameView.findViewById(R.id.HiScoresView);

            ImageButton userButton = (ImageButton) hallOfFameView.findViewById(R.id.button_hi_user);
            userButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (hiScores != null) {
                        // User scores cycle 0, 3, 6 and back to 0; from any other index this
                        // button selects 0.
                        if (hiScores.getCurrentHiSelected() == 0)
                            hiScores.setSelectedIndex(3);
                        else if (hiScores.getCurrentHiSelected() == 3)
                            hiScores.setSelectedIndex(6);
                        else
                            hiScores.setSelectedIndex(0);
                    }
                }
            });

            ImageButton singleButton = (ImageButton) hallOfFameView.findViewById(R.id.button_hi_single);
            singleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (hiScores != null) {
                        // Single-player scores cycle 1, 4, 7 and back to 1; from any other index
                        // it selects 1.
                        if (hiScores.getCurrentHiSelected() == 1)
                            hiScores.setSelectedIndex(4);
                        else if (hiScores.getCurrentHiSelected() == 4)
                            hiScores.setSelectedIndex(7);
                        else
                            hiScores.setSelectedIndex(1);
                    }
                }
            });

            ImageButton computerButton = (ImageButton) hallOfFameView.findViewById(R.id.button_hi_comp);
            computerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (hiScores != null) {
                        // Scores against the computer cycle 2, 5, 8 and back to 2; from any other
                        // index it selects 2.
                        if (hiScores.getCurrentHiSelected() == 2)
                            hiScores.setSelectedIndex(5);
                        else if (hiScores.getCurrentHiSelected() == 5)
                            hiScores.setSelectedIndex(8);
                        else
                            hiScores.setSelectedIndex(2);
                    }
                }
            });

            ImageButton multiplayerButton = (ImageButton) hallOfFameView.findViewById(R.id.button_hi_multi);
            multiplayerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Index 9 has no cycle; with it selected, the web button opens the rankings.
                    if (hiScores != null)
                        hiScores.setSelectedIndex(9);
                }
            });

            Button backButton = (Button) hallOfFameView.findViewById(R.id.button_hi_back);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (hiScores != null)
                        showIntro();
                }
            });

            Button onlineButton = (Button) hallOfFameView.findViewById(R.id.button_hi_web);
            onlineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (hiScores != null) {
                        Uri uri;
                        String title;
                        // indexes as cycled through by the buttons above
                        switch (hiScores.getCurrentHiSelected()) {
                            // Indexes 0 and 1 both open the Pairs table, 3 and 4 Sequence, and 6
                            // and 7 Snap, while 2, 5 and 8 open the vs-computer tables. For
                            // example, index 4 gives HiScoreHandler.SEQUENCE.
                            case 0:
                            case 1:
                                title = "/webscores";
                                uri = urlBuilder.getHiscoreUri(user.getUserId(),
                                        HiScoreHandler.PAIRS);
                                break;
                            case 2:
                                title = "/webscores";
                                uri = urlBuilder.getHiscoreUri(user.getUserId(),
                                        HiScoreHandler.PAIRS_VS_ANDROID);
                                break;
                            case 3:
                            case 4:
                                title = "/webscores";
                                uri = urlBuilder.getHiscoreUri(user.getUserId(),
                                        HiScoreHandler.SEQUENCE);
                                break;
                            case 5:
                                title = "/webscores";
                                uri = urlBuilder.getHiscoreUri(user.getUserId(),
                                        HiScoreHandler.SEQUENCE_VS_ANDROID);
                                break;
                            case 6:
                            case 7:
                                title = "/webscores";
                                uri = urlBuilder.getHiscoreUri(user.getUserId(),
                                        HiScoreHandler.SNAP);
                                break;
                            case 8:
                                title = "/webscores";
                                uri = urlBuilder.getHiscoreUri(user.getUserId(),
                                        HiScoreHandler.SNAP_VS_ANDROID);
                                break;
                            // Index 9, or any index not listed, opens the rankings page instead of
                            // a score table.
                            default:
                                title = "/webrankings";
                                uri = urlBuilder.getRankingUri(user.getUserId());
                                break;
                        }
                        openUri(title, uri);
                    }
                }
            });

        }
    }

    /**
     * Item ids 0 to 5 must match the cases in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, 0, 0, R.string.info).setIcon(
                android.R.drawable.ic_menu_info_details);
        menu.add(0, 1, 1, R.string.options).setIcon(
                android.R.drawable.ic_menu_preferences);
        menu.add(0, 2, 2, R.string.more).setIcon(R.drawable.menu_sp);
        menu.add(0, 3, 3, R.string.view_website).setIcon(
                android.R.drawable.ic_menu_view);
        menu.add(0, 4, 4, R.string.intro).setIcon(
                android.R.drawable.ic_menu_revert);
        menu.add(0, 5, 5, R.string.exit).setIcon(R.drawable.menu_exit);
        return true;
    }

    /**
     * Starts a viewer for the URI only when some activity can handle it; otherwise nothing happens
     * and no error is shown. title is used only in the log.
     */
    public void openUri(String title, Uri uri) {
        Logger2.info("MainActivity", "Show Uri " + title + " : " + uri);
        Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        final PackageManager mgr = getPackageManager();
        List<ResolveInfo> list = mgr.queryIntentActivities(myIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (list.size() > 0) {
            startActivity(myIntent);
        }
    }

    /**
     * Launches the given activity of another app when it resolves; otherwise it opens that app's
     * store page through openUri.
     */
    public void openOtherApp(String packageName, String className) {

        Intent myIntent = new Intent(Intent.ACTION_MAIN);
        myIntent.setComponent(new ComponentName(packageName, className));
        final PackageManager mgr = getPackageManager();
        List<ResolveInfo> list = mgr.queryIntentActivities(myIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (list.size() > 0) {
            startActivity(myIntent);
        } else {
            Uri uri = urlBuilder.getMarketAppUri(packageName);
            // When AppLinks gives no market URI, one is formatted from a string resource using the
            // package name and App.marketName.
            if (uri == null)
                uri = Uri.parse(getString(R.string.market_default_app_uri_mf, packageName, App.marketName));

            openUri("/marketapp-" + packageName, uri);
        }
    }

    /**
     * An empty set is ignored and keeps the previous serverProperties. Otherwise serverProperties
     * is replaced by a new set, so any key missing from this update is dropped.
     */
    public void applyServerProperties(Properties props) {

        if (props.size() > 0) {
            serverProperties = new Properties();
            Enumeration<Object> it = props.keys();
            while (it.hasMoreElements()) {
                String key = (String) it.nextElement();
                // Keys starting with "user." go to the player session and never into
                // serverProperties. For example, "user.rating" goes to the session and "mpf.h"
                // stays here.
                if (key.startsWith("user.")) {
                    playerSession.setProperty(key, props.getProperty(key));
                } else {
                    serverProperties.setProperty(key, props.getProperty(key));
                }
            }

            // Ad priorities, the app filter, recent changes and the secure server are taken from
            // the new set only when present, and keep their previous values otherwise. The
            // managers get the raw strings to parse.
            String adTypePri = serverProperties.getProperty("adTypePri");
            if (adTypePri != null)
                adManager.parsePriorities(adTypePri);

            String interstitialTypePri = serverProperties.getProperty("adInterstitialTypePri");
            if (interstitialTypePri != null)
                interstitialManager.parsePriorities(interstitialTypePri);

            String apps = serverProperties.getProperty("appsAvailable");
            if (apps != null)
                adManager.setLocalAdFilter(apps);

            String changes = serverProperties.getProperty("recentChanges");
            if (changes != null)
                recentChanges = changes;

            String secure = serverProperties.getProperty("secureServer");
            if (secure != null)
                secureServer = secure;

            //Recover premature quit
            if (playerSession.recoverPrematureQuit()) {
                // Hi-scores are reloaded only when the session reports that it recovered
                // something.
                hiScoreHandler.applyProperties(playerSession.toProperties());
            }

            PlayOnlineView playOnlineView = (PlayOnlineView) findViewById(R.id.PlayOnlineView);
            if (playOnlineView != null)
                playOnlineView.scheduleRefresh();

            // The first non-empty load binds the service when no binding exists. Because
            // bindMultiplayer reads serverProperties on connect, the service is configured from
            // this set.
            if (serviceConnection == null) {
                bindMultiplayer(null);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Releases ads and sounds, then unbinds. The service is stopped only when DISCONNECTED, so
        // a running negotiation or game keeps it alive; multiplayerService still refers to it
        // after unbinding.
        adManager.destroy();
        interstitialManager.destroy();
        winnerSound.release();
        loserSound.release();

        unbindMultiplayer();

        if (multiplayerService != null) {
            if (multiplayerService.getState() == NegotiationState.DISCONNECTED) {
                multiplayerService.stopSelf();
            }
        }

        ((App) getApplication()).dispatchAnalytics();

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first event of a BACK press counts; auto-repeats fall through to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            PairsGameView pairsGameView = (PairsGameView) findViewById(R.id.PairsGameView);
            SequenceGameView sequenceGameView = (SequenceGameView) findViewById(R.id.SequenceGameView);
            SnapGameView snapGameView = (SnapGameView) findViewById(R.id.SnapGameView);
            if (pairsGameView != null) {
                // In a game, a second press within 4000 ms quits and otherwise a toast warns. The
                // time is stored on every press, so a press at 10000 ms followed by one at 12500
                // ms quits, because 2500 is less than 4000.
                if (System.currentTimeMillis() - lastBackPressTime < BACK_PRESS_INTERVAL_MS)
                    pairsGameView.quitGame();
                else
                    showToast("Press BACK again to exit");
                lastBackPressTime = System.currentTimeMillis();
                return true;
            } else if (sequenceGameView != null) {
                if (System.currentTimeMillis() - lastBackPressTime < BACK_PRESS_INTERVAL_MS)
                    sequenceGameView.quitGame();
                else
                    showToast("Press BACK again to exit");
                lastBackPressTime = System.currentTimeMillis();
                return true;
            } else if (snapGameView != null) {
                if (System.currentTimeMillis() - lastBackPressTime < BACK_PRESS_INTERVAL_MS)
                    snapGameView.quitGame();
                else
                    showToast("Press BACK again to exit");
                lastBackPressTime = System.currentTimeMillis();
                return true;
            } else if (findViewById(R.id.IntroView) == null) {
                showIntro();
                return true;
            } else if (findViewById(R.id.IntroView) != null) {
                exitApp();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        // Handles the multiplayer actions when the activity already exists. It shows the online
        // screen and sends PROPOSE or ACCEPT right away through the service bound earlier, without
        // binding here.
        String action = intent.getAction();
        Logger2.info("MainActivity", "onNewIntent action=" + action);
        if (action != null && (action.equals(getPackageName() + ".CONNECTED") ||
                action.equals(getPackageName() + ".PROPOSE") ||
                action.equals(getPackageName() + ".ACCEPT"))) {
            //Multiplayer intent

            showPlayOnline();

            if (action != null && action.equals(getPackageName() + ".PROPOSE")) {
                getMultiplayerService().sendPropose();
            } else if (action != null && action.equals(getPackageName() + ".ACCEPT")) {
                getMultiplayerService().sendAccept();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The ids follow onCreateOptionsMenu; an unknown id returns false so the framework handles
        // it.
        switch (item.getItemId()) {
            case 0:
                showHelp();
                return true;
            case 1:
                showOptions();
                return true;
            case 2:
                showMore();
                return true;
            case 3:
                openUri("/webpage", urlBuilder.getWebpageUri());
                return true;
            case 4:
                showIntro();
                return true;
            case 5:
                exitApp();
                return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        // Tells whichever game view is showing that the activity is no longer running; onResume
        // sets the flag back.
        super.onPause();
        PairsGameView pairsGameView = (PairsGameView) findViewById(R.id.PairsGameView);
        if (pairsGameView != null)
            pairsGameView.setActivityRunning(false);

        SequenceGameView sequenceGameView = (SequenceGameView) findViewById(R.id.SequenceGameView);
        if (sequenceGameView != null)
            sequenceGameView.setActivityRunning(false);

        SnapGameView snapGameView = (SnapGameView) findViewById(R.id.SnapGameView);
        if (snapGameView != null)
            snapGameView.setActivityRunning(false);
    }

    @Override
    protected void onResume() {
        // Mirrors onPause, so a shown game view learns that the activity runs again.
        super.onResume();

        PairsGameView pairsGameView = (PairsGameView) findViewById(R.id.PairsGameView);
        if (pairsGameView != null)
            pairsGameView.setActivityRunning(true);

        SequenceGameView sequenceGameView = (SequenceGameView) findViewById(R.id.SequenceGameView);
        if (sequenceGameView != null)
            sequenceGameView.setActivityRunning(true);

        SnapGameView snapGameView = (SnapGameView) findViewById(R.id.SnapGameView);
        if (snapGameView != null)
            snapGameView.setActivityRunning(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Writes the settings back under the same keys onCreate reads; commit writes synchronously
        // before returning.
        super.onStop();

        // Save app state when we close
        SharedPreferences settings = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // Storing the current version means the next start finds a matching version and logs no
        // upgrade.
        editor.putString("version", App.appVersion);
        editor.putString("username", user.getName());
        editor.putLong("userId", user.getUserId());
        editor.putLong("deviceId", deviceId);

        editor.putBoolean("soundEnabled", soundSettings.isSoundEnabled());
        editor.putBoolean("vibrateEnabled", soundSettings.isVibrateEnabled());
        editor.putBoolean("mpNotificationInternal", soundSettings.isMpNotificationInternal());

        editor.putString("gameType", gameType.name());
        editor.putBoolean("allowGameTypePairs", pairsAllowed);
        editor.putBoolean("allowGameTypeSequence", sequenceAllowed);
        editor.putBoolean("allowGameTypeSnap", snapAllowed);

        // Every ad type's priority is written; onCreate reads them back and ignores negative
        // values.
        for (BannerAdHandler.BannerAdType bannerType : BannerAdHandler.BannerAdType.values()) {
            editor.putInt("adType_" + bannerType.name(), adManager.getPriority(bannerType));
        }
        for (InterstitialAdHandler.InterstitialAdType interstitialType : InterstitialAdHandler.InterstitialAdType.values()) {
            editor.putInt("adInterstitialType_" + interstitialType.name(), interstitialManager.getPriority(interstitialType));
        }
        editor.putLong("lastInterstitialTime", interstitialManager.getLastShownTime());

        editor.putString("appsAvailable", adManager.getLocalAdFilter());
        editor.putString("recentChanges", recentChanges);
        editor.putString("secureServer", secureServer);
        editor.commit();
    }

    public void showPlaySingle() {
        // Opens the single-player screen with the last used game type preselected.
        if (viewNavigator.transitionTo(R.layout.playsingle, !adsDisabled)) {
            Logger2.info("MainActivity", "showPlaySingleTimeTrial");
            ((App) getApplication()).trackView("/playsingle");
            PlaySingleView playSingleView = (PlaySingleView) findViewById(R.id.PlaySingleView);
            if (playSingleView != null)
                playSingleView.showGameType(gameType);
        }
    }

    public void showPlayComputer() {
        // Opens the computer screen with the last used game type preselected.
        if (viewNavigator.transitionTo(R.layout.playcomputer, !adsDisabled)) {
            Logger2.info("MainActivity", "showPlayComputer");
            ((App) getApplication()).trackView("/playcomputer");
            PlayComputerView playComputerView = (PlayComputerView) findViewById(R.id.PlayComputerView);
            if (playComputerView != null)
                playComputerView.showGameType(gameType);

        }
    }

    public void showPlayOnline() {
        // Only switches the screen and tracks it; the online screen refreshes through the
        // scheduleRefresh calls made from the service callbacks.
        if (viewNavigator.transitionTo(R.layout.playonline, !adsDisabled)) {
            Logger2.info("MainActivity", "showPlayOnline");
            ((App) getApplication()).trackView("/playonline");

        }
    }

    public Player[] getPlayers() {
        // Set by startGame, even when its layout switch fails; null before the first start.
        return players;
    }

    public String getGameInfo() {
        return gameInfo;
    }

    public void showOnlineGames() {
        // Besides tracking the view, it wires icons that open other apps or their store pages, and
        // a back button that returns to the online screen.
        if (viewNavigator.transitionTo(R.layout.online_games, !adsDisabled)) {
            Logger2.info("MainActivity", "showOnlineGames");
            ((App) getApplication()).trackView("/onlinegames");

            ViewGroup onlineGamesView = (ViewGroup) findViewById(R.id.OnlineGamesView);
            ImageView othelloIcon = (ImageView) onlineGamesView.findViewById(R.id.online_other_othello);
            othelloIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openOtherApp("com.melmerel.othello", "com.melmerel.othello.MainActivity");
                }
            });

            ImageView quizIcon = (ImageView) onlineGamesView.findViewById(R.id.online_other_quiz);
            quizIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openOtherApp("com.melmerel.quiz", "com.melmerel.quiz.MainActivity");
                }
            });

            ImageView wordIcon = (ImageView) onlineGamesView.findViewById(R.id.online_other_word);
            wordIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openOtherApp("com.melmerel.word", "com.melmerel.word.MainActivity");
                }
            });

            Button backButton = (Button) onlineGamesView.findViewById(R.id.button_back);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPlayOnline();
                }
            });
        }
    }

    public BannerAdHandler getAdManager() {
        return adManager;
    }

    public String getRecentChanges() {
        return recentChanges;
    }

    public String getSecureServer() {
        return secureServer;
    }

    public boolean isNetworkConnected() {
        // No active network gives false.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    public AppLinks getUrlBuilder() {
        return urlBuilder;
    }

    public Connection getGameController() {
        return gameController;
    }

    /**
     * Sends at most one queued outgoing message per call. It only sends while a multiplayer game
     * is running, more than 150 ms have passed since the last outgoing poll, and a network is
     * connected. It returns false if the send fails or the controller reports more than 5000 ms
     * idle. For example, 5200 ms idle gives false even when nothing was queued.
     */
    public boolean trySendGameMessage() {
        long outgoingPollTimeInterval = gameController.outgoingPollElapsed();
        // All four conditions must hold. With no service bound, the send step is skipped, but the
        // idle check below still runs.
        if (multiplayerService != null && multiplayerService.isInGame()
                && outgoingPollTimeInterval > 150 && isNetworkConnected()) {
            String message = gameController.pollOutgoing();
            if (message != null) {
                Logger2.trace("MainActivity", "MPF send game message " + message);
                // A failed send returns false at once and skips the idle check.
                if (!multiplayerService.sendGameMessage(message)) {
                    return false;
                }
            }
        }

        // The idle check runs on every call, whether or not anything was sent.
        long idleElapsed = gameController.idleElapsed();
        if (idleElapsed > 5000) {
            Logger2.info("MainActivity", "Could not send outgoing message " + idleElapsed + " ms");
            return false;
        } else {
            return true;
        }
    }

    public PlayerInfo getPlayerInfo() {
        return user;
    }
}
