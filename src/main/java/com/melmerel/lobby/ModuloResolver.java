/*
 * Picks a preference by cycling through the candidates with a fixed offset, so different offsets
 * choose different shared entries.
 */
package com.melmerel.lobby;

import java.util.ArrayList;
import java.util.List;

public class ModuloResolver implements Resolver
{

   private int offset;

   public ModuloResolver(int offset) {
      this.offset = offset;
   }

   public String pickCommon(String[] myPrefs, String[] theirPrefs) {
      if (myPrefs.length == 0 && theirPrefs.length == 0) {
         return "";
      }
      else if (myPrefs.length > 0 && theirPrefs.length == 0) {
         return myPrefs[(offset) % myPrefs.length];
      }
      else if (myPrefs.length == 0 && theirPrefs.length > 0) {
         return theirPrefs[(offset) % theirPrefs.length];
      }
      List<String> common = new ArrayList<String>();
      for (String p : myPrefs) {
         for (String pt : theirPrefs) {
            if (p.equals(pt)) {
               common.add(p);
            }
         }
      }
      // Common entries keep myPrefs order. For example, mine a,b,c and theirs c,b give b,c, and
      // offset 3 picks index 1, which is c.
      return (common.size() > 0) ? common.get((offset) % common.size()) : null;
   }
}
