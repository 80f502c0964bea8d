package com.dralatec.store.events;

/**
 * Stand-in for the store library's event: the store is initialized.
 */
public class DralatecStoreInitializedEvent {
}
