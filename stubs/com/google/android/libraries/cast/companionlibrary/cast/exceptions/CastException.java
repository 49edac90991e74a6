// Stand-in for the Cast Companion Library's CastException (CCL 2.x, not served by any registry).
package com.google.android.libraries.cast.companionlibrary.cast.exceptions;

public class CastException extends Exception {

    public CastException() {
    }

    public CastException(String detailMessage) {
        super(detailMessage);
    }

    public CastException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
