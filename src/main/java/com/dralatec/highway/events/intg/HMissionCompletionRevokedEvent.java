/*
 * Same shape as the completed event: mission id, completed flag and times completed, all set once
 * by the constructor.
 */
package com.dralatec.highway.events.intg;

public class HMissionCompletionRevokedEvent extends HighwayIntegrationEvent {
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

    /**
     * The completed flag is passed in as given, not derived from timesCompleted, so the two are
     * independent here.
     */
    public HMissionCompletionRevokedEvent(String missionId, boolean completed, int timesCompleted) {
        mMissionId = missionId;
        mCompleted = completed;
        mTimesCompleted = timesCompleted;
    }
}
