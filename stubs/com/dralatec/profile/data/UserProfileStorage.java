package com.dralatec.profile.data;

import com.dralatec.data.KeyValueStorage;
import com.dralatec.profile.domain.IProvider;
import com.dralatec.profile.domain.UserProfile;

/**
 * Stand-in for the profile library's profile storage: the profile id of each signed-in provider,
 * kept in the default KeyValueStorage under "dralatec.profile.userprofile.<provider>".
 */
public class UserProfileStorage {

    private static final String KEY_PREFIX = "dralatec.profile.userprofile.";

    /**
     * @return the stored profile of the provider, or null when none is signed in.
     */
    public static UserProfile getUserProfile(IProvider.Provider provider) {
        String profileId = KeyValueStorage.getValue(keyFor(provider));
        return profileId == null ? null : new UserProfile(provider, profileId);
    }

    public static void setUserProfile(UserProfile userProfile) {
        KeyValueStorage.setValue(keyFor(userProfile.getProvider()), userProfile.getProfileId());
    }

    public static void removeUserProfile(IProvider.Provider provider) {
        KeyValueStorage.deleteKeyValue(keyFor(provider));
    }

    private static String keyFor(IProvider.Provider provider) {
        return KEY_PREFIX + provider.toString();
    }
}
