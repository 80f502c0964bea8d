package com.dralatec.insights.events;

/**
 * This event is fired when Insights refresh process starts.
 */
public class InsightsRefreshStarted {

    /**
     * Constructor.
     */
    public InsightsRefreshStarted() {
    }

}
