/*
 * Stores three backend events and one logging event, then closes the logs so the queued events are
 * written out. It reopens the BACKEND log, decodes each stored entry with EventSerializerImpl and
 * prints its id, time and properties. It then prunes the head of the log and prints the count
 * removed, readCount and the metrics before closing everything again.
 */
import com.fennerix.events.BackendEvent;
import com.fennerix.events.BackendEventModule;
import com.fennerix.events.Event;
import com.fennerix.events.EventCategory;
import com.fennerix.events.EventLog;
import com.fennerix.events.EventLogs;
import com.fennerix.events.EventSettings;
import com.fennerix.events.impl.EventSerializerImpl;

import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Records a few events, then reads, prunes and measures the BACKEND log. Run it after the build
 * with -Dosgi.instance.area=file:/some/dir/ so that the logs go to /some/dir/log.
 */
public class EventsExample {

	public static void main(String[] args) throws Exception {
		// Backend events, frontend events, log errors, other log entries.
		EventLogs.updateEventSettings(new EventSettings(true, true, true, true));

		BackendEvent.info(BackendEventModule.app, "started");
		BackendEvent.warn(BackendEventModule.db, "slowQuery", "ms", 1500L);
		BackendEvent.error(BackendEventModule.update, "downloadFailed", "version", "2.1", "attempt", 3);
		Event.store(EventCategory.LOGGING, System.currentTimeMillis(), Map.of("message", "disk almost full"));
		// Closing here writes the queued events to disk, so the getLog call below opens a log that
		// reads them back.
		EventLogs.closeAll();

		EventLog log = EventLogs.getLog(EventCategory.BACKEND);
		EventSerializerImpl serializer = new EventSerializerImpl();
		// -1 marks that no entry has been read yet. Entry ids start at 0, so the first real id
		// always replaces it.
		long firstId = -1;
		for (Iterator<Map.Entry<Long, byte[]>> it = log.read(); it.hasNext();) {
			Map.Entry<Long, byte[]> e = it.next();
			var entry = serializer.deserialize(ByteBuffer.wrap(e.getValue()));
			// The TreeMap sorts the properties by key, so the printed order does not depend on the
			// map type that deserialize returns.
			System.out.println(e.getKey() + " " + Instant.ofEpochMilli(entry.getTimestamp()) + " " + new TreeMap<>(entry.getProperties()));
			if (firstId < 0) {
				firstId = e.getKey();
			}
		}
		// prune removes ids up to and including its argument. With ids 0, 1 and 2, prune(1)
		// removes 0 and 1 and prints 2. If no entry was read, firstId stays -1 and this asks for
		// prune(0).
		System.out.println("pruned: " + log.prune(firstId + 1));
		System.out.println("readCount: " + log.readCount());
		System.out.println("metrics: " + new TreeMap<>(log.getMetrics()));
		EventLogs.closeAll();
	}
}
