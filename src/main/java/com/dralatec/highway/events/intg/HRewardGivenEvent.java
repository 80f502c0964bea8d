/*
 * Records a reward id with its long last-given time, its times-given count and its last sequence
 * index. All four are set once by the constructor and read through getters; the taken event has
 * exactly the same fields and constructor order.
 */
package com.dralatec.highway.events.intg;

public class HRewardGivenEvent extends HighwayIntegrationEvent {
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

    public HRewardGivenEvent(String rewardId, long lastGivenTime, int timesGiven, int lastSeqIdxGiven) {
        mRewardId = rewardId;
        mLastGivenTime = lastGivenTime;
        mTimesGiven = timesGiven;
        mLastSeqIdxGiven = lastSeqIdxGiven;
    }
}
