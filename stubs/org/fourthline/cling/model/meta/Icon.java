// Stand-in for Cling 2.x org.fourthline.cling.model.meta.Icon (not served): a device icon from
// jupnp's descriptor.
package org.fourthline.cling.model.meta;

import java.net.URI;

public class Icon {

    private final org.jupnp.model.meta.Icon icon;

    public Icon(org.jupnp.model.meta.Icon icon) {
        this.icon = icon;
    }

    public int getWidth() {
        return icon.getWidth();
    }

    public int getHeight() {
        return icon.getHeight();
    }

    public URI getUri() {
        return icon.getUri();
    }
}
