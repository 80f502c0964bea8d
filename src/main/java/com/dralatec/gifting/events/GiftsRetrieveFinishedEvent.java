/*
 * Bus event marking a finished gift retrieval, carrying the retrieved gifts as a list.
 */
package com.dralatec.gifting.events;

import com.dralatec.gifting.Gift;

import java.util.List;

public class GiftsRetrieveFinishedEvent {
    public List<Gift> GivenGifts;
    public GiftsRetrieveFinishedEvent(List<Gift> givenGifts) {
        this.GivenGifts = givenGifts;
    }
}
