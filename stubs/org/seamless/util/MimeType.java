// Stand-in for Seamless org.seamless.util.MimeType (not served): jupnp's MIME type.
package org.seamless.util;

public class MimeType {

    private final org.jupnp.util.MimeType mimeType;

    public MimeType(org.jupnp.util.MimeType mimeType) {
        this.mimeType = mimeType;
    }

    /** The top-level type, e.g. "video" of "video/mp4". */
    public String getType() {
        return mimeType.getType();
    }

    @Override
    public String toString() {
        return mimeType.toString();
    }
}
