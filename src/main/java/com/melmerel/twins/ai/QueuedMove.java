/*
 * Holds one pending pick: the player, the tile, and the elapsed move time the mover reported,
 * which later feeds speed scoring.
 */
package com.melmerel.twins.ai;

public class QueuedMove {
	private Player player;
	private Tile cell;
	private long time;
	
	public QueuedMove(Player player, Tile cell, long time) {
		this.player = player;
		this.cell = cell;
		this.time = time;
	}

	public Player getPlayer() {
		return player;
	}

	public Tile getCell() {
		return cell;
	}

	public long getTime() {
		return time;
	}
}
