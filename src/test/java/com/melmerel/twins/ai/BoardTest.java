/*
 * Exercises the Pairs Board directly, with no view and no thread. Each call to update is one tick.
 * The shared board has one local player, a 5 × 5 grid and no connection, and its listener writes
 * each event as a word into a log that tests compare whole. The tests cover a mismatch and a
 * match, the end of the time trial after 3000 ticks, and a joining board that must refuse
 * malformed grid messages.
 */
package com.melmerel.twins.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The Pairs rules of the single-player time trial. */
public class BoardTest {

	/**
	 * Each event is appended with a trailing space, and reveal carries its count, so a whole
	 * sequence can be compared as one string.
	 */
	private final StringBuilder events = new StringBuilder();
	private Player player;
	private Board board;

	@Before
	public void setUp() {
		player = new Player(0, "me", Player.PlayerType.HUMAN_LOCAL, 0, 1500, 1L);
		// A 5 × 5 grid gives the 25 tiles checked below. Passing a null connection gives the board
		// no link to another device.
		board = new Board(new Player[] { player }, player, 5, 5, null, new GameListener() {
			public void onReveal(Tile cell, int revealCount) {
				events.append("reveal").append(revealCount).append(' ');
			}
			public void onTurnChange(Player currentPlayer) {
				events.append("turn ");
			}
			public void onMismatch() {
				events.append("mismatch ");
			}
			public void onMatch() {
				events.append("match ");
			}
			public void onGameOver() {
				events.append("over ");
			}
		});
		// This update is tick 1 of the 3000 counted in the time trial test.
		board.update();
	}

	@Test
	public void aMatchScoresAndKeepsItsTilesAMismatchClosesThem() {
		assertEquals(25, board.getTileCount());
		Tile a = board.getTile(0);
		Tile other = null, twin = null;
		// Finds the twin of tile 0, and the first other tile that does not match it, for the
		// mismatch step.
		for (int i = 1; i < 25; i++) {
			if (board.getTile(i).matches(a))
				twin = board.getTile(i);
			else if (other == null)
				other = board.getTile(i);
		}
		assertNotNull(twin);

		// mismatch: both open, then both close again, no score
		reveal(a);
		reveal(other);
		assertFalse("a third tile in one turn", board.canReveal(player, twin));
		final Tile o = other;
		// First wait until a leaves its open state, then until both tiles are closed again at
		// state 0.
		updateUntil(() -> a.getState() == 3 || a.getState() == 1);
		updateUntil(() -> a.getState() == 0 && o.getState() == 0);
		assertEquals("reveal1 reveal2 mismatch ", events.toString());
		assertEquals(0, board.getScore(0));
		// After the mismatch the turn's reveal count is back to 0, so a can be revealed again.
		assertEquals(0, board.getRevealsThisTurn());

		// match: both stay open (matched) and the player scores
		reveal(a);
		assertFalse("a queued picture twice", board.canReveal(player, twin));
		// Processes the queued reveal of a; only after that may the twin be revealed.
		board.update();
		reveal(twin);
		final Tile t = twin;
		updateUntil(() -> t.getState() == 4);
		// Twenty further ticks confirm that both matched tiles stay at state 4.
		for (int i = 0; i < 20; i++)
			board.update();
		assertEquals(4, a.getState());
		assertEquals(4, twin.getState());
		assertEquals(player, a.getOwner());
		assertEquals(1, board.getScore(0));
		assertEquals(2, board.countMatched());
		assertFalse(board.canReveal(player, a));
		assertTrue(events.toString().endsWith("reveal1 reveal2 match "));
		assertFalse(board.isFinished());
	}

	@Test
	public void theTimeTrialEndsWhenIts3000TicksRunOut() {
		// setUp's update was the first tick
		for (int i = 1; i < 2999; i++)
			board.update();
		assertEquals(1, board.getTurnTimeLeft());
		assertFalse(board.isFinished());
		board.update();
		assertTrue(board.isFinished());
		assertEquals(0, board.getTurnTimeLeft());
		assertEquals(25, board.countMatched());
		assertEquals("over ", events.toString());
		// A further tick after the end must not report game over a second time.
		board.update();
		assertEquals("over ", events.toString());
	}

	@Test
	public void aGridMessageWithABadOrMissingTileLoadsNoGrid() {
		Player leader = new Player(0, "them", Player.PlayerType.HUMAN_REMOTE, 0, 1500, 1L);
		Player me = new Player(1, "me", Player.PlayerType.HUMAN_LOCAL, 0, 1500, 1L);
		Connection link = new Connection();
		Board joined = new Board(new Player[] { leader, me }, me, 5, 5, link, null);
		// The first message's second tile has fewer fields than its first; the second message
		// lists one tile though it begins with 2.
		link.enqueueIncoming("0\tINIT\t2|A,0,0,0,item3|B,1,0");
		link.enqueueIncoming("0\tINIT\t2|A,0,0,0,item3");
		// Across three ticks, neither message may load a grid.
		for (int i = 0; i < 3; i++) {
			joined.update();
			assertFalse(joined.hasTiles());
		}
	}

	private void reveal(Tile tile) {
		// Asserting canReveal first makes a refused reveal fail the test instead of being queued.
		assertTrue(board.canReveal(player, tile));
		board.queueReveal(player, tile);
	}

	private void updateUntil(java.util.function.BooleanSupplier cond) {
		// Capped at 200 ticks, so a condition that never holds fails the test rather than looping
		// forever.
		for (int i = 0; i < 200 && !cond.getAsBoolean(); i++)
			board.update();
		assertTrue(cond.getAsBoolean());
	}
}
