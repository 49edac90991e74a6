// Stand-in for Cling 2.x org.fourthline.cling.support.model.container.Container (not served): a
// jupnp DIDL container.
package org.fourthline.cling.support.model.container;

import org.fourthline.cling.support.model.DIDLObject;

public class Container extends DIDLObject {

    public Container(org.jupnp.support.model.container.Container container) {
        super(container);
    }
}
