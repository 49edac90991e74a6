// Stands in for com.belbelix.sdk.network.MobileNetworkOperatorParams of the Belbelix ad SDK (not served):
// the carrier's mobile country and network codes.
package com.belbelix.sdk.network;

public final class MobileNetworkOperatorParams {
    public final String mcc;
    public final String mnc;

    public MobileNetworkOperatorParams(String mcc, String mnc) {
        this.mcc = mcc;
        this.mnc = mnc;
    }
}
