/*
 * Callbacks for match events: phase changes, player passes, selected tiles, failed or won rounds,
 * and game over.
 */
package com.melmerel.twins.ai;

public interface SequenceListener {
	public void onPhaseChanged(Match.Phase newPhase);
	public void onPlayerPassed(Player player);
	public void onItemSelected(Player player, Tile cell);
	public void onRoundFailed();
	public void onRoundWon();
	public void onGameOver();
}
