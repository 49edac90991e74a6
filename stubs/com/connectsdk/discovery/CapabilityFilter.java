// Stand-in for ConnectSDK's com.connectsdk.discovery.CapabilityFilter (capabilities a listed device must all have).
package com.connectsdk.discovery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CapabilityFilter {
    public List<String> capabilities = new ArrayList<String>();

    public CapabilityFilter(String... capabilities) {
        this.capabilities.addAll(Arrays.asList(capabilities));
    }
}
