package com.dralatec.highway.events.intg;

/**
 * This event will be fired once the LevelUp module is initialized.
 */
public class HLevelUpInitializedEvent extends HighwayIntegrationEvent {
}
