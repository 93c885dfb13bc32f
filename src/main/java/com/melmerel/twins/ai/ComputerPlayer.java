/*
 * Drives a computer opponent by running its own Match over a Connection, ticking it from update
 * and choosing tiles while the match is in PLAY. Text from the other side goes in through
 * receiveMessage, and the match's outgoing text comes out through pollMessage, so the caller has
 * to pump both alongside update. The option list is rebuilt once per round: it is cleared in INIT,
 * filled at the start of SHOW, then read in order as tiles are placed.
 */
package com.melmerel.twins.ai;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

public class ComputerPlayer implements SequenceListener {
	private static final Logger LOG = Logger.getLogger(ComputerPlayer.class.getName());
	private Player localPlayer;
  private List<Tile> options;
  private long nextActionDelay;
  private Connection transport;
  private Match engine;

	/**
	 * Takes the first COMPUTER-typed player as the local side and starts the match at once, so the
	 * phase is INIT before the first update.
	 */
	public ComputerPlayer(Player[] players) {
		super();
		transport = new Connection();
		this.localPlayer = Player.findComputer(players);
		engine = new Match(players, localPlayer, transport, this);
		engine.start();
	}
	
	private Tile optionAt(int index) {
		if (index < options.size()) {
			return options.get(index);
		}
		return null;
	}

	/**
	 * Play cells come in generation order, where the first getShowCount entries carry the shown
	 * icons in sequence, so keeping that prefix yields the correct picks in order.
	 */
	private void refreshOptions() {
		options = new ArrayList<Tile>();
		for (int i = 0; i < engine.getPlayCount(); i++) {
			Tile cell = engine.getPlayCell(i);
			options.add(cell);
		}
		Player cpuPlayer = Player.findComputer(engine.getPlayers());
		int skill = cpuPlayer.getSkill();
		// A skill below the show count gives a chance to swap one adjacent pair: a show count of 4
		// and a skill of 2 give 0.2.
		float badChoiceWeight = 0.1F * (engine.getShowCount() - skill);
		double randomChoiceRoll = Math.random();
		if (randomChoiceRoll < badChoiceWeight) {
			int pos = (int)(Math.random() * options.size() - 1.0);
			// swap with the next item
			Collections.swap(options, pos, pos+1);
		}
		while (options.size() > engine.getShowCount()) {
			options.remove(options.size()-1);
		}
		// Skill 4 with three options gives about (1000 + 0..300) × 2 ms before the first pick.
		nextActionDelay = (int)((2000 - skill * 250) + Math.random() * 300.0) * (options.size()-1);
	}
	
	public void update() {
		if (engine.isGameOver()) {
			return;
		}
		engine.tick();
		if (engine.getPhase() == Match.Phase.INIT) {
			options = null;
		}
		if (engine.getPhase() == Match.Phase.SHOW && options == null) {
			refreshOptions();
		}
		if (engine.getPhase() == Match.Phase.PLAY &&
				System.currentTimeMillis() - engine.getPhaseStartTime() > nextActionDelay) {
			// The option index is this player's placed count, so each accepted pick moves on to
			// the next tile; the same delay is reported as the move time.
			Tile cell = optionAt(engine.countPlaced(localPlayer.getId()));
			if (cell != null && engine.canSelect(localPlayer, cell)) {
				engine.queueSelect(localPlayer, cell, nextActionDelay);
			}
		}
		if (engine.getPhase() == Match.Phase.REVEAL) {
			engine.markReady(localPlayer, true);
		}
	}

	public void receiveMessage(String message) {
		transport.enqueueIncoming(message);
	}

	public String pollMessage() {
		return transport.pollOutgoing();
	}
	
	@Override
	public void onPhaseChanged(Match.Phase phase) {
		LOG.config(("AI Phase " + engine.getPhase()));
	}

	@Override
	public void onPlayerPassed(Player player) {
	}

	@Override
	public void onItemSelected(Player player, Tile cell) {
		LOG.fine("itemSelected " + cell.serialize());
	}

	@Override
	public void onRoundFailed() {
	}

	@Override
	public void onRoundWon() {
	}

  @Override
  public void onGameOver() {
    LOG.config(("AI game over"));
  }

}
