package com.dralatec.gifting.events;

import com.dralatec.gifting.Gift;

/**
 * Event that gets raised when a gift failed to be sent from the user.
 */
public class GiftSendFailedEvent extends BaseGiftEvent {
    /**
     * Carries the gift and the error message describing the failure.
     */
    public String ErrorMessage;
    public GiftSendFailedEvent(Gift giftObject, String errorMessage) {
        super(giftObject);
        this.ErrorMessage = errorMessage;
    }
}
