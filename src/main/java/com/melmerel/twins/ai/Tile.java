/*
 * Holds one grid tile's identity, position and play state, and animates it between face-down and
 * face-up. State codes are 0 closed, 1 closing, 2 opening, 3 open and 4 matched. startOpening and
 * startClosing only set the transitional codes; update then moves flip toward 0 or 1 each tick
 * until markOpen or markClosed completes the change. serialize and parse convert a tile to and
 * from a comma-separated form.
 */
package com.melmerel.twins.ai;

import java.util.StringTokenizer;

/**
 * A tile (square) on the game grid  
 */
public class Tile {

	private char symbol;
	private String icon;
	private int x;
	private int y;
	private int state;
	private float flip;
	/**
	 * At 0.06 per tick, a full flip from 1 to 0 or back takes about 17 ticks.
	 */
	private float hideSpeed = 0.06f;
	private float revealSpeed = 0.06f;
	private float highlight;
	private int countdown;
	private long timestamp;
	private Player owner;

	public Tile(char symbol, int x, int y, int state, String itemName) {
		this.symbol = symbol;
		this.x = x;
		this.y = y;
		this.state = state;
		this.icon = itemName;
		this.timestamp = 0L;
		flip = 1f;
		highlight = 0f;
		countdown = -1; // disabled
	}
	
	public static Tile parse(String data){
		StringTokenizer tokenizer = new StringTokenizer(data, ",");
		// Needs symbol, x, y, state and icon in that order. Fewer fields give null, and only the
		// first character of the symbol field is used.
		if (tokenizer.countTokens() < 5) {
			return null;
		}
		char symbol = tokenizer.nextToken().charAt(0);
		int x = Integer.parseInt(tokenizer.nextToken());
		int y = Integer.parseInt(tokenizer.nextToken());
		int state = Integer.parseInt(tokenizer.nextToken());
		String icon = tokenizer.nextToken();
		return new Tile(symbol, x, y, state, icon);
	}
	
	public static Tile pickRandom(Tile[] tiles){
		// Math.random is below 1, so the index stays within 0 to length - 1.
		return tiles[(int)(Math.random() * tiles.length)];		
	}
	
	public static Tile findAt(Tile[] tiles, int x, int y){
		Tile tile = null;
		if (tiles != null) {
			for (Tile t : tiles) {
				if(t != null){
					// Returns the first tile at the coordinates, skipping null entries, or null
					// when none is there.
					if(t.getX() == x	&& t.getY() == y) {
						tile = t;
						break;
					}
				}
			}
		}		
		return tile;
	}
	
	public static Tile findByIcon(Tile[] tiles, String icon){
		Tile result = null;
		for(Tile t: tiles){
			if(t == null){
				continue;
			} else if(t.getIcon().equals(icon)){
				result = t;
				break;
			}
		}
		return result;
	}

	public char getSymbol() {
		return symbol;
	}	
	
	public void setSpeeds(float hideSpeed, float showSpeed) {
		this.hideSpeed = hideSpeed;
		this.revealSpeed = showSpeed;
	}
	
	public void setCountdown(int countdown){
		this.countdown = countdown;
	}
	
	public void setTimestamp(long timestamp){
		this.timestamp = timestamp;
	}
	
	public void setOwner(Player owner){
		this.owner = owner;
		// Setting an owner restarts the highlight at full strength for update to fade out;
		// clearing the owner removes the highlight.
		this.highlight = owner != null ? 1f : 0f;
	}
	
	public boolean matches(Tile other){
		// Compares icons only, so a tile also matches itself.
		return this.icon.equals(other.icon);
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public float getFlip(){
		return flip;
	}
	
	public float getHighlight(){
		return highlight;
	}
	
	public String getIcon(){
		return icon;
	}
	
	public Player getOwner(){
		return owner;
	}
	
	public int getState(){
		return state;
	}
	
	public int getCountdown(){
		return countdown;
	}
	
	public void decrementCountdown(){
		countdown--;
	}
	
	public long getTimestamp(){
		return timestamp;
	}

	public void markOpen(){
		state = 3;
		flip = 0f;
	}
	
	public void markClosed(){
		state = 0;
		flip = 1f;
	}
	
	public void startOpening(){
		state = 2;
	}
	
	public void startClosing(){
		state = 1;
	}
	
	public void markMatched(){
		state = 4;
		flip = 0f;
	}

	public void update() {
		// flip the cell gradually until it is closed or opened (flip = 1 or 0)
		if (state == 1) {
			// starting to close, reverse the flip gradually
			flip += hideSpeed;
			if (flip >= 1f) {
				markClosed();
				// Completing a close also clears the owner.
				setOwner(null);
			}
		} else if (state == 2) {
			// starting to open, reverse the flip gradually
			flip -= revealSpeed;
			if (flip <= 0f) {
				markOpen();
			}
		}
		// fade back out the tile highlight by tile owner, 1 = 10 ticks
		if (highlight > 0) {
			highlight -= 0.1f;
		}		
	}
	
	public String serialize() {
		return symbol + "," + x + "," + y + "," + state + "," + icon;
	}
	
}
