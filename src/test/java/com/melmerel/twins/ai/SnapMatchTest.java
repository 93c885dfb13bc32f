package com.melmerel.twins.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The Snap rules of the single-player time trial. SnapMatch times its phases and snaps with
 * System.currentTimeMillis; instrumenting the package puts that on Robolectric's clock, which the
 * test moves on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.melmerel.twins.ai")
public class SnapMatchTest {

	private final StringBuilder events = new StringBuilder();
	private Player player;
	private SnapMatch game;

	@Before
	public void setUp() {
		player = new Player(0, "me", Player.PlayerType.HUMAN_LOCAL, 0, 1500, 1L);
		game = new SnapMatch(new Player[] { player }, player, 5, null, new MatchListener() {
			public void onPlayerPassed(Player p) {
			}
			public void onItemSelected(Player p, Tile item) {
			}
			public void onPhaseChanged(SnapMatch.Phase phase) {
			}
			public void onOpponentWon() {
			}
			public void onLocalWon() {
				events.append("won ");
			}
			public void onGameOver() {
				events.append("over ");
			}
		});
		game.start();
	}

	@Test
	public void snapTimeScoresInBands() {
		toPlay();
		assertEquals(1, game.getShownCount());
		// under 1.25 s: (2500 - t) / 25
		snap(untilShowing(game.getPlayerItem(player, 0)), 500);
		toReveal();
		assertEquals(80, game.getRoundScore(0, 0));

		nextRound();
		toPlay();
		assertEquals(2, game.getShownCount());
		Tile early = game.getPlayerItem(player, 0);
		Tile wrong = game.getPlayerItem(player, 1);
		// a snap while its picture is not showing costs 2.5 s on that picture
		game.selectItem(player, wrong);
		update(() -> wrong.getTimestamp() == -1);
		update(() -> wrong.getTimestamp() == 0 && wrong.getState() == 0);
		for (int i = 0; i < 2; i++)
			snap(untilShowing(early, wrong), 2000);
		toReveal();
		// from 1.25 s: (5000 - t) / 75, at least 10
		assertEquals((5000 - 2000) / 75, game.getScore(0, 0));
		assertEquals(10, game.getScore(0, 1));
		assertEquals(40 + 10, game.getRoundScore(0, 1));
		assertEquals(80 + 50, game.getTotalScore(0));
		assertEquals("won won won ", events.toString());
	}

	@Test
	public void fiveRoundsEndTheGameAndAMissedPictureScoresNothing() {
		int[] shows = { 1, 2, 2, 3, 3 };
		int[] plays = { 10, 10, 15, 15, 15 };
		for (int round = 0; round < 5; round++) {
			toPlay();
			assertEquals(round, game.getRound());
			assertEquals(shows[round], game.getShownCount());
			assertEquals(plays[round], game.getPlayCount());
			// every picture is left to show for its 2.5 s and go
			for (int i = 0; i < 3000 && game.getPhase() == SnapMatch.Phase.PLAY; i++) {
				for (int k = 0; k < game.getPlayCount(); k++)
					if (game.getPlayItem(k).getState() == 3)
						ShadowSystemClock.advanceBy(Duration.ofMillis(2600));
				game.update();
			}
			for (int j = 0; j < shows[round]; j++)
				assertEquals(-2, game.getPlayerItem(player, j).getTimestamp());
			toReveal();
			assertEquals(0, game.getRoundScore(0, round));
			assertFalse(game.isOver());
			nextRound();
		}
		assertTrue(game.isOver());
		assertEquals(5, game.getRoundCount());
		assertEquals(0, game.getTotalScore(0));
		assertEquals("over ", events.toString());
	}

	/** From INIT (or the end of the last round) through the shown pictures to the play phase. */
	private void toPlay() {
		ShadowSystemClock.advanceBy(Duration.ofMillis(300));
		update(() -> game.getPhase() == SnapMatch.Phase.PREPARE);
		ShadowSystemClock.advanceBy(Duration.ofMillis(2600));
		update(() -> game.getPhase() == SnapMatch.Phase.SHOW);
		update(() -> game.getShownItem(0).getState() == 3);
		ShadowSystemClock.advanceBy(Duration.ofMillis(3100));
		update(() -> game.getPhase() == SnapMatch.Phase.PLAY);
	}

	/**
	 * Updates until the picture of one of the given tiles shows, and returns that tile; every other
	 * picture is let go once open.
	 */
	private Tile untilShowing(Tile... mine) {
		for (int i = 0; i < 3000; i++) {
			for (int k = 0; k < game.getPlayCount(); k++) {
				Tile shown = game.getPlayItem(k);
				if (shown.getState() != 2 && shown.getState() != 3)
					continue;
				for (Tile tile : mine)
					if (tile.matches(shown) && tile.getTimestamp() == 0)
						return tile;
				if (shown.getState() == 3)
					ShadowSystemClock.advanceBy(Duration.ofMillis(2600));
			}
			game.update();
		}
		fail("picture never shown");
		return null;
	}

	/** Snaps the tile ms after its picture showed, and lets the snap finish. */
	private void snap(Tile tile, long ms) {
		ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
		assertTrue(game.canSelect(player, tile));
		game.selectItem(player, tile);
		update(() -> tile.getState() == 4);
	}

	private void toReveal() {
		update(() -> game.getPhase() == SnapMatch.Phase.AWAIT_REVEAL);
		ShadowSystemClock.advanceBy(Duration.ofMillis(1300));
		update(() -> game.getPhase() == SnapMatch.Phase.REVEAL);
	}

	private void nextRound() {
		game.setReady(player, false);
		update(() -> game.getPhase() == SnapMatch.Phase.INIT || game.isOver());
	}

	private void update(BooleanSupplier cond) {
		for (int i = 0; i < 1000 && !cond.getAsBoolean(); i++)
			game.update();
		assertTrue(cond.getAsBoolean());
	}
}
