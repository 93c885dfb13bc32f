package com.melmerel.data;

/**
 * Class that provides method for character substitution.
 *
 */
public class CharSubstitution {
	final static private String controlChars = "abcdefghijklmnopqrstuvwxyz-+=@ABCDEFGHIJKLMNOPQRSTUVWXYZ%^&*";
	final static private String substituteChars = "mnopqrstuvwxyz-+=@ABCDEFGHIJKLMNOPQRSTUVWXYZ%^&*abcdefghijkl";

	/**
	 * Substitute characters in message string.
	 *
	 * Each character found in the control set is replaced by the character
	 * at the same position in the substitute set; other characters are kept.
	 *
	 * @param aMessage Original message
	 * @return Substituted message
	 */
	public static String substitute(String aMessage) {
		StringBuffer buf  = new StringBuffer();

		// Both tables hold the same 60 characters shifted 12 places with wrap-around: 'a' becomes
		// 'm' and '*' becomes 'l'. A null message throws NullPointerException.
		for (int i=0 ; i<aMessage.length() ; i++) {
			int p = controlChars.indexOf(aMessage.charAt(i));
			if (p >= 0) {
				buf.append(substituteChars.charAt(p));
			}
			else {
				buf.append(aMessage.charAt(i));
			}
		}
		return buf.toString();
	}
}
