package com.dralatec.profile.events.auth;

import com.dralatec.profile.domain.IProvider;

/**
 * Stand-in for the profile library's event: a logout from the provider started.
 */
public class LogoutStartedEvent {
    public final IProvider.Provider Provider;

    public LogoutStartedEvent(IProvider.Provider provider) {
        Provider = provider;
    }
}
