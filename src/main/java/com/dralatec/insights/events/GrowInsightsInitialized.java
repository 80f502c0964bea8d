package com.dralatec.insights.events;

/**
 * This event is fired when Insights is initialized.
 */
public class GrowInsightsInitialized {


    /**
     * Takes no arguments; the event carries no data, and its type alone signals that Insights is
     * initialized.
     */
    public GrowInsightsInitialized() {

    }

}
