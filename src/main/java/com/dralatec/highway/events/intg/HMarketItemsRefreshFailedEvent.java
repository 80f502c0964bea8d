package com.dralatec.highway.events.intg;

/**
 * Called when a refresh of the market has failed.
 */
public class HMarketItemsRefreshFailedEvent extends HighwayIntegrationEvent {
}
