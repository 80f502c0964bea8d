package com.dralatec.profile.events.auth;

import com.dralatec.profile.domain.IProvider;

/**
 * Stand-in for the profile library's event: a login with the provider failed.
 */
public class LoginFailedEvent {
    public final IProvider.Provider Provider;

    public LoginFailedEvent(IProvider.Provider provider) {
        Provider = provider;
    }
}
