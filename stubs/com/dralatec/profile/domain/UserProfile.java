package com.dralatec.profile.domain;

/**
 * Stand-in for the profile library's user profile: the provider a user signed in with and the
 * profile id that provider gave.
 */
public class UserProfile {

    private final IProvider.Provider provider;
    private final String profileId;

    public UserProfile(IProvider.Provider provider, String profileId) {
        this.provider = provider;
        this.profileId = profileId;
    }

    public IProvider.Provider getProvider() {
        return provider;
    }

    public String getProfileId() {
        return profileId;
    }
}
