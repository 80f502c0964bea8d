/*
 * Bus event carrying the friend states parsed for one provider, copied into its own list.
 */
package com.dralatec.leaderboards.events;

import com.dralatec.leaderboards.FriendState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FetchFriendsStatesFinishedEvent extends BaseFetchFriendsStatesEvent {

    public FetchFriendsStatesFinishedEvent(int providerId, Collection<FriendState> friendsStates) {
        super(providerId);
        // addAll needs a non-null collection, and GrowLeaderboards always passes one.
        FriendsStates.addAll(friendsStates);
    }

    /**
     * A list of friends' states.
     */
    public List<FriendState> FriendsStates = new ArrayList<FriendState>();

}
