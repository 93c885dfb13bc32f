/*
 * Holds one lobby participant's id, name, rating, stars, rank and preferences and converts them to
 * and from a colon-separated string, which also backs equals, hashCode and toString. compareTo
 * orders participants by rank, which is random unless parsed. resolve and accepts delegate to a
 * Resolver and a ParticipantFilter, each created with a default on first use.
 */
package com.melmerel.lobby;

public class Participant implements Comparable
{

   private String name;
   /**
    * Stays empty when the constructor gets null prefs, so resolve and serialize work without a
    * null check.
    */
   private String[] prefs = new String[0];
   private ParticipantFilter filter;
   private Resolver resolver;
   private long id;
   private int stars;
   private int rank;
   private int rating;
   private String preference = "";

   /**
    * Prefs arrive as one comma-separated string and are split here; a null prefs or preference
    * keeps the field defaults.
    */
   private Participant(long id, String name, int rating, int stars, int rank, String prefs, String preference) {
      this.id = id;
      this.name = name;
      this.rating = rating;
      this.stars = stars;
      this.rank = rank;
      if (prefs != null) {
         this.prefs = prefs.split(",");
      }
      if (preference != null) {
         this.preference = preference;
      }
   }

   public Participant(long id, String name, int rating, int stars, String prefs, String preference) {
      // Math.random in [0,1) times Integer.MAX_VALUE gives a rank from 0 to Integer.MAX_VALUE - 1.
      this(id, name, rating, stars, (int) (Math.random() * Integer.MAX_VALUE), prefs, preference);
   }

   /**
    * Inverse of serialize: id:name:rating:stars:rank[:prefs[:preference]]. Returns null for fewer
    * than five fields or a non-numeric field, and a name must not contain ':'. For example,
    * "1:bob:0:3:42::" splits into five parts, because split drops trailing empty fields, and gives
    * empty prefs and preference.
    */
   public static Participant parse(String serialized) {
      Participant p = null;
      String[] parts = serialized.split(":");
      if (parts.length >= 5) {
         try {
            long id = Long.parseLong(parts[0]);
            String name = parts[1];
            int rating = Integer.parseInt(parts[2]);
            int stars = Integer.parseInt(parts[3]);
            int rank = Integer.parseInt(parts[4]);
            String prefs = parts.length >= 6 ? parts[5] : "";
            String preference = parts.length >= 7 ? parts[6] : "";
            p = new Participant(id, name, rating, stars, rank, prefs, preference);
         } catch (NumberFormatException ex) {
            // ignore
         }
      }
      return p;
   }

   /**
    * Returns the lexicographically smallest preference, so b, a, c gives a; an empty array gives
    * null.
    */
   public static String minPreference(Participant[] participants) {
      String pref = null;
      for (Participant p : participants) {
         if (pref == null || p.getPreference().compareTo(pref) < 0) {
            pref = p.getPreference();
         }
      }
      return pref;
   }

   public long getId() {
      return id;
   }

   /**
    * This participant's prefs go first, so with FirstResolver its own order decides among shared
    * entries.
    */
   public String resolve(Participant p) {
      if (resolver == null) {
         resolver = new FirstResolver();
      }
      return resolver.pickCommon(prefs, p.prefs);
   }

   public void setResolver(Resolver resolver) {
      this.resolver = resolver;
   }

   public String getName() {
      return name;
   }

   /**
    * Falls back to NonNullFilter, which accepts any non-null participant.
    */
   public boolean accepts(Participant p) {
      if (filter == null) {
         filter = new NonNullFilter();
      }
      return filter.accepts(p);
   }

   public int getRating() {
      return rating;
   }

   /**
    * Compares instead of subtracting, so ranks near Integer.MAX_VALUE cannot overflow the result.
    */
   public int compareRank(Participant p) {
      int compare = 0;
      if (rank > p.rank) {
         compare = 1;
      }
      else if (rank < p.rank) {
         compare = -1;
      }
      return compare;
   }

   public int compareTo(Object o) {
      return compareRank((Participant) o);
   }

   public int getStars() {
      return stars;
   }

   public int getRank() {
      return rank;
   }

   /**
    * Two participants are equal when every serialized field matches, rank included.
    */
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o instanceof Participant) {
         Participant p = (Participant) o;
         return serialize().equals(p.serialize());
      }
      return false;
   }

   public String getPreference() {
      return preference;
   }

   /**
    * Prefs are joined with commas. For example, id 7, name ann, rating 0, stars 3, rank 42, prefs
    * [a,b] and preference x give 7:ann:0:3:42:a,b:x.
    */
   public String serialize() {
      StringBuffer pref = new StringBuffer();
      for (String p : prefs) {
         if (pref.length() > 0) {
            pref.append(',');
         }
         pref.append(p);
      }
      return id + ":" + name + ":" + rating + ":" + stars + ":" + rank + ":" + pref.toString() + ":" + preference;
   }

   /**
    * Hashes the same string that equals compares, which keeps the two consistent.
    */
   public int hashCode() {
      return serialize().hashCode();
   }

   public String toString() {
      return serialize();
   }
}
