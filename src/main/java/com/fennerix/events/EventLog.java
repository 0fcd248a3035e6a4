package com.fennerix.events;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * Interface for managing an event log.
 * <p>
 * Implement this interface to provide custom logic for logging events.
 * </p>
 * 
 * @see SerializableEventEntry
 */
public interface EventLog {

    /**
     * The maximum size of the serialized event.
     */
    int MAX_EVENT_SERIALIZED_SIZE = 128*1024;

    /**
     * Adds an event entry to the log.
     * 
     * @param entry The event entry to be added to the log.
     */
    void add(EventEntry entry);

    /**
     * Returns the number of events read from the log.
     * 
     * @return The number of events read from the log.
     */
    int readCount();

    /**
     * Reads events from the log.
     * 
     * @return A Iterator containing bytes of the read event entries.
     * @throws IOException If an error occurs while reading events.
     */
    Iterator<Map.Entry<Long, byte[]>> read() throws IOException;

    /**
     * Prunes up to the specified timestamp.
     * 
     * @param timestamp The timestamp up to which events should be pruned.
     * @return The number of events pruned.
     * @throws IOException If an error occurs while pruning events.
     */
    int prune(long timestamp) throws IOException;

    /**
     * Checks if the event log is closed.
     * 
     * @return True if the log is closed, false otherwise.
     */
    boolean isClosed();

    /**
     * Retrieves metrics from the event log.
     * <p>
     * Events logs should store metrics for things like the number of entries and the total size of log files.
     * These metrics are subject to change based on implementation.
     * </p>
     * 
     * @return A map containing metrics from the event log.
     */
    Map<String,Object> getMetrics();
}
