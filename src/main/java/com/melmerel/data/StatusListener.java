package com.melmerel.data;

/**
 * Implemented by classes that wish to be notified about progress of long running operations.
 */
public interface StatusListener {

	/**
	 * Called when an exception is generated while processing.
	 * 
	 * @param e the exception
	 */
	public void onError(Exception e);

	/**
	 * Called with a status or error message.
	 * 
	 * @param message the message
	 */
	public void onMessage(final String message);

	/**
	 * Called when loading has finished.
	 * 
	 * @param message the message
	 */
	public void onLoaded(final String message);

}
