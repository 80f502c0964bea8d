/*
 * Bus event posted before a friends-states request thread starts.
 */
package com.dralatec.leaderboards.events;

public class FetchFriendsStatesStartedEvent extends BaseFetchFriendsStatesEvent {

    public FetchFriendsStatesStartedEvent(int providerId) {
        super(providerId);
    }
}
