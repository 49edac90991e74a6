// Stand-in for Cling 2.x org.fourthline.cling.support.model.item.Item (not served): a jupnp DIDL item.
package org.fourthline.cling.support.model.item;

import org.fourthline.cling.support.model.DIDLObject;

public class Item extends DIDLObject {

    public Item(org.jupnp.support.model.item.Item item) {
        super(item);
    }
}
