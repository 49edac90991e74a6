// Stand-in for the MoPub SDK's com.mopub.nativeads.ViewBinder: the layout and view ids a native ad
// would be bound to.
package com.mopub.nativeads;

public class ViewBinder {

    /**
     * Unlike MoPub's builder, this one has no setter for a main image id or for extra view ids.
     */
    public static final class Builder {
        private final int layoutId;
        private int titleId;
        private int textId;
        private int privacyInformationIconImageId;
        private int iconImageId;
        private int callToActionId;

        public Builder(int layoutId) {
            this.layoutId = layoutId;
        }

        public Builder titleId(int titleId) {
            this.titleId = titleId;
            return this;
        }

        public Builder textId(int textId) {
            this.textId = textId;
            return this;
        }

        public Builder privacyInformationIconImageId(int privacyInformationIconImageId) {
            this.privacyInformationIconImageId = privacyInformationIconImageId;
            return this;
        }

        public Builder iconImageId(int iconImageId) {
            this.iconImageId = iconImageId;
            return this;
        }

        public Builder callToActionId(int callToActionId) {
            this.callToActionId = callToActionId;
            return this;
        }

        public ViewBinder build() {
            return new ViewBinder(this);
        }
    }

    final int layoutId;
    final int titleId;
    final int textId;
    final int privacyInformationIconImageId;
    final int iconImageId;
    final int callToActionId;

    private ViewBinder(Builder builder) {
        layoutId = builder.layoutId;
        titleId = builder.titleId;
        textId = builder.textId;
        privacyInformationIconImageId = builder.privacyInformationIconImageId;
        iconImageId = builder.iconImageId;
        callToActionId = builder.callToActionId;
    }
}
