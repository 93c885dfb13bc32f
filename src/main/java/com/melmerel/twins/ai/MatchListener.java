package com.melmerel.twins.ai;

import com.melmerel.twins.ai.Match2.Phase;

/**
 * Receives Match2 events, called synchronously from inside Match2 methods.
 */
public interface MatchListener {
    void onPlayerPassed(Player player);
    void onItemSelected(Player player, Tile item);
    void onPhaseChanged(Phase phase);
    void onOpponentWon();
    void onLocalWon();
    void onGameOver();
}
