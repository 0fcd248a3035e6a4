/*
 * Plain EventEntry holding a millisecond timestamp and the property map it was given, kept by
 * reference rather than copied.
 */
package com.fennerix.events.impl;

import com.fennerix.events.EventEntry;

import java.util.Map;
import java.util.Objects;

public class EventEntryImpl implements EventEntry {
	
	/**
	 * timestamp is <b>in milliseconds</b>
	 */
	private final long timestamp;
	private final Map<String,Object> properties;
	
	public EventEntryImpl(long ts, Map<String,Object> props) {
		timestamp = ts;
		properties = props;
	}
	
	@Override
	public long getTimestamp() {
		return timestamp;
	}
	
	@Override
	public Map<String,Object> getProperties() {
		return properties;
	}
	
	@Override
	public int hashCode() {
		// Multiplies the two hashes, so equal entries get equal codes. A property map hashing to
		// zero gives zero for every timestamp.
		return Long.valueOf(timestamp).hashCode() * properties.hashCode();
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		
		// Equality holds against any EventEntry implementation with the same timestamp and
		// properties.
		if (o instanceof EventEntry) {
			EventEntry e = (EventEntry)o;
			return this.timestamp == e.getTimestamp() && Objects.equals(this.properties, e.getProperties());
		}
		
		return false;
	}
	
	@Override
	public String toString() {
		return timestamp + ":" + properties;
	}
}
