/*
 * BinLog.read throws it for a snapshot slot whose segment was deleted; the iterator wraps it in
 * ReadEntryException.
 */
package com.fennerix.binlog;

import java.io.IOException;

/**
 * Thrown when an entry is read from a segment that was deleted and closed after the read began.
 */
public class ClosedSegmentException extends IOException {

	private static final long serialVersionUID = 1L;

	public ClosedSegmentException(String message) {
		super(message);
	}
}
