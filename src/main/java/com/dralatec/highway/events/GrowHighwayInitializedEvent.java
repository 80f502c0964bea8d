/*
 * Empty marker class with no fields; its type alone is the event.
 */
package com.dralatec.highway.events;

public class GrowHighwayInitializedEvent{
}
