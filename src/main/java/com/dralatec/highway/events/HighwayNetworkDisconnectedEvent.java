/*
 * Stateless marker class with no fields; its type is the whole payload.
 */
package com.dralatec.highway.events;

public class HighwayNetworkDisconnectedEvent {
}
