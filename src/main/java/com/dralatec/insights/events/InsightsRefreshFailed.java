package com.dralatec.insights.events;

/**
 * This event is fired when Insights refresh process fails somehow.
 */
public class InsightsRefreshFailed {

    /**
     * Constructor.
     */
    public InsightsRefreshFailed() {
    }

}
