/*
 * Snapshot of one level's outcome: its id, a completion flag, counts of times played and started,
 * and three long durations. All seven values come in through the single constructor and are only
 * readable afterward.
 */
package com.dralatec.highway.events.intg;

public class HLevelEndedEvent extends HighwayIntegrationEvent {
    private String mLevelId;
    private boolean mCompleted;
    private int mTimesPlayed;
    private int mTimesStarted;
    /**
     * The three durations share the long type and are taken by the constructor in the order
     * duration, fastest, slowest.
     */
    private long mDuration;
    private long mFastestDuration;
    private long mSlowestDuration;

    public String getLevelId() {
        return mLevelId;
    }

    public boolean isCompleted() {
        return mCompleted;
    }

    public int getTimesPlayed() {
        return mTimesPlayed;
    }

    public int getTimesStarted() {
        return mTimesStarted;
    }

    public long getDuration() {
        return mDuration;
    }

    public long getFastestDuration() {
        return mFastestDuration;
    }

    public long getSlowestDuration() {
        return mSlowestDuration;
    }

    /**
     * Arguments map to fields strictly by position, so swapping the two ints or any of the three
     * longs compiles without error; keep callers in this order.
     */
    public HLevelEndedEvent(String levelId, boolean completed, int timesPlayed, int timesStarted,
                            long duration, long fastestDuration, long slowestDuration) {
        mLevelId = levelId;
        mCompleted = completed;
        mTimesPlayed = timesPlayed;
        mTimesStarted = timesStarted;
        mDuration = duration;
        mFastestDuration = fastestDuration;
        mSlowestDuration = slowestDuration;
    }
}
