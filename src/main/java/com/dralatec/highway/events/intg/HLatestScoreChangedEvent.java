/*
 * Pairs a score id with its latest value as a double, both fixed at construction; no setters exist
 * to change them later.
 */
package com.dralatec.highway.events.intg;

public class HLatestScoreChangedEvent extends HighwayIntegrationEvent {
    private String mScoreId;
    private double mLatestScore;

    public String getScoreId() {
        return mScoreId;
    }

    public double getLatestScore() {
        return mLatestScore;
    }

    public HLatestScoreChangedEvent(String scoreId, double latestScore) {
        mScoreId = scoreId;
        mLatestScore = latestScore;
    }
}
