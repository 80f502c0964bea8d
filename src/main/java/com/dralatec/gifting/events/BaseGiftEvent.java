/*
 * Common base for gift bus events, carrying the gift concerned.
 */
package com.dralatec.gifting.events;

import com.dralatec.gifting.Gift;

abstract public class BaseGiftEvent {
    public Gift EventGift;

    protected BaseGiftEvent(Gift eventGift) {
        this.EventGift = eventGift;
    }
}
