package com.garvelin.cast.dcasu.ui;

import com.garvelin.cast.dcasu.R;
import com.mopub.nativeads.GooglePlayServicesAdRenderer;
import com.mopub.nativeads.MoPubRecyclerAdapter;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.ViewBinder;

/**
 * Builds the view binders and renderers used to show native ads.
 */
class NativeAdRenderers {

    /**
     * Maps the ad title, text, privacy icon, icon image and call-to-action to view ids looked up
     * inside the given layout.
     */
    public static ViewBinder buildViewBinder(int layoutID){
        ViewBinder.Builder builder = new ViewBinder.Builder(layoutID);
        builder.titleId(R.id.native_ad_title)
                .textId(R.id.native_ad_text_description)
                .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                .iconImageId(R.id.native_ad_icon_image)
                .callToActionId(R.id.native_call_to_action);
        return builder.build();
    }

    /**
     * Registers a MoPub static native ad renderer and a Google Play Services ad renderer on the
     * MoPubRecyclerAdapter, each with its own view binder.
     *
     * @param moPubAdapter The MoPubRecyclerAdapter to add the renderer to.
     */
    public static void registerRenderers(int layoutID, final MoPubRecyclerAdapter moPubAdapter) {
        ViewBinder moPubViewBinder = buildViewBinder(layoutID);
        MoPubStaticNativeAdRenderer moPubRenderer = new MoPubStaticNativeAdRenderer(moPubViewBinder);

        // Each renderer gets its own binder instance, though both are built from the same layout
        // and ids.
        ViewBinder googleViewBinder = buildViewBinder(layoutID);
        GooglePlayServicesAdRenderer googleRenderer = new GooglePlayServicesAdRenderer(googleViewBinder);

        // Both renderers are registered on the same adapter.
        moPubAdapter.registerAdRenderer(moPubRenderer);
        moPubAdapter.registerAdRenderer(googleRenderer);
    }
}
