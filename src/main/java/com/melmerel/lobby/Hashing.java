/*
 * Derives lobby password hashes as hex MD5 digests and trims names at a dash.
 */
package com.melmerel.lobby;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Hashing
{

   /**
    * For example, ab-cd gives ab; a name without a dash is returned unchanged.
    */
   public static String beforeDash(String name) {
      int i = name.indexOf("-");
      if (i < 0) {
         return name;
      }
      return name.substring(0, i);
   }

   /**
    * The digest covers a fixed two-character prefix, then realm, then name, all as UTF-8, so
    * swapping realm and name changes the hash.
    */
   public static String hashPassword(String name, String realm) throws UnsupportedEncodingException, NoSuchAlgorithmException {
      MessageDigest md = MessageDigest.getInstance("MD5");
      md.reset();
      byte[] sp = new String(new char[] { 'X', 'X' }).getBytes("UTF-8");
      md.update(sp);
      byte[] rb = realm.getBytes("UTF-8");
      md.update(rb);
      byte[] nb = name.getBytes("UTF-8");
      md.update(nb);
      byte[] digest = md.digest();
      return toHex(digest);
   }

   /**
    * Masking with 0xF drops sign bits, so byte -1 gives ff; 16 digest bytes give 32 hex
    * characters.
    */
   private static String toHex(byte[] array) {
      StringBuffer hex = new StringBuffer();
      for (int i = 0; i < array.length; i++) {
         hex.append(Character.forDigit((array[i] >> 4) & 0xF, 16));
         hex.append(Character.forDigit((array[i] & 0xF), 16));
      }
      return hex.toString();
   }
}
