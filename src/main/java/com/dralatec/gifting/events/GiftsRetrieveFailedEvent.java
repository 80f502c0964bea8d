/*
 * Bus event carrying the error message of a failed gift retrieval.
 */
package com.dralatec.gifting.events;

public class GiftsRetrieveFailedEvent {
    public String ErrorMessage;

    public GiftsRetrieveFailedEvent(String errorMessage) {
        this.ErrorMessage = errorMessage;
    }
}
