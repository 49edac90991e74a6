/*
 * Checked error raised by server operations, optionally wrapping the underlying cause.
 */
package com.garvelin.cast.dcasu.server;

public class ServerException extends Exception {
    public ServerException(String message) {
        super(message);
    }

    public ServerException(Throwable e) {
        super(e);
    }

    public ServerException(String message, Throwable e) {
        super(message, e);
    }
}
