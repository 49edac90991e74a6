/*
 * Stand-in for com.google.android.exoplayer2.extractor.DefaultExtractorsFactory (ExoPlayer
 * 2.4.x): the default set of container extractors; the stand-in decodes nothing.
 */
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory implements ExtractorsFactory {
}
