/*
 * Keeps an append-only sequence of byte entries keyed by long ids, split over numbered segment
 * files and indexed in memory by slots. The constructor runs load, which reads the head file,
 * scans every segment to rebuild the slots and cuts off a torn tail. writeEntry appends and adds a
 * slot beyond committed. commit forces the touched segments, makes those slots readable, saves
 * removedUpTo and deletes leading segments whose count fell to zero. removeHead changes only
 * memory, so its effect reaches disk at the next commit or close.
 */
package com.fennerix.binlog;

import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Segmented append-only store of entries, each a byte array under a long id. An entry is stored in
 * the newest segment file, "NAME.SEQ.seg", as its id (8 bytes), its length (4 bytes) and its bytes;
 * one that does not fit in maxSegmentSize bytes starts a new segment. "NAME.head" holds the id of
 * the last removed entry, so that removed entries stay gone and ids go on after a reopen. All file
 * I/O goes through FileChannel, and every method is synchronized.
 */
public class BinLog {

	private static final Logger log = Logger.getLogger(BinLog.class.getName());
	/**
	 * Each entry is preceded by an 8-byte id and a 4-byte length.
	 */
	private static final int HEADER_SIZE = 12;

	private final Path dir;
	private final String name;
	private final int maxSegmentSize;
	/**
	 * Open segments in sequence order; the last one takes new writes.
	 */
	private final List<Segment> segments = new ArrayList<>();
	/**
	 * The entries not removed, oldest first. The first {@link #committed} of them are readable.
	 */
	private final List<Slot> slots = new ArrayList<>();
	/**
	 * Slots at index committed and beyond are written but not yet forced. entries() and removeHead
	 * never look past this index.
	 */
	private int committed = 0;
	/**
	 * Highest id found in a segment or the head file, or the last id written.
	 */
	private long lastId = -1;
	/**
	 * Newest removed id in memory. savedRemovedUpTo is the value last stored in the head file, and
	 * commit rewrites that file only when the two differ.
	 */
	private long removedUpTo = -1;
	private long savedRemovedUpTo = -1;
	/**
	 * One above the highest segment number seen, so a new segment file never takes a name that is
	 * still on disk.
	 */
	private int nextSeq = 0;
	private boolean closed = false;

	public BinLog(Path dir, String name, int maxSegmentSize) throws IOException {
		this.dir = dir;
		this.name = name;
		this.maxSegmentSize = maxSegmentSize;
		Files.createDirectories(dir);
		// If load fails after opening some segments, their channels are closed before the
		// exception propagates, because no BinLog is returned that could close them.
		try {
			load();
		} catch (IOException e) {
			closeSegments();
			throw(e);
		}
	}

	private void load() throws IOException {
		Path head = headPath(dir, name);
		if (Files.exists(head)) {
			try (FileChannel channel = FileChannel.open(head, StandardOpenOption.READ)) {
				// Empty when the first save of it failed.
				if (channel.size() >= 8) {
					removedUpTo = savedRemovedUpTo = readFully(channel, 0, 8).getLong();
				}
			}
		}
		// Ids continue from the head file even when every segment has been deleted, as after a
		// prune to empty.
		lastId = removedUpTo;
		for (Map.Entry<Integer,Path> file : segmentFiles(dir, name).entrySet()) {
			Segment seg = new Segment(file.getValue(), StandardOpenOption.READ, StandardOpenOption.WRITE);
			segments.add(seg);
			nextSeq = file.getKey() + 1;
			long fileSize = seg.channel.size();
			// The whole file is read into one buffer and entries are parsed from it.
			ByteBuffer buff = readFully(seg.channel, 0, (int)fileSize);
			// Parsing stops at a partial header or at a length longer than the bytes left, and
			// seg.size stays at the end of the last whole entry. For example, after two 19-byte
			// entries a 45-byte file leaves 7 bytes, too few for a header, so seg.size is 38 and
			// the file is cut to 38.
			while (buff.remaining() >= HEADER_SIZE) {
				long id = buff.getLong();
				int length = buff.getInt();
				if (length > buff.remaining()) {
					break;
				}
				// Entries at or below removedUpTo are skipped but still advance seg.size, so their
				// bytes stay in place while count covers only live entries.
				if (id > removedUpTo) {
					slots.add(new Slot(id, seg, buff.position(), length));
					seg.count++;
				}
				lastId = Math.max(lastId, id);
				buff.position(buff.position() + length);
				seg.size = buff.position();
			}
			// Cuts off an entry whose write did not finish.
			if (seg.size < fileSize) {
				seg.channel.truncate(seg.size);
			}
		}
		// Every entry found on disk counts as committed.
		committed = slots.size();
	}

	/**
	 * The id of the newest entry written, -1 when none ever was.
	 */
	public synchronized long lastWrittenEntryId() {
		return(lastId);
	}

	/**
	 * Appends the buffer's remaining bytes under id. Readers see the entry after commit.
	 */
	public synchronized void writeEntry(long id, ByteBuffer data) throws IOException {
		ensureOpen();
		int length = data.remaining();
		Segment seg = segments.isEmpty() ? null : segments.get(segments.size() - 1);
		// A new segment starts when there is none, or when the entry would push a non-empty
		// segment past maxSegmentSize. An empty segment takes any entry, so an oversize entry goes
		// in alone. With a limit of 40 and 19-byte entries, 19+19=38 fits and 38+19=57 starts a
		// new segment.
		if (seg == null || (seg.size > 0 && seg.size + HEADER_SIZE + length > maxSegmentSize)) {
			seg = new Segment(dir.resolve(name + "." + nextSeq++ + ".seg"),
					StandardOpenOption.CREATE_NEW, StandardOpenOption.READ, StandardOpenOption.WRITE);
			segments.add(seg);
		}
		ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE).putLong(id).putInt(length).flip();
		ByteBuffer[] buffs = { header, data };
		// Writes at seg.size, which load placed after the last whole entry and truncated the file
		// to.
		seg.channel.position(seg.size);
		// A gathering write can write less than asked, so it repeats until both buffers are
		// drained.
		while (header.hasRemaining() || data.hasRemaining()) {
			seg.channel.write(buffs);
		}
		slots.add(new Slot(id, seg, seg.size + HEADER_SIZE, length));
		seg.size += HEADER_SIZE + length;
		seg.count++;
		lastId = id;
	}

	/**
	 * Forces written entries to disk and makes them readable, saves the id of the last removed
	 * entry, then deletes the segments left with no entry.
	 */
	public synchronized void commit() throws IOException {
		ensureOpen();
		if (committed < slots.size()) {
			// Only segments from the one holding the first uncommitted entry onward can hold
			// unforced writes, so earlier segments are skipped.
			for (int i = segments.indexOf(slots.get(committed).segment); i < segments.size(); i++) {
				segments.get(i).channel.force(false);
			}
			committed = slots.size();
		}
		if (removedUpTo != savedRemovedUpTo) {
			try (FileChannel channel = FileChannel.open(headPath(dir, name),
					StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
				// The absolute put leaves the buffer's position at 0, so the loop writes all 8
				// bytes at file offset 0 and replaces the earlier value.
				ByteBuffer buff = ByteBuffer.allocate(8).putLong(0, removedUpTo);
				while (buff.hasRemaining()) {
					channel.write(buff, buff.position());
				}
				channel.force(false);
			}
			savedRemovedUpTo = removedUpTo;
		}
		// Segments are deleted only from the front. removeHead empties them oldest first, and
		// marking a segment closed makes an outstanding iterator's read throw
		// ClosedSegmentException.
		while (!segments.isEmpty() && segments.get(0).count == 0) {
			Segment seg = segments.remove(0);
			seg.closed = true;
			seg.channel.close();
			Files.deleteIfExists(seg.path);
		}
	}

	/**
	 * The committed entries that are not removed.
	 */
	public synchronized int readableCount() {
		return(committed);
	}

	/**
	 * The readable entries as they are now, oldest first. remove() removes the entry that next()
	 * returned last, with every entry before it.
	 */
	public synchronized Iterator<Map.Entry<Long, byte[]>> entries() throws IOException {
		ensureOpen();
		// The copy keeps the slots as they are now, so later removeHead or commit calls do not
		// shift the iteration.
		List<Slot> snapshot = new ArrayList<>(slots.subList(0, committed));
		return(new Iterator<Map.Entry<Long, byte[]>>() {
			int next = 0;

			@Override
			public boolean hasNext() {
				return(next < snapshot.size());
			}

			@Override
			public Map.Entry<Long, byte[]> next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				Slot slot = snapshot.get(next++);
				try {
					return(Map.entry(slot.id, read(slot)));
				} catch (IOException ex) {
					throw new ReadEntryException(ex);
				}
			}

			@Override
			public void remove() {
				if (next == 0) {
					throw new IllegalStateException("next() was not called");
				}
				try {
					// The entry is removed by id through removeHead, which also drops every older
					// entry still present.
					removeHead(snapshot.get(next - 1).id);
				} catch (IOException ex) {
					throw new UncheckedIOException(ex);
				}
			}
		});
	}

	private synchronized byte[] read(Slot slot) throws IOException {
		ensureOpen();
		if (slot.segment.closed) {
			throw new ClosedSegmentException("Segment closed: " + slot.segment.path);
		}
		return(readFully(slot.segment.channel, slot.position, slot.length).array());
	}

	/**
	 * Removes every readable entry whose id is at most upToId and returns how many it removed.
	 * Commit saves the removal and deletes the segments left with no entry.
	 */
	public synchronized int removeHead(long upToId) throws IOException {
		ensureOpen();
		int count = 0;
		// Walks from the oldest readable slot while ids stay at or below upToId, stopping at
		// committed so uncommitted entries remain. With ids 0 to 4 and upToId 2, it removes three.
		while (count < committed && slots.get(count).id <= upToId) {
			Slot slot = slots.get(count++);
			slot.segment.count--;
			removedUpTo = slot.id;
		}
		slots.subList(0, count).clear();
		committed -= count;
		return(count);
	}

	/**
	 * Commits and closes the files. A channel that an interrupted thread closed loses what it had
	 * not saved, and the log closes all the same.
	 */
	public synchronized void close() throws IOException {
		if (closed) {
			return;
		}
		// A ClosedChannelException, such as one caused by an interrupt, is only logged. Any other
		// IOException propagates, and in both cases finally marks the log closed and closes every
		// channel.
		try {
			commit();
		} catch (ClosedChannelException ex) {
			log.log(Level.WARNING, "Failed to commit before closing: " + this, ex);
		} finally {
			closed = true;
			closeSegments();
		}
	}

	/**
	 * Deletes the files of the log called name in dir, and no other log's.
	 */
	public static void delete(Path dir, String name) throws IOException {
		// segmentFiles matches only NAME.<digits>.seg, so deleting backend leaves backend2.0.seg
		// alone.
		for (Path path : segmentFiles(dir, name).values()) {
			Files.delete(path);
		}
		Files.deleteIfExists(headPath(dir, name));
	}

	@Override
	public String toString() {
		return(getClass().getSimpleName() + "[" + dir + "/" + name + "]");
	}

	private void ensureOpen() throws ClosedLogException {
		if (closed) {
			throw new ClosedLogException("Closed: " + this);
		}
	}

	private void closeSegments() throws IOException {
		for (Segment seg : segments) {
			seg.channel.close();
		}
	}

	/**
	 * Positional reads leave the channel position unchanged. End of file throws EOFException
	 * instead of returning a short buffer.
	 */
	private static ByteBuffer readFully(FileChannel channel, long position, int length) throws IOException {
		ByteBuffer buff = ByteBuffer.allocate(length);
		while (buff.hasRemaining()) {
			if (channel.read(buff, position + buff.position()) < 0) {
				throw new EOFException("Entry cut short at " + position);
			}
		}
		return(buff.flip());
	}

	private static Path headPath(Path dir, String name) {
		return(dir.resolve(name + ".head"));
	}

	/**
	 * The segment files of the log called name, by sequence number.
	 */
	private static TreeMap<Integer,Path> segmentFiles(Path dir, String name) throws IOException {
		// Pattern.quote makes dots or other regex characters in name match literally.
		Pattern pattern = Pattern.compile(Pattern.quote(name) + "\\.(\\d+)\\.seg");
		TreeMap<Integer,Path> files = new TreeMap<>();
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
			for (Path path : stream) {
				Matcher matcher = pattern.matcher(path.getFileName().toString());
				if (matcher.matches()) {
					// Keys are numbers, so segment 10 sorts after 9 rather than after 1.
					files.put(Integer.valueOf(matcher.group(1)), path);
				}
			}
		}
		return(files);
	}

	private static class Segment {
		final Path path;
		final FileChannel channel;
		/**
		 * Bytes of whole entries in the file; the next entry is written at this offset.
		 */
		long size = 0;
		/**
		 * Its entries that are not removed.
		 */
		int count = 0;
		/**
		 * Set when commit deletes the segment, so reads from snapshot slots fail cleanly.
		 */
		boolean closed = false;

		Segment(Path path, OpenOption... options) throws IOException {
			this.path = path;
			this.channel = FileChannel.open(path, options);
		}
	}

	/**
	 * position is the file offset of the entry's bytes, just past its header.
	 */
	private record Slot(long id, Segment segment, long position, int length) {
	}
}
