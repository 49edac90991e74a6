// Stand-in for Cling 2.x org.fourthline.cling.support.model.DIDLContent (not served): the containers
// and items jupnp parsed from a Browse result.
package org.fourthline.cling.support.model;

import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.Item;

public class DIDLContent {

    private final org.jupnp.support.model.DIDLContent content;

    public DIDLContent(org.jupnp.support.model.DIDLContent content) {
        this.content = content;
    }

    /**
     * Gives a fresh list each call, so edits miss the content; Cling returns its own list.
     */
    public List<Container> getContainers() {
        List<Container> containers = new ArrayList<>();
        for (org.jupnp.support.model.container.Container container : content.getContainers()) {
            containers.add(new Container(container));
        }
        return containers;
    }

    public List<Item> getItems() {
        List<Item> items = new ArrayList<>();
        for (org.jupnp.support.model.item.Item item : content.getItems()) {
            items.add(new Item(item));
        }
        return items;
    }
}
