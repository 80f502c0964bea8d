package com.dralatec.highway.events.intg;

/**
 * This event will be fired once DralatecStore is initialized
 */
public class HDralatecStoreInitializedEvent extends HighwayIntegrationEvent {

}
