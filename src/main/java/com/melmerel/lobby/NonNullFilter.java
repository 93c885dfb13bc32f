/*
 * Default filter of Participant.accepts; it accepts any participant that is not null.
 */
package com.melmerel.lobby;

public class NonNullFilter implements ParticipantFilter
{

   public boolean accepts(Participant participant) {
      return participant != null;
   }
}
