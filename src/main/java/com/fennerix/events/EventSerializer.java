package com.fennerix.events;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * An interface for serializing and deserializing event entries.
 * <p>
 * Implement this interface to provide custom serialization and deserialization logic for event entries.
 * </p>
 */
public interface EventSerializer {

    /**
     * Serializes the given event entry into a ByteBuffer.
     * 
     * @param entry The event entry to be serialized.
     * @param buffer The ByteBuffer to store the serialized data.
     * @throws BufferOverflowException if the buffer does not have enough space to store the serialized data.
     */
    void serialize(EventEntry entry, ByteBuffer buffer) throws BufferOverflowException;

    /**
     * Deserializes the given ByteBuffer into an event entry.
     * 
     * @param buffer The ByteBuffer containing the serialized data.
     * @return The deserialized event entry.
     * @throws BufferUnderflowException If the buffer does not have enough data to deserialize.
     */
    EventEntry deserialize(ByteBuffer buffer) throws BufferUnderflowException;
}
