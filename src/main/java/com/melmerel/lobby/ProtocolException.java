/*
 * Checked protocol error; sendGameMessage in MultiplayerService catches and logs it.
 */
package com.melmerel.lobby;

public class ProtocolException extends Exception
{

   public ProtocolException(Exception e) {
      super(e);
   }

   public ProtocolException(String s) {
      super(s);
   }
}
