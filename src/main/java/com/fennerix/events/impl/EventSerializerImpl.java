/*
 * Encodes an event as its timestamp followed by its property map using Tightser, and decodes the
 * same two values in the same order into an EventEntryImpl, so the two methods must change
 * together.
 */
package com.fennerix.events.impl;

import com.fennerix.events.EventEntry;
import com.fennerix.events.EventSerializer;
import com.fennerix.tightser.Tightser;

import java.nio.ByteBuffer;
import java.util.Map;

public class EventSerializerImpl implements EventSerializer {

	@Override
	public void serialize(EventEntry entry, ByteBuffer buff) {
		Tightser.writeLong(entry.getTimestamp(), buff);
		Tightser.write(entry.getProperties(), buff);
	}

	@SuppressWarnings("unchecked")
	@Override
	public EventEntry deserialize(ByteBuffer buff) {
		long timestamp = Tightser.readLong(buff);
		// The decoded object is cast without a check, so a payload that is not a map fails here
		// with ClassCastException.
		Map<String,Object> properties = (Map<String, Object>) Tightser.read(buff);
		return(new EventEntryImpl(timestamp, properties));
	}
}
