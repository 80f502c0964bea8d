package com.dralatec.highway.events.intg;

/**
 * This event will be fired if the last completed inner world has been changed for a specific world.
 */
public class HLastCompletedInnerWorldChanged extends HighwayIntegrationEvent {

    private String mWorldId;
    private String mLastCompletedInnerWorld;

    public String getWorldId() {
        return mWorldId;
    }

    public String getLastCompletedInnerWorld() {
        return mLastCompletedInnerWorld;
    }

    /**
     * Both parameters shadow the fields, so this. is what stores them; dropping it would leave
     * both fields null.
     */
    public HLastCompletedInnerWorldChanged(String mWorldId, String mLastCompletedInnerWorld) {
        this.mWorldId = mWorldId;
        this.mLastCompletedInnerWorld = mLastCompletedInnerWorld;
    }
}
