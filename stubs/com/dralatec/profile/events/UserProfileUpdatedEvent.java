package com.dralatec.profile.events;

import com.dralatec.profile.domain.UserProfile;

/**
 * Stand-in for the profile library's event: a stored user profile changed.
 */
public class UserProfileUpdatedEvent {
    public final UserProfile UserProfile;

    public UserProfileUpdatedEvent(UserProfile userProfile) {
        UserProfile = userProfile;
    }
}
