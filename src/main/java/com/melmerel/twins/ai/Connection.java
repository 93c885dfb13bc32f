package com.melmerel.twins.ai;

/**
 * Primary carries messages into the board, which reads them in update(). Secondary carries the
 * board's outgoing messages.
 */
public class Connection {

	private MessageQueue primary;
	private MessageQueue secondary;
	
	public Connection() {
		primary = new MessageQueue();
		secondary = new MessageQueue();
	}

	public void clearAll() {
		primary.clear();
		secondary.clear();
	}

	protected void enqueueSecondary(String message) {
		secondary.offer(message);
	}

	public void resetTimers() {
		primary.resetTimes();
		secondary.resetTimes();
	}

	public void enqueuePrimary(String message) {
		primary.offer(message);
	}
	
	public long primaryElapsed() {
		return System.currentTimeMillis() - primary.getLastOfferTime();
	}
	
	public long secondaryElapsed() {
		return System.currentTimeMillis() - secondary.getLastOfferTime();
	}
	
	public long secondaryPollElapsed() {
		return System.currentTimeMillis() - secondary.getLastPollTime();
	}
	
	public long idleElapsed() {
		// isEmpty() refreshes the last-empty time, so a non-empty result measures how long
		// messages have waited since the queue was last seen empty.
		if (secondary.isEmpty()) {
			// nothing is pending
			return 0L;
		} else {
			return System.currentTimeMillis() - secondary.getLastEmptyTime();
		}
	}

	protected String pollPrimary() {
		return primary.poll();
	}

	public String pollSecondary() {
		return secondary.poll();
	}

}
