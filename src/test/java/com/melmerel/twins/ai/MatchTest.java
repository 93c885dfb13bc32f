/*
 * Runs a one-player Match through whole rounds by moving Robolectric's clock and then calling tick
 * until the wanted phase appears. The listener writes each round outcome into a shared string, so
 * the tests can check both scores and the order of events. toPlay, pick, toReveal and nextRound
 * must be called in that order for each round, and each of them waits through tickUntil.
 */
package com.melmerel.twins.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The Sequence rules of the single-player time trial. Match times its phases with
 * System.currentTimeMillis; instrumenting the package puts that on Robolectric's clock, which the
 * test moves on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.melmerel.twins.ai")
public class MatchTest {

	/**
	 * Only round outcomes are appended, in the order they fire. The tests compare the whole string
	 * or its end, so one extra or missing callback fails them.
	 */
	private final StringBuilder events = new StringBuilder();
	private Player player;
	private Match match;

	@Before
	public void setUp() {
		player = new Player(0, "me", Player.PlayerType.HUMAN_LOCAL, 0, 1500, 1L);
		// Phase changes and item selections are ignored, so the events string records nothing but
		// pass, fail, win and game over.
		match = new Match(new Player[] { player }, player, null, new SequenceListener() {
			public void onPhaseChanged(Match.Phase newPhase) {
			}
			public void onPlayerPassed(Player p) {
				events.append("passed ");
			}
			public void onItemSelected(Player p, Tile cell) {
			}
			public void onRoundFailed() {
				events.append("failed ");
			}
			public void onRoundWon() {
				events.append("won ");
			}
			public void onGameOver() {
				events.append("over ");
			}
		});
		// Each test begins from this started match, so toPlay's first wait starts from INIT.
		match.start();
	}

	@Test
	public void aCorrectOrderScoresBasePlusTimeBonusAWrongOneScoresZero() {
		toPlay();
		assertEquals(3, match.getPlayCount());
		// all three figures, in the order shown, 2.5 s into the 12.5 s
		pick(new int[] { 0, 1, 2 }, 2500);
		toReveal();
		// base 3 * 50, bonus 3 * 100 * (12500 - 2500) / 12500
		assertEquals(150 + 240, match.getRoundScore(0, 0));
		assertEquals(390, match.getScore(0));
		assertEquals("won ", events.toString());

		nextRound();
		toPlay();
		// The play count grows from 3 to 4 in round 1, while the shown figures stay at 3 (see the
		// shows and plays tables in the next test).
		assertEquals(4, match.getPlayCount());
		pick(new int[] { 1, 0, 2 }, 1000);
		toReveal();
		// A wrong order gives nothing: the round scores 0, the last move time reads -1 and the
		// total stays at 390.
		assertEquals(0, match.getRoundScore(0, 1));
		assertEquals(-1, match.getLastMoveTime(0));
		assertEquals(390, match.getScore(0));
		assertEquals("won failed ", events.toString());
	}

	@Test
	public void sevenRoundsEndTheGameAndARoundLeftUnplayedScoresNothing() {
		int[] shows = { 3, 3, 4, 3, 4, 4, 4 };
		// Round 1 picks its 3 shown figures at 0 ms, yet scores 4 * 150 = 600. The base is 4 * 50
		// and the full bonus is 4 * 100 * 12500 / 12500, so both follow the play count, not the
		// show count.
		int[] plays = { 3, 4, 4, 5, 5, 6, 8 };
		for (int round = 0; round < 7; round++) {
			toPlay();
			assertEquals(round, match.getRound());
			assertEquals(shows[round], match.getShowCount());
			assertEquals(plays[round], match.getPlayCount());
			if (round < 6) {
				int[] order = new int[shows[round]];
				for (int i = 0; i < order.length; i++)
					order[i] = i;
				pick(order, 0);
			} else {
				// the last round's 12.5 s run out with nothing picked
				ShadowSystemClock.advanceBy(Duration.ofMillis(12600));
			}
			toReveal();
			assertFalse(match.isGameOver());
			nextRound();
		}
		assertTrue(match.isGameOver());
		assertEquals(0, match.getRoundScore(0, 6));
		assertEquals(-1, match.getLastMoveTime(0));
		int total = 0;
		for (int round = 0; round < 6; round++) {
			assertEquals(plays[round] * 150, match.getRoundScore(0, round));
			total += plays[round] * 150;
		}
		assertEquals(total, match.getScore(0));
		// Round 5 ends in a win. Round 6 times out, which fires pass and then fail, and the
		// nextRound after it fires game over.
		assertTrue(events.toString().endsWith("won passed failed over "));
	}

	/** From INIT (or the end of the last round) to the play phase, the figures shown. */
	private void toPlay() {
		// Match reads the clock only inside tick, so the clock is moved past each wait first and
		// then ticked until the phase shows.
		ShadowSystemClock.advanceBy(Duration.ofMillis(300));
		tickUntil(() -> match.getPhase() == Match.Phase.PREPARE);
		ShadowSystemClock.advanceBy(Duration.ofMillis(2600));
		tickUntil(() -> match.getPhase() == Match.Phase.PLAY);
	}

	/** Picks the figures shown at the given positions, ms into the play phase. */
	private void pick(int[] order, long ms) {
		ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
		for (int shown : order) {
			// Every play cell that matches the shown figure is queued, all with the same ms as the
			// move time.
			for (int i = 0; i < match.getPlayCount(); i++) {
				Tile cell = match.getPlayCell(i);
				if (cell.matches(match.getShownCell(shown))) {
					assertTrue(match.canSelect(player, cell));
					match.queueSelect(player, cell, ms);
				}
			}
		}
	}

	private void toReveal() {
		tickUntil(() -> match.getPhase() == Match.Phase.AWAIT_REVEAL);
		ShadowSystemClock.advanceBy(Duration.ofMillis(2600));
		tickUntil(() -> match.getPhase() == Match.Phase.REVEAL);
	}

	private void nextRound() {
		match.markReady(player, false);
		tickUntil(() -> match.getPhase() != Match.Phase.REVEAL);
		// The last round ends in game over rather than INIT, so both count as done.
		tickUntil(() -> match.getPhase() == Match.Phase.INIT || match.isGameOver());
	}

	private void tickUntil(BooleanSupplier cond) {
		// The cap of 1000 ticks makes a phase that never comes fail the assertion instead of
		// looping forever.
		for (int i = 0; i < 1000 && !cond.getAsBoolean(); i++)
			match.tick();
		assertTrue(cond.getAsBoolean());
	}
}
