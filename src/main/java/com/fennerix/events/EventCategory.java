/*
 * Event categories; each ordinal indexes one log slot in EventLogs.
 */
package com.fennerix.events;

public enum EventCategory {
FRONTEND,
BACKEND,
LOGGING;
}
