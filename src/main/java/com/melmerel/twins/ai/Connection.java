/*
 * Wraps two MessageQueues and turns their recorded times into elapsed milliseconds.
 * enqueueOutgoing and pollIncoming are protected, which keeps the Board-side calls within the
 * package.
 */
package com.melmerel.twins.ai;

/**
 * Incoming carries messages into the board, which reads them in update(). Outgoing carries the
 * board's outgoing messages.
 */
public class Connection {

	private MessageQueue incoming;
	private MessageQueue outgoing;
	
	public Connection() {
		incoming = new MessageQueue();
		outgoing = new MessageQueue();
	}

	public void clearAll() {
		incoming.clear();
		outgoing.clear();
	}

	protected void enqueueOutgoing(String message) {
		outgoing.offer(message);
	}

	public void resetTimers() {
		incoming.resetTimes();
		outgoing.resetTimes();
	}

	public void enqueueIncoming(String message) {
		incoming.offer(message);
	}
	
	public long incomingElapsed() {
		return System.currentTimeMillis() - incoming.getLastOfferTime();
	}
	
	public long outgoingElapsed() {
		return System.currentTimeMillis() - outgoing.getLastOfferTime();
	}
	
	public long outgoingPollElapsed() {
		return System.currentTimeMillis() - outgoing.getLastPollTime();
	}
	
	/**
	 * isEmpty refreshes the last-empty time whenever it finds the queue empty, so a non-zero
	 * result measures how long outgoing messages have been pending since the queue was last seen
	 * empty.
	 */
	public long idleElapsed() {
		if (outgoing.isEmpty()) {
			// nothing is pending
			return 0L;
		} else {
			return System.currentTimeMillis() - outgoing.getLastEmptyTime();
		}
	}

	protected String pollIncoming() {
		return incoming.poll();
	}

	public String pollOutgoing() {
		return outgoing.poll();
	}

}
