/*
 * One event: a timestamp plus a map of named property values.
 */
package com.fennerix.events;

import java.util.Map;

public interface EventEntry {
	
    public long getTimestamp();

    public Map<String,Object> getProperties();
}
