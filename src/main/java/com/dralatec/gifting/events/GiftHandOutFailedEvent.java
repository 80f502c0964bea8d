package com.dralatec.gifting.events;

import com.dralatec.gifting.Gift;

/**
 * Event triggered when a Gift failed to be handed out to a given user.
 */
public class GiftHandOutFailedEvent extends BaseGiftEvent {
    /**
     * Carries the gift and the error message describing the failure.
     */
    public String ErrorMessage;
    public GiftHandOutFailedEvent(Gift gift, String errorMessage) {
        super(gift);
        this.ErrorMessage = errorMessage;
    }
}
