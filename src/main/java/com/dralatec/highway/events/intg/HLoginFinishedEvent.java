/*
 * Carries the provider code and, unlike the other login events, a profile id string, both set in
 * the constructor.
 */
package com.dralatec.highway.events.intg;

public class HLoginFinishedEvent extends HighwayIntegrationEvent {
    private int mProvider;
    private String mProfileId;

    public HLoginFinishedEvent(int provider, String profileId) {
        mProvider = provider;
        mProfileId = profileId;
    }

    public int getProvider() {
        return mProvider;
    }

    public String getProfileId() { return mProfileId; }
}
