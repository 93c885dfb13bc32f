/*
 * First-in-first-out string queue that also records when it last accepted a message, last returned
 * one and was last found empty. Connection turns these times into elapsed durations, and clear or
 * resetTimes sets all three to now.
 */
package com.melmerel.twins.ai;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.logging.Logger;

public class MessageQueue {

	private static final Logger log = Logger.getLogger(MessageQueue.class.getName());

	private Queue<String> queue;
	private long lastOfferTime;
	private long lastPollTime;
	private long lastEmptyTime;
	
	public MessageQueue(){
		queue = new ArrayDeque<String>();
		lastOfferTime = System.currentTimeMillis();
		lastPollTime = System.currentTimeMillis();
		lastEmptyTime = System.currentTimeMillis();
	}
	
	public void clear(){
		queue.clear();
		resetTimes();
	}
	
	public boolean offer(String message){
		boolean ok = queue.offer(message);
		if(ok){
			lastOfferTime = System.currentTimeMillis();
		} else {
			log.warning("MessageQueue failed to add message " + message);
		}
		return ok;
	}
	
	public void resetTimes(){
		lastOfferTime= System.currentTimeMillis();
		lastPollTime= System.currentTimeMillis();
		lastEmptyTime = System.currentTimeMillis();
	}
	
	public String poll(){
		String msg = queue.poll();
		// Polling an empty queue returns null and leaves the poll time unchanged.
		if(msg != null){
			lastPollTime = System.currentTimeMillis();
		}
		return msg;
	}
	
	public boolean isEmpty(){
		boolean empty = queue.isEmpty();
		// A query with a side effect: each call that finds the queue empty refreshes the
		// last-empty time.
		if(empty){
			lastEmptyTime = System.currentTimeMillis();
		}
		return empty;
	}
	
	public long getLastOfferTime(){
		return lastOfferTime;
	}
	
	public long getLastPollTime(){
		return lastPollTime;
	}
	public long getLastEmptyTime(){
		return lastEmptyTime;
	}
	
}
