package com.garvelin.android.subtitle;

import java.io.IOException;

/**
 * Thrown for malformed subtitle input. As an IOException it is caught by any handler already
 * written for read failures.
 */
public class SubtitleParseException extends IOException {

	/**
	 * Constructs a new {@link SubtitleParseException} with the specified detail
	 * message.
	 *
	 * @param message
	 *            The detail message for this exception.
	 */
	public SubtitleParseException(String message) {
		super(message);
	}

	/**
	 * Constructs a new {@code SubtitleParseException} with the specified detail message
	 * and cause.
	 *
	 * @param message
	 *            The detail message for this exception.
	 * @param cause
	 *            The cause of this exception.
	 */
	public SubtitleParseException(String message, Throwable cause) {
		super(message, cause);
	}

}
