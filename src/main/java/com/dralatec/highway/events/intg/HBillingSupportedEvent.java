package com.dralatec.highway.events.intg;

/**
 * Called if billing is supported on the device.
 */
public class HBillingSupportedEvent extends HighwayIntegrationEvent {
}
