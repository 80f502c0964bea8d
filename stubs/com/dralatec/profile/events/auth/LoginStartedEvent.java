package com.dralatec.profile.events.auth;

import com.dralatec.profile.domain.IProvider;

/**
 * Stand-in for the profile library's event: a login with the provider started.
 */
public class LoginStartedEvent {
    public final IProvider.Provider Provider;

    public LoginStartedEvent(IProvider.Provider provider) {
        Provider = provider;
    }
}
