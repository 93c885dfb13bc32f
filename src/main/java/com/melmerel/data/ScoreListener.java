package com.melmerel.data;

/**
 * Implemented by classes that wish to be notified about success or failure of submitting data to
 * the server.
 */
public interface ScoreListener {

	/**
	 * Called to indicate that the data has been successfully posted to the server.
	 */
	public void onSuccess();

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
