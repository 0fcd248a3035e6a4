package com.fennerix.events;

import com.fennerix.events.impl.EventEntryImpl;

import java.util.Map;

public class Event {

	public static void store(EventCategory category, long timestamp, Map<String,Object> props) {
		store(category, new EventEntryImpl(timestamp, props));
	}
	
	public static void store(EventCategory category, EventEntry entry) {
		EventLog log = EventLogs.getLog(category);
		// If no log is available, the event is dropped without any error reaching the caller.
		if (log == null) { // in case failed to create log file for event log
			return;
		}
		
		log.add(entry);
	}
}
