// Stands in for com.belbelix.sdk.consts.AdType of the Belbelix ad SDK (not served): the ad formats.
package com.belbelix.sdk.consts;

public enum AdType {
    BANNER,
    VIDEO
}
