/*
 * Keeps at most one EventLogImpl per EventCategory in a static array indexed by ordinal. A log is
 * opened lazily by getLog and replaced when found closed. The logs_ lock guards the logs, the
 * matching exceptions_ slots and the shutdown check. A JVM shutdown hook sets the flag and then
 * closes everything. The directory is either set explicitly or derived from the osgi.instance.area
 * property. Settings given to updateEventSettings are applied to every open log and to each one
 * opened later.
 */
package com.fennerix.events;

import com.fennerix.events.impl.EventLogImpl;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EventLogs {
	/**
	 * Read only when a log is opened, so a change affects only logs opened afterwards.
	 */
	public static int maxSegmentSize = 1024*1024; // default value 1MB
	private static Path logsDir;
	private static final EventLogImpl[] logs_ = new EventLogImpl[EventCategory.values().length];
	/**
	 * Per-category cause of the last failed open, or of a log found closed; it is cleared once a
	 * log opens successfully.
	 */
	private static final Exception[] exceptions_ = new Exception[EventCategory.values().length];
	
	private static boolean shutdown = false;
	
	private static EventSettings eventSettings_;
	
	public static EventLog getLog(EventCategory category) {
		Path dir = getLogsDirectory();
		if (dir == null) {
			return null;
		}
		synchronized (logs_) {
			// Checked under the lock, so no log is opened after the shutdown hook's closeAll.
			if (shutdown) {
				return null;
			}
			EventLogImpl log = logs_[category.ordinal()];
			// A closed log is replaced rather than returned, so callers get a fresh log after the
			// old one closed.
			if (log == null || log.isClosed()) {
				try {
					log = new EventLogImpl(dir, category, maxSegmentSize);
					if (eventSettings_ != null) {
						log.updateEventSettings(eventSettings_);
					}
					logs_[category.ordinal()] = log;
					exceptions_[category.ordinal()] = null;
				} catch (IOException e) {
					// Kept so getLastException can explain why getLog returns null for this
					// category.
					exceptions_[category.ordinal()] = e;
					return null;
				}
			}
			return log;
		}
	}
	
	public static Map<EventCategory,EventLog> getOpenLogs() {
		Map<EventCategory,EventLog> logs = new HashMap<>();
		synchronized (logs_) {
			for (int i = 0; i < logs_.length; i++) {
				// Closed logs leave their slot, with their last exception saved, so only open logs
				// are returned.
				if (logs_[i] != null && logs_[i].isClosed()) {
					exceptions_[i] = logs_[i].getLastException();
					logs_[i] = null;
				}
				if (logs_[i] != null) {
					logs.put(EventCategory.values()[i], logs_[i]);
				}
			}
		}
		return logs;
	}
	
	public static void closeAll() {
		synchronized (logs_) {
			for (int i = 0; i < logs_.length; i++) {
				if (logs_[i] != null) {
					try {
						logs_[i].close();
					} catch (IOException e) {
						Logger.getLogger(EventLogs.class.getName()).log(Level.WARNING, "Failed to close event log: " + logs_[i], e);
					}
					logs_[i] = null;
				}
			}
		}
	}
	
	public static void wipe(EventCategory category) {
		synchronized (logs_) {
			int idx = category.ordinal();
			if (logs_[idx] != null) {
				try {
					logs_[idx].close();
				} catch (IOException e) {
					Logger.getLogger(EventLogs.class.getName()).log(Level.WARNING, "Failed to close event log for wiping: " + logs_[idx], e);
				}
				logs_[idx] = null;
			}
			try {
				// This runs under the lock after the close, so getLog cannot reopen this
				// category's files while they are deleted.
				EventLogImpl.wipe(EventLogs.getLogsDirectory(), category);
				Logger.getLogger(EventLogs.class.getName()).info("Wiped event log: " + category + " (dir: " + EventLogs.getLogsDirectory() + ")");
			} catch (IOException e) {
				Logger.getLogger(EventLogs.class.getName()).log(Level.WARNING, "Failed to wipe event log: " + category, e);
			}
		}
	}
	
	public static Exception getLastException(EventCategory category) {
		synchronized (logs_) {
			EventLogImpl log = logs_[category.ordinal()];
			// A live log's own error takes precedence over the one recorded when opening failed or
			// the log closed.
			if (log != null && log.getLastException() != null) {
				return log.getLastException();
			}
			return exceptions_[category.ordinal()];
		}
	}

	private static class ShutdownThread extends Thread {
		
		@Override
		public void run() {
			// Set before closeAll, so getLog, which checks the flag under the lock, stops opening
			// new logs.
			shutdown = true;
			closeAll();
		}
	}
	
	static {
		Runtime.getRuntime().addShutdownHook(new ShutdownThread());
	}
	
	public static void updateEventSettings(EventSettings newSettings) {
		if (newSettings == null) {
			return;
		}
		
		// Kept so getLog can apply these settings to logs it opens later.
		eventSettings_ = newSettings;
		synchronized (logs_) {
			for (int i = 0; i < logs_.length; i++) {
				if (logs_[i] != null) {
					logs_[i].updateEventSettings(eventSettings_);
				}
			}
		}
	}

	public static void setLogsDirectory(Path dir) {
		logsDir = dir;
	}
	
	/**
	 * Locks on the class, not on logs_. A derived directory is cached, while a missing or empty
	 * property yields null and is retried on the next call.
	 */
	private static synchronized Path getLogsDirectory() {
		if (logsDir == null) {
			String instance = System.getProperty("osgi.instance.area");
			if (instance == null || instance.isEmpty()) {
				return null;
			}
			// The property is read as a URI, so file:/work/my ws becomes file:/work/my%20ws.
			// Paths.get accepts it only as a file URI, and events go to its log subfolder.
			logsDir = Paths.get(create(instance)).resolve("log");
			Logger.getLogger(EventLogs.class.getName()).fine("Storing event logs in: " + logsDir);
		}

		return logsDir;
	}
	
	private static URI create(String instance) {
		if (instance == null) {
			return null;
		}
		String fixed = instance.replace(" ", "%20"); // spaces are not valid in a URI
		return URI.create(fixed);
	}
}
