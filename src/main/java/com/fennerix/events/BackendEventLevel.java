package com.fennerix.events;

/**
 * Enumeration for categorizing backend events based on severity level.
 * <p>
 * This enum is used to indicate the type of backend event.
 * </p>
 */
public enum BackendEventLevel {
/**
 * The constant name is stored as the "level" property, e.g. "WARN".
 */
DEBUG,
INFO,
WARN,
ERROR;
}
