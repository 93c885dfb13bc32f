package com.melmerel.twins.ai;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Computer opponent that remembers revealed tiles and picks known pairs from memory,
 * falling back to random picks.
 */
public class AiPlayer implements GameListener {
	
	private static final Logger log = Logger.getLogger(AiPlayer.class.getName());
	
	private Tile firstPick;
	private Tile secondPick;
	private List<Tile> memory;
	private int memorySize;
	private Player self;
	private Board board;
	private long lastActionAt;
	private Connection connection = new Connection();

	/**
	 * 
	 * @param players all players in the game
	 * @param columns in the grid
	 * @param rows in the grid
	 */
	public AiPlayer(Player[] players, int columns, int rows){
		self = Player.findComputer(players);
		board = new Board(players, self, columns, rows, connection, this);
		memory = new ArrayList<Tile>(); 
		// Skill 3 remembers up to 6 revealed tiles.
		memorySize = self.getSkill() * 2;
		lastActionAt = System.currentTimeMillis();
	}
	
	/**
	 * revealPhase is the board's reveal count: 0 for the first pick, 1 for the second, null for
	 * any other value. The picks persist across act() calls until two reveals have happened.
	 */
	public Tile pickTile(int revealPhase){
		// first pick is one of a remembered matching pair (if there is one) or a random tile
		// second pick is a remembered tile matching the first pick (if there is one)
		// or another random tile not already matched and not the same as the first tile
		if(revealPhase == 0){
			// look for 2 matching cards in the remembered icons in memory
			for(Tile tile1: memory){				
				if(tile1 == null || tile1.getState() == 4){ // in memory matched
					continue;
				}
				for(Tile tile2: memory){
					if(tile2 == null || tile2.getState() == 4){ // in memory matched
						continue;
					}
					// Scanning continues, so the last matching pair found is the one kept.
					if(tile1 != tile2 && tile1.matches(tile2)){
						firstPick = tile1;
						secondPick = tile2;
						log.config("picked matching " + firstPick.getSymbol());
					}
				}
			}
			// nothing in memory, search at random until an tile is found that isn't already matched
			if(firstPick == null){
				// Needs at least one unmatched tile on the board, or this never ends.
				while(true){
					firstPick = board.pickRandomTile();
					if(firstPick.getState() != 4){
						break;
					}
				}
				log.config("picked random " + firstPick.getSymbol());
			}
			return firstPick;
		} else if(revealPhase == 1){
			if(secondPick == null){
				// look for the second match in the memory
				for(Tile tile2: memory){
					if(tile2 == null || tile2.getState() == 4){
						continue;
					}
					// Compared by reference so the first tile is never chosen as its own match.
					if(firstPick != tile2 && firstPick.matches(tile2)){
						secondPick = tile2;
						log.config("picked matching " + secondPick.getSymbol());
					}
				}
			}
			if(secondPick == null){
				// look for a random tile not matched and not the first pick
				while(true){
					secondPick = board.pickRandomTile();
					if(secondPick.getState() != 4 && secondPick != firstPick){
						break;
					}
				}
				log.config("picked random " + secondPick.getSymbol());
			}
			return secondPick;
		}
		return null;		
	}
	
	/**
	 * Should be called every tick as long as the AI is playing or each time it needs to make a choice
	 */
	public void act(){		
		if(board.isFinished()){
			return;
		}
		board.update();
		// action cooldown time
		if(board.getCurrentPlayer() == self && board.getRevealsThisTurn() < 2 
				&& System.currentTimeMillis() - lastActionAt > 600){
			Tile pick = pickTile(board.getRevealsThisTurn());
			if(board.canReveal(self, pick)){
				board.queueReveal(self, pick);
			}
		}
		// Cleared after the second reveal so the next turn chooses afresh.
		if(board.getRevealsThisTurn() == 2){
			firstPick = null;
			secondPick = null;
		}
	}

	/**
	 * Adds a flipped tile to memory
	 * @param tile
	 */
	public void remember(Tile tile){
		// A full memory evicts a random tile to make room for a new one; a tile already held is
		// kept as it is.
		if(memory.size() >= memorySize && !memory.contains(tile)){
			int rand = (int)(Math.random() * memory.size());
			memory.remove(rand);
		}
		if(!memory.contains(tile)){
			memory.add(tile);
		}
		log.config("added " + tile.serialize() + " to memory, size is now " + memory.size());
	}

	@Override
	public void onReveal(Tile tile, int revealCount) {
		remember(tile);
		// Restarts the 600 ms cooldown that act() checks.
		lastActionAt = System.currentTimeMillis();
	}

	@Override
	public void onMatch() {
		lastActionAt = System.currentTimeMillis();
	}

	@Override
	public void onMismatch() {
		lastActionAt = System.currentTimeMillis();
	}

	@Override
	public void onTurnChange(Player currentPlayer) {
		lastActionAt = System.currentTimeMillis();
	}
	
	@Override
	public void onGameOver() {
	}
	
	public void receiveMessage(String message){
		// Read by the board on its next update().
		connection.enqueueIncoming(message);
	}
	
	public String pollMessage(){
		return connection.pollOutgoing();
	}

}
