/*
 * Stateless marker class; its type alone distinguishes it.
 */
package com.dralatec.highway.events.intg;

public class HIabServiceStoppedEvent extends HighwayIntegrationEvent {
}
