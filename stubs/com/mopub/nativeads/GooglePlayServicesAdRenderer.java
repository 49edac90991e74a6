// Stand-in for the MoPub AdMob mediation adapter's com.mopub.nativeads.GooglePlayServicesAdRenderer
// (not served): a renderer that renders nothing.
package com.mopub.nativeads;

public class GooglePlayServicesAdRenderer implements MoPubAdRenderer {

    private final ViewBinder viewBinder;

    public GooglePlayServicesAdRenderer(ViewBinder viewBinder) {
        this.viewBinder = viewBinder;
    }
}
