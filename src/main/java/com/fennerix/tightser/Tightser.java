/*
 * Encodes a tree of plain Java values into a ByteBuffer and decodes it again. write puts a tag and
 * then the value, recursing into collection items and into map keys and values; read switches on
 * the tag to reverse this. writeLong and readLong form the shared varint codec for lengths, counts
 * and whole numbers. Both directions advance the buffer position, so values can be written one
 * after another and read back in the same order.
 */
package com.fennerix.tightser;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Compact binary encoding of values: a one byte type tag, then the value. Whole numbers and
 * lengths are zigzag varints, so small values take few bytes. A full buffer throws
 * BufferOverflowException, a short one BufferUnderflowException.
 */
public class Tightser {

	private static final byte NULL = 0;
	private static final byte STRING = 1;
	private static final byte TRUE = 2;
	private static final byte FALSE = 3;
	private static final byte BYTE = 4;
	private static final byte SHORT = 5;
	private static final byte INT = 6;
	private static final byte LONG = 7;
	private static final byte FLOAT = 8;
	private static final byte DOUBLE = 9;
	private static final byte LIST = 10;
	private static final byte MAP = 11;

	public static void writeLong(long value, ByteBuffer buff) {
		// Zigzag maps signed values to unsigned so that small negatives stay short: 0 becomes 0,
		// -1 becomes 1, 1 becomes 2 and -3 becomes 5. value >> 63 is all ones for negatives.
		long v = (value << 1) ^ (value >> 63);
		// Emits 7 bits per byte, low bits first, with the high bit set on every byte but the last.
		// For example, 300 zigzags to 600 and is written as 0xD8 then 0x04.
		while ((v & ~0x7FL) != 0) {
			buff.put((byte)((v & 0x7F) | 0x80));
			v >>>= 7;
		}
		buff.put((byte)v);
	}

	public static long readLong(ByteBuffer buff) {
		long v = 0;
		int shift = 0;
		byte b;
		do {
			b = buff.get();
			// Masking with 0x7F drops the byte's sign extension and the continuation bit before
			// shifting.
			v |= (long)(b & 0x7F) << shift;
			shift += 7;
		} while ((b & 0x80) != 0);
		// Undoes the zigzag, with odd values becoming negative: 5 gives 2 ^ -1 = -3.
		return((v >>> 1) ^ -(v & 1));
	}

	/**
	 * Writes null, String, Boolean, Byte, Short, Integer, Long, Float, Double, any Collection and
	 * Map, nested in one another. Any other type throws IllegalArgumentException.
	 */
	public static void write(Object value, ByteBuffer buff) {
		if (value == null) {
			buff.put(NULL);
		} else if (value instanceof String) {
			// The length counts UTF-8 bytes, not chars, so é counts as 2.
			byte[] bytes = ((String)value).getBytes(StandardCharsets.UTF_8);
			buff.put(STRING);
			writeLong(bytes.length, buff);
			buff.put(bytes);
		} else if (value instanceof Boolean) {
			buff.put((Boolean)value ? TRUE : FALSE);
		} else if (value instanceof Byte) {
			buff.put(BYTE).put((Byte)value);
		} else if (value instanceof Short) {
			buff.put(SHORT);
			writeLong((Short)value, buff);
		} else if (value instanceof Integer) {
			buff.put(INT);
			writeLong((Integer)value, buff);
		} else if (value instanceof Long) {
			buff.put(LONG);
			writeLong((Long)value, buff);
		} else if (value instanceof Float) {
			buff.put(FLOAT).putFloat((Float)value);
		} else if (value instanceof Double) {
			buff.put(DOUBLE).putDouble((Double)value);
		} else if (value instanceof Collection) {
			// Any Collection, a Set included, is written in its iteration order and read back as a
			// List.
			Collection<?> list = (Collection<?>)value;
			buff.put(LIST);
			writeLong(list.size(), buff);
			for (Object item : list) {
				write(item, buff);
			}
		} else if (value instanceof Map) {
			Map<?,?> map = (Map<?,?>)value;
			buff.put(MAP);
			writeLong(map.size(), buff);
			for (Map.Entry<?,?> e : map.entrySet()) {
				write(e.getKey(), buff);
				write(e.getValue(), buff);
			}
		} else {
			// Bytes already put for enclosing lists or maps stay in the buffer when this throws.
			throw new IllegalArgumentException("Unsupported type: " + value.getClass().getName());
		}
	}

	/**
	 * Reads one value that write() wrote. A collection comes back as a List, a map as a Map in the
	 * order it was written.
	 */
	public static Object read(ByteBuffer buff) {
		byte tag = buff.get();
		switch (tag) {
		case NULL: return(null);
		case STRING:
			// The length comes from the varint; a length past what remains makes get throw
			// BufferUnderflowException.
			byte[] bytes = new byte[(int)readLong(buff)];
			buff.get(bytes);
			return(new String(bytes, StandardCharsets.UTF_8));
		case TRUE: return(Boolean.TRUE);
		case FALSE: return(Boolean.FALSE);
		case BYTE: return(buff.get());
		case SHORT: return((short)readLong(buff));
		case INT: return((int)readLong(buff));
		case LONG: return(readLong(buff));
		case FLOAT: return(buff.getFloat());
		case DOUBLE: return(buff.getDouble());
		case LIST:
			int size = (int)readLong(buff);
			List<Object> list = new ArrayList<>(size);
			for (int i = 0; i < size; i++) {
				list.add(read(buff));
			}
			return(list);
		case MAP:
			int count = (int)readLong(buff);
			// LinkedHashMap keeps the written order, and a repeated key overwrites the earlier
			// value.
			Map<Object,Object> map = new LinkedHashMap<>();
			for (int i = 0; i < count; i++) {
				Object key = read(buff);
				map.put(key, read(buff));
			}
			return(map);
		default:
			throw new IllegalArgumentException("Unknown type tag: " + tag);
		}
	}
}
