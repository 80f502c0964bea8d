/*
 * Payload-free bus event signalling that gifting initialization has completed.
 */
package com.dralatec.gifting.events;

public class GrowGiftingInitializedEvent {
    public GrowGiftingInitializedEvent() {
    }
}
