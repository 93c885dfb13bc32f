/*
 * Three play modes; Achievement.forMode maps each one to an AI achievement category.
 */
package com.melmerel.twins.ai;

public enum GameMode {
	
	PAIRS, SEQUENCE, SNAP;
	
}
