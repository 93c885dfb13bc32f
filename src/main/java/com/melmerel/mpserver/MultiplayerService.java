/*
 * Runs one multiplayer session as an Android service: login builds a GameNegotiator whose events
 * pass through a GameEventAdapter, which calls updateState and the confirm or reject methods here.
 * updateState maps each negotiation state to a status notification and to wake-lock handling, and
 * disconnect ends the session. A notification is built with ServiceNotifier.show and then posted
 * or cancelled by sending that handler an empty Message. configure must be called before login so
 * the negotiator gets the server settings.
 */
package com.melmerel.mpserver;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;

import com.melmerel.lobby.GameListener;
import com.melmerel.lobby.GameNegotiator;
import com.melmerel.lobby.GameNegotiator.NegotiationState;
import com.melmerel.lobby.Hashing;
import com.melmerel.lobby.Participant;
import com.melmerel.lobby.ProtocolException;
import com.melmerel.twins.Logger2;
import com.melmerel.twins.R;

import java.text.MessageFormat;

/**
 * Communication center for multiplayer games. Owns a GameNegotiator and interfaces with the GUI.
 */
public class MultiplayerService extends Service
{

   /**
    * Hands bound clients this service object directly, so binding works only within the same
    * process.
    */
   public class LocalBinder extends Binder
   {

      public MultiplayerService getService() {
         return MultiplayerService.this;
      }
   }

   private String room = "twins";
   /**
    * Partial lock held from WAITING_FOR_OPPONENT until DISCONNECTED or onDestroy; it is null when
    * none is held.
    */
   private PowerManager.WakeLock wakeLock;
   private GameNegotiator game;
   private String host;
   private int port;
   private String serviceName;
   private String conferenceDomain;
   private GameEventAdapter adapter;
   private ServiceNotifier notifier;
   private NegotiationState state = NegotiationState.DISCONNECTED;
   private Uri intentUri;
   private final IBinder binder = new LocalBinder();

   /**
    * Acquires only when no lock is held, so repeated WAITING_FOR_OPPONENT updates do not stack
    * locks.
    */
   private void acquireWakeLock() {
      PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
      if (wakeLock == null) {
         wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PartialWakeLock");
         wakeLock.acquire();
      }
   }

   private void releaseWakeLock() {
      if (wakeLock != null && wakeLock.isHeld()) {
         wakeLock.release();
         wakeLock = null;
      }
   }

   private void wakeScreen() {
      PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
      PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "WakeLock");
      // The 20000 ms timeout releases this lock by itself, so no reference is kept.
      wakeLock.acquire(20000);
   }

   public NegotiationState getState() {
      return state;
   }

   // disconnect and tell the user after too many ignored challenges
   public void onChallengesIgnored(int count) {
      try {
         // Blocks the calling thread for four seconds first; an interrupt only cuts the wait
         // short.
         Thread.sleep(4000);
      } catch (InterruptedException e) {}
      disconnect();
      String msg = "Ignored " + count + " challenges, disconnected";
      // disconnect cleared the notifier, so this builds a fresh auto-cancel notification that the
      // empty message then posts.
      notifier.show(msg, null, 0, Notification.FLAG_AUTO_CANCEL, null);
      notifier.sendMessage(Message.obtain());
   }

   public void setIntentUri(Uri uri) {
      this.intentUri = uri;
   }

   public void updateState(NegotiationState state) {
      this.state = state;
      // Each branch builds a notification with show and posts it with sendMessage; other states,
      // such as WAITING_FOR_USER_CONFIRM, only update the field.
      if (state == NegotiationState.WAITING_FOR_OPPONENT) {
         String message = getResources().getString(R.string.multiplayer_wait_available);
         notifier.show(message, this.getPackageName() + ".CONNECTED", 0,  Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR, null);
         notifier.sendMessage(Message.obtain());
         acquireWakeLock();
      }
      else if (state == NegotiationState.WAITING_FOR_USER_PROPOSE) {
         wakeScreen();
         // Reads the chosen opponent from game, so these prompt states require a live session from
         // login.
         String message = "Found opponent " + game.getChosenParticipant().getName() + ". Play?";
         notifier.show(message, this.getPackageName() + ".PROPOSE",
               Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS,
               Notification.FLAG_AUTO_CANCEL, this.intentUri);
         notifier.sendMessage(Message.obtain());
      }
      else if (state == NegotiationState.WAITING_FOR_USER_ACCEPT) {
         wakeScreen();
         String message = "Found opponent " + game.getChosenParticipant().getName() + ". Play?";
         notifier.show(message, this.getPackageName() + ".ACCEPT",
               Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS,
               Notification.FLAG_AUTO_CANCEL, this.intentUri);
         notifier.sendMessage(Message.obtain());
      }
      else if (state == NegotiationState.PLAYING) {
         notifier.show("Game in progress", null,
               0, Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR, null);
         notifier.sendMessage(Message.obtain());
      }
      else if (state == NegotiationState.DISCONNECTED) {
         // Shows Disconnected only over an existing notification; after disconnect has cleared the
         // notifier, nothing is posted.
         if (notifier.getNotification() != null) {
            notifier.show("Disconnected", null, 0, Notification.FLAG_AUTO_CANCEL, null);
            notifier.sendMessage(Message.obtain());
         }
         releaseWakeLock();
      }
   }

   public void setListener(GameListener listener) {
      this.adapter.setListener(listener);
   }

   public void setRoom(String room) {
      this.room = room;
   }

   public void configure(String host, int port, String serviceName, String conferenceDomain) {
      this.host = host;
      this.port = port;
      this.serviceName = serviceName;
      this.conferenceDomain = conferenceDomain;
   }

   /**
    * Synchronized so logins run one at a time; the previous session is closed first.
    */
   public synchronized void login(String name, Participant p) {
      disconnect();
      Logger2.info("MultiplayerService", "Create multiplayerGame " + host + ":" + port);
      game = new GameNegotiator(adapter, host, port, serviceName, conferenceDomain);
      game.setMinRoomSuffix(1000);
      game.setRoomSuffixRange(1000);
      try {
         // MessageFormat replaces any {0} in name with twins. The result is the user name and,
         // with realm twins, the input to the password hash.
         String user = MessageFormat.format(name, "twins");
         String password = Hashing.hashPassword(user, "twins");
         Logger2.info("MultiplayerService", "Attempt login as " + user + " room " + room);
         game.connectAsync(user, password, p, room, 2);
         String message = getResources().getString(R.string.multiplayer_connecting);
         notifier.show(message, null, 0, Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR, null);
         // Uses R.string.multiplayer_service as the id, the same one ServiceNotifier notifies and
         // cancels with, so later notifications replace this foreground one.
         startForeground(R.string.multiplayer_service, notifier.getNotification());
      } catch (Exception e) {
         // Any failure while formatting, hashing or starting the connection leaves the service
         // disconnected.
         disconnect();
         Logger2.error("MultiplayerService", "Unable to attempt login ", e);
      }
   }

   public void disconnect() {
      notifier.clear();
      stopForeground(true);
      if (game != null) {
         game.disconnectAsync();
         game = null;
      }
      // Set directly rather than through updateState, so no Disconnected notification appears and
      // the partial wake lock stays until updateState or onDestroy releases it.
      state = NegotiationState.DISCONNECTED;
   }

   /**
    * Returns false when no session exists or the negotiator throws ProtocolException, which is
    * logged and not rethrown.
    */
   public boolean sendGameMessage(String message) {
      boolean ok = false;
      if (game != null) {
         try {
            game.sendGameMessage(message);
            ok = true;
         } catch (ProtocolException e) {
            Logger2.verbose("MultiplayerService", "Unable to send game message: " + e.getMessage());
         }
      }
      return ok;
   }

   /**
    * suppress makes the posted message cancel the prompt notification, and the next show clears
    * the flag; sendAccept and sendConfirm do the same.
    */
   public void sendPropose() {
      notifier.suppress();
      notifier.sendMessage(Message.obtain());
      if (game != null) {
         game.proposeGame();
      }
   }

   public void sendAccept() {
      notifier.suppress();
      notifier.sendMessage(Message.obtain());
      if (game != null) {
         game.acceptGame();
      }
   }

   public void sendConfirm() {
      notifier.suppress();
      notifier.sendMessage(Message.obtain());
      if (game != null) {
         game.confirmGame();
      }
   }

   public void rejectPartner() {
      if (game != null) {
         game.rejectPartner();
      }
   }

   public boolean isInGame() {
      return game != null && game.isInGame();
   }

   @Override
   public IBinder onBind(Intent intent) {
      return binder;
   }

   @Override
   public void onCreate() {
      Logger2.debug("MultiplayerService", "onCreate");
      this.adapter = new GameEventAdapter(this);
      this.notifier = new ServiceNotifier(this);
   }

   @Override
   public void onDestroy() {
      Logger2.debug("MultiplayerService", "onDestroy");
      adapter = null;
      disconnect();
      releaseWakeLock();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      Logger2.debug("MultiplayerService", "onStartCommand " + startId + ": " + intent);
      // START_STICKY asks the system to recreate the service after killing it and then to call
      // this method with a null intent.
      return START_STICKY;
   }
}
