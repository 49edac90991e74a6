/*
 * Stand-in for com.google.android.exoplayer2.extractor.ExtractorsFactory (ExoPlayer 2.4.x): the
 * container extractors an ExtractorMediaSource may use; the stand-in decodes nothing.
 */
package com.google.android.exoplayer2.extractor;

public interface ExtractorsFactory {
}
