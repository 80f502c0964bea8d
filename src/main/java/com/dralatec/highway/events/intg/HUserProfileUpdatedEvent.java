/*
 * Event carrying an integer provider code and a profile id, both fixed in the constructor; only
 * the inherited integration string can change later.
 */
package com.dralatec.highway.events.intg;

public class HUserProfileUpdatedEvent extends HighwayIntegrationEvent {

    /**
     * Stored as a raw int, with no range check here.
     */
    private int mProvider;
    private String mProfileId;

    public int getProvider() {
        return mProvider;
    }

    public String getProfileId() {
        return mProfileId;
    }

    public HUserProfileUpdatedEvent(int provider, String profileId) {
        this.mProvider  = provider;
        this.mProfileId = profileId;
    }
}
