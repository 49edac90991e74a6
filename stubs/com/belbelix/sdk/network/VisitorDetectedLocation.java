// Stands in for com.belbelix.sdk.network.VisitorDetectedLocation of the Belbelix ad SDK (not served):
// a location whose coordinates are null when unknown.
package com.belbelix.sdk.network;

public final class VisitorDetectedLocation {
    public final Double lat;
    public final Double lon;

    public VisitorDetectedLocation(Double lat, Double lon) {
        this.lat = lat;
        this.lon = lon;
    }
}
