package com.dralatec.highway.events.intg;

/**
 * Called when the refresh of the market started
 */
public class HMarketItemsRefreshStartedEvent extends HighwayIntegrationEvent {
}
