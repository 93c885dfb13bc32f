/*
 * Callbacks that Board makes as reveals, matches, turn changes and game end happen.
 */
package com.melmerel.twins.ai;

public interface GameListener {
	
	public void onReveal(Tile cell, int revealCount);
	
	public void onTurnChange(Player currentPlayer);
	
	public void onMismatch();
	
	public void onMatch();
	
	public void onGameOver();

}
