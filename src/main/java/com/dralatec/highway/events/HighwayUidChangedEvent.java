/*
 * Stateless marker class; it holds no uid value of its own.
 */
package com.dralatec.highway.events;

public class HighwayUidChangedEvent {
}
