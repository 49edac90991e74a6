package com.garvelin.android.utils;

import android.support.v7.graphics.Palette;

public class PaletteUtils {
    private PaletteUtils() {
    }

    /**
     * The vibrant swatch, else the first of dark vibrant, light vibrant, muted, dark muted and
     * light muted that the palette found; null when it found none of them.
     */
    public static Palette.Swatch getVibrantSwatch(Palette palette) {
        Palette.Swatch[] swatches = {palette.getVibrantSwatch(), palette.getDarkVibrantSwatch(),
                palette.getLightVibrantSwatch(), palette.getMutedSwatch(),
                palette.getDarkMutedSwatch(), palette.getLightMutedSwatch()};
        for (Palette.Swatch swatch : swatches) {
            if (swatch != null) {
                return swatch;
            }
        }
        return null;
    }
}
