/*
 * Tracks readiness of the profile and store modules for gifting and wraps the inventory and
 * profile calls that gifting needs. Construction registers the instance on the event bus, and each
 * of the two subscribed init events counts down one shared counter; when it reaches zero,
 * GrowGifting is told its dependencies are ready. The other methods are called per gift:
 * addProviderProfiles fills request data, isGiftValid checks provider and balance, takeGiftPrice
 * debits the sender, and grantReceivedGift credits the receiver. unregister detaches the bus
 * subscription.
 */
package com.dralatec.gifting;

import com.dralatec.BusProvider;
import com.dralatec.DralatecUtils;
import com.dralatec.profile.DralatecProfile;
import com.dralatec.profile.domain.IProvider;
import com.dralatec.profile.domain.UserProfile;
import com.dralatec.profile.events.ProfileInitializedEvent;
import com.dralatec.store.StoreInventory;
import com.dralatec.store.events.DralatecStoreInitializedEvent;
import com.dralatec.store.exceptions.VirtualItemNotFoundException;
import com.squareup.otto.Subscribe;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A small helper class to hold the dependencies (in code) of GrowGifting.
 */
public class GiftingDependencyHelper {

    /**
     * Starts at 2 because onProfileInitialized and onStoreInitialized each decrement it once;
     * extra events push it below zero, which isReady still reports as ready.
     */
    private int remainingDependencies = 2;

    public GiftingDependencyHelper() {
        // Registering in the constructor means init events posted after construction reach the
        // @Subscribe handlers below.
        BusProvider.getInstance().register(this);
    }

    public void unregister() {
        BusProvider.getInstance().unregister(this);
    }

    /**
     * Adds a "providers" array to data with one object per provider that has a stored profile,
     * holding the provider value and profile id under Gift's key names. A provider whose lookup
     * throws is logged and skipped, so the array may be empty but is still added.
     */
    public void addProviderProfiles(JSONObject data) {
        JSONArray providers = new JSONArray();
        for (IProvider.Provider provider : IProvider.Provider.values()) {
            try {
                UserProfile profile = DralatecProfile.getInstance().getStoredUserProfile(provider);
                if (profile != null) {
                    JSONObject providerObject = new JSONObject();
                    providerObject.put(Gift.TO_PROVIDER, provider.getValue());
                    providerObject.put(Gift.TO_PROFILE_ID, profile.getProfileId());
                    providers.put(providerObject);
                }
            } catch (Exception e) {
                DralatecUtils.LogError("DRALATEC GiftingDependencyHelper", "Unable to process profile for " + provider.toString() + ": " + e.getLocalizedMessage());
            }
        }

        try {
            data.put("providers", providers);
        } catch (JSONException e) {
            DralatecUtils.LogError("DRALATEC GiftingDependencyHelper", "Unable to add providers to fetch data: " + e.getLocalizedMessage());
        }
    }

    /**
     * Passes only when gift.ToProvider matches a known provider value and, for forced payloads,
     * the item balance covers itemsAmount; e.g. balance 3 against itemsAmount 5 fails. The balance
     * lookup runs before the forced check, so an unknown item fails even an unforced gift.
     */
    public boolean isGiftValid(Gift gift) {
        boolean validProvider = false;

        for (IProvider.Provider provider : IProvider.Provider.values()) {
            if (provider.getValue() == gift.ToProvider) {
                validProvider = true;
                break;
            }
        }

        if (!validProvider) {
            DralatecUtils.LogError("DRALATEC GiftingDependencyHelper", "The gift provider " + gift.ToProvider + " is not a valid provider!");
            return false;
        }

        try {
            int giftItemBalance = StoreInventory.getVirtualItemBalance(gift.Payload.associatedItemId);
            if (!gift.Payload.forced) {
                // Money is for free.
                return true;
            }

            if (giftItemBalance >= gift.Payload.itemsAmount) {
                return true;
            } else {
                DralatecUtils.LogError("DRALATEC GiftingDependencyHelper", "Insufficient funds to send gift, need " + gift.Payload.itemsAmount + " of " + gift.Payload.associatedItemId);
                return false;
            }
        } catch (VirtualItemNotFoundException e) {
            DralatecUtils.LogError("DRALATEC GiftingDependencyHelper", "Unable to gift item " + gift.Payload.associatedItemId + " since the item was not found!");
            return false;
        }
    }

    /**
     * Debits only forced payloads, the same condition under which isGiftValid checked the balance,
     * so callers are expected to validate first.
     */
    public void takeGiftPrice(Gift gift) {
        if (gift.Payload.forced) {
            try {
                StoreInventory.takeVirtualItem(gift.Payload.associatedItemId, gift.Payload.itemsAmount);
            } catch (VirtualItemNotFoundException e) {
                // we've checked for validity, we must never get here.
                DralatecUtils.LogError("DRALATEC GiftingDependencyHelper", "Very weird item " + gift.Payload.associatedItemId + " was not found although approved");
            }
        }
    }

    /**
     * Credits itemsAmount of the associated item whether or not the payload is forced; an unknown
     * item is logged and nothing is granted.
     */
    public void grantReceivedGift(Gift gift) {
        try {
            StoreInventory.giveVirtualItem(gift.Payload.associatedItemId, gift.Payload.itemsAmount);
        } catch (VirtualItemNotFoundException e) {
            DralatecUtils.LogError("DRALATEC GiftingDependencyHelper", "Unable to give the received gift, since the item was not found");
        }
    }

    public boolean isReady() {
        return remainingDependencies <= 0;
    }

    @Subscribe
    public void onProfileInitialized(ProfileInitializedEvent event) {
        onDependencyReady();
    }

    @Subscribe
    public void onStoreInitialized(DralatecStoreInitializedEvent event) {
        onDependencyReady();
    }

    /**
     * Shared by both subscribers: counts 2 to 1 to 0 and notifies GrowGifting at 0, and notifies
     * again for each further event as the counter drops below zero.
     */
    private void onDependencyReady() {
        remainingDependencies--;
        if (remainingDependencies <= 0) {
            GrowGifting.getInstance().onDependenciesReady();
        }
    }
}
