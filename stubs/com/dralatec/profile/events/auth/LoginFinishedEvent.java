package com.dralatec.profile.events.auth;

import com.dralatec.profile.domain.UserProfile;

/**
 * Stand-in for the profile library's event: the user logged in. UserProfile holds the provider
 * and the profile id.
 */
public class LoginFinishedEvent {
    public final UserProfile UserProfile;

    public LoginFinishedEvent(UserProfile userProfile) {
        UserProfile = userProfile;
    }
}
