// Stand-in for Cling 2.x org.fourthline.cling.support.model.DIDLObject (not served): an entry of a
// jupnp DIDL-Lite document, with its properties.
package org.fourthline.cling.support.model;

import java.util.ArrayList;
import java.util.List;

public abstract class DIDLObject {

    public static class Property<V> {

        private final org.jupnp.support.model.DIDLObject.Property<V> property;

        public Property(org.jupnp.support.model.DIDLObject.Property<V> property) {
            this.property = property;
        }

        /** The element name without namespace prefix, e.g. "date" or "albumArtURI". */
        public String getDescriptorName() {
            return property.getDescriptorName();
        }

        public V getValue() {
            return property.getValue();
        }
    }

    private final org.jupnp.support.model.DIDLObject object;

    protected DIDLObject(org.jupnp.support.model.DIDLObject object) {
        this.object = object;
    }

    public String getId() {
        return object.getId();
    }

    public String getTitle() {
        return object.getTitle();
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public List<Property> getProperties() {
        List<Property> properties = new ArrayList<>();
        for (org.jupnp.support.model.DIDLObject.Property property : object.getProperties()) {
            properties.add(new Property(property));
        }
        return properties;
    }

    /** The first res element, or null. */
    public Res getFirstResource() {
        org.jupnp.support.model.Res res = object.getFirstResource();
        return res == null ? null : new Res(res);
    }

    @Override
    public String toString() {
        return object.toString();
    }
}
