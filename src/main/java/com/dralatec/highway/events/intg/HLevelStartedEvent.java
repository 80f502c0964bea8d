/*
 * Describes a level as it starts: id, times played, times started, and fastest and slowest
 * durations. Compared with the ended event it has no completion flag and no current duration.
 */
package com.dralatec.highway.events.intg;

public class HLevelStartedEvent extends HighwayIntegrationEvent {
    private String mLevelId;
    private int mTimesPlayed;
    private int mTimesStarted;
    private long mFastestDuration;
    private long mSlowestDuration;

    public String getLevelId() {
        return mLevelId;
    }

    public int getTimesPlayed() {
        return mTimesPlayed;
    }

    public int getTimesStarted() {
        return mTimesStarted;
    }

    public long getFastestDuration() {
        return mFastestDuration;
    }

    public long getSlowestDuration() {
        return mSlowestDuration;
    }

    /**
     * Positional like the ended event; timesPlayed comes before timesStarted, and fastest before
     * slowest, with nothing checking which is which.
     */
    public HLevelStartedEvent(String levelId, int timesPlayed, int timesStarted,
                              long fastestDuration, long slowestDuration) {
        mLevelId = levelId;
        mTimesPlayed = timesPlayed;
        mTimesStarted = timesStarted;
        mFastestDuration = fastestDuration;
        mSlowestDuration = slowestDuration;
    }
}
