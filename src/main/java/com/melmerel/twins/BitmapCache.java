/*
 * Loads drawable resources named by a prefix plus an index, scales each to a square of the given
 * size and keeps them in a name-sorted map. Callers then fetch single bitmaps, colon-joined groups
 * of bitmaps or a random name, and clear() recycles everything. Adding, random picking and
 * clearing all lock on the map.
 */
package com.melmerel.twins;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Set;
import java.util.TreeMap;

/**
 * helper to load and cache scaled icon resources
 */

public class BitmapCache {

	/**
	 * Keyed by resource name; the TreeMap keeps keys sorted, which fixes the order that randomKey
	 * walks through.
	 */
	private TreeMap<String,Bitmap> bitmaps;

	private Context context;

    public BitmapCache(Context context, String prefix, int count, int dimension) {
        this(context, new String[] {prefix}, count, dimension);
    }

    public BitmapCache(Context context, String prefixes[], int count, int dimension) {
        this.bitmaps = new TreeMap<String, Bitmap>();
        this.context = context;
        for (String prefix : prefixes) {
            for (int i = 0; i < count; i++) {
                // Names are the prefix followed by the index, so prefix "x" with count 3 tries x0,
                // x1 and x2.
                loadResource(prefix + i, dimension);
            }
        }
    }

	private void loadResource(String name, int dimension) {
        int resourceId = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        // getIdentifier returns 0 when no drawable has that name, so a missing index is skipped
        // rather than failing.
        if (resourceId > 0) {
            addScaledBitmap(name, resourceId, dimension,dimension);
        }
	}


    public String randomKey() {
        synchronized (bitmaps) {
            Set<String> keys = bitmaps.keySet();
            // Math.random() stays below 1, so i lies between 0 and size-1; with 4 keys, a value of
            // 0.8 picks index 3. On an empty map the loop never runs and null is returned.
            int i = (int) (Math.random() * keys.size());
            int c = 0;
            for (String key : keys) {
                if (c == i) {
                    return key;
                }
                c++;
            }
        }
        return null;
    }

    /**
	 * Adds the bitmap scaled to the specified width and height.
	 */
	public void addScaledBitmap(String name,int resource, int width, int height){
		Bitmap originalBitmap = BitmapFactory.decodeResource(context.getResources(), resource);
		// createScaledBitmap can return the source itself when the sizes already match, hence the
		// identity check below.
		Bitmap newBitmap = Bitmap.createScaledBitmap(originalBitmap, width,height, true);
		synchronized (bitmaps) {
			bitmaps.put(name, newBitmap);
		}
        Logger2.info("ImageHelper", "loaded icon bitmap " + name);
		// Recycles only a separate source bitmap, so the cached one stays usable.
		if (originalBitmap != newBitmap) originalBitmap.recycle(); 
	}

	/**
	 * Return the bitmaps for a colon ":" delimited set of keys
	 */
	public Bitmap[] getBitmaps(String key){
		// "a:b" gives two slots; a name that is not in the cache leaves null in its slot.
		String[] keys = key.split(":");
		Bitmap[] result = new Bitmap[keys.length];
		for (int i=0;i<keys.length;i++){
			result[i]=getBitmap(keys[i]);
		}
		return result;
	}
	
	public Bitmap getBitmap(String key){
		return bitmaps.get(key);
	}
	
	public void clear(){
		synchronized (bitmaps) {
			for (Bitmap bitmap : bitmaps.values()) {
				// Bitmaps are recycled before removal, so any bitmap already handed to a caller
				// becomes unusable.
				bitmap.recycle();
			}
			bitmaps.clear();
		}
	}
	
	
}
