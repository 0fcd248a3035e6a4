/*
 * Event entry that also reports the severity level it was logged at.
 */
package com.fennerix.events;

public interface FilterableEventEntry extends EventEntry {
	
	BackendEventLevel getEventLevel();
}
