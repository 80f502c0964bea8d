package com.dralatec.profile.events.auth;

import com.dralatec.profile.domain.IProvider;

/**
 * Stand-in for the profile library's event: a logout from the provider failed.
 */
public class LogoutFailedEvent {
    public final IProvider.Provider Provider;

    public LogoutFailedEvent(IProvider.Provider provider) {
        Provider = provider;
    }
}
