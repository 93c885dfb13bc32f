package com.melmerel.data;

/**
 * Implemented by classes that wish to be notified about success or failure of submitting data to
 * the server.
 */
public interface ScoreListener {

	/**
	 * Called before the data is posted to the server or written to the file.
	 */
	public void onStart();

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

}
