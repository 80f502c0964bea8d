/*
 * Empty marker class; no service details travel with it.
 */
package com.dralatec.highway.events.intg;

public class HIabServiceStartedEvent extends HighwayIntegrationEvent {
}
