package com.dralatec.gifting.events;

/**
 * An event that gets raised when querying for gifts
 * that were sent to the current user.
 */
public class GiftsRetrieveStartedEvent {
}
