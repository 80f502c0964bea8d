package com.dralatec.leaderboards.events;

/**
 * Common base carrying the provider a friends-state fetch was made for.
 */
public abstract class BaseFetchFriendsStatesEvent {

    protected BaseFetchFriendsStatesEvent(int providerId) {
        ProviderId = providerId;
    }

    /**
     * The provider id user state was provided for.
     */
    public int ProviderId;
}
