package com.fennerix.events;

import java.nio.ByteBuffer;

public interface SerializableEventEntry extends EventEntry {

	/**
	 * EventLog caps one serialized event at 128*1024 bytes.
	 */
	void serialize(ByteBuffer buffer);
}
