/*
 * Yes-or-no test on a participant, used by Participant.accepts.
 */
package com.melmerel.lobby;

public interface ParticipantFilter
{

   public boolean accepts(Participant participant);
}
