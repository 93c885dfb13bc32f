package com.melmerel.data;

public class ProfanityFilter {

	// hard coded list of words not to be used by users
	public static final String[] BANNED_WORDS = { "fuck", "shit", "cunt", "wank", "asshole", "penis",
			"faggot", "twat", "bugger", "bastard", "porn", "nigga", "nigger", "cocksuck" };

	// hard code list of characters not to be used in user names
	public static final char[] IGNORED_CHARS = {};

	private String truncateName(String name) {
		return name.substring(0, 16);
	}

	private String stripIgnoredChars(String name) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < name.length(); i++) {
			boolean keep = true;
			for (int j = 0; j < IGNORED_CHARS.length; j++) {
				if (name.charAt(i) == IGNORED_CHARS[j]) {
					keep = false;
					break;
				}
			}
			if (keep)
				sb.append(name.charAt(i));
		}
		return sb.toString();
	}

	private String removeBannedWords(String name) {
		String result = name;
		for (int i = 0; i < BANNED_WORDS.length; ++i) {
			String bannedWord = BANNED_WORDS[i];
			int start;
			if ((start = result.toLowerCase().indexOf(bannedWord)) >= 0) {
				result = result.substring(0, start)
						+ result.substring(start + bannedWord.length());
				i--;
			}
		}
		return result;
	}

	public String sanitize(String name) {
		String sanitizedName = name;

		// strip out ignored characters
		if (hasIgnoredChar(sanitizedName))
			sanitizedName = stripIgnoredChars(sanitizedName);

		// strip out profanity
		if (hasBannedWord(sanitizedName))
			sanitizedName = removeBannedWords(sanitizedName);

		// truncate to 16 character limit
		if (isTooLong(sanitizedName))
			sanitizedName = truncateName(sanitizedName);

		// remove leading and trailing white space
		sanitizedName = sanitizedName.trim();

		return sanitizedName;
	}

	// check if name is longer than acceptable limit
	public boolean isTooLong(String name) {
		return name.length() > 16;
	}

	// check if name contains any characters not to be used in user names
	public boolean hasIgnoredChar(String name) {
		for (int i = 0; i < name.length(); i++) {
			for (int j = 0; j < IGNORED_CHARS.length; j++) {
				if (name.charAt(i) == IGNORED_CHARS[j])
					return true;
			}
		}
		return false;
	}

	// check if name contains a profanity
	public boolean hasBannedWord(String name) {
		for (int i = 0; i < BANNED_WORDS.length; ++i) {
			String bannedWord = BANNED_WORDS[i];
			if (name.toLowerCase().indexOf(bannedWord) >= 0)
				return true;
		}
		return false;
	}

}
