package com.ibm.icu.c;

import com.ibm.icu.text.CharsetDetector;

/**
 * Stands in for ICU4J's obfuscated charset detector (com.ibm.icu.text.CharsetDetector under the
 * shrunk name com.ibm.icu.c.g); hands on to the served icu4j CharsetDetector.
 */
public class g {
	private final CharsetDetector detector = new CharsetDetector();

	/** setText(byte[]) */
	public g a(byte[] in) {
		detector.setText(in);
		return this;
	}

	/** detect(): the best match, or null when none. */
	public h a() {
		return h.of(detector.detect());
	}
}
