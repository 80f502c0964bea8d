/*
 * Pairs a score id with a record value held as a double; both are set once in the constructor and
 * never changed.
 */
package com.dralatec.highway.events.intg;

public class HScoreRecordChangedEvent extends HighwayIntegrationEvent {
    private String mScoreId;
    private double mRecordScore;

    public String getScoreId() {
        return mScoreId;
    }

    public double getRecordScore() {
        return mRecordScore;
    }

    public HScoreRecordChangedEvent(String scoreId, double recordScore) {
        mScoreId = scoreId;
        mRecordScore = recordScore;
    }
}
