/*
 * Callbacks for a game negotiation: connection closed, state changes and rejections, errors, game
 * and chat text, and the participant list with their common preference.
 */
package com.melmerel.lobby;

import com.melmerel.lobby.GameNegotiator.NegotiationState;

public interface GameListener
{

   public void onClosed();

   public void onStateChanged(NegotiationState newState);

   public void onStateRejected(NegotiationState state, boolean rejected);

   public void onError(Exception exception);

   public void onMessage(String message);

   public void onParticipants(Participant[] participants, String commonPreference);

   public void onChat(String message);
}
