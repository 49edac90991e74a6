package com.garvelin.android.subtitle.core;

import java.util.List;

/**
 * Common view of a parsed subtitle as its list of cues.
 */
public interface Subtitle {
	/**
	 * Returns the cues of this subtitle.
	 *
	 * @return The cues of this subtitle.
	 */
	List<? extends Cue> getCues();
}
