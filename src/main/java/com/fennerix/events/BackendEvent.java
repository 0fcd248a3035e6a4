/*
 * Builds the property map for a backend event and hands it to Event.store under the BACKEND
 * category, stamped with the current wall-clock time. Each level-named helper puts the caller's
 * name/value pairs into a new map sized for those pairs plus three. It then calls store, which
 * adds the level, module and action keys last.
 */
package com.fennerix.events;

import java.util.HashMap;
import java.util.Map;

public class BackendEvent {
	
	/**
	 * Writes level, module and action into the caller's map in place, so props must be non-null
	 * and mutable. Any entry the caller already had under one of those three keys is replaced.
	 */
	public static void store(BackendEventLevel level, BackendEventModule module, String act, Map<String,Object> props) {
		props.put("level", level.toString());
		props.put("module", module.toString());
		props.put("action", act);
		
		Event.store(EventCategory.BACKEND, System.currentTimeMillis(), props);
	}
	
	public static void info(BackendEventModule module, String act) {
		// Capacity 3 is exactly the three keys store adds, since this overload carries no caller
		// properties.
		store(BackendEventLevel.INFO, module, act, new HashMap<>(3));
	}
	
	public static void info(BackendEventModule module, String act, String name1, Object value1) {
		// Capacity is the caller pairs plus three; for example, one pair plus level, module and
		// action gives 4.
		Map<String,Object> props = new HashMap<>(4);
		// A caller key of "level", "module" or "action" is overwritten by store, so such a value
		// never reaches the log.
		props.put(name1, value1);
		store(BackendEventLevel.INFO, module, act, props);
	}
	
	public static void info(BackendEventModule module, String act, String name1, Object value1, String name2, Object value2) {
		Map<String,Object> props = new HashMap<>(5);
		props.put(name1, value1);
		props.put(name2, value2);
		store(BackendEventLevel.INFO, module, act, props);
	}
	
	public static void info(BackendEventModule module, String act, String name1, Object value1, String name2, Object value2, String name3, Object value3) {
		Map<String,Object> props = new HashMap<>(6);
		props.put(name1, value1);
		props.put(name2, value2);
		props.put(name3, value3);
		store(BackendEventLevel.INFO, module, act, props);
	}
	
	public static void warn(BackendEventModule module, String act, String name1, Object value1) {
		Map<String,Object> props = new HashMap<>(4);
		props.put(name1, value1);
		store(BackendEventLevel.WARN, module, act, props);
	}
	
	public static void warn(BackendEventModule module, String act, String name1, Object value1, String name2, Object value2) {
		Map<String,Object> props = new HashMap<>(5);
		props.put(name1, value1);
		props.put(name2, value2);
		store(BackendEventLevel.WARN, module, act, props);
	}
	
	public static void error(BackendEventModule module, String act, String name1, Object value1) {
		Map<String,Object> props = new HashMap<>(4);
		props.put(name1, value1);
		store(BackendEventLevel.ERROR, module, act, props);
	}
	
	public static void error(BackendEventModule module, String act, String name1, Object value1, String name2, Object value2) {
		Map<String,Object> props = new HashMap<>(5);
		props.put(name1, value1);
		props.put(name2, value2);
		store(BackendEventLevel.ERROR, module, act, props);
	}
	
	public static void error(BackendEventModule module, String act, String name1, Object value1, String name2, Object value2, String name3, Object value3) {
		Map<String,Object> props = new HashMap<>(6);
		props.put(name1, value1);
		props.put(name2, value2);
		props.put(name3, value3);
		store(BackendEventLevel.ERROR, module, act, props);
	}
}
