package com.dralatec.events;

/**
 * Stand-in for the core library's event: a reward was given. RewardId names the reward.
 */
public class RewardGivenEvent {
    public final String RewardId;

    public RewardGivenEvent(String rewardId) {
        RewardId = rewardId;
    }
}
