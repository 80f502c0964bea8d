package com.dralatec.profile.events.social;

import com.dralatec.profile.domain.IProvider;

/**
 * Stand-in for the profile library's event: the user's contacts were fetched from the provider.
 */
public class GetContactsFinishedEvent {
    public final IProvider.Provider Provider;

    public GetContactsFinishedEvent(IProvider.Provider provider) {
        Provider = provider;
    }
}
