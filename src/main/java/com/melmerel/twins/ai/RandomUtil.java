package com.melmerel.twins.ai;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RandomUtil {
	
	/**
	 * Generates the given number of string labels with the given prefix in random order.
	 * Labels are of the form "prefix+number" e.g.  "item0"
	 */
	public static String[] shuffledLabels(String prefix, int number){
		List<String> list = new ArrayList<String>();
		for(int i = 0; i < number; i++){
			list.add(prefix + String.valueOf(i));
		}
		// Each call gives a new order, so callers must not expect repeatable labels.
		Collections.shuffle(list);
		return list.toArray(new String[number]);
	}	
	
	/**
	 * Generates an array of int pairs mapping the given width and height to a shuffled
	 * list of coordinates.
	 * The returned list contains all combinations of each value from 0 to width-1 (inclusive) and 
	 * each value from 0 to height-1 (inclusive)
	 * e.g. passing width = 2, height = 2 gives a four element array like 
	 * 		{ { 1, 0 }, { 0, 1 }, { 1, 1 }, { 0, 0 } } in practice in a random order
	 */
	public static int[][] shuffledCoordinates(int width, int height) {
		List<int[]> list = new ArrayList<int[]>();
		for(int x = 0; x < width; x++){
			for(int y = 0; y < height; y++){
				int[] coords = new int[] {x, y};
				list.add(coords);
			}
		}
		Collections.shuffle(list);
		// The array is sized width * height, so toArray fills it in place. A width or height of 0
		// gives an empty array.
		return list.toArray(new int[width * height][2]);
	}

}
