/*
 * Media format constants, each holding a distinct bit so they combine into a device capability
 * mask; fromExtension matches names case-insensitively and falls back to UNKNOWN.
 */
package com.garvelin.cast.util.connectsdkhelper.control;

public enum MediaFormat {
    UNKNOWN(1),
    MP4(2),
    M3U8(4),
    WEBM(8),
    MPD(16);

    private final int bitmask;

    MediaFormat(int value) {
        bitmask = value;
    }

    public static MediaFormat fromExtension(final String extension) {
        MediaFormat ret = UNKNOWN;
        if (extension != null) {
            String extensionString = extension.toLowerCase();
            for (MediaFormat value : values()) {
                if (value.toString().toLowerCase().equals(extensionString)) {
                    ret = value;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * True only if every bit of this format is in the mask: with a mask of 6, MP4 (2) passes and
     * WEBM (8) fails.
     */
    public boolean isSupported(int deviceBitMask) {
        return ((bitmask& deviceBitMask) == bitmask);
    }

    public int getValue() {
        return bitmask;
    }
}
