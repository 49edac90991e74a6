// Stand-in for Cling 2.x org.fourthline.cling.support.model.BrowseFlag (not served): jupnp's browse flags.
package org.fourthline.cling.support.model;

public enum BrowseFlag {
    METADATA(org.jupnp.support.model.BrowseFlag.METADATA),
    DIRECT_CHILDREN(org.jupnp.support.model.BrowseFlag.DIRECT_CHILDREN);

    private final org.jupnp.support.model.BrowseFlag flag;

    BrowseFlag(org.jupnp.support.model.BrowseFlag flag) {
        this.flag = flag;
    }

    public org.jupnp.support.model.BrowseFlag getFlag() {
        return flag;
    }
}
