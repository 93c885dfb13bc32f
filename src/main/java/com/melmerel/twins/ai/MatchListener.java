package com.melmerel.twins.ai;

import com.melmerel.twins.ai.SnapMatch.Phase;

/**
 * Receives SnapMatch events, called synchronously from inside SnapMatch methods.
 */
public interface MatchListener {
    void onPlayerPassed(Player player);
    void onItemSelected(Player player, Tile item);
    void onPhaseChanged(Phase phase);
    void onOpponentWon();
    void onLocalWon();
    void onGameOver();
}
