package com.dralatec.highway.events.intg;

/**
 * Fired once the profile module is initialized.
 */
public class HProfileInitializedEvent extends HighwayIntegrationEvent {
}
