package com.dralatec.gifting.events;

import com.dralatec.gifting.Gift;

/**
 * An event that gets raised when a gift is sent from the user to another.
 */
public class GiftSendStartedEvent extends BaseGiftEvent {

    /**
     * Carries only the gift whose sending has started.
     */
    public GiftSendStartedEvent(Gift gift) {
        super(gift);
    }
}
