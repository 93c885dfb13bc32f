/*
 * Runs one Snap match on a transparent surface and draws it. The constructor loads images and
 * sounds and builds a SnapMatch with this view as its listener, plus an AI opponent or a
 * connection when the other player is a computer or a remote human. surfaceCreated sizes every
 * renderer from the view width and starts the match. The thread started in onAttachedToWindow runs
 * run(), which about every 50 ms advances the AI and the match, passes messages, and draws through
 * drawFrame, drawScene and then drawPlaying or drawResults. Touches and keys feed selections and
 * readiness into the match, while the listener callbacks play sounds, toggle the Continue button
 * and report the final scores; drawFrame and surfaceDestroyed share the view's lock.
 */
package com.melmerel.twins;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.melmerel.twins.ai.SnapAiPlayer;
import com.melmerel.twins.ai.Connection;
import com.melmerel.twins.ai.GameMode;
import com.melmerel.twins.ai.SnapMatch;
import com.melmerel.twins.ai.SnapMatch.Phase;
import com.melmerel.twins.ai.MatchListener;
import com.melmerel.twins.ai.Player;
import com.melmerel.twins.ai.Player.PlayerType;
import com.melmerel.twins.ai.Tile;

import java.text.DecimalFormat;

public class SnapGameView extends SurfaceView implements SurfaceHolder.Callback, View.OnKeyListener,
		View.OnTouchListener, MatchListener, Runnable {

	/**
	 * The quoted 's' is a literal suffix, so a snap time of 1234 ms, divided by 1000, prints as
	 * "1.2s".
	 */
	private final DecimalFormat timeFormat = new DecimalFormat("0.0's'");

	private MainActivity activity;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * run() keeps looping only while the running thread is the one stored here, so replacing or
	 * clearing this field is what stops a game thread.
	 */
	private volatile Thread gameThread;
	/**
	 * Written on the UI thread by the surface callbacks and read by the game thread, so it is
	 * volatile; while false, drawFrame locks no canvas.
	 */
	private volatile boolean surfaceReady = false;
	/**
	 * Set through setActivityRunning; while false the game thread keeps updating the match but
	 * draws nothing.
	 */
	private boolean activityRunning = true;

	private SurfaceHolder surfaceHolder;
	private Drawable titleDrawable;
	private Drawable gameTypeDrawable;
	private Drawable completeDrawable;
	private Drawable winnerDrawable;
	private Drawable drawnDrawable;
	private Drawable lostDrawable;
	private Drawable humanLocalDrawable;
	private Drawable humanRemoteDrawable;
	private Drawable androidDrawable;
	private Drawable markerCorrectDrawable;
	private Drawable markerWrongDrawable;
	private Drawable snapDrawable;
	private Drawable goldTrackDrawable;
	private Drawable blueTrackDrawable;
	private Drawable greenTrackDrawable;

	private SoundPool soundPool;
	private int matchSuccessSound;
	private int matchFailSound;
	private int itemSelectSound;
	private int clockSound;

	private GridItemRenderer cardBoard;
	private PlayerTile syncBanner;
	private PlayerTile resultBanner;
	private PlayerTile promptBanner;
	private ScoreBar roundCounter;
	private CustomButton continueButton;

	/**
	 * Only created when the non-local player is a computer; run() then pumps messages between it
	 * and the connection every tick.
	 */
	private SnapAiPlayer computerOpponent;
	private SnapMatch game;
	/**
	 * The tile the local player touched on the current press; it is cleared at the start of every
	 * touch event, and drawPlaying matches it by identity to draw the selection highlight.
	 */
	private Tile selectedCard;

	public SnapGameView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The view must be inflated inside MainActivity, because players, settings, the connection
		// and every result report come from it.
		activity = (MainActivity) context;
		Logger2.debug("SnapGameView", "Create SnapGameView");

		// Initialize surface view
		surfaceHolder = getHolder();
		// A transparent format drawn above the window lets the cleared parts of each frame show
		// the layout beneath the surface.
		surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
		surfaceHolder.addCallback(this);
		setZOrderOnTop(true);
		setFocusable(true);
		setFocusableInTouchMode(true);
		setOnTouchListener(this);
		setOnKeyListener(this);

		// Load resources
		titleDrawable = getResources().getDrawable(R.drawable.title_sm);
		gameTypeDrawable = getResources().getDrawable(R.drawable.gametype_snap);
		completeDrawable = getResources().getDrawable(R.drawable.complete);
		winnerDrawable = getResources().getDrawable(R.drawable.winner);
		drawnDrawable = getResources().getDrawable(R.drawable.drawn);
		lostDrawable = getResources().getDrawable(R.drawable.lost);
		humanLocalDrawable = getResources().getDrawable(R.drawable.player_human_local);
		humanRemoteDrawable = getResources().getDrawable(R.drawable.player_human_remote);
		androidDrawable = getResources().getDrawable(R.drawable.player_android);
		markerCorrectDrawable = getResources().getDrawable(R.drawable.marker_correct);
		markerWrongDrawable = getResources().getDrawable(R.drawable.marker_wrong);
		snapDrawable = getResources().getDrawable(R.drawable.snap);
		goldTrackDrawable = getResources().getDrawable(R.drawable.track_gold);
		blueTrackDrawable = getResources().getDrawable(R.drawable.track_blue);
		greenTrackDrawable = getResources().getDrawable(R.drawable.track_green);

		paint.setStyle(Paint.Style.FILL);

		// Load sounds
		soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		matchSuccessSound = soundPool.load(context, R.raw.match_success, 1);
		matchFailSound = soundPool.load(context, R.raw.match_fail, 1);
		itemSelectSound = soundPool.load(context, R.raw.item_select, 1);
		clockSound = soundPool.load(context, R.raw.clock, 1);

		// Create the game instance
		Player[] players = activity.getPlayers();
		Player localPlayer = Player.findHumanLocal(players);
		Player remotePlayer = Player.findNonLocal(players);

		// In a single-player game the connection stays null; computer and remote-human games both
		// get the activity's game controller, so the AI talks to the match through the same path a
		// remote player would.
		Connection connection = null;
		if (remotePlayer != null && remotePlayer.getType() == PlayerType.COMPUTER) {
			computerOpponent = new SnapAiPlayer(players, 5);
			connection = activity.getGameController();
		} else if (remotePlayer != null && remotePlayer.getType() == PlayerType.HUMAN_REMOTE) {
			connection = activity.getGameController();
		}

		// Passing this view registers it as the MatchListener, so phase, selection and result
		// callbacks arrive here.
		game = new SnapMatch(players, localPlayer, 5, connection, this);

	}

	// Scales coords to match resolution of resources
	private int scale(int coord) {
		// Layout numbers are written for a 320-pixel-wide screen. Multiplying before dividing
		// keeps precision: with a width of 480, scale(16) is 16*480/320 = 24. Before layout the
		// width is 0, so every result is 0.
		return coord * getWidth() / 320;
	}

	/**
	 * Draws the match while it is in progress; every element is chosen by the current phase, so a
	 * new phase needs a case in each block below.
	 */
	private void drawPlaying(Canvas canvas) {
		Player local = Player.findHumanLocal(game.getPlayers());
		Player remote = Player.findNonLocal(game.getPlayers());

		// Informational banner
		if (game.getPhase() == Phase.INIT) {
			syncBanner.draw(canvas, "Synchronizing...", gameTypeDrawable, null);

		} else if (game.getPhase() == Phase.PREPARE) {
			syncBanner.draw(canvas, "Get Ready!", gameTypeDrawable, null);

		} else if (game.getPhase() == Phase.PLAY) {
			promptBanner.draw(canvas, "Select " + game.getSignature() + " when you see a matching picture", local);

		} else if (game.getPhase() == Phase.AWAIT_COMMIT || game.getPhase() == Phase.AWAIT_READY) {
			promptBanner.draw(canvas, "Waiting for opponent...", remote);
		}

		// Round info
		if (game.getPlayers().length == 1 && (game.getPhase() == Phase.PREPARE || game.getPhase() == Phase.PLAY))
			roundCounter.drawBar(canvas, "Round " + (game.getRound() + 1) + "/" + game.getRoundCount(), 1);

		// Next target
		paint.setColor(Color.BLACK);
		paint.setTextSize(scale(16));
		int[] pos;

		// Rows are given in grid units, so these strips sit just below the card rows: gold at
		// rowCount+1, blue at rowCount+0.6 and, in two-player games, green at rowCount+0.2.
		pos = cardBoard.toScreenPosition(-1, game.getRowCount() + 1);
		goldTrackDrawable.setBounds(0, pos[1], getWidth(), pos[1] + cardBoard.getCellHeight());
		goldTrackDrawable.draw(canvas);

		// Grid validity and times
		if (game.getPhase() == Phase.PLAY || game.getPhase() == Phase.AWAIT_REVEAL || game.getPhase() == Phase.REVEAL || game.getPhase() == Phase.AWAIT_READY) {
			pos = cardBoard.toScreenPosition(-1, game.getRowCount() + 0.6f);
			blueTrackDrawable.setBounds(0, pos[1], getWidth(), pos[1] + cardBoard.getCellHeight() / 3);
			blueTrackDrawable.draw(canvas);

			if (game.getPlayers().length > 1) {
				pos = cardBoard.toScreenPosition(-1, game.getRowCount() + 0.2f);
				greenTrackDrawable.setBounds(0, pos[1], getWidth(), pos[1] + cardBoard.getCellHeight() / 3);
				greenTrackDrawable.draw(canvas);
			}

			// For each shown position this draws an outcome marker for every player: the local
			// player's at rowCount+0.9 and the other player's at rowCount+0.5.
			for (Player player : game.getPlayers()) {
				for (int i = 0; i < game.getShownCount(); ++i) {
					Tile tile = game.getPlayerItem(player, i);
					Tile localTile = game.getPlayerItem(local, i);
					// provide hint of snap in remote player area
					float y = (player == local ? game.getRowCount() + 0.9f : game.getRowCount() + 0.5f);
					pos = cardBoard.toScreenPosition(tile.getX() + 0.5f, y);

					// In REVEAL and AWAIT_READY every tile gets a final mark; a tick needs both a
					// snap time above zero and a positive score for that position, otherwise a
					// cross is drawn, followed by the score.
					if (game.getPhase() != Phase.PLAY && game.getPhase() != Phase.AWAIT_REVEAL) {
						Drawable icon;
						if (tile.getTimestamp() > 0 && game.getScore(player.getId(), i) > 0) {
							icon = markerCorrectDrawable;
							icon.setBounds(pos[0] - scale(15), pos[1] - scale(15), pos[0], pos[1]);
						} else {
							icon = markerWrongDrawable;
							icon.setBounds(pos[0] - scale(15), pos[1] - scale(15), pos[0], pos[1]);
						}

						icon.draw(canvas);

						canvas.drawText("+" + game.getScore(player.getId(), i), pos[0], pos[1], paint);
					} else if ((player == local && tile.getTimestamp() > 0) | (player == remote && tile.getTimestamp() > 0
							&& (localTile.getTimestamp() > 0 || localTile.getTimestamp() == -2))) {
						snapDrawable.setBounds(pos[0] - scale(30), pos[1] - scale(15), pos[0], pos[1]);
						snapDrawable.draw(canvas);

						canvas.drawText(timeFormat.format(tile.getTimestamp() / 1000f), pos[0], pos[1], paint);

					} else if (tile.getTimestamp() == -1) {
						markerWrongDrawable.setBounds(pos[0] - scale(15), pos[1] - scale(15), pos[0], pos[1]);
						markerWrongDrawable.draw(canvas);

						canvas.drawText("2.0s", pos[0], pos[1], paint);
					} else if (tile.getTimestamp() == -2) {
						markerWrongDrawable.setBounds(pos[0] - scale(15), pos[1] - scale(15), pos[0], pos[1]);
						markerWrongDrawable.draw(canvas);
					}

				}
			}
		}

		// Card grids
		if (game.getPhase() == Phase.PREPARE || game.getPhase() == Phase.SHOW) {
			for (int i = 0; i < game.getShownCount(); ++i) {
				Tile tile = game.getShownItem(i);
				cardBoard.draw(canvas, tile);
			}
		} else if (game.getPhase() == Phase.PLAY || game.getPhase() == Phase.AWAIT_REVEAL || game.getPhase() == Phase.REVEAL || game.getPhase() == Phase.AWAIT_READY) {
			for (int i = 0; i < game.getShownCount(); ++i) {
				Tile tile = game.getPlayerItem(local, i);
				cardBoard.draw(canvas, tile);
			}
			// Selected items
			for (int i = 0; i < game.getShownCount(); ++i) {
				Tile tile = game.getPlayerItem(local, i);
				boolean selected = tile == selectedCard;
				cardBoard.drawHighlight(canvas, tile, 0, selected);
			}
		}

		// Revealed tiles
		if (game.getPhase() == Phase.SHOW || game.getPhase() == Phase.PLAY || game.getPhase() == Phase.AWAIT_REVEAL || game.getPhase() == Phase.REVEAL
				|| game.getPhase() == Phase.AWAIT_READY) {
			for (int i = 0; i < game.getPlayCount(); ++i) {
				Tile tile = game.getPlayItem(i);
				cardBoard.draw(canvas, tile);
			}
		}

	}

	/**
	 * Draws the final screen: a banner, an optional result icon, and one row of per-round scores
	 * for each round.
	 */
	private void drawResults(Canvas canvas) {
		Player local = Player.findHumanLocal(game.getPlayers());
		Player remote = Player.findNonLocal(game.getPlayers());

		Drawable resultIcon = null;
		if (game.getPlayers().length == 1) {
			resultBanner.draw(canvas, "Game Complete!", gameTypeDrawable, null);
			resultIcon = completeDrawable;

		} else {
			int localScore = game.getTotalScore(local.getId());
			int remoteScore = game.getTotalScore(remote.getId());

			// When both totals are negative the match is shown as void, and no result icon is
			// drawn.
			if (localScore < 0 && remoteScore < 0) {
				resultBanner.draw(canvas, "VOID - detected network problem!", gameTypeDrawable, null);
			} else if (localScore > remoteScore) {
				resultBanner.draw(canvas, "You have won!", gameTypeDrawable, local);
				resultIcon = winnerDrawable;
			} else if (localScore == remoteScore) {
				resultBanner.draw(canvas, "The match was a tie!", gameTypeDrawable, null);
				resultIcon = drawnDrawable;
			} else {
				resultBanner.draw(canvas, "Unlucky, you were beaten!", gameTypeDrawable, remote);
				resultIcon = lostDrawable;
			}
		}

		// With a width of 320 the icon spans y 80 to 130, and the first round row is drawn at y
		// 150, with each later row 20 lower.
		int y = scale(80);
		if (resultIcon != null) {
			resultIcon.setBounds(getWidth() / 10, y, getWidth() * 9 / 10, y + scale(50));
			resultIcon.draw(canvas);
		}
		y += scale(50);

		paint.setColor(Color.BLACK);
		int centerX = getWidth() / 2;

		for (int round = 0; round < game.getRoundCount(); round++) {
			y += scale(20);
			String roundText = "Round " + (round + 1);
			canvas.drawText(roundText, centerX - paint.measureText(roundText) / 2, y, paint);

			for (int player = 0; player < game.getPlayers().length; ++player) {
				// The loop index is used as the player id, both here and in getRoundScore, so ids
				// must run from 0 to length-1. The local player's column is centred at 1/5 of the
				// width and the other player's at 4/5.
				int x = Player.findById(game.getPlayers(), player).getType() == PlayerType.HUMAN_LOCAL ? getWidth() : getWidth() * 4;
				// With a width of 320 the local column is centred at x 64 and the other at x 256.
				x = x / 5;
				String scoreText;
				// A round score of zero or less is shown as "---".
				if (game.getRoundScore(player, round) > 0) {
					scoreText = "+" + game.getRoundScore(player, round);
				} else {
					scoreText = "---";
				}
				canvas.drawText(scoreText, x - paint.measureText(scoreText) / 2, y, paint);
			}
		}
	}

	/**
	 * Called from the game thread, from onTouch and from surfaceCreated; being synchronized keeps
	 * a frame from overlapping another frame or the surface teardown.
	 */
	private synchronized void drawFrame() {
		Canvas canvas = surfaceReady ? surfaceHolder.lockCanvas(null) : null;

		// No canvas is locked once surfaceDestroyed has cleared surfaceReady, and lockCanvas
		// returns null when the surface is not available. The frame is then skipped, and unlock
		// is only called on a canvas that was locked.
		if (canvas != null) {
			drawScene(canvas);
			surfaceHolder.unlockCanvasAndPost(canvas);
		}
	}

	/**
	 * An unfinished remote game is quit with a QUIT message instead of being ended directly.
	 */
	public void quitGame() {
		Player localPlayer = Player.findHumanLocal(game.getPlayers());
		Player remotePlayer = Player.findHumanRemote(game.getPlayers());

		// If interrupting a remote game, quit it
		if (!game.isOver() && remotePlayer != null) {
			game.quitPlayer(localPlayer, true);

		} else {
			activity.showIntroWithInterstitial();
		}
	}

	public void drawScene(Canvas canvas) {
		// Nothing is drawn until surfaceCreated has built the renderers.
		if (game == null || cardBoard == null)
			return;

		// CLEAR mode wipes the previous frame to full transparency; a plain transparent fill in
		// the default mode would leave the old pixels in place.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		Player localPlayer = Player.findHumanLocal(game.getPlayers());
		Player remotePlayer = Player.findNonLocal(game.getPlayers());

		// Header
		titleDrawable.draw(canvas);

		// Player avatars and scores
		paint.setColor(Color.BLACK);
		paint.setTextSize(scale(16));
		canvas.drawText(localPlayer.getName(), scale(15), scale(30), paint);

		paint.setTextSize(scale(20));
		canvas.drawText(game.getScoreText(localPlayer.getId()), scale(40), scale(55), paint);

		humanLocalDrawable.draw(canvas);

		if (game.getPlayers().length > 1) {
			paint.setTextSize(scale(16));
			// The remote name is right-aligned, so its x is the width minus the margin minus the
			// measured text width.
			int x = getWidth() - scale(15) - (int) paint.measureText(remotePlayer.getName());
			canvas.drawText(remotePlayer.getName(), x, scale(30), paint);

			paint.setTextSize(scale(20));
			String score = game.getScoreText(remotePlayer.getId());
			canvas.drawText(score, getWidth() - scale(40) - (int) paint.measureText(score), scale(55), paint);

			Drawable icon;
			if (remotePlayer.getType() == PlayerType.COMPUTER) {
				icon = androidDrawable;
				icon.draw(canvas);

			} else if (remotePlayer.getType() == PlayerType.HUMAN_REMOTE) {
				icon = humanRemoteDrawable;
				icon.draw(canvas);
			}
		}

		continueButton.draw(canvas);

		// Round result, or game progress
		paint.setTextSize(scale(16));

		if (game.isOver()) {
			drawResults(canvas);
		} else {
			drawPlaying(canvas);
		}
	}

	@Override
	public void onItemSelected(Player player, Tile tile) {
		if (activity.getSoundSettings().isSoundEnabled() && player.getType() == PlayerType.HUMAN_LOCAL) {
			soundPool.play(itemSelectSound, 0.5f, 0.5f, 0, 0, 1);
		}
	}

	@Override
	public void onPlayerPassed(Player player) {
		if (activity.getSoundSettings().isSoundEnabled()) {
			soundPool.play(clockSound, 0.5f, 0.5f, 0, 0, 1);
		}
	}

	@Override
	public void onPhaseChanged(Phase phase) {
		// The Continue button is released on every phase change and can be used only in REVEAL.
		Logger2.info("SnapGameView", "UI Phase " + game.getPhase());
		continueButton.setPressed(false);
		continueButton.setEnabled(phase == Phase.REVEAL);
	}

	/**
	 * Called from run() when nothing has arrived from the remote player for more than 20 seconds.
	 */
	public void onConnectionTimeout() {
		Player localPlayer = Player.findHumanLocal(game.getPlayers());
		Player remotePlayer = Player.findHumanRemote(game.getPlayers());

		// When offline, the local player quits without a message. When online, the remote player
		// is quit with a QUIT message.
		if (!activity.isNetworkConnected()) {
			game.quitPlayer(localPlayer, false);
		} else {
			game.quitPlayer(remotePlayer, true);
		}
	}

	@Override
	public void onOpponentWon() {
		if (activity.getSoundSettings().isSoundEnabled()) {
			soundPool.play(matchFailSound, 0.5f, 0.5f, 0, 0, 1);
		}
	}

	@Override
	public void onLocalWon() {
		if (activity.getSoundSettings().isSoundEnabled()) {
			soundPool.play(matchSuccessSound, 0.5f, 0.5f, 0, 0, 1);
		}
	}

	/**
	 * The Continue button is enabled so the player can leave. Results go to the high-score list
	 * for a solo game, or to the computer or multiplayer result reports, with skills and ratings
	 * for the latter.
	 */
	@Override
	public void onGameOver() {
		continueButton.setPressed(false);
		continueButton.setEnabled(true);

		Player local = Player.findHumanLocal(game.getPlayers());
		Player remote = Player.findNonLocal(game.getPlayers());

		if (game.getPlayers().length == 1) {
			int score = game.getTotalScore(local.getId());
			activity.sendScoreMessage(score, 0, null, HiScoreHandler.SNAP);

		} else if (remote.getType() == PlayerType.COMPUTER) {
			int score1 = game.getTotalScore(local.getId());
			int score2 = game.getTotalScore(remote.getId());

			activity.sendComputerResult(GameMode.SNAP, score1, score2, remote.getSkill());

		} else if (remote.getType() == PlayerType.HUMAN_REMOTE) {
			int score1 = game.getTotalScore(local.getId());
			int score2 = game.getTotalScore(remote.getId());

			activity.sendMultiplayerResult(score1, score2, local.getSkill(), remote.getSkill(), local.getRating(), remote.getRating(), remote.getUserId());
		}
	}

	@Override
	public void onAttachedToWindow() {
		Logger2.info("SnapGameView", "SnapGameView onAttachedToWindow");
		super.onAttachedToWindow();
		gameThread = new Thread(this);
		gameThread.start();
	}

	@Override
	public void onDetachedFromWindow() {
		Player localPlayer = Player.findHumanLocal(game.getPlayers());
		Player remotePlayer = Player.findHumanRemote(game.getPlayers());

		// Stop game if abruptly interrupted
		if (!game.isOver() && remotePlayer != null) {
			game.quitPlayer(localPlayer, true);
		}

		// Close connection if abruptly interrupted
		if (remotePlayer != null) {
			activity.disconnectMultiplayer();
		}

		if (gameThread != null) {
			// Clearing the field makes run() exit after its current sleep, at the identity check.
			gameThread = null;
		}

		// A view is not attached again once detached, so its sounds go with it.
		soundPool.release();

		Logger2.info("SnapGameView", "SnapGameView onDetachedFromWindow");
		super.onDetachedFromWindow();
	}

	/**
	 * DPAD_CENTER leaves the finished game, or marks the local player ready during REVEAL; every
	 * other key is passed on.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent msg) {

		if (game.isOver()) {
			// Intercept keypress to end the match
			if (msg.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
				activity.showIntroWithInterstitial();
				return true;
			}

		} else {
			// Intercept keypress to reveal enemy card
			if (game.getPhase() == Phase.REVEAL) {
				if (msg.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
					Player local = Player.findHumanLocal(game.getPlayers());
					game.setReady(local, true);
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		Player local = Player.findHumanLocal(game.getPlayers());

		int x = (int) event.getX();
		int y = (int) event.getY();

		selectedCard = null;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (game.isOver()) {
				// A press only toggles the highlight. The action runs on release, and only if the
				// finger is still inside the button. The game thread has ended, so the highlight is
				// drawn here.
				if (continueButton.isPressed() != continueButton.hitTest(x, y)) {
					continueButton.setPressed(continueButton.hitTest(x, y));
					drawFrame();
					return true;
				}

			} else {
				if (game.getPhase() == Phase.PLAY) {
					for (int i = 0; i < game.getShownCount(); ++i) {
						Tile tile = game.getPlayerItem(local, i);

						if (cardBoard.hitTest(x, y, tile)) {
							if (game.canSelect(local, tile)) {
								selectedCard = tile;
								game.selectItem(local, tile);
								return true;
							}
						}
					}
				} else if (game.getPhase() == Phase.REVEAL) {
					if (continueButton.isPressed() != continueButton.hitTest(x, y)) {
						continueButton.setPressed(continueButton.hitTest(x, y));
						return true;
					}
				}
			}

		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (game.isOver()) {
				if (continueButton.isPressed() && continueButton.hitTest(x, y)) {
					activity.showIntroWithInterstitial();
					return true;
				}

			} else {
				if (game.getPhase() == Phase.PLAY) {
					// Returning false lets the release in PLAY fall through unhandled; the
					// selection was already sent on press.
					return false;

				} else if (game.getPhase() == Phase.REVEAL) {
					// Releasing inside a pressed button marks the local player ready and releases
					// the button.
					if (continueButton.isPressed() && continueButton.hitTest(x, y)) {
						game.setReady(local, true);
						continueButton.setPressed(false);
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public void run() {
		final int tickTime = 50;
		long current = System.currentTimeMillis(), last = current;
		long sleep = 0;
		int frames = 0;

		while (true) {
			// The delay counts from the previous tick's start: if a tick's work took 12 ms the
			// thread sleeps 38 ms, and if it took 60 ms it does not sleep.
			long delay = tickTime - (System.currentTimeMillis() - current);

			if (delay > 0) {
				try {
					Thread.sleep(delay);
					sleep += delay;

				} catch (InterruptedException e) {
					Logger2.info("SnapGameView", "Exit thread : interrupted");
					break;
				}
			}

			current = System.currentTimeMillis();

			++frames;
			final int numFrames = 128;
			// Every 128 ticks the average tick length and sleep time are logged, and the counters
			// are reset.
			if (frames >= numFrames) {
				Logger2.info("SnapGameView", "Thread step_time=" + (int) (current - last) / frames + " sleep_time=" + (int) (sleep / frames));
				last = current;
				frames = 0;
				sleep = 0;
			}

			// The identity check comes before any update, so a replaced or detached thread never
			// touches the match again.
			if (Thread.currentThread() != gameThread) {
				Logger2.info("SnapGameView", "Exit thread : destroyed");
				break;
			}

			if (computerOpponent != null)
				computerOpponent.update();

			// The final result frame is drawn once, and then the thread ends, so there are no
			// game or AI updates after the match is over; only a new surface or the Continue
			// button draws again.
			if (game.isOver()) {
				drawFrame();
				break;
			}

			// The match is only updated once it has a phase.
			if (game.getPhase() != null)
				game.update();

			Player localPlayer = Player.findHumanLocal(game.getPlayers());
			Player computerPlayer = Player.findComputer(game.getPlayers());
			Player remotePlayer = Player.findHumanRemote(game.getPlayers());

			// Allow remote player to forfeit the match
			if (remotePlayer != null && activity.getGameController().incomingElapsed() > 20000) {
				onConnectionTimeout();
			}

			Connection connection = activity.getGameController();
			if (remotePlayer != null) {
				// If a message cannot be sent, the local player is quit without a quit message.
				if (!activity.trySendGameMessage()) {
					game.quitPlayer(localPlayer, false);
				}
			} else if (computerPlayer != null) {
				// The AI's message is queued as incoming on the connection, and the match's
				// outgoing message is handed to the AI, so each side reads the other's messages on
				// the next tick.
				String aiMessage = computerOpponent.pollMessage();

				if (aiMessage != null)
					connection.enqueueIncoming(aiMessage);

				String gameMessage = connection.pollOutgoing();
				if (gameMessage != null) {
					computerOpponent.receiveMessage(gameMessage);
				}
			}

			// While the activity is paused or the surface is gone, the match still advances but
			// nothing is drawn.
			if (surfaceReady && activityRunning) {
				drawFrame();
			}
		}
	}

	public void setActivityRunning(boolean activityRunning) {
		this.activityRunning = activityRunning;
		// The match is told to wait exactly while the activity is not running.
		game.setWaiting(!activityRunning);
	}

	@Override
	public void surfaceChanged(SurfaceHolder sh, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Logger2.info("SnapGameView", "surfaceCreated " + getWidth() + "x" + getHeight());

		// Determine grid size
		int gridSize = getWidth() / 5 * 15 / 16;
		int cardSize = gridSize * 3 / 4;

		// Create card board renderer
		int x = (getWidth() - gridSize * 5) / 2;
		int y = scale(80);
		cardBoard = new GridItemRenderer(getContext(), x, y, gridSize, gridSize, "pic", 25, cardSize);

		// Create banner
		y += gridSize * 5;
		// With a width of 320 this banner runs from y 380 to 410, directly under the five grid
		// rows.
		promptBanner = new PlayerTile(new Rect(x, y, getWidth() - x, y + gridSize / 2), gridSize / 5);

		// Result banner
		y = scale(80) + gridSize * 4;
		resultBanner = new PlayerTile(new Rect(x, y, getWidth() - x, y + gridSize / 2), gridSize / 4);

		// Wait banner
		y = scale(80) + gridSize * 4 / 3;
		// The wait banner is inset twice the side margin; with a width of 320 it spans x 20 to 300
		// and y 160 to 220.
		syncBanner = new PlayerTile(new Rect(x * 2, y, getWidth() - x * 2, y + gridSize), gridSize / 4);

		// Next round button
		y = scale(80) + gridSize * 5;
		// The button shares the prompt banner's top edge; with a width of 320 it spans y 380 to
		// 420.
		continueButton = new CustomButton(getResources(), new Rect(x * 2, y, getWidth() - x * 2, y + gridSize * 2 / 3),
				"Continue...");

		// Round counter
		x = getWidth() - scale(70) - scale(15);
		y = scale(40);
		roundCounter = new ScoreBar(new Rect(x, y, x + scale(70), y + scale(15)));

		// Resize title and player avatars
		x = (getWidth() - scale(100)) / 2;
		y = scale(10);
		titleDrawable.setBounds(x, y, x + scale(100), y + scale(50));

		humanLocalDrawable.setBounds(scale(15), scale(35), scale(35), scale(55));
		androidDrawable.setBounds(getWidth() - scale(35), scale(35), getWidth() - scale(15), scale(55));
		humanRemoteDrawable.setBounds(getWidth() - scale(35), scale(35), getWidth() - scale(15), scale(55));

		// Start syncing with remote player
		surfaceReady = true;
		game.start();

		// The game thread has ended after the result frame, so a surface made after the match is
		// drawn here.
		if (game.isOver())
			drawFrame();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Logger2.info("SnapGameView", "SnapGameView surfaceDestroyed");
		// The lock that drawFrame holds lets a frame being drawn end before the cards are recycled.
		synchronized (this) {
			if (cardBoard != null)
				cardBoard.recycle();
			surfaceReady = false;
		}
	}
}
