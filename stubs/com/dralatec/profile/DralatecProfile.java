package com.dralatec.profile;

import com.dralatec.BusProvider;
import com.dralatec.profile.data.UserProfileStorage;
import com.dralatec.profile.domain.IProvider;
import com.dralatec.profile.domain.UserProfile;
import com.dralatec.profile.events.ProfileInitializedEvent;
import com.dralatec.profile.events.auth.LoginFinishedEvent;
import com.dralatec.profile.events.auth.LoginStartedEvent;
import com.dralatec.profile.events.auth.LogoutFinishedEvent;
import com.dralatec.profile.events.auth.LogoutStartedEvent;

/**
 * Stand-in for the profile library: a sign-in with no social network behind it. A login stores
 * the given profile id for the provider; a logout removes it.
 */
public class DralatecProfile {

    private static DralatecProfile instance;

    public static synchronized DralatecProfile getInstance() {
        if (instance == null) {
            instance = new DralatecProfile();
        }
        return instance;
    }

    public void initialize() {
        BusProvider.getInstance().post(new ProfileInitializedEvent());
    }

    public void login(IProvider.Provider provider, String profileId) {
        BusProvider.getInstance().post(new LoginStartedEvent(provider));
        UserProfile userProfile = new UserProfile(provider, profileId);
        UserProfileStorage.setUserProfile(userProfile);
        BusProvider.getInstance().post(new LoginFinishedEvent(userProfile));
    }

    public UserProfile getStoredUserProfile(IProvider.Provider provider) {
        return UserProfileStorage.getUserProfile(provider);
    }

    /**
     * Logs out of every provider that has a stored profile.
     */
    public void logoutFromAllProviders() {
        for (IProvider.Provider provider : IProvider.Provider.values()) {
            if (UserProfileStorage.getUserProfile(provider) != null) {
                BusProvider.getInstance().post(new LogoutStartedEvent(provider));
                UserProfileStorage.removeUserProfile(provider);
                BusProvider.getInstance().post(new LogoutFinishedEvent(provider));
            }
        }
    }
}
