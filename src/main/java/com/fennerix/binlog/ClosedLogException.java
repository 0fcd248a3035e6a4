/*
 * A checked IOException, so BinLog methods can throw it; iterators deliver it wrapped in
 * ReadEntryException.
 */
package com.fennerix.binlog;

import java.io.IOException;

/**
 * Thrown when a BinLog is used after close.
 */
public class ClosedLogException extends IOException {

	private static final long serialVersionUID = 1L;

	public ClosedLogException(String message) {
		super(message);
	}
}
