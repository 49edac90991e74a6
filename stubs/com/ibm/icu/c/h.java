package com.ibm.icu.c;

import com.ibm.icu.text.CharsetMatch;

/**
 * Stands in for ICU4J's obfuscated charset match (com.ibm.icu.text.CharsetMatch under the shrunk
 * name com.ibm.icu.c.h); hands on to the served icu4j CharsetMatch.
 */
public class h {
	private final CharsetMatch match;

	private h(CharsetMatch match) {
		this.match = match;
	}

	static h of(CharsetMatch match) {
		return match == null ? null : new h(match);
	}

	/** getName() */
	public String a() {
		return match.getName();
	}
}
