// Stand-in for Cling 2.x org.fourthline.cling.support.model.ProtocolInfo (not served): a res
// element's protocolInfo as parsed by jupnp.
package org.fourthline.cling.support.model;

import org.seamless.util.MimeType;

public class ProtocolInfo {

    private final org.jupnp.support.model.ProtocolInfo protocolInfo;

    public ProtocolInfo(org.jupnp.support.model.ProtocolInfo protocolInfo) {
        this.protocolInfo = protocolInfo;
    }

    public MimeType getContentFormatMimeType() {
        org.jupnp.util.MimeType mimeType = protocolInfo.getContentFormatMimeType();
        return mimeType == null ? null : new MimeType(mimeType);
    }

    @Override
    public String toString() {
        return protocolInfo.toString();
    }
}
