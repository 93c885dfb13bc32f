package com.melmerel.twins;

/**
 * Store application level options
 */
public class Options {
	/**
	 * All three options start enabled until a setter turns them off.
	 */
	private boolean aOption = true;
	private boolean bOption = true;
	private boolean cOption = true;
	
	public void setSoundEnabled(boolean value){
		aOption=value;
	}
	public boolean isSoundEnabled(){
		return aOption;
	}
	
	public void setVibrateEnabled(boolean value){
		bOption=value;
	}
	public boolean isVibrateEnabled(){
		return bOption;
	}
	public void setMpNotificationInternal(boolean value){
		cOption=value;
	}
	public boolean isMpNotificationInternal(){
		return cOption;
	}
}
