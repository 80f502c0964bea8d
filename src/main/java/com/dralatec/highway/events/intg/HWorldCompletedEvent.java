/*
 * Event carrying a world id and a completion flag, both fixed in the constructor and exposed
 * through read-only getters.
 */
package com.dralatec.highway.events.intg;

public class HWorldCompletedEvent extends HighwayIntegrationEvent {

    private String mWorldId;
    /**
     * Stored as passed, so an event of this type can carry false.
     */
    private boolean mCompleted;

    public String getWorldId() {
        return mWorldId;
    }

    public boolean isCompleted() {
        return mCompleted;
    }

    public HWorldCompletedEvent(String worldId, boolean completed) {
        this.mWorldId = worldId;
        this.mCompleted = completed;
    }
}
