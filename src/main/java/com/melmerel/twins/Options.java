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
	
	public void setOptionA(boolean value){
		aOption=value;
	}
	public boolean getOptionA(){
		return aOption;
	}
	
	public void setOptionB(boolean value){
		bOption=value;
	}
	public boolean getOptionB(){
		return bOption;
	}
	public void setOptionC(boolean value){
		cOption=value;
	}
	public boolean getOptionC(){
		return cOption;
	}
}
