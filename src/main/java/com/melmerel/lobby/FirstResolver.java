/*
 * Picks one preference both sides share: the first entry of myPrefs found in theirPrefs. If only
 * one side lists any, its first entry wins; neither gives an empty string, and no overlap gives
 * null.
 */
package com.melmerel.lobby;

public class FirstResolver implements Resolver
{

   public String pickCommon(String[] myPrefs, String[] theirPrefs) {
      if (myPrefs.length == 0 && theirPrefs.length == 0) {
         return "";
      }
      else if (myPrefs.length > 0 && theirPrefs.length == 0) {
         return myPrefs[0];
      }
      else if (myPrefs.length == 0 && theirPrefs.length > 0) {
         return theirPrefs[0];
      }
      for (String p : myPrefs) {
         for (String pt : theirPrefs) {
            if (p.equals(pt)) {
               return p;
            }
         }
      }
      return null;
   }
}
