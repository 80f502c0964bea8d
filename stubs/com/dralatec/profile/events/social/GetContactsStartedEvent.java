package com.dralatec.profile.events.social;

import com.dralatec.profile.domain.IProvider;

/**
 * Stand-in for the profile library's event: fetching the user's contacts from the provider started.
 */
public class GetContactsStartedEvent {
    public final IProvider.Provider Provider;

    public GetContactsStartedEvent(IProvider.Provider provider) {
        Provider = provider;
    }
}
