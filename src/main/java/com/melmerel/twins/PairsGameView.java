/*
 * Draws and runs a pairs-matching game on a transparent SurfaceView that sits on top of other
 * views. The constructor builds a Board from the activity's players and links a Connection when
 * the opponent is the computer or a remote human, adding an AiPlayer for the computer case.
 * surfaceCreated lays out the grid, message box, timer bar and icons; attaching to the window
 * starts a thread that steps the AI and the board about every 50 ms, relays messages, watches the
 * remote link and draws. Touches and keys queue reveals for the local player, and Board callbacks
 * play sounds and report results at game over.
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

import com.melmerel.twins.ai.AiPlayer;
import com.melmerel.twins.ai.Board;
import com.melmerel.twins.ai.Connection;
import com.melmerel.twins.ai.GameListener;
import com.melmerel.twins.ai.GameMode;
import com.melmerel.twins.ai.Player;
import com.melmerel.twins.ai.Tile;

public class PairsGameView extends SurfaceView implements SurfaceHolder.Callback, View.OnKeyListener, View.OnTouchListener, GameListener, Runnable {
	private Board game;
	private GridItemRenderer itemGrid;
	private PlayerTile messageBox;
	private ScoreBar timerView;
	private Tile selectedItem;
	/**
	 * Read by the game thread on each step. run exits once this no longer refers to the running
	 * thread, so clearing it in onDetachedFromWindow stops the loop.
	 */
	private volatile Thread gameThread;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private MainActivity activity;
	/**
	 * Written on the UI thread by the surface callbacks and read by the game thread, hence
	 * volatile.
	 */
	private volatile boolean isSurfaceAvailable = false;
	/**
	 * Set through setActivityRunning. While it is false the loop keeps updating the board but
	 * skips drawing.
	 */
	private boolean isActivityRunning = true;
	
	private SurfaceHolder holder;
	private Drawable titleIcon;
	private Drawable gameTypeIcon;
	private Drawable clockIcon;
	private Drawable humanLocalIcon;
	private Drawable humanRemoteIcon;
	private Drawable androidIcon;
	
	private SoundPool soundPool;
	private int matchSuccessSound;
	private int matchFailSound;
	private int itemSelectSound;
	private int clockSound;
	
	private AiPlayer computerPlayer;
	
	public PairsGameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		activity = (MainActivity) context;
		
		Logger2.debug("PairsGameView", "Create PairsGameView");
		
		holder = getHolder();
		holder.setFormat(PixelFormat.TRANSPARENT);
		holder.addCallback(this);
		setZOrderOnTop(true);
		
        setFocusable(true);
        setFocusableInTouchMode(true);
        setOnTouchListener(this);
        setOnKeyListener(this);
        
        titleIcon = getResources().getDrawable(R.drawable.title_sm);
        gameTypeIcon = getResources().getDrawable(R.drawable.gametype_pairs);
        clockIcon = getResources().getDrawable(R.drawable.clock);
        humanLocalIcon = getResources().getDrawable(R.drawable.player_human_local);
        humanRemoteIcon = getResources().getDrawable(R.drawable.player_human_remote);
        androidIcon = getResources().getDrawable(R.drawable.player_android);
        
        paint.setStyle(Paint.Style.FILL);
        
        
        // Allows up to five sounds at once. Each load returns a sample id, which is kept for the
        // later play calls.
        soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        matchSuccessSound = soundPool.load(context, R.raw.match_success, 1);
        matchFailSound = soundPool.load(context, R.raw.match_fail, 1);
        itemSelectSound = soundPool.load(context, R.raw.item_select, 1);
        clockSound = soundPool.load(context, R.raw.clock, 1);
        
        Player[] players = activity.getPlayers();
        Player localPlayer = Player.findHumanLocal(players);
        Player remotePlayer = Player.findNonLocal(players);
        Connection connection = null;
        
        // Used only for the log line below.
        final int maxIcons = getMaxIcons(); 
        Logger2.info("PairsGameView", "MinAppVersion " + activity.getGameInfo() + " maxIcons=" + maxIcons);
        
		// The AI and the board both get the same 5 by 5 size. Computer and remote-human games
		// share the activity's game controller as the connection; a solo game passes a null
		// connection.
		if (remotePlayer != null && remotePlayer.getType() == Player.PlayerType.COMPUTER) {
			computerPlayer = new AiPlayer(players, 5, 5);
        	connection = activity.getGameController();
		} else if (remotePlayer != null && remotePlayer.getType() == Player.PlayerType.HUMAN_REMOTE) {
        	connection = activity.getGameController();
        }
        game = new Board(players, localPlayer, 5, 5, connection, this);
	}
	
	/**
	 * Maps a length on a 320-unit-wide reference layout to the real width. Multiplying before
	 * dividing keeps precision: at 480 px wide, scale(15) = 15*480/320 = 22.
	 */
	private int scale(int n) {
		return (n * getWidth() / 320);
	}
	
	/**
	 * This is a string comparison, not a numeric one: "1.3" and "1.23" give 31, while null or
	 * "1.22" give 21.
	 */
	private int getMaxIcons() {
		final String version = activity.getGameInfo();
		if(version != null && "1.23".compareTo(version) <= 0) {
			return 31;
		} else {
			return 21;
		}
	}
	
	/**
	 * Synchronizes on the view, like the block in surfaceDestroyed, so the grid is never recycled
	 * while drawGame is using it.
	 */
	private synchronized void drawFrame() {
		// No canvas is locked once surfaceDestroyed has cleared isSurfaceAvailable, and lockCanvas
		// gives null when the surface is not ready; the frame is then skipped.
		Canvas canvas = isSurfaceAvailable ? holder.lockCanvas(null) : null;
		if(canvas != null) {
			drawGame(canvas);
			// Shows the frame and releases the canvas taken by the successful lock above.
			holder.unlockCanvasAndPost(canvas);
		}
	}
	
    @Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Logger2.info("PairsGameView", "surfaceCreated " + getWidth() + "x" + getHeight());
		
		// Tiles take 15/16 of a column and the board is centred. At 320 px with 5 columns:
		// itemSize = 64*15/16 = 60, iconSize = 45, boardX = (320-300)/2 = 10, boardY = 80.
		final int itemSize = getWidth() / game.getColumns() * 15 / 16;
		final int iconSize = itemSize * 3 / 4;
		final int boardX = (getWidth() - game.getColumns() * itemSize) / 2;
		final int boardY = scale(80);
        
		itemGrid = new GridItemRenderer(getContext(), boardX, boardY, itemSize, itemSize,
				"item", 31, iconSize);
        
		// Places the message box a quarter tile below the grid, inset by four board margins. At
		// 320 px: y = 80+300+15 = 395, height 30, spanning x 40 to 280.
		final int msgMargin = itemSize / 4;
		final int msgY = boardY + game.getRows() * itemSize + msgMargin;
		final int msgH = itemSize / 2;
		final int msgL = 4 * boardX;
		messageBox = new PlayerTile(
				new Rect(msgL,msgY,getWidth()-msgL,msgY+msgH), msgMargin);
		
        // At 320 px the score bar is 70 by 15 at (235, 40), 15 units in from the right edge.
        final int scoreW = scale(70);
        final int scoreH = scale(15);
        final int scoreL = getWidth() - scoreW - scale(15);
        final int scoreT = scale(40);
        timerView = new ScoreBar(
        		new Rect(scoreL,scoreT,scoreL+scoreW,scoreT+scoreH));
        
        final int titleW = scale(100);
        final int titleH = scale(50);
        final int titleLeft = (getWidth() - titleW) / 2;
        final int titleTop = scale(10);
        titleIcon.setBounds(titleLeft, titleTop, titleLeft + titleW, titleTop + titleH);
        humanLocalIcon.setBounds(scale(15), scale(35), scale(35), scale(55));
        // The android and remote-human icons share the same top-right bounds; drawGame draws only
        // the one that matches the opponent's type.
        androidIcon.setBounds(getWidth() - scale(35), scale(35), getWidth() - scale(15), scale(55));
        humanRemoteIcon.setBounds(getWidth() - scale(35), scale(35), getWidth() - scale(15), scale(55));
        
        // Set only after every layout object exists, so drawFrame never draws a half-built layout.
        isSurfaceAvailable = true;
        // The game thread has ended after the final frame, so a surface made after the game is
        // drawn here.
        if(game.isFinished()) {
        	drawFrame();
        }
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared before recycling so the game thread stops issuing frames; the lock that drawFrame
		// holds lets a frame being drawn end first.
		synchronized(this) {
			isSurfaceAvailable = false;
			if(itemGrid != null) {
				itemGrid.recycle();
			}
		}
		Logger2.info("PairsGameView", "PairsGameView surfaceDestroyed");
	}
	
	/**
	 * In an unfinished remote match the local player is removed through the board rather than
	 * leaving directly. Otherwise the intro screen is shown.
	 */
	public void quitGame() {
		Player player = Player.findHumanLocal(game.getPlayers());
		Player remote = Player.findHumanRemote(game.getPlayers());
		if(!game.isFinished() && remote != null) {
			game.removePlayer(player, true);
		} else {
			activity.showIntroWithInterstitial();
		}
	}
	
	/**
	 * Without network on this device the local player is dropped; otherwise the remote player is
	 * dropped.
	 */
	public void onConnectionTimeout() {
		Player player = Player.findHumanLocal(game.getPlayers());
		Player remote = Player.findHumanRemote(game.getPlayers());
		if(!activity.isNetworkConnected()) {
			game.removePlayer(player, false);
		} else {
			game.removePlayer(remote, true);
		}
	}
	
	public void drawGame(Canvas canvas) {
		// Nothing is drawn until the first surfaceCreated has built the grid.
		if(game == null || itemGrid == null) return;
		
		// CLEAR mode wipes the frame to transparent pixels, since the surface is transparent and
		// drawn on top.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		
		final Player localPlayer = Player.findHumanLocal(game.getPlayers());
		final Player remotePlayer = Player.findNonLocal(game.getPlayers());
		titleIcon.draw(canvas);

        if(game.getPlayers().length == 1) {
        	// A solo game that ends with turn time left was completed; one that ends with none ran
        	// out of time.
        	if(game.isFinished() && game.getTurnTimeLeft() > 0) {
				messageBox.draw(canvas, "Completed!", gameTypeIcon, localPlayer); 
			} else if(game.isFinished() && game.getTurnTimeLeft() <= 0){
				messageBox.draw(canvas, "Unlucky, out of time!", gameTypeIcon, localPlayer);
			} else {
				 messageBox.draw(canvas, "Find matching pairs", localPlayer); 
			}
        	
		} else if(game.isFinished()) {
			final int score0 = game.getScore(localPlayer.getId());
			final int score1 = game.getScore(remotePlayer.getId());
			
			// When both scores are negative, the match is shown as void and not as a win or a
			// loss.
			if(score0 < 0 && score1 < 0) {
				messageBox.draw(canvas, "VOID - detected network problem!", gameTypeIcon, null);
			} else {
				if(score0 > score1) {
					messageBox.draw(canvas, "You have won!", gameTypeIcon, localPlayer);
				} else if(score0 != score1) {
					messageBox.draw(canvas, "Unlucky, you were beaten!", gameTypeIcon, remotePlayer);
				} else {
					messageBox.draw(canvas, "The match was a tie!", gameTypeIcon, null);
				}
			}
		} else {
			// The board has no tiles until it is set up, so a placeholder message is shown.
			if(game.hasTiles()) {
				if(game.getCurrentPlayer().getType() == Player.PlayerType.HUMAN_LOCAL) {
					messageBox.draw(canvas, "Your turn...", localPlayer);
				} else if(game.getCurrentPlayer().getType() == Player.PlayerType.COMPUTER) {
					messageBox.draw(canvas, "Android's turn...", remotePlayer);
				} else if(game.getCurrentPlayer().getType() == Player.PlayerType.HUMAN_REMOTE) {
					messageBox.draw(canvas, "Opponent's turn...", remotePlayer);
				}
			} else {
				messageBox.draw(canvas, "Initializing Grid...", gameTypeIcon, null);
			}
		}

		// draw player names, scores and icons
		paint.setColor(Color.BLACK);		
		
		paint.setTextSize(scale(16)); // player name
		canvas.drawText(localPlayer.getName(), scale(15), scale(30), paint);
        paint.setTextSize(scale(22)); // player score
        canvas.drawText(game.getScoreText(localPlayer.getId()), scale(40), scale(55), paint);
        humanLocalIcon.draw(canvas);
        
        if(game.getPlayers().length == 1) {
        	// Solo timer: the text shows time left divided by 10 and the bar its share of 3000.
        	// For example, 1500 gives "Time: 150" and a half-full bar.
        	final int timeLeft = game.getTurnTimeLeft() / 10;
        	final float percTimeLeft = game.getTurnTimeLeft() / 3000f;
        	timerView.drawBar(canvas, "Time: " + timeLeft, percTimeLeft);
        } else {
        	// Two-player turns are measured against 160. The clock flashes on the local turn below
        	// 20% (under 32); (t/5)%2 flips every 5 units, so at t=30 it shows (6 is even) and at
        	// t=25 it hides.
        	final float percTimeLeft = game.getTurnTimeLeft() / 160f;
        	if(game.getCurrentPlayer().getType() == Player.PlayerType.HUMAN_LOCAL &&
        			percTimeLeft < 0.2f && (game.getTurnTimeLeft() / 5) % 2 == 0) {
        		clockIcon.setBounds(scale(80), scale(30), scale(100), scale(50));
        		clockIcon.draw(canvas);
        	}
        	 
        	paint.setColor(Color.BLACK);
        	paint.setTextSize(scale(16));
        	// Right-aligned by subtracting the measured text width from the right margin.
        	canvas.drawText(remotePlayer.getName(), getWidth() - scale(15) - (int)paint.measureText(remotePlayer.getName()), scale(30), paint);
                
            paint.setTextSize(scale(22));
            final String scoreText = game.getScoreText(remotePlayer.getId());
            canvas.drawText(scoreText, getWidth() - scale(40) - (int)paint.measureText(scoreText), scale(55), paint);
            paint.setTextSize(scale(16));
         
            if(remotePlayer.getType() == Player.PlayerType.COMPUTER) {
            	androidIcon.draw(canvas);
            } else if(remotePlayer.getType() == Player.PlayerType.HUMAN_REMOTE) {
            	humanRemoteIcon.draw(canvas);
            }
        }
		
		// Tiles are drawn in a first pass and highlights in a second, so no tile covers a
		// neighbour's highlight.
		for(int n = 0; n < game.getTileCount(); n++) {
			final Tile item = game.getTile(n);
			itemGrid.draw(canvas, item);
		}
		for(int n = 0; n < game.getTileCount(); n++) {
			final Tile region = game.getTile(n);
			final boolean selected = region == selectedItem;
			itemGrid.drawHighlight(canvas, region, 0, selected);
		}
	}
	
	@Override
	public void onReveal(Tile item, int index) {
        if(activity.getSoundSettings().isSoundEnabled()) {
        	soundPool.play(itemSelectSound, 0.5f, 0.5f, 0, 0, 1f);
        }
	}
	
	@Override
	public void onMismatch() {
        if(activity.getSoundSettings().isSoundEnabled()) {
        	soundPool.play(matchFailSound, 0.5f, 0.5f, 0, 0, 1f);
        }
	}

	@Override
	public void onMatch() {
        if(activity.getSoundSettings().isSoundEnabled()) {
        	soundPool.play(matchSuccessSound, 0.5f, 0.5f, 0, 0, 1f);
        }
	}
	
	@Override
	public void onTurnChange(Player p) {
        if(activity.getSoundSettings().isSoundEnabled()) {
        	soundPool.play(clockSound, 0.5f, 0.5f, 0, 0, 1f);
        }
	}

	@Override
	public void onGameOver() {
		// A solo score is the turn time left divided by 10, as on the timer. Computer games report
		// both scores and the AI's skill; remote games also send ratings and the opponent's user
		// id.
		final Player localPlayer = Player.findHumanLocal(game.getPlayers());
		final Player remotePlayer = Player.findNonLocal(game.getPlayers());
		if(game.getPlayers().length == 1) {
			final int score = game.getTurnTimeLeft() / 10;
			activity.sendScoreMessage(score, 0, null, HiScoreHandler.PAIRS);
		} else {
			if(remotePlayer.getType() == Player.PlayerType.COMPUTER) {
				final int score0 = game.getScore(localPlayer.getId());
				final int score1 = game.getScore(remotePlayer.getId());
				activity.sendComputerResult(GameMode.PAIRS, score0, score1, remotePlayer.getSkill());
			} else if(remotePlayer.getType() == Player.PlayerType.HUMAN_REMOTE) {
				final int score0 = game.getScore(localPlayer.getId());
				final int score1 = game.getScore(remotePlayer.getId());
				activity.sendMultiplayerResult(score0, score1, localPlayer.getSkill(), remotePlayer.getSkill(),
						localPlayer.getRating(), remotePlayer.getRating(), remotePlayer.getUserId());
			}
		}
	}
	
	@Override
	public void onAttachedToWindow() {
		Logger2.info("PairsGameView", "PairsGameView onAttachedToWindow");
		gameThread = new Thread(this);
		gameThread.start();
		super.onAttachedToWindow();
	}

	@Override
	public void onDetachedFromWindow() {
		Player player = Player.findHumanLocal(game.getPlayers());
		Player remote = Player.findHumanRemote(game.getPlayers());
		// Leaving an unfinished remote match removes the local player from the board, and any
		// remote game disconnects whether it was finished or not.
		if(!game.isFinished() && remote != null) {
			game.removePlayer(player, true);
		}
		if(remote != null) {
			activity.disconnectMultiplayer();
		}
		if(gameThread != null) {
			gameThread = null;
		}
		// A view is not attached again once detached, so its sounds go with it.
		soundPool.release();
		Logger2.info("PairsGameView", "PairsGameView onDetachedFromWindow");
		super.onDetachedFromWindow();
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// After the game ends, any key returns to the intro screen.
		if(game.isFinished()) {
			activity.showIntroWithInterstitial();
			return true;
		}
		
		// Key letters match tile symbols regardless of case. Only the first tile with that symbol
		// that the local player may reveal is queued.
		final char c = Character.toUpperCase((char)event.getUnicodeChar());
		for(int n = 0; n < game.getTileCount(); n++) {
			final Tile item = game.getTile(n);
			if(Character.toUpperCase(item.getSymbol()) == c) {
				final Player localPlayer = Player.findHumanLocal(game.getPlayers());
				if(game.canReveal(localPlayer, item)) {
					game.queueReveal(localPlayer, item);
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		final int x = (int)event.getX();
		final int y = (int)event.getY();
		// Cleared on every event, so a tile stays highlighted only from the press until the next
		// touch event.
		selectedItem = null;
		// A press queues a reveal on the first tile hit that the local player may reveal. A
		// release after the game ends returns to the intro screen.
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			if(game.isFinished()) {
				return true;
			}
			selectedItem = null;
			for(int n = 0; n < game.getTileCount(); n++) {
				final Tile item = game.getTile(n);
				if(itemGrid.hitTest(x, y, item)) {
					final Player localPlayer = Player.findHumanLocal(game.getPlayers());
					if(game.canReveal(localPlayer, item)) {
						selectedItem = item;
						game.queueReveal(localPlayer, item);
						return true;
					}
				}
			}
		} else if(event.getAction() == MotionEvent.ACTION_UP){
			if(game.isFinished()) {
				activity.showIntroWithInterstitial();
				return true;
			}
		}
		return false;
	}

	@Override
	public void run() {
		long startTime = System.currentTimeMillis();
		long stepTime = startTime;
		int counter = 0;
		int sleepTime = 0;
		final int updatePeriod = 128;
		while(true) {
			// Sleeps for whatever remains of a 50 ms step. If work took 20 ms it sleeps 30; if the
			// step ran over, it does not sleep.
			long sleepDelta = 50 - (System.currentTimeMillis() - stepTime);
			if(sleepDelta > 0) try {
				Thread.sleep(sleepDelta);
				sleepTime += sleepDelta;
			} catch(InterruptedException e) {
				Logger2.info("PairsGameView", "Exit thread : interrupted");
				break;
			}
			
			stepTime = System.currentTimeMillis();
			// Every 128 steps it logs the average step and sleep times, then resets the counters.
			if(++counter >= updatePeriod) {
				Logger2.info("PairsGameView", "Thread step_time=" +
						(int)(stepTime-startTime) / counter +
						" sleep_time=" + sleepTime / counter);
				startTime = stepTime;
				counter = 0;
				sleepTime = 0;
			}
			
			if(Thread.currentThread() == gameThread) {
				if(computerPlayer != null) {
					computerPlayer.act();
				}
				
				if(!game.isFinished()) {
					game.update();
					
					final Player localPlayer = Player.findHumanLocal(game.getPlayers());
					final Player computerOpponent = Player.findComputer(game.getPlayers());
					final Player remotePlayer = Player.findHumanRemote(game.getPlayers());
					// When a remote game has received nothing for more than 20000, it is handled
					// as a connection timeout.
					if(remotePlayer != null && activity.getGameController().incomingElapsed() > 20000) {
						onConnectionTimeout();
					}
					Connection connection = activity.getGameController();
					
					if(remotePlayer != null) {
						// If a game message fails to send, the local player is removed from the
						// board.
						if(!activity.trySendGameMessage()) {
							game.removePlayer(localPlayer, false);
						}
					} else {
						if(computerOpponent != null) {
							// The connection links the board and the AI locally: AI output goes in
							// as incoming messages, and outgoing messages are handed to the AI.
							final String inMsg = computerPlayer.pollMessage();
							if(inMsg != null) {
								connection.enqueueIncoming(inMsg);
							}
							final String outMsg = connection.pollOutgoing();
							if(outMsg != null) {
								computerPlayer.receiveMessage(outMsg);
							}
						}
					}
				} else {
					// The final frame is drawn and the thread ends. A surface created later is
					// drawn by surfaceCreated.
					drawFrame();
					break;
				}
				
				// Drawing is skipped while the activity is paused or the surface is gone.
				if(isSurfaceAvailable && isActivityRunning) {
					drawFrame();
				}
			} else {
				Logger2.info("PairsGameView", "Exit thread : destroyed");
				break;
			}
		}

	}

	public void setActivityRunning(boolean value) {
		isActivityRunning = value;
		// While the activity is not running the board is also put into waiting.
		game.setWaiting(!value);
	}
}
