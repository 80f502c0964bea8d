/*
 * Adds an int reward value to the ad type and location kept by the advertising base.
 */
package com.dralatec.highway.events.intg;

public class HRewardedVideoCompletedEvent extends HBaseAdvertisingEvent {
    private int mReward;

	public int getReward() {
        return mReward;
    }

	public HRewardedVideoCompletedEvent(int adType, String location, int reward) {
        super(adType, location);
        mReward = reward;
    }
}
