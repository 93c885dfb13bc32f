/*
 * Relays negotiation events to a GameListener on the thread that created the adapter. Each
 * callback packs its arguments into a Message bundle and posts it to a dedicated Handler, whose
 * handleMessage unpacks them and calls the listener. State changes first go to the
 * MultiplayerService, the user-confirm step is answered at once, and the service is told to
 * disconnect after repeated unanswered prompts. Events that arrive while no listener is set are
 * dropped, apart from those service calls. Participants cross the handler as serialize strings and
 * are rebuilt by Participant.parse.
 */
package com.melmerel.mpserver;

import android.os.Handler;
import android.os.Message;

import com.melmerel.lobby.GameListener;
import com.melmerel.lobby.GameNegotiator.NegotiationState;
import com.melmerel.lobby.Participant;
import com.melmerel.twins.Logger2;

/**
 * Executes listener in UI thread with messages from multiplayer game.
 */
public class GameEventAdapter implements GameListener
{

   /**
    * Carries no data; any message it receives means the session closed.
    */
   private class ClosedHandler extends Handler
   {

      public void handleMessage(Message msg) {
         listener.onClosed();
      }
   }

   private class MessageHandler extends Handler
   {

      public void handleMessage(Message msg) {
         String s = msg.getData().getString("message");
         listener.onMessage(s);
      }
   }

   private class ChatHandler extends Handler
   {

      public void handleMessage(Message msg) {
         String s = msg.getData().getString("message");
         listener.onChat(s);
      }
   }

   private class ErrorHandler extends Handler
   {

      public void handleMessage(Message msg) {
         // Throwable is Serializable, so any exception fits in the bundle; the cast restores its
         // type.
         Exception e = (Exception) msg.getData().getSerializable("exception");
         listener.onError(e);
      }
   }

   private class StateHandler extends Handler
   {

      public void handleMessage(Message msg) {
         String ss = msg.getData().getString("state");
         // valueOf reverses the name() stored by onStateChanged, so both sides must use the state
         // key.
         NegotiationState newState = NegotiationState.valueOf(ss);
         listener.onStateChanged(newState);
      }
   }

   private class StateRejectHandler extends Handler
   {

      public void handleMessage(Message msg) {
         String ss = msg.getData().getString("state");
         NegotiationState state = NegotiationState.valueOf(ss);
         boolean rejected = msg.getData().getBoolean("rejected");
         listener.onStateRejected(state, rejected);
      }
   }

   private class ParticipantsHandler extends Handler
   {

      public void handleMessage(Message msg) {
         // The count says which keys to read, so count 2 reads participant0 and participant1. An
         // entry that Participant.parse rejects becomes null.
         int count = msg.getData().getInt("participantCount");
         Participant[] participants = new Participant[count];
         for (int i = 0; i < count; i++) {
            participants[i] = Participant.parse(msg.getData().getString("participant" + i));
         }
         String commonPref = msg.getData().getString("commonPreference");
         listener.onParticipants(participants, commonPref);
      }
   }

   private MultiplayerService service;
   private GameListener listener;
   /**
    * Counts timed-out user prompts since the last disconnect request; see onStateRejected.
    */
   private int acceptFailCount = 0;
   /**
    * Handlers built at field initialization bind to the constructing thread's Looper, which is
    * where the listener runs.
    */
   private StateHandler stateHandler = new StateHandler();
   private ChatHandler chatHandler = new ChatHandler();
   private MessageHandler messageHandler = new MessageHandler();
   private ErrorHandler exceptionHandler = new ErrorHandler();
   private StateRejectHandler rejectHandler = new StateRejectHandler();
   private ParticipantsHandler participantsHandler = new ParticipantsHandler();
   private ClosedHandler closeHandler = new ClosedHandler();

   public GameEventAdapter(MultiplayerService service) {
      this.service = service;
   }

   public void onClosed() {
      if (listener != null) {
         Message msg = Message.obtain();
         closeHandler.sendMessage(msg);
      }
   }

   public void onStateChanged(NegotiationState newState) {
      // Runs even with no listener, so the service tracks state and notifications while no UI is
      // attached.
      service.updateState(newState);
      // With a listener attached, the game is confirmed automatically. Without one, the partner is
      // rejected instead.
      if (newState == NegotiationState.WAITING_FOR_USER_CONFIRM) {
         if (listener != null) {
            service.sendConfirm();
         }
         else {
            service.rejectPartner();
         }
      }
      if (listener != null) {
         Message msg = Message.obtain();
         msg.getData().putString("state", newState.name());
         stateHandler.sendMessage(msg);
      }
   }

   public void onStateRejected(NegotiationState state, boolean rejected) {
      // if don't respond after 2 challenges, disconnect
      if (!rejected && (state == NegotiationState.WAITING_FOR_USER_PROPOSE ||
         state == NegotiationState.WAITING_FOR_USER_ACCEPT ||
         state == NegotiationState.WAITING_FOR_USER_CONFIRM)) {
         // Counts only user-prompt states that timed out, not those the partner rejected.
         acceptFailCount++;
         Logger2.info("MultiplayerGameAdapter", "user failed to respond to challenge acceptFailCount=" + acceptFailCount);
         // The first timeout sets the count to 1; the second sets it to 2, triggers the
         // disconnect, and returns the count to 0. Nothing else here resets it, so the timeouts
         // need not be consecutive.
         if (acceptFailCount >= 2) {
            service.onChallengesIgnored(acceptFailCount);
            acceptFailCount = 0;
         }
      }
      // The timeout is still relayed to the listener after counting.
      if (listener != null) {
         Message msg = Message.obtain();
         msg.getData().putString("state", state.name());
         msg.getData().putBoolean("rejected", rejected);
         rejectHandler.sendMessage(msg);
      }
   }

   /**
    * With null, later events are dropped, and WAITING_FOR_USER_CONFIRM rejects the partner instead
    * of confirming.
    */
   public void setListener(GameListener listener) {
      this.listener = listener;
   }

   public void onError(Exception exception) {
      if (listener != null) {
         Message msg = Message.obtain();
         msg.getData().putSerializable("exception", exception);
         exceptionHandler.sendMessage(msg);
      }
   }

   public void onMessage(String message) {
      if (listener != null) {
         Message msg = Message.obtain();
         msg.getData().putString("message", message);
         messageHandler.sendMessage(msg);
      }
   }

   public void onParticipants(Participant[] participants, String commonPreference) {
      if (listener != null) {
         Message msg = Message.obtain();
         // Each participant is stored as its serialize string under participant0, participant1 and
         // so on, next to the count that ParticipantsHandler reads.
         msg.getData().putInt("participantCount", participants.length);
         for (int i = 0; i < participants.length; i++) {
            msg.getData().putString("participant" + i, participants[i].serialize());
         }
         msg.getData().putString("commonPreference", commonPreference);
         participantsHandler.sendMessage(msg);
      }
   }

   public void onChat(String message) {
      if (listener != null) {
         Message msg = Message.obtain();
         msg.getData().putString("message", message);
         chatHandler.sendMessage(msg);
      }
   }

}
