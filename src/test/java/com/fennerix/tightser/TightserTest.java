/*
 * Round-trip and failure tests for Tightser, run through EventSerializerImpl. One entry holds
 * every supported type, nested lists and maps, nulls and extreme numbers, and must decode equal
 * and consume every byte written. The second test covers an unsupported type, a buffer too small
 * to write into, and a buffer cut one byte short.
 */
package com.fennerix.tightser;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.fennerix.events.EventEntry;
import com.fennerix.events.impl.EventEntryImpl;
import com.fennerix.events.impl.EventSerializerImpl;

public class TightserTest {

	private final EventSerializerImpl serializer = new EventSerializerImpl();

	@Test
	public void everyTypeComesBackEqual() {
		Map<String,Object> nested = new HashMap<>();
		nested.put("list", Arrays.asList("a", null, -7, Map.of("deep", List.of(1.5f))));
		nested.put("none", null);
		Map<String,Object> props = new HashMap<>();
		props.put("string", "h\u00e9llo");
		props.put("true", true);
		props.put("false", false);
		props.put("byte", (byte)-3);
		props.put("short", Short.MIN_VALUE);
		props.put("int", Integer.MAX_VALUE);
		// Long.MIN_VALUE zigzags to all 64 bits set, the longest varint at 10 bytes.
		props.put("long", Long.MIN_VALUE);
		props.put("float", -0.25f);
		props.put("double", Math.PI);
		props.put("map", nested);
		// A negative timestamp checks that the entry's time survives its sign.
		EventEntry entry = new EventEntryImpl(-1700000000000L, props);

		ByteBuffer buff = ByteBuffer.allocate(1024);
		serializer.serialize(entry, buff);
		buff.flip();
		assertEquals(entry, serializer.deserialize(buff));
		// No bytes left means deserialize consumed exactly what serialize wrote.
		assertFalse(buff.hasRemaining());

		// Any other collection reads back as a List.
		buff.clear();
		Tightser.write(Set.of("x"), buff);
		buff.flip();
		assertEquals(List.of("x"), Tightser.read(buff));
	}

	@Test
	public void unsupportedTypeAndShortBuffersThrow() {
		EventEntry entry = new EventEntryImpl(1, Map.of("when", new java.util.Date()));
		IllegalArgumentException ex = assertThrows(IllegalArgumentException.class,
				() -> serializer.serialize(entry, ByteBuffer.allocate(1024)));
		assertTrue(ex.getMessage().contains("java.util.Date"));

		EventEntry big = new EventEntryImpl(1, Map.of("text", "x".repeat(100)));
		// A 100-char string cannot fit in 50 bytes, so the write throws partway through.
		assertThrows(BufferOverflowException.class, () -> serializer.serialize(big, ByteBuffer.allocate(50)));

		ByteBuffer buff = ByteBuffer.allocate(1024);
		serializer.serialize(big, buff);
		// Dropping the last byte makes the final read run short, so it throws
		// BufferUnderflowException.
		buff.flip().limit(buff.limit() - 1);
		assertThrows(BufferUnderflowException.class, () -> serializer.deserialize(buff));
	}
}
