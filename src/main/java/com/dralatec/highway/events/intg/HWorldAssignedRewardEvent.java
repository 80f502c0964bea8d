/*
 * Event carrying a world id and a reward id, both set once in the constructor and exposed through
 * read-only getters.
 */
package com.dralatec.highway.events.intg;

public class HWorldAssignedRewardEvent extends HighwayIntegrationEvent {

    private String mWorldId;
    private String mRewardId;

    public String getWorldId() {
        return mWorldId;
    }

    public String getRewardId() {
        return mRewardId;
    }

    public HWorldAssignedRewardEvent(String worldId, String rewardId) {
        this.mWorldId = worldId;
        this.mRewardId = rewardId;
    }
}
