package com.dralatec.profile.events.social;

import com.dralatec.profile.domain.IProvider;

/**
 * Stand-in for the profile library's event: a social action on the provider was cancelled.
 */
public class SocialActionCancelledEvent {
    public final IProvider.Provider Provider;
    public final IProvider.SocialActionType SocialActionType;

    public SocialActionCancelledEvent(IProvider.Provider provider, IProvider.SocialActionType socialActionType) {
        Provider = provider;
        SocialActionType = socialActionType;
    }
}
