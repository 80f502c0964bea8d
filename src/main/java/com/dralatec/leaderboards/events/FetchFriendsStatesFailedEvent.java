/*
 * Bus event carrying the provider id and error message of a failed friends-states fetch.
 */
package com.dralatec.leaderboards.events;

public class FetchFriendsStatesFailedEvent extends BaseFetchFriendsStatesEvent {

    public FetchFriendsStatesFailedEvent(int providerId, String errorMessage) {
        super(providerId);
        ErrorMessage = errorMessage;
    }

    public String ErrorMessage;
}
