/*
 * Exercises the events layer through EventLogs, Event, BackendEvent and EventLogImpl. The logs
 * directory points at a fresh temporary directory and every category is enabled before each test.
 * Most tests store events, then reopenAndRead closes all logs so the queued events reach disk and
 * reads that category's log back. entries decodes the stored bytes with EventSerializerImpl, and
 * ids takes the entry ids. tearDown closes the logs and resets maxSegmentSize, static state that
 * would otherwise carry into the next test.
 */
package com.fennerix.events;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fennerix.events.impl.EventEntryImpl;
import com.fennerix.events.impl.EventLogImpl;
import com.fennerix.events.impl.EventSerializerImpl;

public class EventLogsTest {

	@TempDir
	Path dir;

	@BeforeEach
	public void setUp() {
		EventLogs.setLogsDirectory(dir);
		EventLogs.updateEventSettings(new EventSettings(true, true, true, true));
	}

	@AfterEach
	public void tearDown() {
		EventLogs.closeAll();
		// smallSegmentsHoldLargeLogs lowers this static field, so it is put back to 1024*1024
		// here.
		EventLogs.maxSegmentSize = 1024*1024;
	}

	/**
	 * Writes the queued events, reopens the category's log and reads it.
	 */
	private static List<Map.Entry<Long, byte[]>> reopenAndRead(EventCategory category) throws IOException {
		// closeAll comes first, so getLog opens a new log that loads what reached disk.
		EventLogs.closeAll();
		List<Map.Entry<Long, byte[]>> read = new ArrayList<>();
		for (Iterator<Map.Entry<Long, byte[]>> it = EventLogs.getLog(category).read(); it.hasNext();) {
			read.add(it.next());
		}
		return(read);
	}

	private static List<EventEntry> entries(List<Map.Entry<Long, byte[]>> read) {
		return(read.stream().map(e -> new EventSerializerImpl().deserialize(ByteBuffer.wrap(e.getValue())))
				.collect(Collectors.toList()));
	}

	private static List<Long> ids(List<Map.Entry<Long, byte[]>> read) {
		return(read.stream().map(Map.Entry::getKey).collect(Collectors.toList()));
	}

	private List<String> files() {
		return(Arrays.stream(dir.toFile().list()).sorted().collect(Collectors.toList()));
	}

	/**
	 * The component names generate accessors called getEventLevel and getTimestamp, which
	 * implement the FilterableEventEntry methods. It gives LOGGING events a level for
	 * settingsFilterWhatIsStored.
	 */
	record Leveled(BackendEventLevel getEventLevel, long getTimestamp) implements FilterableEventEntry {
		@Override
		public Map<String,Object> getProperties() {
			return(Map.of());
		}
	}

	@Test
	public void backendEventsStoreLevelModuleActionPairsAndTime() throws IOException {
		long before = System.currentTimeMillis();
		BackendEvent.info(BackendEventModule.app, "start");
		BackendEvent.warn(BackendEventModule.db, "slow", "ms", 1500L);
		BackendEvent.error(BackendEventModule.update, "failed", "a", 1, "b", "two", "c", true);
		long after = System.currentTimeMillis();
		List<EventEntry> read = entries(reopenAndRead(EventCategory.BACKEND));
		// Properties hold level, module and action, then the remaining arguments paired as key and
		// value.
		assertEquals(List.of(Map.of("level", "INFO", "module", "app", "action", "start"),
				Map.of("level", "WARN", "module", "db", "action", "slow", "ms", 1500L),
				Map.of("level", "ERROR", "module", "update", "action", "failed", "a", 1, "b", "two", "c", true)),
				read.stream().map(EventEntry::getProperties).collect(Collectors.toList()));
		for (EventEntry e : read) {
			// Each stored timestamp must lie between the clock readings taken before and after
			// storing.
			assertTrue(e.getTimestamp() >= before && e.getTimestamp() <= after);
		}
	}

	@Test
	public void storeWritesPropertiesOrTheEntrysOwnBytes() throws IOException {
		Event.store(EventCategory.FRONTEND, 42L, Map.of("page", "home"));
		Event.store(EventCategory.FRONTEND, new SerializableEventEntry() {
			@Override
			public long getTimestamp() {
				return(7L);
			}

			@Override
			public Map<String,Object> getProperties() {
				return(Map.of());
			}

			@Override
			public void serialize(ByteBuffer buffer) {
				buffer.put(new byte[] { 1, 2, 3 });
			}
		});
		List<Map.Entry<Long, byte[]>> read = reopenAndRead(EventCategory.FRONTEND);
		// The first entry decodes to the given time and properties. The second entry's stored
		// bytes are exactly what its own serialize put.
		assertEquals(new EventEntryImpl(42L, Map.of("page", "home")), entries(read.subList(0, 1)).get(0));
		assertArrayEquals(new byte[] { 1, 2, 3 }, read.get(1).getValue());
	}

	@Test
	public void readGivesIdsFromZeroAndTheStoredEntries() throws IOException {
		List<EventEntry> stored = List.of(new EventEntryImpl(1L, Map.of("n", 1)),
				new EventEntryImpl(2L, Map.of("n", List.of(2.5, "x"))), new EventEntryImpl(3L, Map.of()));
		for (EventEntry e : stored) {
			Event.store(EventCategory.BACKEND, e);
		}
		List<Map.Entry<Long, byte[]>> read = reopenAndRead(EventCategory.BACKEND);
		// Ids start at 0 in a new log and rise by one per event.
		assertEquals(List.of(0L, 1L, 2L), ids(read));
		assertEquals(stored, entries(read));
		// readCount of the reopened log is expected to equal the three entries that reopenAndRead
		// read.
		assertEquals(3, EventLogs.getLog(EventCategory.BACKEND).readCount());
	}

	@Test
	public void prunedEventsStayGoneAfterReopen() throws IOException {
		for (int i = 0; i < 4; i++) {
			BackendEvent.info(BackendEventModule.app, "act" + i);
		}
		reopenAndRead(EventCategory.BACKEND);
		// prune(1) removes ids 0 and 1 and returns 2; the reopen shows the removal was saved.
		assertEquals(2, EventLogs.getLog(EventCategory.BACKEND).prune(1));
		assertEquals(List.of(2L, 3L), ids(reopenAndRead(EventCategory.BACKEND)));
	}

	@Test
	public void settingsFilterWhatIsStored() throws IOException {
		// Per the expectations, the first flag gates backend events, ERROR-level LOGGING entries
		// follow the third flag, and WARN or unleveled ones follow the fourth. Only timestamp 1
		// survives this phase, and 5 and 6 survive the next.
		EventLogs.updateEventSettings(new EventSettings(false, true, true, false));
		BackendEvent.info(BackendEventModule.app, "filtered");
		Event.store(EventCategory.LOGGING, new Leveled(BackendEventLevel.ERROR, 1L));
		Event.store(EventCategory.LOGGING, new Leveled(BackendEventLevel.WARN, 2L));
		Event.store(EventCategory.LOGGING, 3L, Map.of());
		assertEquals(List.of(), reopenAndRead(EventCategory.BACKEND));

		EventLogs.updateEventSettings(new EventSettings(true, true, false, true));
		Event.store(EventCategory.LOGGING, new Leveled(BackendEventLevel.ERROR, 4L));
		Event.store(EventCategory.LOGGING, new Leveled(BackendEventLevel.WARN, 5L));
		Event.store(EventCategory.LOGGING, 6L, Map.of());
		assertEquals(List.of(1L, 5L, 6L), entries(reopenAndRead(EventCategory.LOGGING)).stream()
				.map(EventEntry::getTimestamp).collect(Collectors.toList()));
	}

	@Test
	public void logsAreOpenedListedReopenedAndWiped() throws IOException {
		// No log is open until a category receives its first event.
		assertEquals(Map.of(), EventLogs.getOpenLogs());
		BackendEvent.info(BackendEventModule.app, "one");
		Event.store(EventCategory.FRONTEND, 1L, Map.of());
		assertEquals(Set.of(EventCategory.BACKEND, EventCategory.FRONTEND), EventLogs.getOpenLogs().keySet());

		reopenAndRead(EventCategory.BACKEND);
		BackendEvent.info(BackendEventModule.app, "two");
		assertEquals(List.of(0L, 1L), ids(reopenAndRead(EventCategory.BACKEND)));

		// wipe removes the BACKEND files, leaving only the open frontend segment, and the next
		// backend event starts again at id 0.
		EventLogs.wipe(EventCategory.BACKEND);
		assertEquals(List.of("frontend.0.seg"), files());
		BackendEvent.info(BackendEventModule.app, "three");
		assertEquals(List.of(0L), ids(reopenAndRead(EventCategory.BACKEND)));
	}

	@Test
	public void closeWaitsForTheWriterThatHasNoSettingsYet() throws IOException {
		// The log is built directly, so no settings are applied to it; close is still expected to
		// write the added entry.
		EventLogImpl log = new EventLogImpl(dir, EventCategory.BACKEND, 1024*1024);
		log.add(new EventEntryImpl(1L, Map.of()));
		log.close();
		assertEquals(List.of(0L), ids(reopenAndRead(EventCategory.BACKEND)));
	}

	@Test
	public void failureToCreateALogDropsTheEventAndIsReported() throws IOException {
		// The logs directory is a regular file, so creating the log fails. The event is expected
		// to be dropped and the IOException kept for getLastException.
		EventLogs.setLogsDirectory(Files.createFile(dir.resolve("file")));
		BackendEvent.info(BackendEventModule.app, "lost");
		assertInstanceOf(IOException.class, EventLogs.getLastException(EventCategory.BACKEND));
	}

	/**
	 * Records one event and exits without closing the logs.
	 */
	public static class Recorder {
		/**
		 * Runs in a child JVM and exits without closeAll, so the event reaches disk only if the
		 * logs are closed at exit.
		 */
		public static void main(String[] args) {
			EventLogs.updateEventSettings(new EventSettings(true, true, true, true));
			BackendEvent.info(BackendEventModule.app, "exit");
		}
	}

	@Test
	public void shutdownHookClosesTheLogs() throws Exception {
		Path instance = dir.resolve("instance area");
		// Starts a child JVM with the same java binary and classpath. The logs land in the log
		// folder under the given instance area, which the test then reads.
		Process recorder = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dosgi.instance.area=file:" + instance + "/", "-cp", System.getProperty("java.class.path"),
				Recorder.class.getName()).inheritIO().start();
		assertEquals(0, recorder.waitFor());
		EventLogs.setLogsDirectory(instance.resolve("log"));
		assertEquals(List.of(0L), ids(reopenAndRead(EventCategory.BACKEND)));
	}

	@Test
	public void metricsCountAddedPrunedAndDropped() throws Exception {
		EventLog log = EventLogs.getLog(EventCategory.BACKEND);
		BackendEvent.info(BackendEventModule.app, "one");
		BackendEvent.info(BackendEventModule.app, "two");
		// read() is called again every 10 ms until readCount reaches 2.
		while (log.readCount() < 2) {
			log.read();
			Thread.sleep(10);
		}
		assertEquals(1, log.prune(0));
		EventLogs.closeAll();
		// add after closeAll throws IllegalStateException, and the metrics below count that event
		// as dropped.
		assertThrows(IllegalStateException.class, () -> log.add(new EventEntryImpl(3L, Map.of())));

		Map<String,Object> metrics = log.getMetrics();
		assertEquals(2L, metrics.get("eventsAdded"));
		assertEquals(1L, metrics.get("eventsDropped"));
		assertEquals(1L, metrics.get("eventsPruned"));
		assertEquals(0, metrics.get("queueSize"));
		// Each timing metric is expected to be above zero after the writes, the commit and the
		// prune.
		for (String time : new String[] { "timeNanoWriting", "timeNanoCommitting", "timeNanoPruning" }) {
			assertTrue((Long)metrics.get(time) > 0, time);
		}
	}

	@Test
	public void smallSegmentsHoldLargeLogs() throws IOException {
		// With 100-byte segments, the 20 events spread over more than five segment files.
		EventLogs.maxSegmentSize = 100;
		for (int i = 0; i < 20; i++) {
			BackendEvent.info(BackendEventModule.app, "act", "i", i);
		}
		List<EventEntry> read = entries(reopenAndRead(EventCategory.BACKEND));
		for (int i = 0; i < 20; i++) {
			assertEquals(i, read.get(i).getProperties().get("i"));
		}
		assertEquals(20, read.size());
		assertTrue(files().stream().filter(f -> f.endsWith(".seg")).count() > 5);
	}

	@Test
	public void interruptedPruneClosesTheLogAndTheNextOneReadsTheEventsBack() throws IOException {
		for (int i = 0; i < 3; i++) {
			BackendEvent.info(BackendEventModule.app, "act" + i);
		}
		reopenAndRead(EventCategory.BACKEND);
		EventLog reopened = EventLogs.getLog(EventCategory.BACKEND);
		// With the interrupt flag set, the prune's file channel I/O fails. The test expects prune
		// to throw, the log to close with the exception kept, and all events to survive.
		Thread.currentThread().interrupt();
		try {
			assertThrows(IOException.class, () -> reopened.prune(0));
		} finally {
			// Clears the flag so later I/O on this thread is not interrupted.
			Thread.interrupted();
		}
		assertTrue(reopened.isClosed());
		assertNotNull(EventLogs.getLastException(EventCategory.BACKEND));
		// The prune never reached disk, so all three ids come back.
		assertEquals(List.of(0L, 1L, 2L), ids(reopenAndRead(EventCategory.BACKEND)));
	}
}
