package com.dralatec.profile.events.auth;

import com.dralatec.profile.domain.IProvider;

/**
 * Stand-in for the profile library's event: the user is logged out of the provider.
 */
public class LogoutFinishedEvent {
    public final IProvider.Provider Provider;

    public LogoutFinishedEvent(IProvider.Provider provider) {
        Provider = provider;
    }
}
