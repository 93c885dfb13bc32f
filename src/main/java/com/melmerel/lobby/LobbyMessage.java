/*
 * A lobby message is a type and an optional body, read from and written as TYPE or TYPE body.
 */
package com.melmerel.lobby;

public class LobbyMessage
{

   public static enum MessageType {
      CONTROL, GAME, CHAT
   }

   private MessageType type;
   private String body;

   public LobbyMessage(MessageType type, String body) {
      this.type = type;
      this.body = body;
   }

   /**
    * Splits at the first space, so GAME a b gives type GAME with body a b. Text without a space
    * gets a null body, and an unknown type makes valueOf throw IllegalArgumentException.
    */
   public static LobbyMessage parse(String message) {
      int i = message.indexOf(" ");
      LobbyMessage msg = null;
      if (i >= message.length() || i < 0) {
         MessageType type = MessageType.valueOf(message);
         msg = new LobbyMessage(type, null);
      }
      else {
         MessageType type = MessageType.valueOf(message.substring(0, i));
         String body = message.substring(i + 1);
         msg = new LobbyMessage(type, body);
      }
      return msg;
   }

   public MessageType getType() {
      return type;
   }

   public String getBody() {
      return body;
   }

   public String toString() {
      if (body == null) {
         return type.toString();
      }
      else {
         return type.toString() + " " + body;
      }
   }
}
