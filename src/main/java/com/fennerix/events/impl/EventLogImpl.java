/*
 * Persists event entries to a binary log on disk, in a directory chosen by path and category,
 * through a bounded in-memory queue and one daemon writer thread. Callers of add wait up to a
 * second for queue space. The writer polls the queue, filters entries by the upload flags from
 * updateEventSettings, and appends each one under the next sequential id, committing about once a
 * second. read and prune run on the caller's thread and go through call, which reopens the log
 * once on closed-log errors before giving up. close stops the writer after it drains the queue;
 * afterwards add, read, readCount and prune throw IllegalStateException.
 */
package com.fennerix.events.impl;

import com.fennerix.binlog.BinLog;
import com.fennerix.binlog.ClosedLogException;
import com.fennerix.binlog.ClosedSegmentException;
import com.fennerix.binlog.ReadEntryException;
import com.fennerix.events.BackendEventLevel;
import com.fennerix.events.EventCategory;
import com.fennerix.events.EventEntry;
import com.fennerix.events.EventLog;
import com.fennerix.events.EventSerializer;
import com.fennerix.events.EventSettings;
import com.fennerix.events.FilterableEventEntry;
import com.fennerix.events.SerializableEventEntry;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EventLogImpl implements EventLog {

	/**
	 * With THROTTLE_DELAY, a producer blocks at most 1000 ms while 1500 entries are waiting; after
	 * that its entry is dropped and counted.
	 */
	static final int MAX_QUEUE_SIZE = 1500;
	static final int THROTTLE_DELAY = 1000;
	static final int AUTO_COMMIT_INTERVAL = 1000;
	static final long LOG_FILTERING_FLAGS_UPDATE_INTERVAL = TimeUnit.MINUTES.toMillis(10);
	private static final Logger log = Logger.getLogger(EventLogImpl.class.getName());

	private final BlockingQueue<EventEntry> queue = new LinkedBlockingQueue<>(MAX_QUEUE_SIZE);
	private final EventSerializer serializer;
	private final Path writePath;
	private final EventCategory category;
	private final int maxSegmentSize;
	private BinLog binlog;
	/**
	 * Id for the next written entry, bumped only by writeEntry on the writer thread; openBinLog
	 * continues it from disk, so a last written id of 41 makes this 42.
	 */
	private long nextEventId = 0;
	private EventWriterThread writer;
	private volatile boolean shutdown = false;
	private Exception lastException = null;
	private long openedTimestamp = -1;
	private AtomicLong eventsAdded = new AtomicLong();
	private AtomicLong timeNanoEnqueuing = new AtomicLong();
	private AtomicLong eventsDropped = new AtomicLong();
	private long timeNanoWriting = 0;
	private long timeNanoCommitting = 0;
	private long timeNanoPruning = 0;
	private long eventsPruned = 0;

	/**
	 * Counted down by the first updateEventSettings that reads all four flags without throwing;
	 * until then the writer waits up to 10 seconds before each poll.
	 */
	private final CountDownLatch latch = new CountDownLatch(1);
	/**
	 * All flags start true, so every entry is written until settings arrive.
	 */
	private boolean uploadBackendEvent = true;
	private boolean uploadFrontendEvent = true;
	private boolean uploadLogError = true;
	private boolean uploadLogOther = true;


	public EventLogImpl(Path writePath, EventCategory category, int maxSegmentSize) throws IOException {
		this.serializer = new EventSerializerImpl();
		this.writePath = writePath;
		this.category = category;
		this.maxSegmentSize = maxSegmentSize;
		openBinLog();
		writer = new EventWriterThread(category);
		writer.start();
		this.openedTimestamp = System.currentTimeMillis();
	}

	public static void wipe(Path basePath, EventCategory category) throws IOException {
		if (!Files.isDirectory(basePath)) return;
		
		BinLog.delete(basePath, category.toString().toLowerCase());
	}
	
	public EventCategory getCategory() {
		return category;
	}

	public Exception getLastException() {
		return lastException;
	}

	@Override
	public void add(EventEntry entry) {
		if (shutdown) {
			eventsDropped.incrementAndGet();
			throw new IllegalStateException("Event log is closed");
		}
		eventsAdded.incrementAndGet();
		long btime = System.nanoTime();
		enqueueEvent(entry);
		timeNanoEnqueuing.addAndGet(System.nanoTime() - btime);
	}
	
	@Override
	public int readCount() {
		if (shutdown) throw new IllegalStateException("Event log is closed");
		return(binlog.readableCount());
	}

	@Override
	public Iterator<Map.Entry<Long, byte[]>> read() throws IOException {
		if (shutdown) throw new IllegalStateException("Event log is closed");

		// Commits what the writer has appended since its last auto-commit, so iteration starts
		// from the committed state.
		call(new Callable<Void>("commit written events before reading") {
			@Override
			Void call() throws IOException {
				long btime = System.nanoTime();
				binlog.commit();
				timeNanoCommitting += (System.nanoTime() - btime);
				return(null);
			}
		});

		// Wrapped so that a read failure caused by a closed channel also closes this event log.
		return(new EventEntryIterator(binlog.entries()));
	}
	
	public void updateEventSettings(EventSettings eventSettings) {
		if (eventSettings == null)
			return;
		
		try {
			this.uploadBackendEvent = eventSettings.shouldUploadBackendEvent();
			this.uploadFrontendEvent = eventSettings.shouldUploadFrontendEvent();
			this.uploadLogError = eventSettings.shouldUploadLogError();
			this.uploadLogOther = eventSettings.shouldUploadLogOther();
			this.latch.countDown();
		} catch (Exception ex) {
			
		}
	}

	@Override
	public int prune(long upToId) throws IOException {
		if (shutdown) throw new IllegalStateException("Event log is closed");

		return call(new Callable<Integer>("prune old events") {
			@Override
			Integer call() throws IOException {
				long btime = System.nanoTime();
				// The number removed is added to eventsPruned, and the removal is committed before
				// returning.
				int pruned = binlog.removeHead(upToId);
				binlog.commit();
				timeNanoPruning += (System.nanoTime() - btime);
				eventsPruned += pruned;
				return(pruned);
			}
		});
	}

	@Override
	public boolean isClosed() {
		return(shutdown);
	}

	@Override
	public Map<String, Object> getMetrics() {
		Map<String,Object> metrics = new HashMap<>();
		metrics.put("openedTimestamp", new Date(this.openedTimestamp));
		metrics.put("eventsAdded", this.eventsAdded.get());
		metrics.put("eventsDropped", this.eventsDropped.get());
		metrics.put("queueSize", this.queue.size());
		metrics.put("timeNanoEnqueuing", this.timeNanoEnqueuing.get());
		metrics.put("timeNanoWriting", this.timeNanoWriting);
		metrics.put("timeNanoCommitting", this.timeNanoCommitting);
		metrics.put("timeNanoPruning", this.timeNanoPruning);
		metrics.put("eventsPruned", this.eventsPruned);
		return(metrics);
	}

	public void close() throws IOException {
		if (shutdown) return;

		// Indicate closing and wait for the writer thread to drain the queue
		shutdown = true;
		// close() can run on the writer thread itself through call() or run(). Joining itself
		// would never return.
		if (Thread.currentThread() != writer && writer.isAlive()) {
			try { writer.join(); }
			catch (InterruptedException e) {}
		}
		// Closed only after the join, so the writer's drained entries are written before the log
		// closes.
		binlog.close();
	}

	@Override
	public String toString() {
		return(getClass().getSimpleName()+"["+writePath+"/"+category.toString().toLowerCase()+"]");
	}

	private void openBinLog() throws IOException {
		this.binlog = new BinLog(writePath, category.toString().toLowerCase(), maxSegmentSize);
		// A negative last id means the log holds no entries, so ids start again at 0.
		if (binlog.lastWrittenEntryId() < 0) {
			nextEventId = 0;
		} else {
			nextEventId = binlog.lastWrittenEntryId() + 1;
		}
	}

	private void enqueueEvent(EventEntry entry) {
		try {
			// On interrupt, the entry is neither queued nor counted as dropped.
			if (!queue.offer(entry, THROTTLE_DELAY, TimeUnit.MILLISECONDS)) {
				eventsDropped.incrementAndGet();
				log.warning("Dropped event due to full write queue. "+binlog);
			}
		} catch (InterruptedException ie) {
			log.warning("Interrupted while throttled waiting for space in write queue");
		}
	}

	/**
	 * The action is retried only after ClosedChannelException, ClosedLogException or
	 * ClosedSegmentException; any other IOException passes straight through. The binlog is closed
	 * and reopened, which also resets nextEventId from disk, then the action runs once more. If
	 * the reopen or the retry fails, the error is stored in lastException, this event log is
	 * closed and the error is rethrown.
	 */
	private <T> T call(Callable<T> callable) throws IOException {
		try {
			return(callable.call());
		} catch (ClosedChannelException|ClosedLogException|ClosedSegmentException ex) {
			log.log(Level.WARNING,
					"Failed "+callable+", trying to reopen: "+writePath+"/"+category.toString().toLowerCase(), ex);
			binlog.close();
			try {
				openBinLog();
			} catch (Exception ex1) {
				IOException reopenEx = new IOException("Failed to reopen: "
						+writePath+"/"+category.toString().toLowerCase(), ex1);
				reopenEx.addSuppressed(ex);
				lastException = reopenEx;
				close();
				throw(reopenEx);
			}
			try {
				return(callable.call());
			} catch (IOException ex1) {
				IOException repeatEx = new IOException("Failed "+callable+" on 2nd try, closing: "
						+writePath+"/"+category.toString().toLowerCase(), ex1);
				lastException = repeatEx;
				close();
				throw(repeatEx);
			}
		}
	}

	/**
	 * A named action for call; the name appears in warnings and error messages through toString.
	 */
	abstract static class Callable<V> {
		final String action;

		abstract V call() throws IOException;

		Callable(String action) {
			this.action = action;
		}

		@Override
		public String toString() {
			return(action);
		}
	}

	private class EventWriterThread extends Thread {

		private final Logger log = Logger.getLogger(getClass().getName());
		/**
		 * Reused for every entry, so a serialized entry must fit in MAX_EVENT_SERIALIZED_SIZE bytes.
		 */
		private ByteBuffer buff = ByteBuffer.allocate(MAX_EVENT_SERIALIZED_SIZE);
		/**
		 * Set only after a successful commit, so a failed commit is tried again on the next loop
		 * pass.
		 */
		private long lastCommitTime = System.currentTimeMillis();
		private final EventCategory category;

		public EventWriterThread(EventCategory category) {
			super(EventWriterThread.class.getSimpleName()+"-"+category.toString().toLowerCase());
			this.category = category;
			setDaemon(true);
		}

		@Override
		public void run() {
			while (!shutdown) {
				try {
					latch.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					
				}

				EventEntry event;
				try {
					event = queue.poll(100, TimeUnit.MILLISECONDS);
				} catch (InterruptedException ie) {
					continue;
				}
				// Idle polls and filtered-out entries still reach autoCommit, so written entries
				// are committed within about a second even when no events arrive. A filtered entry
				// is discarded and uses no id.
				if (event == null || !shouldWriteEvent(event)) {
					// Commit periodically
					autoCommit();
					continue;
				}
				try {
					long btime = System.nanoTime();
					call(new Callable<Void>("write event") {
						@Override
						Void call() throws IOException {
							writeEntry(event);
							return(null);
						}
					});
					timeNanoWriting += (System.nanoTime() - btime);
				} catch (Exception ex) {
					lastException = ex;
					log.log(Level.SEVERE, "Failed to write event to: "
							+binlog+", stopping writer", ex);
					try { close(); } catch (Exception ex1) {}
					return;
				}
				// Commit periodically
				autoCommit();
			} // loop

			// Drain queue during shutdown
			try {
				long btime = System.nanoTime();
				writeAllPending();
				timeNanoWriting += (System.nanoTime() - btime);
			} catch (IOException ex) {
				lastException = ex;
				log.log(Level.SEVERE, "Failed to write "+(1+queue.size())
						+" queued entries for "+binlog, ex);
			}
		}
		
		boolean shouldWriteEvent(EventEntry event) {
			try {
				// FRONTEND and BACKEND each map to one flag. For LOGGING, filterable entries at
				// ERROR level use uploadLogError and all other entries use uploadLogOther. Other
				// categories, and any exception during the check, lead to the entry being written.
				switch (this.category) {
				case FRONTEND:
					return uploadFrontendEvent;
				case BACKEND:
					return uploadBackendEvent;
				case LOGGING:
					if (event instanceof FilterableEventEntry) {
						FilterableEventEntry filterableEvent = (FilterableEventEntry)event;
						switch (filterableEvent.getEventLevel()) {
						case ERROR: return uploadLogError;
						default: return uploadLogOther;
						}
					}
					return uploadLogOther;
				default:
					return true;
				}
			}  catch (Exception ex) {
				log.log(Level.SEVERE, "Failed to check if event should be written or not", ex);
				return true;
			}
		}

		void autoCommit() {
			// For example, after a commit at 5000 ms the next one runs on the first pass later
			// than 6000 ms.
			if (System.currentTimeMillis() > lastCommitTime + AUTO_COMMIT_INTERVAL) {
				try {
					long btime = System.nanoTime();
					call(new Callable<Void>("commit written events") {
						@Override
						Void call() throws IOException {
							binlog.commit();
							return(null);
						}
					});
					timeNanoCommitting += (System.nanoTime() - btime);
				} catch (IOException ex) {
					log.log(Level.SEVERE, "Failed to commit written events on: "+binlog, ex);
					return;
				}
				lastCommitTime = System.currentTimeMillis();
			}
		}

		int writeAllPending() throws IOException {
			EventEntry entry;
			int count = 0;
			while ((entry = queue.poll()) != null) {
				writeEntry(entry);
				++count;
			}
			log.fine("Wrote all "+count+" pending events");
			return(count);
		}
		
		void writeEntry(EventEntry entry) throws IOException {
			// clear lets serialization start at position 0, and flip then limits the buffer to the
			// bytes just written, so binlog.writeEntry gets exactly this entry.
			buff.clear();
			if (entry instanceof SerializableEventEntry) {
				((SerializableEventEntry)entry).serialize(buff);
			} else {
				serializer.serialize(entry, buff);	
			}
			buff.flip();
			// Ids are assigned in write order, one per written entry.
			binlog.writeEntry(nextEventId++, buff);
		}
	}

	class EventEntryIterator implements Iterator<Map.Entry<Long, byte[]>> {

		final Iterator<Map.Entry<Long, byte[]>> backing;

		EventEntryIterator(Iterator<Map.Entry<Long, byte[]>> backing) {
			this.backing = backing;
		}

		@Override
		public boolean hasNext() {
			return(backing.hasNext());
		}

		@Override
		public Map.Entry<Long, byte[]> next() {
			try {
				return(backing.next());
			} catch (ReadEntryException ex) {
				lastException = ex;
				// Only a closed-channel cause closes the event log; other read errors are stored
				// and rethrown as they are.
				if (ex.getCause() instanceof ClosedChannelException) {
					log.warning("Backing file channel closed while iterating event entries, closing: "
							+writePath+"/"+category.toString().toLowerCase());
					try { close(); }
					catch (IOException ex1) {}
				}
				throw(ex);
			}
		}

		@Override
		public void remove() {
			backing.remove();
		}
	}
}
