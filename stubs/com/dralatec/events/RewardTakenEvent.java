package com.dralatec.events;

/**
 * Stand-in for the core library's event: a reward was taken back. RewardId names the reward.
 */
public class RewardTakenEvent {
    public final String RewardId;

    public RewardTakenEvent(String rewardId) {
        RewardId = rewardId;
    }
}
