/*
 * Strategy that chooses one preference from two participants' preference lists.
 */
package com.melmerel.lobby;

public interface Resolver
{

   public String pickCommon(String[] myPrefs, String[] theirPrefs);
}
