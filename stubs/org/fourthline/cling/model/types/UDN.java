// Stand-in for Cling 2.x org.fourthline.cling.model.types.UDN (not served): a jupnp unique device
// name; equal UDNs are equal map keys.
package org.fourthline.cling.model.types;

public class UDN {

    private final org.jupnp.model.types.UDN udn;

    public UDN(org.jupnp.model.types.UDN udn) {
        this.udn = udn;
    }

    /** Parses "uuid:..." (or a bare identifier) as jupnp does. */
    public static UDN valueOf(String udnString) {
        return new UDN(org.jupnp.model.types.UDN.valueOf(udnString));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UDN && udn.equals(((UDN) o).udn);
    }

    @Override
    public int hashCode() {
        return udn.hashCode();
    }

    @Override
    public String toString() {
        return udn.toString();
    }
}
