/*
 * Mirrors the given event field for field: reward id, last-given time, times given and last
 * sequence index, all set in the constructor. Nothing is computed here; values are stored exactly
 * as passed in.
 */
package com.dralatec.highway.events.intg;

public class HRewardTakenEvent extends HighwayIntegrationEvent {
    private String mRewardId;
    private long mLastGivenTime;
    private int mTimesGiven;
    private int mLastSeqIdxGiven;

    public String getRewardId() {
        return mRewardId;
    }

    public long getLastGivenTime() {
        return mLastGivenTime;
    }

    public int getTimesGiven() {
        return mTimesGiven;
    }

    public int getLastSeqIdxGiven() {
        return mLastSeqIdxGiven;
    }

	public HRewardTakenEvent(String rewardId, long lastGivenTime, int timesGiven, int lastSeqIdxGiven) {
        mRewardId = rewardId;
        mLastGivenTime = lastGivenTime;
        mTimesGiven = timesGiven;
        mLastSeqIdxGiven = lastSeqIdxGiven;
    }
}
