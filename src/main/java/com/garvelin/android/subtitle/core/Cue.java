package com.garvelin.android.subtitle.core;

import android.text.Layout;

/**
 * Base cue: text plus optional layout hints. Fields are final, so a cue never changes after
 * construction; -1 and a null alignment mean unset.
 */
public class Cue {
	/**
	 * The text of the cue, optionally with styling spans.
	 */
	public final CharSequence text;
	/**
	 * The position of the line, or -1 when unset.
	 */
	public final int line;
	public final int position;
	public final Layout.Alignment alignment;
	public final int size;

	/**
	 * Creates an instance without text, with alignment and positioning unset.
	 */
	public Cue() {
		this(null);
	}

	/**
	 * Creates an instance with alignment and positioning unset.
	 *
	 * @param text The cue text.
	 */
	public Cue(CharSequence text) {
		// Every layout value unset: -1 for line, position and size, null alignment.
		this(text, -1, -1, null, -1);
	}

	/**
	 * Creates an instance with the given alignment and positioning.
	 *
	 * @param text          The cue text.
	 * @param line          The position of the line. Please base on the description of {@link #line} field.
	 * @param position      The position of the cue box within the viewport in the direction orthogonal to
	 *                      the line.
	 * @param alignment     The alignment of the cue text within the cue box.
	 * @param size          The size of the cue box.
	 */
	public Cue(CharSequence text, int line, int position, Layout.Alignment alignment, int size) {
		this.text = text;
		this.line = line;
		this.position = position;
		this.alignment = alignment;
		this.size = size;
	}
}
