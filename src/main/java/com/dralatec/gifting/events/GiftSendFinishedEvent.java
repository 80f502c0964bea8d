package com.dralatec.gifting.events;

import com.dralatec.gifting.Gift;

/**
 * Event that gets raised when a gift was successfully sent from the user.
 */
public class GiftSendFinishedEvent extends BaseGiftEvent {
    /**
     * Carries only the gift that finished sending.
     */
    public GiftSendFinishedEvent(Gift gift) {
        super(gift);
    }
}
