/*
 * JUnit 5 tests of BinLog, each in a fresh temporary directory. They cover commit visibility,
 * segment splitting and deletion, recovery and id continuity across a reopen, delete's file
 * matching, and behaviour after close. write stores "entry ID" under an id, read drains entries()
 * into "id=text" strings, and files lists the directory sorted so the assertions are stable.
 */
package com.fennerix.binlog;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class BinLogTest {

	@TempDir
	Path dir;

	private static void write(BinLog log, long id) throws IOException {
		log.writeEntry(id, ByteBuffer.wrap(("entry " + id).getBytes()));
	}

	private static List<String> read(BinLog log) throws IOException {
		List<String> read = new ArrayList<>();
		for (Iterator<Map.Entry<Long, byte[]>> it = log.entries(); it.hasNext();) {
			Map.Entry<Long, byte[]> e = it.next();
			read.add(e.getKey() + "=" + new String(e.getValue()));
		}
		return(read);
	}

	private List<String> files() {
		return(Arrays.stream(dir.toFile().list()).sorted().collect(Collectors.toList()));
	}

	@Test
	public void entryIsReadableOnlyAfterCommit() throws IOException {
		BinLog log = new BinLog(dir, "backend", 1024);
		write(log, 0);
		// Before commit, entries() snapshots nothing, yet lastWrittenEntryId already reflects the
		// write.
		assertEquals(0, log.readableCount());
		assertEquals(List.of(), read(log));
		assertEquals(0, log.lastWrittenEntryId());
		log.commit();
		assertEquals(1, log.readableCount());
		assertEquals(List.of("0=entry 0"), read(log));
		log.close();
	}

	@Test
	public void segmentsSpreadEntriesAndRemoveHeadDeletesEmptiedOnes() throws IOException {
		// Each entry takes 12 + 7 bytes, so two fit in a segment of 40 bytes.
		BinLog log = new BinLog(dir, "backend", 40);
		for (long id = 0; id < 5; id++) {
			write(log, id);
		}
		log.commit();
		// Ids 0 and 1 fill segment 0 with 38 bytes, 2 and 3 go in segment 1, and 4 goes in segment
		// 2.
		assertEquals(List.of("backend.0.seg", "backend.1.seg", "backend.2.seg"), files());
		assertEquals(List.of("0=entry 0", "1=entry 1", "2=entry 2", "3=entry 3", "4=entry 4"), read(log));

		// Removing ids 0 to 2 empties only segment 0, because segment 1 still holds id 3. The
		// commit deletes backend.0.seg and writes backend.head.
		assertEquals(3, log.removeHead(2));
		assertEquals(2, log.readableCount());
		log.commit();
		assertEquals(List.of("backend.1.seg", "backend.2.seg", "backend.head"), files());
		assertEquals(List.of("3=entry 3", "4=entry 4"), read(log));

		// The iterator's remove() removes the returned entry with all before it.
		Iterator<Map.Entry<Long, byte[]>> it = log.entries();
		it.next();
		// Calling remove after the first next, which returned id 3, calls removeHead(3).
		it.remove();
		assertEquals(List.of("4=entry 4"), read(log));
		log.close();
	}

	@Test
	public void reopenKeepsEntriesCutAndIds() throws IOException {
		BinLog log = new BinLog(dir, "backend", 1024);
		for (long id = 0; id < 3; id++) {
			write(log, id);
		}
		log.commit();
		// There is no commit here; close commits, saving the head so the reopened log skips id 0.
		log.removeHead(0);
		log.close();

		log = new BinLog(dir, "backend", 1024);
		assertEquals(List.of("1=entry 1", "2=entry 2"), read(log));
		assertEquals(2, log.lastWrittenEntryId());
		// After a reopen, both remaining entries count as committed, so both are removable.
		assertEquals(2, log.removeHead(Long.MAX_VALUE));
		log.close();

		// Pruned to empty: the last id survives, and later entries are read back.
		log = new BinLog(dir, "backend", 1024);
		assertEquals(2, log.lastWrittenEntryId());
		assertEquals(0, log.readableCount());
		// Closing without an explicit commit still commits, so the reopened log reads id 3.
		write(log, 3);
		log.close();
		log = new BinLog(dir, "backend", 1024);
		assertEquals(List.of("3=entry 3"), read(log));
		log.close();
	}

	@Test
	public void deleteLeavesOtherLogs() throws IOException {
		for (String name : new String[] { "backend", "backend2" }) {
			BinLog log = new BinLog(dir, name, 1024);
			write(log, 0);
			log.commit();
			// Entry 1 goes into segment 0 beside the removed entry 0, so each log keeps one .seg
			// file and a .head file.
			log.removeHead(0);
			write(log, 1);
			log.close();
		}
		BinLog.delete(dir, "backend");
		assertEquals(List.of("backend2.0.seg", "backend2.head"), files());
	}

	@Test
	public void callsAfterCloseThrow() throws IOException {
		BinLog log = new BinLog(dir, "backend", 1024);
		write(log, 0);
		log.commit();
		Iterator<Map.Entry<Long, byte[]>> it = log.entries();
		// The second close returns at once.
		log.close();
		log.close();
		assertThrows(ClosedLogException.class, () -> write(log, 1));
		assertThrows(ClosedLogException.class, log::commit);
		assertThrows(ClosedLogException.class, log::entries);
		assertThrows(ClosedLogException.class, () -> log.removeHead(0));
		// The iterator created before close fails on next, with the ClosedLogException from read
		// as the cause.
		ReadEntryException ex = assertThrows(ReadEntryException.class, it::next);
		assertInstanceOf(ClosedLogException.class, ex.getCause());
	}
}
