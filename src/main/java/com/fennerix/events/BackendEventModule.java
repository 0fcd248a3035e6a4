/*
 * Backend areas whose constant names become the event's module property.
 */
package com.fennerix.events;

public enum BackendEventModule {
discovery,
app,
db,
license,
project,
oomHandler, //memory
userManager, //account + users
heartbeat,
update;
}
