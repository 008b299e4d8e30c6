package com.selnerio.jdbc;

import java.io.IOException;

/**
 * Raised by a stream whose characters cannot be converted to the database character set. Readers
 * catch it before IOException and report it as error -22052.
 */
class UnsupportedEncodingIOException extends IOException {
	private static final long serialVersionUID = 1L;

	UnsupportedEncodingIOException(String message, Throwable cause) {
		super(message, cause);
	}
}
