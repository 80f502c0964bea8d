package com.dralatec.gifting.events;

import com.dralatec.gifting.Gift;

/**
 * Event triggered when a Gift is successfully handed out to the given user.
 */
public class GiftHandOutSuccessEvent extends BaseGiftEvent {

    /**
     * Carries only the gift; success needs no extra fields.
     */
    public GiftHandOutSuccessEvent(Gift eventGift) {
        super(eventGift);
    }
}
