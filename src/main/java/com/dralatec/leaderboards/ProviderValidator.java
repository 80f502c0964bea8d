package com.dralatec.leaderboards;

import com.dralatec.profile.domain.IProvider;

/**
 * This class validates providerIds.
 */
public class ProviderValidator {

    /**
     * Checks if valid providerId is passed.
     * @param providerId is the Id of the provider integer to check
     * @return {@code true} if valid, {@code false} if invalid.
     */
    public boolean isValidProvider(int providerId) {
        // An id is valid only if it equals the value of some IProvider.Provider constant, found by
        // scanning all of them.
        IProvider.Provider[] providers = IProvider.Provider.values();

        for (IProvider.Provider provider : providers) {
            if (provider.getValue() == providerId) {
                return true;
            }
        }

        return false;
    }
}
