package com.lordevia;

/**
 * Failure of the subtitle service: a refused call, an unreadable answer or a subtitle that
 * cannot be converted.
 */
public class SubtitleException extends Exception {
    public SubtitleException(String message) {
        super(message);
    }

    public SubtitleException(String message, Throwable cause) {
        super(message, cause);
    }
}
