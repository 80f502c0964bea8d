package com.dralatec.highway.events.intg;

/**
 * Called if billing is not supported on the device.
 */
public class HBillingNotSupportedEvent extends HighwayIntegrationEvent {
}
