package com.dralatec.profile.events.social;

import com.dralatec.profile.domain.IProvider;

/**
 * Stand-in for the profile library's event: a social action on the provider failed.
 */
public class SocialActionFailedEvent {
    public final IProvider.Provider Provider;
    public final IProvider.SocialActionType SocialActionType;

    public SocialActionFailedEvent(IProvider.Provider provider, IProvider.SocialActionType socialActionType) {
        Provider = provider;
        SocialActionType = socialActionType;
    }
}
