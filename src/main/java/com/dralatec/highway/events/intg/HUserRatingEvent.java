/*
 * Adds no fields; carries only the integration string inherited from its base.
 */
package com.dralatec.highway.events.intg;

public class HUserRatingEvent extends HighwayIntegrationEvent{
}
