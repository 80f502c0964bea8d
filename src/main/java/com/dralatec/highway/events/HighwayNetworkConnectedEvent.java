/*
 * Stateless marker class; only its type carries any information.
 */
package com.dralatec.highway.events;

public class HighwayNetworkConnectedEvent{

}
