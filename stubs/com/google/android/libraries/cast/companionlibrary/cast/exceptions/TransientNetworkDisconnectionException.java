// Stand-in for the Cast Companion Library's TransientNetworkDisconnectionException (CCL 2.x, not served by any registry).
package com.google.android.libraries.cast.companionlibrary.cast.exceptions;

public class TransientNetworkDisconnectionException extends Exception {

    public TransientNetworkDisconnectionException() {
    }

    public TransientNetworkDisconnectionException(String detailMessage) {
        super(detailMessage);
    }

    public TransientNetworkDisconnectionException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
