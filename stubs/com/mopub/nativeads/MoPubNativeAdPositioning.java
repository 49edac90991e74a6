// Stand-in for the MoPub SDK's com.mopub.nativeads.MoPubNativeAdPositioning: where ads would be
// placed in a list.
package com.mopub.nativeads;

import java.util.ArrayList;
import java.util.List;

public class MoPubNativeAdPositioning {

    public static class MoPubClientPositioning {
        public static final int NO_REPEAT = Integer.MAX_VALUE;

        private final List<Integer> fixedPositions = new ArrayList<>();
        private int repeatInterval = NO_REPEAT;

        public MoPubClientPositioning() {
        }

        /**
         * Positions are kept here in the order they were added, whereas MoPub keeps them sorted.
         */
        public MoPubClientPositioning addFixedPosition(int position) {
            if (position >= 0 && !fixedPositions.contains(position)) {
                fixedPositions.add(position);
            }
            return this;
        }

        public MoPubClientPositioning enableRepeatingPositions(int interval) {
            repeatInterval = interval > 1 ? interval : NO_REPEAT;
            return this;
        }
    }
}
