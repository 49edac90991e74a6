// Stand-in for the MoPub SDK's com.mopub.nativeads.MoPubAdRenderer: a renderer registered on a
// MoPubRecyclerAdapter. No ads load in this build, so none is ever asked to render.
package com.mopub.nativeads;

public interface MoPubAdRenderer {
}
