/*
 * Draws and drives one sequence-memory match on a transparent SurfaceView placed above the rest of
 * the window. A Match holds the game state; this view renders it and turns touches and the D-pad
 * center key into Match calls. As the Match's SequenceListener, it also plays sounds, toggles the
 * Continue button and reports final scores to MainActivity. A game thread started in
 * onAttachedToWindow ticks the match about every 50 ms, exchanges messages with a ComputerPlayer
 * or asks the activity to send network messages, and draws a frame. Layout objects are built in
 * surfaceCreated, so render draws nothing before the first surface, and drawFrame and
 * surfaceDestroyed share the view's lock.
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

import com.melmerel.twins.ai.ComputerPlayer;
import com.melmerel.twins.ai.Connection;
import com.melmerel.twins.ai.SequenceListener;
import com.melmerel.twins.ai.GameMode;
import com.melmerel.twins.ai.Match;
import com.melmerel.twins.ai.Match.Phase;
import com.melmerel.twins.ai.Player;
import com.melmerel.twins.ai.Player.PlayerType;
import com.melmerel.twins.ai.Tile;

import java.text.DecimalFormat;

/**
 * The constructor registers this object as surface callback, key listener and touch listener, and
 * hands it to the Match as listener, so all of these callbacks land on this one instance.
 */
public class SequenceGameView extends SurfaceView implements SurfaceHolder.Callback, View.OnKeyListener, View.OnTouchListener, SequenceListener, Runnable {
	/**
	 * Cast from the Context in the constructor, so the view must be inflated by a MainActivity;
	 * any other context throws ClassCastException.
	 */
	private MainActivity activity;
	private SurfaceHolder holder;
	/**
	 * Set in onAttachedToWindow and cleared in onDetachedFromWindow. The game loop runs only while
	 * this still equals the current thread, so clearing it ends the loop on its next pass. It is
	 * volatile so the game thread sees the change.
	 */
	private volatile Thread thread;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * True from surfaceCreated until surfaceDestroyed, and read by the game thread before each
	 * draw, hence volatile.
	 */
	private volatile boolean surfaceReady = false;
	/**
	 * While false, the loop still ticks and exchanges messages but draws no frame.
	 */
	private boolean activityRunning = true;
	
	private Drawable titleDrawable;
	private Drawable gameTypeDrawable;
	private Drawable completeDrawable;
	private Drawable winnerDrawable;
	private Drawable drawnDrawable;
	private Drawable lostDrawable;
	private Drawable clockDrawable;

	private Drawable localPlayerDrawable;
	private Drawable remotePlayerDrawable;
	private Drawable androidPlayerDrawable;
	/**
	 * Loaded again from the same resources as the header icons so they are separate Drawable
	 * objects. Their bounds move each frame onto the track rows without moving the header icons,
	 * whose bounds are set once in surfaceCreated.
	 */
	private Drawable localPlayerTrackDrawable;
	private Drawable remotePlayerTrackDrawable;
	private Drawable androidPlayerTrackDrawable;
	private Drawable correctMarkerDrawable;
	private Drawable wrongMarkerDrawable;
	private Drawable goldTrackDrawable;
	private Drawable blueTrackDrawable;
	private Drawable greenTrackDrawable;
	
	/**
	 * The tile accepted on the last ACTION_DOWN. It is cleared at the start of every touch event,
	 * so its highlight lasts only until the next touch.
	 */
	private Tile selectedToken;

	private SoundPool soundPool;
	/**
	 * Ids returned by SoundPool.load in the constructor and passed to play by the listener
	 * callbacks.
	 */
	private int successSoundId, failSoundId, selectSoundId, clockSoundId;

	private int maxIcons;
	/**
	 * Grid geometry and icon drawing, built in surfaceCreated. Render returns early while it is
	 * null, and its icons are recycled in surfaceDestroyed.
	 */
	private GridItemRenderer layout;
	
	private PlayerTile readyBox;
	private PlayerTile playBox;
	private PlayerTile resultBox;
	private ScoreBar roundIndicator;
	private CustomButton continueButton;
	
	private ComputerPlayer computerPlayer;
	private Match match;
	/**
	 * One decimal plus a literal s, so 4200 ms passed as 4.2 prints 4.2s.
	 */
	private final DecimalFormat timeFormat = new DecimalFormat("0.0's'");
	
	public SequenceGameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		activity = (MainActivity)context;
		Logger2.debug("SequenceGameView", "Create SequenceGameView");
		holder = getHolder();
		// A transparent format with Z order on top puts this surface above the window, so render
		// must clear every frame with CLEAR rather than paint a background.
		holder.setFormat(PixelFormat.TRANSPARENT);
		holder.addCallback(this);
		setZOrderOnTop(true);
		// Focusable, including in touch mode, so onKey receives D-pad events.
		setFocusable(true);
		setFocusableInTouchMode(true);
		setOnTouchListener(this);
		setOnKeyListener(this);

		this.titleDrawable = getResources().getDrawable(R.drawable.title_sm);
		this.gameTypeDrawable = getResources().getDrawable(R.drawable.gametype_sequence);
		this.completeDrawable = getResources().getDrawable(R.drawable.complete);
		this.winnerDrawable = getResources().getDrawable(R.drawable.winner);
		this.drawnDrawable = getResources().getDrawable(R.drawable.drawn);
		this.lostDrawable = getResources().getDrawable(R.drawable.lost);
		this.clockDrawable = getResources().getDrawable(R.drawable.clock);

		this.localPlayerDrawable = getResources().getDrawable(R.drawable.player_human_local);
		this.remotePlayerDrawable = getResources().getDrawable(R.drawable.player_human_remote);
		this.androidPlayerDrawable = getResources().getDrawable(R.drawable.player_android);
		this.localPlayerTrackDrawable = getResources().getDrawable(R.drawable.player_human_local);
		this.remotePlayerTrackDrawable = getResources().getDrawable(R.drawable.player_human_remote);
		this.androidPlayerTrackDrawable = getResources().getDrawable(R.drawable.player_android);
		this.correctMarkerDrawable = getResources().getDrawable(R.drawable.marker_correct);
		this.wrongMarkerDrawable = getResources().getDrawable(R.drawable.marker_wrong);
		this.goldTrackDrawable = getResources().getDrawable(R.drawable.track_gold);
		this.blueTrackDrawable = getResources().getDrawable(R.drawable.track_blue);
		this.greenTrackDrawable = getResources().getDrawable(R.drawable.track_green);

		paint.setStyle(Paint.Style.FILL);

		// At most five sounds play at once, on the music stream.
		this.soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		this.successSoundId = soundPool.load(context, R.raw.match_success, 1);
		this.failSoundId = soundPool.load(context, R.raw.match_fail, 1);
		this.selectSoundId = soundPool.load(context, R.raw.item_select, 1);
		this.clockSoundId = soundPool.load(context, R.raw.clock, 1);

		Player[] players = activity.getPlayers();
		// findNonLocal gives the other player if there is one. In a solo game remotePlayer is null
		// and the Match gets no Connection.
		Player localPlayer = Player.findHumanLocal(players);
		Player remotePlayer = Player.findNonLocal(players);
		Connection connection = null;
		
		maxIcons = maxIconsForVersion();
		Logger2.info("SequenceGameView", "MinAppVersion "+activity.getGameInfo()+" maxIcons="+maxIcons);
		
		// A computer opponent also gets the activity's game controller as its Connection. The game
		// loop carries messages between that Connection and the ComputerPlayer, so the Match
		// handles both kinds of opponent the same way.
		if(remotePlayer!=null && remotePlayer.getType()==Player.PlayerType.COMPUTER) {
			this.computerPlayer = new ComputerPlayer(players);
			connection = activity.getGameController();
		} else if(remotePlayer!=null && remotePlayer.getType()==Player.PlayerType.HUMAN_REMOTE) {
			connection = activity.getGameController();
		}
		this.match = new Match(players, localPlayer, connection, this);
	}
	
	// Scale from a reference width of 320
	private int scale(int value) {
		// Multiplies before dividing so integer math keeps precision: on a 640 px view scale(16)
		// is 16*640/320 = 32, and on a 480 px view it is 24.
		return (value*getWidth())/320;
	}
	
	/**
	 * Draws the in-game screen: a phase message box, the countdown, per-row times or results, the
	 * track rows and all tiles. Tracks come before tiles so the tiles are drawn over them.
	 */
	private void drawPlaying(Canvas canvas) {
		Player localPlayer = Player.findHumanLocal(match.getPlayers());
		Player opponent = Player.findNonLocal(match.getPlayers());
		// Negative values act as codes below: -1 shows the wrong-order message and -2 the
		// out-of-time message. A positive value is a play time in ms.
		long lastMoveTime = match.getLastMoveTime(localPlayer.getId());

		// While the match is in INIT, only the synchronizing box is drawn.
		if(match.getPhase()==Phase.INIT) {
			readyBox.draw(canvas, "Synchronizing...", gameTypeDrawable, null);
			return;
		}
		if(match.getPhase()==Phase.PREPARE) {
			readyBox.draw(canvas, "Get Ready!\nWatch the sequence", gameTypeDrawable, null);
		} else if(match.getPhase()==Phase.PLAY) {
			playBox.draw(canvas, "Select icons in correct sequence", localPlayer);
		} else if(match.getPhase()==Phase.AWAIT_COMMIT) {
			playBox.draw(canvas, "Await opponent..", opponent);
		} else if(match.getPhase()==Phase.REVEAL && lastMoveTime==-1) {
			resultBox.draw(canvas, "Order was wrong!", null);
		} else if(match.getPhase()==Phase.REVEAL && lastMoveTime==-2) {
			resultBox.draw(canvas, "Out of time!", null);
		} else if(match.getPhase()==Phase.REVEAL && lastMoveTime>0) {
			// A solo game always shows Perfect. With an opponent, a round score above 1 shows
			// Perfect and anything else Good.
			if(match.getPlayers().length==1 || match.getRoundScore(localPlayer.getId(), match.getRound())>1) {
				resultBox.draw(canvas, "Perfect!", null);
			} else {
				resultBox.draw(canvas, "Good!", null);
			}
		}

		final float countdown;
		// During PLAY the bar falls from 1 over a 12.5 s budget: after 5000 ms, remaining is 7500
		// and countdown 0.6. Past the budget it drops below 0.
		if(match.getPhase()==Phase.PLAY) {
	        long elapsed = System.currentTimeMillis() - match.getPhaseStartTime();
			long remaining = 12500L - elapsed;
			countdown = remaining / 12500.0f;
		} else if(match.getPhase()==Phase.AWAIT_COMMIT || match.getPhase()==Phase.AWAIT_REVEAL || match.getPhase()==Phase.REVEAL) {
			long remaining = 12500L - lastMoveTime;
			countdown = remaining / 12500.0f;
		} else {
			countdown = 1.0f;
		}

		// The round bar appears only in a solo game.
		if(match.getPlayers().length==1) {
			roundIndicator.drawBar(canvas, "Round "+(match.getRound()+1)+"/"+match.getRoundCount(), countdown);
		}
		// The clock shows only in the last fifth of the budget, the final 2.5 s, and only while
		// the local player still has slots to fill.
		if(match.getPhase()==Phase.PLAY && match.countPlaced(localPlayer.getId())<match.getShowCount() && countdown<0.2f) {
			int count = (int)(countdown * 100.0f);
			// Hidden whenever the percentage is a multiple of 3: countdown 0.15 gives 15 and hides
			// the clock, while 0.14 gives 14 and shows it, so it flickers as time runs out.
			if(count%3!=0) {
				clockDrawable.setBounds(scale(80), scale(30), scale(100), scale(50));
				clockDrawable.draw(canvas);
			}
		}

		paint.setColor(Color.BLACK);
		paint.setTextSize(scale(16));

		// While waiting, the local row (1) shows the local time at once. The opponent's row (2)
		// gets its time only from AWAIT_REVEAL onward.
		if(match.getPhase()==Match.Phase.AWAIT_COMMIT || match.getPhase()==Match.Phase.AWAIT_REVEAL) {
			for(Player player : match.getPlayers()) {
				int row = -1;
				if(player.getType()==PlayerType.HUMAN_LOCAL) {
					row = 1;
				} else if(match.getPhase()==Match.Phase.AWAIT_REVEAL) {
					row = 2;
				} 
				if(row>0) {
					long time = match.getLastMoveTime(player.getId());
					String text;
					if(time>=0) {
						text = timeFormat.format(time / 1000.0f);
					} else {
						text = "too slow!";
					}
					// Column getShowCount() is the first column past the sequence, so the text
					// sits just right of the last slot, centered in that cell and 2/3 of the way
					// down it.
					int[] coord = layout.toScreenPosition(match.getShowCount(), row);
					coord[0] = (int)(coord[0] + (layout.getCellWidth()/2 - paint.measureText(text)/2.0f));				
					coord[1] += layout.getCellHeight()*2/3;
					canvas.drawText(text, coord[0], coord[1], paint);
				}
			}
		}
		// In REVEAL each row gets a correct or wrong marker in the same column, sized to 2/3 of an
		// icon. A positive round score is written centered under the marker.
		if(match.getPhase()==Match.Phase.REVEAL) {
			for(Player player : match.getPlayers()) {
				int row = player.getType()==PlayerType.HUMAN_LOCAL ? 1 : 2;
				long score = match.getRoundScore(player.getId(), match.getRound());
				String text = null;
				Drawable drawable;
				if(score>0) {
					text = "+"+score;
					drawable = correctMarkerDrawable;
				} else {
					drawable = wrongMarkerDrawable;
				}
				int[] coord = layout.getCellOrigin(match.getShowCount(), row);
				int border = layout.getIconSize()*2/3;
				drawable.setBounds(coord[0], coord[1], coord[0]+border, coord[1]+border);
				drawable.draw(canvas);
				if(text!=null) {
					coord[0] = (int)(coord[0] + border/2 - paint.measureText(text)/2.0f);				
					coord[1] += layout.getIconSize();
					canvas.drawText(text, coord[0], coord[1], paint);
				}
			}
		}
		
		int[] coord;

		// Draw track background
		coord = this.layout.toScreenPosition(-1.0f, 0);
		// Only the row of the returned position is used; the track spans the full view width.
		goldTrackDrawable.setBounds(0, coord[1], getWidth(), coord[1]+layout.getCellHeight());
		goldTrackDrawable.draw(canvas);

		// The local row (1) appears from PLAY on, with the local icon half an icon wide drawn just
		// left of column 0 and a quarter cell down.
		if(match.getPhase()==Phase.PLAY || match.getPhase()==Phase.AWAIT_COMMIT || match.getPhase()==Phase.AWAIT_REVEAL || match.getPhase()==Phase.REVEAL) {
			coord = this.layout.toScreenPosition(0.0f, 1);
			blueTrackDrawable.setBounds(0, coord[1], getWidth(), coord[1]+layout.getCellHeight());
			blueTrackDrawable.draw(canvas);
			coord[1] += layout.getCellHeight()/4;
			int s = layout.getIconSize()/2;
			localPlayerTrackDrawable.setBounds(coord[0]-s, coord[1], coord[0],coord[1]+s);
			localPlayerTrackDrawable.draw(canvas);
		}

		// The opponent's row (2) appears only once moves are revealed, matching when the
		// opponent's placed tiles are drawn below.
		if(opponent!=null && (match.getPhase()==Phase.AWAIT_REVEAL || match.getPhase()==Phase.REVEAL)) {
			coord = this.layout.toScreenPosition(0.0f, 2);
			greenTrackDrawable.setBounds(0, coord[1], getWidth(), coord[1]+layout.getCellHeight());
			greenTrackDrawable.draw(canvas);
			coord[1] += layout.getCellHeight()/4;
			int s = layout.getIconSize()/2;
			if(opponent.getType()==PlayerType.COMPUTER) {
				androidPlayerTrackDrawable.setBounds(coord[0]-s, coord[1], coord[0],coord[1]+s);
				androidPlayerTrackDrawable.draw(canvas);
			} else if(opponent.getType()==PlayerType.HUMAN_REMOTE) {
				remotePlayerTrackDrawable.setBounds(coord[0]-s, coord[1], coord[0],coord[1]+s);
				remotePlayerTrackDrawable.draw(canvas);
			}
		}
		// In PLAY a panel from column 0, row 3 to column getShowCount(), row 5 is filled in the
		// local color and then outlined. The style goes back to FILL because paint is shared by
		// all other drawing.
		if(match.getPhase()==Phase.PLAY) {
			coord = this.layout.toScreenPosition(0.0f, 3);
			int[] coord2 = this.layout.toScreenPosition(match.getShowCount(), 5);
			paint.setColor(PlayerTile.LOCAL_COLOR);
			canvas.drawRect(coord[0], coord[1], coord2[0], coord2[1], paint);
			paint.setColor(Color.DKGRAY);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(coord[0], coord[1], coord2[0], coord2[1], paint);
			paint.setStyle(Paint.Style.FILL);
		}

		// Items
		for(int i=0;i<match.getShowCount();i++) {
			Tile c = match.getShownCell(i);
			this.layout.draw(canvas, c);
		}
		// Play tiles are drawn while choosing and hidden once moves are revealed or during
		// AWAIT_READY.
		if(match.getPhase()!=Phase.AWAIT_REVEAL && match.getPhase()!=Phase.REVEAL && match.getPhase()!=Phase.AWAIT_READY) {
			for(int i=0;i<match.getPlayCount();i++) {
				Tile c = match.getPlayCell(i);
				this.layout.draw(canvas, c);
			}
			// Highlights go in a second pass so they are drawn over every play tile, with the
			// selected tile flagged.
			for(int i=0;i<match.getPlayCount();i++) {
				Tile c = match.getPlayCell(i);
				boolean selected = (c==selectedToken);
				layout.drawHighlight(canvas, c, 0, selected);
			}
		}
		
		// Placed items
		for(int i=0;i<match.getShowCount();i++) {
			Tile c = match.getPlacedCell(localPlayer, i);
			this.layout.draw(canvas, c);
			// The opponent's placed tiles appear only in AWAIT_REVEAL and REVEAL, the same phases
			// as its track row.
			if(opponent!=null && (match.getPhase()==Phase.AWAIT_REVEAL || match.getPhase()==Phase.REVEAL)) {
				c = match.getPlacedCell(opponent, i);
				this.layout.draw(canvas, c);
			}
		}
		// Layer 1 highlights for the local placements, again in a separate pass so they sit above
		// all tiles.
		for(int i=0;i<match.getShowCount();i++) {
			Tile c = match.getPlacedCell(localPlayer, i);
			this.layout.drawHighlight(canvas, c, 1, false);
		}
		
	}

	/**
	 * Draws the final screen: a verdict box, a result banner, then one line per round with each
	 * player's round score.
	 */
	private void drawResults(Canvas canvas) {
		Player localPlayer = Player.findHumanLocal(match.getPlayers());
		Player opponent = Player.findNonLocal(match.getPlayers());

		Drawable resultDrawable = null;
		if(match.getPlayers().length==1) {
			resultBox.draw(canvas, "Game Complete!", gameTypeDrawable, null);
			resultDrawable = completeDrawable;
		} else {
			int localScore = match.getScore(localPlayer.getId());
			int remoteScore = match.getScore(opponent.getId());
			// When both totals are below zero, the void message is shown with no banner image.
			if(localScore<0 && remoteScore<0) {
				resultBox.draw(canvas, "VOID - detected network problem!", gameTypeDrawable, null);
			} else if(localScore>remoteScore) {
				resultBox.draw(canvas, "You have won!", gameTypeDrawable, localPlayer);
				resultDrawable = winnerDrawable;
			} else if(localScore==remoteScore) {
				resultBox.draw(canvas, "The match was a tie!", gameTypeDrawable, null);
				resultDrawable = drawnDrawable;
			} else {
				resultBox.draw(canvas, "Unlucky, you were beaten!", gameTypeDrawable, opponent);
				resultDrawable = lostDrawable;
			}
		}
		
		// The banner spans the middle 4/5 of the width, 50 scaled units tall from y 80. Round
		// lines start 20 units below its bottom, so on a 320 px view the first one is at 150.
		int y = scale(80);
		if(resultDrawable!=null) {
			resultDrawable.setBounds(getWidth()/10, y, getWidth()*9/10, y+scale(50));
			resultDrawable.draw(canvas);
		}
		y+=scale(50);

		paint.setColor(Color.BLACK);
		int xMid = getWidth()/2;
		String label;
		for(int round=0;round<match.getRoundCount();round++) {
			y+=scale(20);
			label = "Round "+(round+1);
			canvas.drawText(label, xMid - paint.measureText(label)/2.0f, y, paint);
			// Walks ids 0 to n-1 and looks each player up by id. The local player's column is at
			// 1/5 of the width and any other player's at 4/5.
			for(int playerId=0;playerId<match.getPlayers().length;playerId++) {
				final int x;
				Player player = Player.findById(match.getPlayers(), playerId);
				if(player.getType()==Player.PlayerType.HUMAN_LOCAL) {
					x = getWidth()*1/5;
				} else {
					x = getWidth()*4/5;
				}
				final String score;
				// A zero or negative round score prints as ---.
				if(match.getRoundScore(playerId, round)>0) {
					score = "+"+match.getRoundScore(playerId, round);
				} else {
					score = "---";
				}
				canvas.drawText(score, x - paint.measureText(score)/2.0f, y, paint);
			}
		}
	}

	/**
	 * Returns 17 when the game info string sorts at or after "1.23", else 15, including when it is
	 * null. The test compares text character by character, so "1.3" passes because '3' sorts after
	 * '2', while "1.100" does not.
	 */
	private int maxIconsForVersion() {
		String minVersion = activity.getGameInfo();
		if(minVersion!=null && "1.23".compareTo(minVersion)<=0) {
			return 17;
		} else {
			return 15;
		}
	}

	/**
	 * Synchronized on the view, the same lock surfaceDestroyed takes. It is called from the game
	 * thread, from onTouch and from surfaceCreated.
	 */
	private synchronized void drawFrame() {
	    // No canvas is locked once surfaceDestroyed has cleared surfaceReady, and lockCanvas returns
	    // null when the surface is not available; that frame is then skipped.
	    Canvas canvas = surfaceReady ? holder.lockCanvas(null) : null;
	    if(canvas!=null) {
	    	render(canvas);
	    	// Each successful lockCanvas must be paired with this call, or the surface stays
	    	// locked.
	    	holder.unlockCanvasAndPost(canvas);
	    }
	}
	
	public void quitGame() {
		Player localPlayer = Player.findHumanLocal(match.getPlayers());
		Player remotePlayer = Player.findHumanRemote(match.getPlayers());
		// Leaves at once when the game is over or there is no remote human, which covers solo and
		// computer games. An unfinished remote game is only quit in the Match for the local
		// player.
		if(match.isGameOver() || remotePlayer==null) {
			activity.showIntroWithInterstitial();
		} else {
			match.quit(localPlayer, true);
		}
	}
	
	// Called with every screen update
	public void render(Canvas canvas) {
		// Nothing is drawn until the match exists and surfaceCreated has set the layout together
		// with the boxes and button used below.
		if(match==null) {
			return;
		}
		if(layout==null) {
			return;
		}
		
		// The surface is transparent and on top, so pixels are cleared rather than painted over.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		Player localPlayer = Player.findHumanLocal(match.getPlayers());
		Player opponent = Player.findNonLocal(match.getPlayers());

		// Title
		titleDrawable.draw(canvas);

		paint.setColor(Color.BLACK);
		paint.setTextSize(scale(16));
		// The local name and score sit on the left, with its icon bounds set in surfaceCreated.
		canvas.drawText(localPlayer.getName(), scale(15), scale(30), paint);
		paint.setTextSize(scale(20));
		canvas.drawText(match.getScoreText(localPlayer.getId()), scale(40), scale(55), paint);
		localPlayerDrawable.draw(canvas);

		if(match.getPlayers().length>1) {
			paint.setTextSize(scale(16));
			// Text size is set before measuring because measureText uses the current size. The
			// name and the score are right-aligned 15 and 40 scaled units from the right edge.
			int x = getWidth()-scale(15)-(int)paint.measureText(opponent.getName());
			int y = scale(30);
			canvas.drawText(opponent.getName(), x, y, paint);
			paint.setTextSize(scale(20));
			String score = match.getScoreText(opponent.getId());
			canvas.drawText(score, getWidth()-scale(40)-(int)paint.measureText(score), scale(55), paint);
			if(opponent.getType()==PlayerType.COMPUTER) {
				this.androidPlayerDrawable.draw(canvas);
			} else if(opponent.getType()==PlayerType.HUMAN_REMOTE) {
				remotePlayerDrawable.draw(canvas);
			}
		}

		continueButton.draw(canvas);
		
		paint.setTextSize(scale(16));
		
		// The results screen replaces the playing screen once the match is over.
		if(match.isGameOver()) {
			drawResults(canvas);
		} else {
			drawPlaying(canvas);
		}
	}

	@Override
	public void onPlayerPassed(Player player) {
		if(activity.getSoundSettings().isSoundEnabled()) {
			// Plays for any player whenever sound is on.
			soundPool.play(clockSoundId, 0.5f, 0.5f, 0, 0, 1.0f);
		}
	}
	@Override
	public void onItemSelected(Player player, Tile cell) {
		// Only the local player's selections make the click, not the opponent's.
		if(activity.getSoundSettings().isSoundEnabled() && player.getType()==Player.PlayerType.HUMAN_LOCAL) {
			soundPool.play(selectSoundId, 0.5f, 0.5f, 0, 0, 1.0f);
		}
	}
	@Override
	public void onPhaseChanged(Phase phase) {
		Logger2.info("SequenceGameView", "UI Phase "+match.getPhase());
		// Continue is usable only in REVEAL, where pressing it marks the local player ready. Every
		// phase change also drops a pending press.
		continueButton.setPressed(false);
		continueButton.setEnabled(phase==Match.Phase.REVEAL);
	}
	public void onConnectionTimeout() {
		// Called from the game loop when the incoming channel has been silent. If this device has
		// no network, the local player is quit with false; otherwise the remote player is quit
		// with true.
		Player localPlayer = Player.findHumanLocal(match.getPlayers());
		Player remotePlayer = Player.findHumanRemote(match.getPlayers());
		if(!activity.isNetworkConnected()) {
			match.quit(localPlayer, false);
		} else {
			match.quit(remotePlayer, true);
		}
	}
	@Override
	public void onRoundFailed() {
		if(activity.getSoundSettings().isSoundEnabled()) {
    		soundPool.play(failSoundId, 0.5f, 0.5f, 0, 0, 1.0f);
		}
	}
	@Override
	public void onRoundWon() {
		if(activity.getSoundSettings().isSoundEnabled()) {
			soundPool.play(successSoundId, 0.5f, 0.5f, 0, 0, 1.0f);
		}
	}
	@Override
	public void onGameOver() {
		// Enables Continue for leaving to the intro, then reports totals by mode: a solo high
		// score, a computer result with its skill, or a multiplayer result with both skills, both
		// ratings and the opponent's user id.
		continueButton.setPressed(false);
		continueButton.setEnabled(true);

		Player localPlayer = Player.findHumanLocal(match.getPlayers());
		Player opponent = Player.findNonLocal(match.getPlayers());
		
		if(match.getPlayers().length==1) {
			int score = match.getScore(localPlayer.getId());
			activity.sendScoreMessage(score, 0, null, HiScoreHandler.SEQUENCE);

		} else if(opponent.getType()==PlayerType.COMPUTER) {
			int score = match.getScore(localPlayer.getId());
			int opponentScore = match.getScore(opponent.getId());
			activity.sendComputerResult(GameMode.SEQUENCE, score, opponentScore, opponent.getSkill());

		} else if(opponent.getType()==PlayerType.HUMAN_REMOTE) {
			int score = match.getScore(localPlayer.getId());
			int opponentScore = match.getScore(opponent.getId());
			activity.sendMultiplayerResult(score, opponentScore, localPlayer.getSkill(), opponent.getSkill(), localPlayer.getRating(), opponent.getRating(), opponent.getUserId());
		}
	}
	@Override
	public void onAttachedToWindow () {
		Logger2.info("SequenceGameView", "SequenceGameView onAttachedToWindow");
		super.onAttachedToWindow();
		// Each attach starts a new thread; an older loop stops by itself once it no longer matches
		// this field.
		this.thread = new Thread(this);
		this.thread.start();
	}
	@Override
	public void onDetachedFromWindow () {
		// An unfinished remote game is quit for the local player before leaving, and any remote
		// game disconnects multiplayer.
		Player localPlayer = Player.findHumanLocal(match.getPlayers());
		Player remotePlayer = Player.findHumanRemote(match.getPlayers());
		if(!match.isGameOver() && remotePlayer!=null) {
			match.quit(localPlayer, true);
		}
		if(remotePlayer!=null) {
			activity.disconnectMultiplayer();
		}
		if(thread!=null) {
			// Clearing the field makes the loop exit on its next pass. The thread is neither
			// interrupted nor joined, so a pass in progress can still finish.
			thread = null;
		}
		// A view is not attached again once detached, so its sounds go with it.
		soundPool.release();
		Logger2.info("SequenceGameView", "SequenceGameView onDetachedFromWindow");
		super.onDetachedFromWindow();
	}
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only the D-pad center key is handled. After the game it leaves to the intro, and in
		// REVEAL it marks the local player ready like Continue. Other keys and phases return
		// false.
		if(match.isGameOver()) {
			if(event.getKeyCode()==KeyEvent.KEYCODE_DPAD_CENTER) {
				activity.showIntroWithInterstitial();
				return true;
			}
		} else if(match.getPhase()==Phase.REVEAL) {
	    	if(event.getKeyCode()==KeyEvent.KEYCODE_DPAD_CENTER) {
	    		Player localPlayer = Player.findHumanLocal(match.getPlayers());
	    		match.markReady(localPlayer, true);
				return true;
			} 
		} else {
			return false;
		}
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int x = (int)event.getX();
		int y = (int)event.getY();
		// Cleared on every event, so a tile stays highlighted only from its ACTION_DOWN until the
		// next touch.
		selectedToken = null;
    	if(event.getAction()==MotionEvent.ACTION_DOWN) {
    		if(match.isGameOver()) {
    			// The button tracks whether the press is inside it; a release counts only if it is
    			// still pressed and still inside. The game thread has ended, so the change is drawn
    			// here.
    			if(continueButton.isPressed()!=continueButton.hitTest(x,y)) {
        			continueButton.setPressed(continueButton.hitTest(x,y));
        			drawFrame();
        			return true;
    			}
			} else if(match.getPhase()==Phase.PLAY) {
				// The first tile under the touch that the Match lets the local player select is
				// taken. playTime is measured from the phase start, the same clock the countdown
				// uses.
				for(int item=0;item<match.getPlayCount();item++) {
					Tile c = match.getPlayCell(item);
					if(layout.hitTest(x, y, c)) {
						Player localPlayer = Player.findHumanLocal(match.getPlayers());
						if(match.canSelect(localPlayer, c)) {
				        	long playTime = System.currentTimeMillis() - match.getPhaseStartTime();
	    	        		selectedToken = c;
	    	        		match.queueSelect(localPlayer, c, playTime);
	    	        		return true;
						}
					}
				}
			} else if(match.getPhase()==Phase.REVEAL) {
    			// A down presses the button only if it lands on it. Moves are not tracked, so the
    			// pressed state changes only on down and up.
    			if(continueButton.isPressed()!=continueButton.hitTest(x,y)) {
        			continueButton.setPressed(continueButton.hitTest(x,y));
        			return true;
    			}
			}
    	} else if(event.getAction()==MotionEvent.ACTION_UP) {
    		// A release completes the button only if the down pressed it and the finger is still
    		// on it.
    		if(match.isGameOver()) {
        		if(continueButton.isPressed() && continueButton.hitTest(x,y)) {
    	    		activity.showIntroWithInterstitial();
					return true;
    			}
    		} else {
				if(match.getPhase()==Phase.PLAY) {
					return false;
				} else if(match.getPhase()==Phase.REVEAL) {
	        		if(continueButton.isPressed() && continueButton.hitTest(x,y)) {
						Player localPlayer = Player.findHumanLocal(match.getPlayers());
						match.markReady(localPlayer, true);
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
    	// Paces each pass to start about 50 ms after the last one: if the previous pass took 12 ms
    	// the loop sleeps 38 ms, and if it took 60 ms there is no sleep.
    	long lastTime = System.currentTimeMillis();
    	long lastRefreshTime = lastTime;
    	int lastIndex = 0;
    	int lastSleepTime = 0;
		while(true) {
			final long delta = System.currentTimeMillis() - lastTime;
			long sleep = 50 - delta;
			if(sleep>0) {
		        try {
	                Thread.sleep(sleep);
	                lastSleepTime+=sleep;
	            } catch (InterruptedException e) {
					Logger2.info("SequenceGameView", "Exit thread : interrupted");
					break;
	            }
	        }
	        lastTime = System.currentTimeMillis();

	        // Every 128 passes, logs the average pass length and average sleep, then resets the
	        // counters.
	        if(++lastIndex>=128) {
				Logger2.info("SequenceGameView", "Thread step_time="+(int)(lastTime-lastRefreshTime)/lastIndex+" sleep_time="+(lastSleepTime/lastIndex));
		        lastRefreshTime = lastTime;
		        lastIndex = 0;
		        lastSleepTime = 0;
	        }

			// Runs only while this is the thread in the field; a detach or a newer thread makes
			// this one exit.
			if(Thread.currentThread()==thread) {
				// The computer player advances on every pass, before the game-over check.
				if(computerPlayer!=null) {
					computerPlayer.update();
				}
				
				// Once the match is over, one last frame with the results is drawn and the thread
				// ends; after that only a new surface or the Continue button draws a frame.
				if(match.isGameOver()) {
					drawFrame();
					return;
				}

				// tick is skipped while the Match has no phase yet.
				if(match.getPhase()!=null) {
					match.tick();
				}
				
				Player localPlayer = Player.findHumanLocal(match.getPlayers());
				Player computerRival = Player.findComputer(match.getPlayers());
				Player remoteRival = Player.findHumanRemote(match.getPlayers());

				// If nothing has arrived on the incoming channel for more than 20 seconds, the
				// remote game is treated as lost.
				if(remoteRival!=null && activity.getGameController().incomingElapsed()>20000) {
					onConnectionTimeout();
				}

				// Exchange messages with the computer player
				Connection connection = activity.getGameController();
				// A failed network send quits the local player with false.
				if(remoteRival!=null) {
					if(!activity.trySendGameMessage()) {
						match.quit(localPlayer, false);
					}
				} else if(computerRival!=null) {
					// The computer player talks through the same Connection as a remote player:
					// its messages go in on the incoming queue and replies come back from the
					// outgoing queue.
					String output = computerPlayer.pollMessage();
					if(output!=null) {
						connection.enqueueIncoming(output);
					}
					String input = connection.pollOutgoing();
					if(input!=null) {
						computerPlayer.receiveMessage(input);
					}
				}

				// Draws only while a surface exists and the activity flag is set.
				if(surfaceReady && activityRunning) {
					drawFrame();
				}
			} else {
				Logger2.info("SequenceGameView", "Exit thread : destroyed");
				break;
			}
		}
	}
	
	/**
	 * While not running, the loop stops drawing and the Match is told to wait for the remote; that
	 * flag is the inverse of this one.
	 */
	public void setActivityRunning(boolean activityRunning) {
		this.activityRunning = activityRunning;
		match.setWaitingForRemote(!activityRunning);
	}
	
	@Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height){
	}

	@Override
    public void surfaceCreated(SurfaceHolder holder) {
		Logger2.info("SequenceGameView", "surfaceCreated "+getWidth()+"x"+getHeight());

		// Sizes come from the width. On a 320 px view, itemSize is 64*15/16 = 60, cellHeight 67,
		// iconSize 45, pad (320-300)/2 = 10, offsetX 25 and offsetY 80.
		int itemSize = getWidth()/5 * 15/16;
		int cellHeight = itemSize * 9/8;
		int iconSize = itemSize * 3/4;
		int pad = (getWidth() - 5*itemSize)/2;
		int offsetX = pad+itemSize/4;
		int offsetY = scale(80);
		this.layout = new GridItemRenderer(getContext(), offsetX, offsetY, itemSize, cellHeight, Match.BODY_PARTS, 17, iconSize);
		
		// The boxes stack in fractions of a cell below the grid origin. On a 320 px view the ready
		// box starts at 169 and is 67 tall, the play box at 236 and 33 tall, the result box at 303
		// and 22 tall, and Continue at 336 and 44 tall.
		this.resultBox = new PlayerTile(new Rect(offsetX, offsetY+cellHeight*10/3, getWidth()-offsetX, offsetY+cellHeight*10/3+cellHeight/3), cellHeight/5);
		this.playBox = new PlayerTile(new Rect(offsetX, offsetY+cellHeight*7/3, getWidth()-offsetX, offsetY+cellHeight*7/3+cellHeight/2), cellHeight/4);
		this.readyBox = new PlayerTile(new Rect(offsetX, offsetY+cellHeight*4/3, getWidth()-offsetX, offsetY+cellHeight*4/3+cellHeight), cellHeight/4);
		this.continueButton = new CustomButton(getResources(), new Rect(offsetX, offsetY+cellHeight*10/3+cellHeight/2, getWidth()-offsetX, offsetY+cellHeight*10/3+cellHeight/2+cellHeight*2/3), "Continue...");
		// The round bar is 70 units wide, 15 units from the right edge, and runs from 40 to 55
		// from the top.
		this.roundIndicator = new ScoreBar(new Rect(getWidth()-scale(70)-scale(15), scale(40), getWidth()-scale(15), scale(40)+scale(15)));

		int titleW = scale(100);
		int titleH = scale(50);
		int titleLeft = (getWidth()-titleW)/2;
		// The title is 100 by 50 units, centered, 10 units from the top.
		titleDrawable.setBounds(titleLeft, scale(10), titleLeft+titleW, scale(10)+titleH);

		this.localPlayerDrawable.setBounds(scale(15), scale(35), scale(35), scale(55));
		this.androidPlayerDrawable.setBounds(getWidth()-scale(35), scale(35), getWidth()-scale(15), scale(55));
		this.remotePlayerDrawable.setBounds(getWidth()-scale(35), scale(35), getWidth()-scale(15), scale(55));

		// Set before match.start and before the final draw so drawFrame will lock a canvas.
		surfaceReady = true;
		match.start();
		// The game thread has ended after the result frame, so a surface made after the game is
		// drawn here.
		if(match.isGameOver()) {
			drawFrame();
		}
	}

	@Override
    public void surfaceDestroyed(SurfaceHolder holder) {
		Logger2.info("SequenceGameView", "SequenceGameView surfaceDestroyed");
		// The lock that drawFrame holds lets a frame being drawn end before the icons are recycled.
		synchronized(this) {
			if(this.layout!=null) {
				this.layout.recycle();
			}
			// Cleared under the lock, so a drawFrame waiting on it sees false and skips the frame
			// instead of drawing with recycled icons.
			surfaceReady = false;
		}
    }

}
