package com.dralatec.highway.events.intg;

/**
 * Called when a refresh of the market has finished
 */
public class HMarketItemsRefreshFinishedEvent extends HighwayIntegrationEvent {
}
