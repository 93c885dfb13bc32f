/*
 * Runs one tile-matching game for a local player, advanced by repeated update() calls. Each update
 * handles at most one incoming tab-separated message, may send a keep-alive, lets the first player
 * generate and broadcast the grid, and counts down the turn timer. It then animates tiles, reveals
 * the head of the pending-move queue, and scores or closes an open pair. Local and remote moves
 * both pass through queueReveal, so one queue orders all reveals; messages leave through the
 * Connection and events go to the GameListener.
 */
package com.melmerel.twins.ai;

import java.util.LinkedList;
import java.util.Queue;
import java.util.StringTokenizer;
import java.util.logging.Logger;

public class Board {
	
	public enum MessageType {
		/**
		 * H is sent by sendKeepAlive() and ignored on receipt.
		 */
		INIT, SELECT, PASS, QUIT, VOID, GAMEOVER, H
	}
	
	private static final Logger log = Logger.getLogger(Board.class.getName());
	
	private int revealsThisTurn;
	private Tile[] tiles;
	private Queue<QueuedMove> pendingReveals = new LinkedList<QueuedMove>();
	private Player[] players;
	private Player localPlayer;
	private Player currentPlayer;
	private int columns;
	private int rows;
	private int[] scores;
	private boolean finished = false;
	private boolean waiting = false;
	private GameListener listener;
	private int turnTimeLeft;
	private Connection connection;

	public Board(Player[] players, Player localPlayer, int columns, int rows, 
			Connection connection, GameListener listener){
		this.players = players;
		this.scores = new int[players.length];
		this.localPlayer = localPlayer;
		this.connection = connection;
		this.columns = columns;
		this.rows = rows;
		this.currentPlayer = players[0];
		this.revealsThisTurn = 0;
		this.listener = listener;
		// Counts update ticks. With one player nextTurn never resets it, so 3000 bounds the whole
		// game; with more players it is reset to 160 at each turn.
		this.turnTimeLeft = players.length == 1 ? 3000 : 160;
		// 31 icons, each used for a pair of tiles
		if(31 * 2 < columns * rows){
			// Each of the 31 icons covers two tiles, so up to 62 tiles are allowed: 7x8 = 56
			// passes, 8x8 = 64 throws.
			throw new IllegalArgumentException("Not enough icons to create grid " + columns + "x" + rows);
		}
	}
	
	private void sendMessage(String message){
		if(connection != null){
			connection.enqueueOutgoing(message);
		}
	}

	public void removePlayer(Player player, boolean sendMsg) {
		// A score of -1 marks a removed player, and getScoreText shows it as X. Removing any
		// player ends the game.
		scores[player.getId()] = -1;
		if(sendMsg){
			sendMessage(localPlayer.getId() + "\t" + MessageType.QUIT + "\t" + player.getId());
		}
		endGame();
	}
	
	/**
	 * Sends an H message when there is a remote player and nothing has been sent for a while
	 */
	private void sendKeepAlive(){
		if(connection != null){

			Player local = Player.findHumanLocal(players);
			Player remote = Player.findHumanRemote(players);

			long idleTime = connection.outgoingElapsed();
			// Only sent when there is a remote human, the game is running, and more than 8000 ms
			// have passed without any outgoing message.
			if(remote != null && !finished && idleTime > 8000L){
				sendMessage(local.getId() + "\t" + MessageType.H);
			}
			
		}
	}
	
	/**
	 * The player passed in is the one giving up the turn. nextTurn advances from it, so each side
	 * moves on from the same player. The listener is told the passed player.
	 */
	private void switchTurn(Player player, boolean sendMsg){
		listener.onTurnChange(player);
		this.currentPlayer = player;
		nextTurn();
		if(sendMsg){
			sendMessage(localPlayer.getId() + "\t" + MessageType.PASS + "\t" + player.getId());
		}
	}
	
	private void handleMessage(String msg){
		if(msg == null){
			return;
		}
		log.config(localPlayer.getName() + " got msg " + msg);
		StringTokenizer parser = new StringTokenizer(msg, Character.toString('\t'));
		// A message with fewer than two tokens is rejected. A sender that is unknown or is the
		// local player is ignored, so a message echoed back is dropped.
		if(parser.countTokens() >= 2){
			// message format: sender\tTYPE\targuments...
			int sender = Integer.parseInt(parser.nextToken());
			Player opp = Player.findById(players, sender);
			if(opp != null && opp != localPlayer){
				MessageType type = MessageType.valueOf(parser.nextToken());
				if(type == MessageType.INIT){
					loadGrid(parser.nextToken());
				} else if(type == MessageType.SELECT){
					int x = Integer.parseInt(parser.nextToken());
					int y = Integer.parseInt(parser.nextToken());
					Tile pick = Tile.findAt(tiles, x, y);
					if(pick != null){
						queueReveal(opp, pick);
					} else {						
						log.warning("Received invalid message (invalid grid item)" + msg);
					}
				} else if(type == MessageType.PASS){
					int nextId = Integer.parseInt(parser.nextToken());
					Player next = Player.findById(players, nextId);
					switchTurn(next, false);
				} else if(type == MessageType.QUIT){
					int quitterId = Integer.parseInt(parser.nextToken());
					removePlayer(Player.findById(players, quitterId), false);
				} else if(type == MessageType.VOID){
					voidGame(false);
				} else if(type == MessageType.H){
					// nothing to do
				}
			} else {				
				log.warning("Received invalid message (wrong sender) " + msg);
			}
		} else {			
			log.warning("Received invalid message (missing tokens) " + msg);
		}
	}
	
	private void loadGrid(String gridStr){
		StringTokenizer parser = new StringTokenizer(gridStr, "|");
		// The "count|tile|tile..." form written by serializeGrid(). A grid with a tile that is
		// missing or fails to parse is not loaded, as one of an invalid size.
		int size = Integer.parseInt(parser.nextToken());
		// A size of 0 passes and gives an empty grid, which update then ends at once, since zero
		// matched tiles meet a target of zero.
		if(size < 0 || size > columns * rows){
			log.warning("Error: invalid grid size " + size);
			return;
		}
		Tile[] grid = new Tile[size];
		for (int i = 0; i < size; i++) {
			if(parser.hasMoreTokens()){
				Tile cell = Tile.parse(parser.nextToken());
				if(cell != null){					
					grid[i] = cell;
				} else {
					return;
				}
			} else {		
				log.warning("Error: missing grid data");
				return;
			}
		}
		// The grid is assigned only after every tile has parsed. On any early return tiles stays
		// null, and update keeps waiting for another INIT.
		this.tiles = grid;
	}
	
	private void generateGrid(){
		log.config("GenerateRandomGrid " + columns + "," + rows + ",31");
		tiles = new Tile[columns * rows];
		String[] items = RandomUtil.shuffledLabels("item", 31);
		int[][] coordinates = RandomUtil.shuffledCoordinates(columns, rows);
		for(int i = 0; i < tiles.length; i++){
			int x = coordinates[i][0];
			int y = coordinates[i][1];
			// Symbols count up from 'A' in row-major order: with 4 columns, x = 1, y = 2 gives 65
			// + 9 = 74, which is 'J'.
			char symbol = (char)(65 + columns * y + x);
			// Consecutive indexes share an icon, so tiles 0 and 1 form a pair, and the shuffled
			// coordinates scatter each pair across the grid. An odd count leaves the last icon on
			// a single tile.
			String icon = items[i / 2];
			tiles[i] = new Tile(symbol, x, y, 0, icon);
		}
		sendMessage(localPlayer.getId() + "\t" + MessageType.INIT + "\t" + serializeGrid());
	}
	
	public int getTurnTimeLeft() {
		return turnTimeLeft;
	}

	public Tile getTile(int i){
		return this.tiles[i];
	}

	public Player[] getPlayers() {
		return this.players;
	}

	public int getColumns() {
		return columns;
	}

	public int getRows() {
		return rows;
	}

	private Tile[] getOpenTiles(){
		Tile[] open = new Tile[2];
		for (Tile c : tiles) {
			if (c.getState() == 3) { // open
				if(open[0] == null){
					open[0] = c;
				} else if(open[1] == null){
					open[1] = c;
				} else {					
					log.warning("Error: more than 2 items open");
				}			
			}
		}
		return open;
	}
	
	public String getScoreText(int playerId) {
		if (scores[playerId] >= 0) {
			return String.valueOf(scores[playerId]);
		} else {
			return "X";
		}
	}

	public int getScore(int playerId) {
		return scores[playerId];
	}

	public int getRevealsThisTurn() {
		return revealsThisTurn;
	}

	public boolean isFinished() {
		return finished;
	}

	public boolean hasTiles() {
		return this.tiles != null;
	}
	
	public int getTileCount(){
		return this.tiles != null ? tiles.length : 0;
	}
	
	public void setWaiting(boolean waiting){
		Player opp = Player.findHumanRemote(players);
		this.waiting = waiting && opp == null;
	}
	
	public Player getCurrentPlayer(){
		return currentPlayer;		
	}
	
	public Tile pickRandomTile(){
		return Tile.pickRandom(tiles);
	}
	
	public void queueReveal(Player plr, Tile tile){
		pendingReveals.offer(new QueuedMove(plr, tile, 0L));
	}

	public boolean canReveal(Player self, Tile tile){
		if(currentPlayer != self){
			return false;
		}
		if(revealsThisTurn >= 2){
			return false;
		}
		if(tile.getState() != 0){ // not closed
			return false;
		}
		for(QueuedMove move: pendingReveals){
			// Rejects any tile whose icon equals that of a tile this player still has queued,
			// which includes queueing the same tile twice.
			if(move.getPlayer() == self && move.getCell().matches(tile)){
				return false;
			}
		}
		return true;
	}
	
	private void nextTurn(){
		if(tiles == null){
			voidGame(true);
			return;
		}
		// Every tile that is opening, open or closing starts closing; matched tiles keep their
		// state.
		for(Tile tile: tiles){
			// neither closed nor matched
			if(tile.getState() != 0 && tile.getState() != 4){
				tile.startClosing();
			}
		}
		currentPlayer = Player.findNextAfter(players, currentPlayer);
		revealsThisTurn = 0;
		if(players.length > 1){
			turnTimeLeft = 160;
		}
	}

	public void voidGame(boolean sendMsg) {
		for(int i = 0; i < scores.length; i++){
			scores[i] = -1;
		}
		if(sendMsg){
			sendMessage(localPlayer.getId() + "\t" + MessageType.VOID);
		}
		endGame();
	}

	public void update() {
		if(finished){
			return;
		}
		if(connection != null){
			handleMessage(connection.pollIncoming());
		}
		sendKeepAlive();
		// the first player generates the grid, the others receive it in an INIT message
		if(tiles == null && localPlayer == players[0]){
			generateGrid();
		}
		if(tiles == null){
			return;
		}
		if(waiting){
			return;
		}
		turnTimeLeft--;
		if(turnTimeLeft <= 0){
			if(players.length == 1){
				turnTimeLeft = 0;
				endGame();
				return;
			} else {				
				// in multiplayer mode, pass the turn if the local player has not finished it
				if(currentPlayer == localPlayer && revealsThisTurn < 2){
					switchTurn(currentPlayer, true);
				}
			}
		}
		// update all tiles
		for(Tile tile: tiles){
			tile.update();
		}
		
		// process pending reveals
		QueuedMove next = pendingReveals.peek();
		// Only the queue head is examined. If it belongs to another player, or its tile is not
		// closed, it stays in place and blocks the moves behind it.
		if(next != null && next.getPlayer() == currentPlayer && next.getCell().getState() == 0
				&& revealsThisTurn < 2){
			next = pendingReveals.poll();			
			// Incremented before notifying, so the listener receives 1 for the first reveal and 2
			// for the second.
			revealsThisTurn++;
			listener.onReveal(next.getCell(), revealsThisTurn);
			// Only local moves are sent, so moves that arrived as SELECT are not echoed back.
			if(next.getPlayer() == localPlayer){
				sendMessage(next.getPlayer().getId() + "\t" + MessageType.SELECT + 
						"\t" + next.getCell().getX() + "\t" + next.getCell().getY());
			}
			next.getCell().startOpening();
			next.getCell().setOwner(next.getPlayer());
		}
		
		// check for an open/open pair
		Tile[] openPair = getOpenTiles();
		if(openPair[0] != null && openPair[1] != null){
			Player owner = openPair[0].getOwner();
			if(openPair[0].matches(openPair[1])){
				scores[owner.getId()]++;
				openPair[0].markMatched();
				openPair[1].markMatched();
				listener.onMatch();
			} else {				
				openPair[0].startClosing();
				openPair[1].startClosing();
				listener.onMismatch();
			}
			// The turn passes after a match as well as after a mismatch; on a match the point goes
			// to the owner of the first open tile in array order.
			nextTurn();
		}
		// end game check, accounts for odd number of cells in grid (last cell matched by default) 
		int minMatched = this.tiles.length % 2 == 0 ? this.tiles.length : this.tiles.length - 1; 
		if(countMatched() >= minMatched){
			endGame();
		}
	}
	
	public int countMatched(){
		int count = 0;
		for(Tile c: tiles){
			if(c.getState() == 4){ // matched
				count++;
			}
		}
		return count;
	}

	public void endGame() {
		// The finished flag makes repeat calls do nothing, so quit, void, timeout and completion
		// can each reach here without repeating the report.
		if(!finished){
			log.config("GAME OVER");
			finished = true;
			// mark all remaining tiles as matched
			if(tiles != null){
				for(Tile c: tiles){
					if(c.getState() != 4){
						c.markMatched();
					}
				}
			}
			
			// report outcome
			if(players.length >= 2){
				String p1 = String.valueOf(this.scores[0]);
				String p2 = String.valueOf(this.scores[1]);			
				sendMessage(localPlayer.getId() + "\t" + MessageType.GAMEOVER + "\t" + p1 +"\t" + p2);
			}
			
			listener.onGameOver();
		}
	}

	public String serializeGrid(){
		// Produces "count|tile|tile...", e.g. "2|A,0,0,0,item5|B,1,0,0,item5". Icons must contain
		// neither '|' nor ',' for loadGrid and Tile.parse to split the text back.
		StringBuffer sb = new StringBuffer();
		sb.append(tiles.length);
		for(Tile tile: tiles){
			sb.append("|");
			sb.append(tile.serialize());
		}
		return sb.toString();
	}

}
