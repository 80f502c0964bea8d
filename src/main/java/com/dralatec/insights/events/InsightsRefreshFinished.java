package com.dralatec.insights.events;

/**
 * This event is fired when Insights refresh process is finished successfully.
 */
public class InsightsRefreshFinished {

    /**
     * Constructor.
     */
    public InsightsRefreshFinished() {
    }

}
