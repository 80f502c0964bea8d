package com.dralatec.gifting;

import android.text.TextUtils;

import com.dralatec.BusProvider;
import com.dralatec.DralatecUtils;
import com.dralatec.gifting.events.GiftHandOutFailedEvent;
import com.dralatec.gifting.events.GiftHandOutSuccessEvent;
import com.dralatec.gifting.events.GiftSendFailedEvent;
import com.dralatec.gifting.events.GiftSendFinishedEvent;
import com.dralatec.gifting.events.GiftSendStartedEvent;
import com.dralatec.gifting.events.GiftsRetrieveFailedEvent;
import com.dralatec.gifting.events.GiftsRetrieveFinishedEvent;
import com.dralatec.gifting.events.GiftsRetrieveStartedEvent;
import com.dralatec.gifting.events.GrowGiftingInitializedEvent;
import com.dralatec.highway.HighwayCore;
import com.dralatec.highway.events.HighwayUidChangedEvent;
import com.dralatec.highway.UidType;
import com.dralatec.highway.HighwayUtils;
import com.dralatec.sync.GrowSync;
import com.dralatec.sync.events.StateSyncFailedEvent;
import com.dralatec.sync.events.StateSyncFinishedEvent;
import com.dralatec.sync.events.StateSyncStartedEvent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that handles sending and retrieval of gifts for Grow applications.
 */
public class GrowGifting {
    // Currently used for indicating initialization and shutdown of gifting
    private boolean initialized = false;
    /**
     * Guards against overlapping fetches. It is cleared on a fetch with no gifts, on failure, or
     * once all deletions have reported back.
     */
    private boolean retrievingGifts = false;
    /**
     * True while state sync runs; every gift operation waits until it clears.
     */
    private boolean stateSyncPending = false;
    /**
     * Created in checkDependencies and null until then, so operations must pass isOperationAllowed
     * first.
     */
    private GiftingDependencyHelper giftStore = null;

    public static final String GIFT_SEND_FINISHED = "gift_send_finished";
    public static final String GIFT_SEND_FAILED = "gift_send_failed";
    public static final String GIFT_SEND_STARTED = "gift_send_started";
    public static final String GIFT_HAND_OUT_FAILED = "gift_hand_out_failed";
    public static final String GIFT_HAND_OUT_SUCCESS = "gift_hand_out_success";
    public static final String GIFTS_RETRIEVE_STARTED = "gift_retrieve_started";
    public static final String GIFTS_RETRIEVE_FAILED = "gift_retrieve_failed";
    public static final String GIFTS_RETRIEVE_FINISHED = "gift_retrieve_finished";

    private static GrowGifting instance = null;

    /**
     * Obtain singleton instance of GrowGifting.
     *
     * @return GrowGifting instance
     */
    public static GrowGifting getInstance() {
        // Class lock so that concurrent first calls create only one instance.
        synchronized (GrowGifting.class) {
            if (instance == null) {
                instance = new GrowGifting();
            }
        }

        return instance;
    }

    /**
     * Initializes GrowGifting - checks dependencies and operation environment, and reports
     * initialization if successful.
     */
    public synchronized void initialize() {
        // Only a successful run sets initialized, so after a failed dependency check initialize
        // can be called again.
        if (initialized) {
            DralatecUtils.LogDebug("DRALATEC GrowGifting", "Grow Gifting can't be initialized twice !");
            return;
        }

        DralatecUtils.LogDebug("DRALATEC GrowGifting", "Grow Gifting is initializing...");
        if (!checkDependencies()) {
            return;
        }

        // Register for highway and state sync events
        BusProvider.getInstance().register(this);

        initialized = true;
        // Posted only once dependencies are found and the bus registration is in place.
        reportInitialized();
    }

    /**
     * Send a gift to another profile, without forcing the gift to include the items' meta data.
     *
     * @param toProvider provider ID recipient profile belongs to
     * @param toProfileId ID of the target profile
     * @param associatedItemId Item used for the gift
     * @param itemsAmount Amount of items used
     * @return true if checks for sending finished successfully, false otherwise
     */
    synchronized public boolean sendGift(int toProvider, String toProfileId, String associatedItemId,
                                         int itemsAmount) {
        // Defaults forced to false.
        return sendGift(toProvider, toProfileId, associatedItemId, itemsAmount, false);
    }

    /**
     * Send a gift to another profile, with the possibility for forcing the
     * gift to include the items' meta data.
     *
     * @param toProvider provider ID recipient profile belongs to
     * @param toProfileId ID of the target profile
     * @param associatedItemId Item used for the gift
     * @param itemsAmount Amount of items used
     * @param forced indicates whether item meta data should be transferred along with the gift
     * @return true if checks for sending finished successfully, false otherwise
     */
    synchronized public boolean sendGift(int toProvider, String toProfileId, final String associatedItemId,
                                         final int itemsAmount, final boolean forced) {

        // Fails without posting any send event when gifting is not usable.
        if (!isOperationAllowed()) {
            return false;
        }

        // The sender is the current Highway UID, which isOperationAllowed has checked is a
        // non-empty social UID.
        final Gift gift = new Gift(HighwayCore.getInstance().getUid(), toProvider, toProfileId,
                new GiftPayload(associatedItemId, itemsAmount, forced));

        // Make sure the gift is approved before sending it
        if (!giftStore.isGiftValid(gift)) {
            DralatecUtils.LogDebug("DRALATEC GrowGifting", "Unable to send gift since it was not approved!");
            return false;
        }

        // Prepare to start sending gift, in case something went wrong reportSendFailed will be called
        reportSendStarted(gift);

        // run() is called directly below, so the Runnable executes on the calling thread while
        // this method's lock is held.
        Thread requestThread = new Thread(new Runnable() {
            @Override
            public void run() {
                HighwayUtils.post("gifts/new", new HighwayUtils.RequestCallback()  {
                    @Override
                    public void onSuccess(JSONObject response) {
                        DralatecUtils.LogDebug("DRALATEC GrowGifting", "Got a success response for sendGift!");

                        // The price is taken only after the server accepts the gift; a failed send
                        // charges nothing.
                        giftStore.takeGiftPrice(gift);

                        // Deduce giftId that was assigned to current gift
                        gift.ID = response.optString(Gift.GIFT_ID);

                        reportSendFinished(gift);
                    }

                    @Override
                    public void onFailure(String errorMessage, HttpResponse response) {
                        // Failure is reported before the 403 check, which may shut gifting down.
                        reportSendFailed(gift, errorMessage);
                        handleForbiddenResponse(response);
                    }

                    @Override
                    public void prepare(JSONObject toSend) throws JSONException {
                        // The request body holds only the recipient and payload fields; FromUID is
                        // not put here.
                        toSend.put(Gift.TO_PROVIDER, gift.ToProvider);
                        toSend.put(Gift.TO_PROFILE_ID, gift.ToProfileId);
                        toSend.put(Gift.PAYLOAD, gift.Payload.toJSONObject());
                    }
                });
            }
        });

        requestThread.run();
        // True means the request was issued, not that the gift was delivered.
        return true;
    }

    /**
     * Allows dependencies to report that they're ready
     */
    synchronized public void onDependenciesReady() {
        // Once all dependencies are ready, we can start receiving gifts
        fetchGiftsIfReady();
    }

    /**
     * Fetches only when every precondition in isOperationAllowed holds; otherwise a later event
     * tries again.
     */
    private void fetchGiftsIfReady() {
        if (isOperationAllowed()) {
            fetchGifts();
        }
    }

    /**
     * Upon detection of a UID change, we will try to retrieve gifts sent to this profile.
     * This won't happen in case state sync is available since it's a dependency for
     * retrieving gifts
     * @param event UID change event posted by Highway
     */
    @Subscribe
    public void onHighwayUidChanged(HighwayUidChangedEvent event) {
        // When state sync exists, its finished or failed event triggers the fetch instead of the
        // UID change.
        if (!GrowSync.getInstance().isStateSyncAvailable()) {
            fetchGiftsIfReady();
        }
    }

    /**
     * In case state sync is available then state sync is a dependency for gifting
     */
    @Subscribe
    public void onStateSyncStarted(StateSyncStartedEvent stateSyncStartedEvent) {
        // Blocks gift operations until a state sync finished or failed event arrives.
        stateSyncPending = true;
    }

    /**
     * Releases the "state sync" lock once the state sync operation fails, and tries to
     * retrieve gifts.
     */
    @Subscribe
    public void onStateSyncFailed(StateSyncFailedEvent stateSyncFailedEvent) {
        stateSyncPending = false;

        fetchGiftsIfReady();
    }

    @Subscribe
    public void onStateSyncFinished(StateSyncFinishedEvent stateSyncFinishedEvent) {
        // The wait is cleared before retrying, or isOperationAllowed would still refuse.
        stateSyncPending = false;

        fetchGiftsIfReady();
    }

    // A gifting operation is allowed to be performed only when gifting is initialized, state sync
    // is not pending, all dependencies are ready, and there is a user with a social UID
    // stored in Highway
    synchronized private boolean isOperationAllowed() {
        // Checked first because giftStore stays null until initialization succeeds.
        if (!initialized) {
            DralatecUtils.LogError("DRALATEC GrowGifting", "Unable to start operation, since gifting is disabled");
            return false;
        } else if (stateSyncPending) {
            DralatecUtils.LogDebug("DRALATEC GrowGifting", "Unable to start operation since waiting for state sync");
            return false;
        } else if (!giftStore.isReady()) {
            DralatecUtils.LogDebug("DRALATEC GrowGifting", "Unable to start operation since not all components are ready");
            return false;
        } else if (TextUtils.isEmpty(HighwayCore.getInstance().getUid()) ||
                HighwayCore.getInstance().getUidType() != UidType.SOCIAL) {
            DralatecUtils.LogDebug("DRALATEC GrowGifting", "Unable since the current UID does not exist or not valid");
            return false;
        }

        // If none of these prerequisites failed, then the operation is allowed
        return true;
    }

    // Shuts down Grow Gifting component, disabling any future use, when the server responds
    // with a forbidden status code
    private boolean handleForbiddenResponse(HttpResponse response) {
        // A null response maps to -1 and so never triggers shutdown.
        int statusCode = response != null ? response.getStatusLine().getStatusCode() : -1;

        // Only 403 shuts gifting down; other errors leave it enabled.
        if (statusCode == HttpStatus.SC_FORBIDDEN) {
            DralatecUtils.LogError("DRALATEC GrowGifting", "This application is not allowed use Gifting, " +
                    "shutting down Gifting!");
            shutdown();
            return true;
        }

        return false;
    }

    private synchronized void shutdown() {
        // Another request refused while in flight finds gifting shut down already.
        if (!initialized) {
            return;
        }
        DralatecUtils.LogDebug("DRALATEC GrowGifting", "Shutting down Gifting!");
        // Cleared first so isOperationAllowed refuses every later operation; a new initialize call
        // can enable gifting again.
        initialized = false;

        if (giftStore != null) {
            giftStore.unregister();
        }

        // Stops delivery of Highway and state sync events to this instance.
        BusProvider.getInstance().unregister(this);
    }

    /**
     * Retrieve gifts sent to this player.
     */
    synchronized private void fetchGifts() {
        // A request while a fetch is running is dropped, not queued.
        if (retrievingGifts) {
            DralatecUtils.LogDebug("DRALATEC GrowGifting", "Couldn't start gift retrieval, since it's already running");
            return;
        }

        // Allow only 1 gift retrieval at a time
        retrievingGifts = true;
        reportRetrieveStarted();

        // Start gift retrieval operation
        Thread requestThread = new Thread(new Runnable() {
            @Override
            public void run() {
                HighwayUtils.post("gifts/fetch", new HighwayUtils.RequestCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            DralatecUtils.LogDebug("DRALATEC GrowGifting", "Gifts retrieval was successful " +
                                    response.toString());

                            // A missing pendingGifts key throws JSONException and is reported as a
                            // retrieve failure.
                            JSONArray retrieved = response.getJSONArray("pendingGifts");
                            List<Gift> gifts = new ArrayList<Gift>();

                            // Convert string representation to gift object
                            for (int i = 0; i < retrieved.length(); i++) {
                                JSONObject giftData = retrieved.getJSONObject(i);
                                Gift gift = new Gift(giftData);

                                // Entries without an ID are dropped, since deletion on the server
                                // needs the ID.
                                if (!TextUtils.isEmpty(gift.ID)) {
                                    gifts.add(gift);
                                }
                            }

                            // Listeners get the gifts before deletion and hand-out. "Finished"
                            // here means retrieved, not granted.
                            reportRetrieveFinished(gifts);

                            // With gifts, deleteReceivedGifts clears the flag once every deletion
                            // has reported back.
                            if (!gifts.isEmpty()) {
                                deleteReceivedGifts(gifts);
                            } else {
                                retrievingGifts = false;
                            }
                        } catch (JSONException e) {
                            String errorMsg = "Unable to get gifts from server " + e.getLocalizedMessage();
                            reportRetrieveFailed(errorMsg);
                            retrievingGifts = false;
                        }
                    }

                    @Override
                    public void onFailure(String errorMessage, HttpResponse response) {
                        reportRetrieveFailed(errorMessage);
                        retrievingGifts = false;
                        // The failure is reported and the flag cleared before the 403 check, which
                        // may shut gifting down.
                        handleForbiddenResponse(response);
                    }

                    @Override
                    public void prepare(JSONObject toSend) {
                        giftStore.addProviderProfiles(toSend);
                    }
                });
            }
        });

        requestThread.run();
    }

    // Delete a gift from the server after it's retrieved properly
    private void deleteReceivedGifts(final List<Gift> gifts) {
        // fetchGifts only calls this with a non-empty list and clears the flag itself otherwise.
        if (gifts == null || gifts.isEmpty()) {
            return;
        }

        // Create thread and delete received gifts
        Thread requestThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // One-element array so the anonymous callbacks can decrement a shared count, e.g.
                // with 3 gifts the hand-out runs when the third callback brings it to 0.
                final int[] gifts2Complete = new int[] {gifts.size()};
                // Holds only gifts the server confirmed deleted; the others are never granted.
                final List<Gift> deleted = new ArrayList<Gift>();

                for (int i = 0; i < gifts.size(); i++) {
                    final Gift gift = gifts.get(i);

                    HighwayUtils.post("gifts/delete", new HighwayUtils.RequestCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            DralatecUtils.LogDebug("DRALATEC GrowGifting", "Gift " + gift.ID + " was successfully deleted");

                            // The count drops on success and failure alike, so one failed deletion
                            // does not keep the other gifts from being handed out.
                            deleted.add(gift);
                            gifts2Complete[0]--;

                            // Once the last deletion was attempted, gifts can be handed out
                            if (gifts2Complete[0] <= 0) {
                                handOutGifts(deleted);

                                // Retrieval operation is finished
                                retrievingGifts = false;
                            }
                        }

                        @Override
                        public void onFailure(String errorMessage, HttpResponse response) {
                            // Gifts are only handed out once they are deleted from the server
                            reportHandOutFailed(gift, "Unable to delete received gifts from server: " +
                                    errorMessage);

                            gifts2Complete[0]--;
                            if (gifts2Complete[0] <= 0) {
                                handOutGifts(deleted);

                                // Retrieval operation is finished
                                retrievingGifts = false;
                            }
                        }

                        @Override
                        public void prepare(JSONObject toSend) throws JSONException {
                            // Each request deletes exactly one gift, named by its server ID.
                            toSend.put(Gift.GIFT_ID, gift.ID);
                        }
                    });
                }
            }
        });

        requestThread.run();
    }

    // Hand out the gifts that were retrieved and deleted from the server
    private void handOutGifts(List<Gift> deletedGifts) {
        // Each gift is granted before its success is reported, so the event follows the grant.
        for (Gift gift : deletedGifts) {
            giftStore.grantReceivedGift(gift);

            reportHandOutSuccess(gift);
        }
    }

    /**
     * Each report method posts a bus event and then a Highway event with a small JSON payload.
     */
    private void reportSendStarted(Gift gift) {
        DralatecUtils.LogDebug("DRALATEC GrowGifting", "Gift to " + gift.ToProfileId + " started send");

        BusProvider.getInstance().post(new GiftSendStartedEvent(gift));

        // If building the extra data fails, the event is still reported with the fields set so
        // far.
        JSONObject extraData = new JSONObject();

        try {
            extraData.put(Gift.TO_PROVIDER, gift.ToProvider);
            extraData.put(Gift.TO_PROFILE_ID, gift.ToProfileId);
        } catch (JSONException e) {
            DralatecUtils.LogError("DRALATEC GrowGifting", "Unable to create extra data for gift send started event: " +
                    e.getLocalizedMessage());
        }

        HighwayCore.getInstance().sendEvent(GIFT_SEND_STARTED, extraData);
    }

    private void reportSendFinished(Gift gift) {
        DralatecUtils.LogDebug("DRALATEC GrowGifting", "Gift to " + gift.ToProfileId + " sent");

        BusProvider.getInstance().post(new GiftSendFinishedEvent(gift));

        JSONObject extraData = new JSONObject();

        try {
            // The ID comes from the server response and is empty if the response lacked it.
            extraData.put(Gift.GIFT_ID, gift.ID);
        } catch (JSONException e) {
            DralatecUtils.LogError("DRALATEC GrowGifting", "Unable to create extra data for gift send finished event: " +
                    e.getLocalizedMessage());
        }

        HighwayCore.getInstance().sendEvent(GIFT_SEND_FINISHED, extraData);
    }

    private void reportSendFailed(Gift gift, String errorMessage) {
        DralatecUtils.LogDebug("DRALATEC GrowGifting", "Gift to " + gift.ToProfileId + " failed to send: " + errorMessage);

        BusProvider.getInstance().post(new GiftSendFailedEvent(gift, errorMessage));

        JSONObject extraData = new JSONObject();

        try {
            extraData.put(Gift.TO_PROVIDER, gift.ToProvider);
            extraData.put(Gift.TO_PROFILE_ID, gift.ToProfileId);
        } catch (JSONException e) {
            DralatecUtils.LogError("DRALATEC GrowGifting", "Unable to create extra data for gift send failed event: " +
                    e.getLocalizedMessage());
        }

        HighwayCore.getInstance().sendEvent(GIFT_SEND_FAILED, extraData);
    }

    private void reportHandOutSuccess(Gift retrieved) {
        DralatecUtils.LogDebug("DRALATEC GrowGifting", "Gift " + retrieved.ID + " was handed out");

        BusProvider.getInstance().post(new GiftHandOutSuccessEvent(retrieved));

        JSONObject extraData = new JSONObject();

        try {
            extraData.put(Gift.GIFT_ID, retrieved.ID);
        } catch (JSONException e) {
            DralatecUtils.LogError("DRALATEC GrowGifting", "Unable to create extra data for gift handed out event: " +
                    e.getLocalizedMessage());
        }

        HighwayCore.getInstance().sendEvent(GIFT_HAND_OUT_SUCCESS, extraData);
    }

    private void reportHandOutFailed(Gift retrieved, String errorMessage) {
        DralatecUtils.LogError("DRALATEC GrowGifting", "Gift " + retrieved.ID + " FAILED to hand out: " + errorMessage);

        BusProvider.getInstance().post(new GiftHandOutFailedEvent(retrieved, errorMessage));

        JSONObject extraData = new JSONObject();

        try {
            extraData.put(Gift.GIFT_ID, retrieved.ID);
        } catch (JSONException e) {
            DralatecUtils.LogError("DRALATEC GrowGifting", "Unable to create extra data for gift hand out failed event: " +
                    e.getLocalizedMessage());
        }

        HighwayCore.getInstance().sendEvent(GIFT_HAND_OUT_FAILED, extraData);
    }

    private void reportRetrieveStarted() {
        DralatecUtils.LogDebug("DRALATEC GrowGifting", "Gifts retrieval started!");

        BusProvider.getInstance().post(new GiftsRetrieveStartedEvent());

        HighwayCore.getInstance().sendEvent(GIFTS_RETRIEVE_STARTED, new JSONObject());
    }

    private void reportRetrieveFinished(List<Gift> gifts) {
        DralatecUtils.LogDebug("DRALATEC GrowGifting", "Gifts retrieved successfully!");

        BusProvider.getInstance().post(new GiftsRetrieveFinishedEvent(gifts));

        // The Highway event carries no gift details; only bus listeners get the list.
        HighwayCore.getInstance().sendEvent(GIFTS_RETRIEVE_FINISHED, new JSONObject());
    }

    private void reportRetrieveFailed(String errorMessage) {
        DralatecUtils.LogError("DRALATEC GrowGifting", "Gifts retrieval failed: " + errorMessage);

        BusProvider.getInstance().post(new GiftsRetrieveFailedEvent(errorMessage));

        // The error message goes only to the bus event; Highway gets an empty payload.
        HighwayCore.getInstance().sendEvent(GIFTS_RETRIEVE_FAILED, new JSONObject());
    }

    // Sends event telling everyone that gifting module is up
    private void reportInitialized() {
        DralatecUtils.LogDebug("DRALATEC GrowGifting", "Grow Gifting is initialized!");

        BusProvider.getInstance().post(new GrowGiftingInitializedEvent());

        HighwayCore.getInstance().sendEvent("gift_init", new JSONObject());
    }

    // GrowGifting depends on Store and Profile being installed. We check these dependencies
    // during initialization
    private boolean checkDependencies() {
        DralatecUtils.LogDebug("DRALATEC GrowGifting", "Checking gifting dependencies...");

        // Both Store and Profile must be present; otherwise giftStore stays null and gifting stays
        // disabled.
        if (HighwayUtils.isStoreInstalled() && HighwayUtils.isProfileInstalled()) {
            DralatecUtils.LogDebug("DRALATEC GrowGifting", "All dependencies have been located, gifting will be initialized");

            giftStore = new GiftingDependencyHelper();

            // If state sync exists, gifting starts blocked until its first finished or failed
            // event.
            if (GrowSync.getInstance().isStateSyncAvailable()) {
                DralatecUtils.LogDebug("DRALATEC GrowGifting", "State sync was detected, will become dependency");

                // Gift operations wait for state sync to finish
                stateSyncPending = true;
            }

            return true;
        } else {
            DralatecUtils.LogError("DRALATEC GrowGifting", "Unable to find all dependencies for Gifting, " +
                    "Gifting will be disabled!");
            return false;
        }
    }
}
