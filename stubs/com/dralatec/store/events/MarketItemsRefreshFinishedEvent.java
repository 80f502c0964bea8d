package com.dralatec.store.events;

/**
 * Stand-in for the store library's event: a refresh of the market's item details finished.
 */
public class MarketItemsRefreshFinishedEvent {
}
