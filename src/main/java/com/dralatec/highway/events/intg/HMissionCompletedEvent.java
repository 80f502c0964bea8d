/*
 * Holds a mission id, a completed flag and a count of completions, all set once by the
 * constructor. The revoked event has the same three fields in the same order.
 */
package com.dralatec.highway.events.intg;

public class HMissionCompletedEvent extends HighwayIntegrationEvent {
    private String mMissionId;
    private boolean mCompleted;
    private int mTimesCompleted;

    public String getMissionId() {
        return mMissionId;
    }

    public boolean isCompleted() {
        return mCompleted;
    }

    public int getTimesCompleted() {
        return mTimesCompleted;
    }

    public HMissionCompletedEvent(String missionId, boolean completed, int timesCompleted) {
        mMissionId = missionId;
        mCompleted = completed;
        mTimesCompleted = timesCompleted;
    }
}
