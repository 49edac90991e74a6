// Stand-in for ConnectSDK's com.connectsdk.service.capability.CapabilityMethods (capability kinds and priority levels).
package com.connectsdk.service.capability;

public interface CapabilityMethods {
    /** Ordered from lowest to highest: a device hands a capability to its service of highest level. */
    enum CapabilityPriorityLevel {
        NOT_SUPPORTED, NORMAL, HIGH
    }
}
