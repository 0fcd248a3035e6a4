package com.fennerix.events;

import java.nio.ByteBuffer;

public interface SerializableEventEntry extends EventEntry {

	/**
	 * EventLog caps one serialized event at EventLog.MAX_EVENT_SERIALIZED_SIZE bytes.
	 */
	void serialize(ByteBuffer buffer);
}
