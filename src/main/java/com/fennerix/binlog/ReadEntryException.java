/*
 * Carries ClosedLogException, ClosedSegmentException or EOFException out of the BinLog entries
 * iterator.
 */
package com.fennerix.binlog;

import java.io.IOException;

/**
 * Unchecked, so that Iterator.next can throw it. The cause is the IOException of the failed read.
 */
public class ReadEntryException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ReadEntryException(IOException cause) {
		super(cause);
	}
}
