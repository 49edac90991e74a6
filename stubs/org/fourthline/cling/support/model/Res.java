// Stand-in for Cling 2.x org.fourthline.cling.support.model.Res (not served): a DIDL res element as
// parsed by jupnp (URL, size, duration, protocol info).
package org.fourthline.cling.support.model;

public class Res {

    private final org.jupnp.support.model.Res res;

    public Res(org.jupnp.support.model.Res res) {
        this.res = res;
    }

    public String getValue() {
        return res.getValue();
    }

    public Long getSize() {
        return res.getSize();
    }

    public String getDuration() {
        return res.getDuration();
    }

    public ProtocolInfo getProtocolInfo() {
        return res.getProtocolInfo() == null ? null : new ProtocolInfo(res.getProtocolInfo());
    }
}
