/*
 * In-memory holder for three application flags covering sound, vibration and multiplayer
 * notification handling. All start true, and nothing here stores them, so each new instance starts
 * over.
 */
package com.melmerel.twins;

/**
 * Store application level options
 */
public class Options {
	private boolean soundEnabled = true;
	private boolean vibrateEnabled = true;
	private boolean mpNotificationInternal = true;
	
	public void setSoundEnabled(boolean value){
		soundEnabled=value;
	}
	public boolean isSoundEnabled(){
		return soundEnabled;
	}
	
	public void setVibrateEnabled(boolean value){
		vibrateEnabled=value;
	}
	public boolean isVibrateEnabled(){
		return vibrateEnabled;
	}
	public void setMpNotificationInternal(boolean value){
		mpNotificationInternal=value;
	}
	public boolean isMpNotificationInternal(){
		return mpNotificationInternal;
	}
}
