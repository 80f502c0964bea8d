package com.dralatec.profile.events.auth;

import com.dralatec.profile.domain.IProvider;

/**
 * Stand-in for the profile library's event: the user cancelled a login with the provider.
 */
public class LoginCancelledEvent {
    public final IProvider.Provider Provider;

    public LoginCancelledEvent(IProvider.Provider provider) {
        Provider = provider;
    }
}
