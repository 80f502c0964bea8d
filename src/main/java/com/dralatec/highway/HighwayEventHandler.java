/*
 * Turns integration events posted on an Otto bus into named Highway events that carry a JSON
 * payload. Each @Subscribe method takes one event type and copies that event's fields into a new
 * JSONObject under fixed keys. It then passes the name, the payload and the event's integration
 * name through sendEvent and dispatchEvent to the HighwayCore singleton. JSON errors are only
 * logged and never stop dispatch, so a payload can go out partly filled or empty. The
 * login-finished and logout-finished handlers also write to or remove from HighwayCore storage
 * before dispatching, and the store-initialized handler reads balances, equip state and upgrades
 * from storage.
 */
package com.dralatec.highway;

import android.text.TextUtils;

import com.dralatec.DralatecUtils;
import com.dralatec.highway.events.intg.HAdClickedEvent;
import com.dralatec.highway.events.intg.HAdClosedEvent;
import com.dralatec.highway.events.intg.HAdDisplayedEvent;
import com.dralatec.highway.events.intg.HAdFailedToLoadEvent;
import com.dralatec.highway.events.intg.HAdHiddenEvent;
import com.dralatec.highway.events.intg.HAdLoadedEvent;
import com.dralatec.highway.events.intg.HAppStoreOpenFailedEvent;
import com.dralatec.highway.events.intg.HBaseAdvertisingEvent;
import com.dralatec.highway.events.intg.HBillingNotSupportedEvent;
import com.dralatec.highway.events.intg.HBillingSupportedEvent;
import com.dralatec.highway.events.intg.HCurrencyBalanceChangedEvent;
import com.dralatec.highway.events.intg.HGateClosedEvent;
import com.dralatec.highway.events.intg.HGateOpenedEvent;
import com.dralatec.highway.events.intg.HGetContactsFailedEvent;
import com.dralatec.highway.events.intg.HGetContactsFinishedEvent;
import com.dralatec.highway.events.intg.HGetContactsStartedEvent;
import com.dralatec.highway.events.intg.HIabServiceStartedEvent;
import com.dralatec.highway.events.intg.HIabServiceStoppedEvent;
import com.dralatec.highway.events.intg.HItemPurchaseFinishedEvent;
import com.dralatec.highway.events.intg.HItemPurchaseStartedEvent;
import com.dralatec.highway.events.intg.HLastCompletedInnerWorldChanged;
import com.dralatec.highway.events.intg.HLatestScoreChangedEvent;
import com.dralatec.highway.events.intg.HLevelEndedEvent;
import com.dralatec.highway.events.intg.HLevelStartedEvent;
import com.dralatec.highway.events.intg.HLevelUpInitializedEvent;
import com.dralatec.highway.events.intg.HLoginCancelledEvent;
import com.dralatec.highway.events.intg.HLoginFailedEvent;
import com.dralatec.highway.events.intg.HLoginFinishedEvent;
import com.dralatec.highway.events.intg.HLoginStartedEvent;
import com.dralatec.highway.events.intg.HLogoutFailedEvent;
import com.dralatec.highway.events.intg.HLogoutFinishedEvent;
import com.dralatec.highway.events.intg.HLogoutStartedEvent;
import com.dralatec.highway.events.intg.HMarketItemsRefreshFailedEvent;
import com.dralatec.highway.events.intg.HMarketItemsRefreshFinishedEvent;
import com.dralatec.highway.events.intg.HMarketItemsRefreshStartedEvent;
import com.dralatec.highway.events.intg.HMarketPurchaseCancelledEvent;
import com.dralatec.highway.events.intg.HMarketPurchaseFinishedEvent;
import com.dralatec.highway.events.intg.HMarketPurchaseStartedEvent;
import com.dralatec.highway.events.intg.HMarketRefundEvent;
import com.dralatec.highway.events.intg.HMissionCompletedEvent;
import com.dralatec.highway.events.intg.HMissionCompletionRevokedEvent;
import com.dralatec.highway.events.intg.HProfileInitializedEvent;
import com.dralatec.highway.events.intg.HRestoreTransactionsFinishedEvent;
import com.dralatec.highway.events.intg.HRestoreTransactionsStartedEvent;
import com.dralatec.highway.events.intg.HRewardGivenEvent;
import com.dralatec.highway.events.intg.HRewardTakenEvent;
import com.dralatec.highway.events.intg.HRewardedVideoCompletedEvent;
import com.dralatec.highway.events.intg.HScoreRecordChangedEvent;
import com.dralatec.highway.events.intg.HSocialActionCancelledEvent;
import com.dralatec.highway.events.intg.HSocialActionFailedEvent;
import com.dralatec.highway.events.intg.HSocialActionFinishedEvent;
import com.dralatec.highway.events.intg.HSocialActionStartedEvent;
import com.dralatec.highway.events.intg.HDralatecStoreInitializedEvent;
import com.dralatec.highway.events.intg.HUnexpectedStoreErrorEvent;
import com.dralatec.highway.events.intg.HUserProfileUpdatedEvent;
import com.dralatec.highway.events.intg.HUserRatingEvent;
import com.dralatec.highway.events.intg.HVirtualGoodBalanceChangedEvent;
import com.dralatec.highway.events.intg.HVirtualGoodEquippedEvent;
import com.dralatec.highway.events.intg.HVirtualGoodUnEquippedEvent;
import com.dralatec.highway.events.intg.HVirtualGoodUpgradedEvent;
import com.dralatec.highway.events.intg.HWorldAssignedRewardEvent;
import com.dralatec.highway.events.intg.HWorldCompletedEvent;
import com.dralatec.highway.events.intg.HighwayIntegrationEvent;
import com.dralatec.store.data.StorageManager;
import com.dralatec.store.data.StoreInfo;
import com.dralatec.store.domain.virtualCurrencies.VirtualCurrency;
import com.dralatec.store.domain.virtualGoods.EquippableVG;
import com.dralatec.store.domain.virtualGoods.VirtualGood;
import com.squareup.otto.Subscribe;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no state of its own apart from the log tag, and every handler builds a new payload on each
 * call, so no handler needs another one to have run first. Event names are grouped by prefix (co_,
 * st_, pr_, lu_, ad_), one prefix for each family of integration events handled below.
 */
public class HighwayEventHandler {

    /**
     * Log tag used by every error log call in this class.
     */
    private static final String TAG = "DRALATEC/HighwayEventHandler";

    /**
     * Every handler's output passes through here. The integration name is read from the incoming
     * event, so the dispatched event is tagged with the integration it came from, and
     * dispatchEvent then does the actual hand-off.
     */
    private void sendEvent(String followupEvent, JSONObject extraInfo, HighwayIntegrationEvent highwayIntegrationEvent) {
        dispatchEvent(followupEvent, extraInfo, highwayIntegrationEvent.getIntegration());
    }

    /**
     * This is the only place where the class calls HighwayCore's dispatch, so any change to how
     * events leave this class belongs here.
     */
    private void dispatchEvent(String followupEvent, JSONObject extraInfo, String fromIntegration) {
        HighwayCore.getInstance().dispatch(followupEvent, extraInfo, fromIntegration);
    }

    /**
     * Once this object is registered on a bus, Otto delivers each posted HRewardGivenEvent here,
     * matching on the parameter type rather than on the method name.
     */
    @Subscribe
    public void onRewardGivenEvent(HRewardGivenEvent integrationEvent) {
        // The object is created outside the try so that sendEvent below always gets a payload. If
        // a put throws, the keys added before it stay and the later ones are missing.
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("rewardId", integrationEvent.getRewardId());
            extraInfo.put("lastGivenTime", integrationEvent.getLastGivenTime());
            extraInfo.put("timesGiven", integrationEvent.getTimesGiven());
            // A sequence index is included only when it is zero or more. For example, 0 is sent as
            // lastSeqIdxGiven 0, while -1 leaves the key out entirely, so receivers must read a
            // missing key as no index.
            int lastGivenSeqIdx = integrationEvent.getLastSeqIdxGiven();
            if (lastGivenSeqIdx > -1) {
                extraInfo.put("lastSeqIdxGiven", lastGivenSeqIdx);
            }
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: co_reward_given");
        }
        // This runs whether or not the try block finished, so a JSON failure still produces
        // co_reward_given with whatever fields were already set.
        sendEvent("co_reward_given", extraInfo, integrationEvent);
    }

    /**
     * Mirrors the reward-given handler, with the same keys and the same rule for negative indexes;
     * only the event name co_reward_taken differs.
     */
    @Subscribe
    public void onRewardTakenEvent(HRewardTakenEvent integrationEvent) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("rewardId", integrationEvent.getRewardId());
            extraInfo.put("lastGivenTime", integrationEvent.getLastGivenTime());
            extraInfo.put("timesGiven", integrationEvent.getTimesGiven());
            int lastGivenSeqIdx = integrationEvent.getLastSeqIdxGiven();
            if (lastGivenSeqIdx > -1) {
                extraInfo.put("lastSeqIdxGiven", lastGivenSeqIdx);
            }
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: co_reward_taken");
        }
        sendEvent("co_reward_taken", extraInfo, integrationEvent);
    }

    /**
     * Builds a snapshot of the whole store at initialization: one entry per currency and per good,
     * keyed by item id, each holding that item's current state.
     */
    @Subscribe
    public void onDralatecStoreInitializedEvent(HDralatecStoreInitializedEvent integrationEvent) {
        // Balances are read from StorageManager when this runs, not from fields of the event; the
        // event supplies only its integration name through sendEvent.
        JSONObject extraInfo = new JSONObject();
        // Each currency has its own try block, so a JSON failure for one currency is logged and
        // skipped while the loop goes on with the rest.
        for(VirtualCurrency currency : StoreInfo.getCurrencies()) {
            try {
                JSONObject currencyObj = new JSONObject();
                // Each balance is wrapped in its own object, so currency and good entries share
                // one shape with a balance key.
                currencyObj.put("balance", StorageManager.getVirtualCurrencyStorage().getBalance(currency.getItemId()));
                // Item ids become top-level keys directly. Because JSONObject keeps one value per
                // key, a good with the same id as a currency replaces the currency entry, since
                // goods are put later.
                extraInfo.put(currency.getItemId(), currencyObj);
            } catch (JSONException e) {
                DralatecUtils.LogError(TAG, "Couldn't add balance of " + currency.getItemId() + " on StoreController initialization.");
            }
        }

        // Goods are processed after currencies and get the same per-item error handling, so one
        // failing good drops only its own extra fields.
        for(VirtualGood virtualGood : StoreInfo.getGoods()) {
            try {
                JSONObject goodObj = new JSONObject();
                goodObj.put("balance", StorageManager.getVirtualGoodsStorage().getBalance(virtualGood.getItemId()));
                // goodObj is attached to extraInfo before the equipped and upgrade fields are
                // added. This works because extraInfo holds that same object, so later puts into
                // goodObj still show up in the payload. If one of those later puts fails, the good
                // stays in the payload with only the fields set so far.
                extraInfo.put(virtualGood.getItemId(), goodObj);

                // Only equippable goods get an equipped flag; for other goods the key is absent
                // rather than false.
                if (virtualGood instanceof EquippableVG) {
                    goodObj.put("equipped", StorageManager.getVirtualGoodsStorage().isEquipped(virtualGood.getItemId()));
                }

                // currentUpgrade appears only for goods that have upgrades. A null or empty
                // upgrade id from storage is sent as the string none, so such a good always
                // carries the key.
                if (StoreInfo.hasUpgrades(virtualGood.getItemId())) {
                    String currentUpgrade = StorageManager.getVirtualGoodsStorage().getCurrentUpgrade(virtualGood.getItemId());
                    goodObj.put("currentUpgrade", TextUtils.isEmpty(currentUpgrade) ? "none" : currentUpgrade);
                }
            } catch (JSONException e) {
                DralatecUtils.LogError(TAG, "Couldn't add balance/upgrade/equipped of " + virtualGood.getItemId() + " on StoreController initialization.");
            }
        }

        // Sent after both loops finish. With no currencies and no goods, the payload is an empty
        // object.
        sendEvent("st_init", extraInfo, integrationEvent);
    }

    /**
     * This event carries no fields, so a new empty object is sent as its payload.
     */
    @Subscribe
    public void onBillingNotSupportedEvent(HBillingNotSupportedEvent integrationEvent) {
        sendEvent("st_billing_not_supported", new JSONObject(), integrationEvent);
    }

    /**
     * Same empty-payload pattern as billing-not-supported; receivers can tell the two apart only
     * by event name.
     */
    @Subscribe
    public void onBillingSupportedEvent(HBillingSupportedEvent integrationEvent) {
        sendEvent("st_billing_supported", new JSONObject(), integrationEvent);
    }

    /**
     * Values are passed through exactly as the event gives them and nothing is computed here,
     * unlike the store-initialized handler, which reads balances from storage.
     */
    @Subscribe
    public void onCurrencyBalanceChangedEvent(HCurrencyBalanceChangedEvent integrationEvent) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("itemId", integrationEvent.getCurrencyItemId());
            extraInfo.put("balance", integrationEvent.getBalance());
            extraInfo.put("amountAdded", integrationEvent.getAmountAdded());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: st_c_balance_changed");
        }
        sendEvent("st_c_balance_changed", extraInfo, integrationEvent);
    }

    /**
     * Uses the same three keys as the currency balance change, so receivers can parse both alike;
     * only the event name separates currency from good.
     */
    @Subscribe
    public void onVirtualGoodBalanceChangedEvent(HVirtualGoodBalanceChangedEvent integrationEvent) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("itemId", integrationEvent.getGoodItemId());
            extraInfo.put("balance", integrationEvent.getBalance());
            extraInfo.put("amountAdded", integrationEvent.getAmountAdded());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: st_g_balance_changed");
        }
        sendEvent("st_g_balance_changed", extraInfo, integrationEvent);
    }

    /**
     * Only the good's id is sent, because the equipped state is carried by the event name.
     */
    @Subscribe
    public void onVirtualGoodEquippedEvent(HVirtualGoodEquippedEvent integrationEvent) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("itemId", integrationEvent.getGoodItemId());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: st_g_equipped");
        }
        sendEvent("st_g_equipped", extraInfo, integrationEvent);
    }

    /**
     * Counterpart of the equipped handler: it sends st_g_unequipped with the same single itemId
     * key.
     */
    @Subscribe
    public void onVirtualGoodUnEquippedEvent(HVirtualGoodUnEquippedEvent integrationEvent) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("itemId", integrationEvent.getGoodItemId());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: st_g_unequipped");
        }
        sendEvent("st_g_unequipped", extraInfo, integrationEvent);
    }

    @Subscribe
    public void onVirtualGoodUpgradedEvent(HVirtualGoodUpgradedEvent integrationEvent) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("itemId", integrationEvent.getGoodItemId());
            // Applies the same none substitution as the store-initialized handler, but under the
            // key currentUpgradeItemId instead of currentUpgrade, so the two payload shapes
            // differ.
            String currentUpgrade = integrationEvent.getCurrentUpgrade();
            extraInfo.put("currentUpgradeItemId", TextUtils.isEmpty(currentUpgrade) ? "none" : currentUpgrade);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: st_g_upgrade");
        }
        sendEvent("st_g_upgrade", extraInfo, integrationEvent);
    }

    /**
     * The service start is signalled by the event name alone, with an empty payload.
     */
    @Subscribe
    public void onIabServiceStartedEvent(HIabServiceStartedEvent integrationEvent) {
        sendEvent("st_iab_service_started", new JSONObject(), integrationEvent);
    }

    @Subscribe
    public void onIabServiceStoppedEvent(HIabServiceStoppedEvent integrationEvent) {
        sendEvent("st_iab_service_stopped", new JSONObject(), integrationEvent);
    }

    /**
     * Otto routes HItemPurchaseFinishedEvent here by its parameter type; the payload holds only
     * the purchased item's id.
     */
    @Subscribe
    public void onItemPurchasedEvent(HItemPurchaseFinishedEvent integrationEvent) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("itemId", integrationEvent.getItemId());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: st_item_purchased");
        }
        sendEvent("st_item_purchased", extraInfo, integrationEvent);
    }

    /**
     * Sends the same single itemId key as the purchase-finished handler, so start and finish pair
     * up on item id.
     */
    @Subscribe
    public void onItemPurchaseStartedEvent(HItemPurchaseStartedEvent integrationEvent) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("itemId", integrationEvent.getItemId());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: st_item_purchase_start");
        }
        sendEvent("st_item_purchase_start", extraInfo, integrationEvent);
    }

    /**
     * The three market refresh handlers (finished, started, failed) all send empty payloads and
     * differ only in event name.
     */
    @Subscribe
    public void onMarketItemsRefreshFinishedEvent(HMarketItemsRefreshFinishedEvent integrationEvent) {
        sendEvent("st_market_items_refresh_finished", new JSONObject(), integrationEvent);
    }

    @Subscribe
    public void onMarketItemsRefreshStartedEvent(HMarketItemsRefreshStartedEvent integrationEvent) {
        sendEvent("st_market_items_refresh_started", new JSONObject(), integrationEvent);
    }

    @Subscribe
    public void onMarketItemsRefreshFailedEvent(HMarketItemsRefreshFailedEvent integrationEvent) {
        sendEvent("st_market_items_refresh_failed", new JSONObject(), integrationEvent);
    }

    /**
     * A cancelled market purchase reports only the item id.
     */
    @Subscribe
    public void onMarketPurchaseCancelledEvent(HMarketPurchaseCancelledEvent integrationEvent) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("itemId", integrationEvent.getItemId());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: st_market_purchase_cancel");
        }
        sendEvent("st_market_purchase_cancel", extraInfo, integrationEvent);
    }

    /**
     * Reports a completed market purchase: the market's price in micros and its currency code,
     * plus the item's default price, all copied unchanged from the event.
     */
    @Subscribe
    public void onMarketPurchaseEvent(HMarketPurchaseFinishedEvent integrationEvent) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("itemId", integrationEvent.getItemId());
            extraInfo.put("productId", integrationEvent.getProductId());
            // Micros are passed through as received, with no conversion into whole currency units
            // here.
            extraInfo.put("marketPriceMicros", integrationEvent.getMarketPriceMicros());
            extraInfo.put("marketCurrencyCode", integrationEvent.getMarketCurrencyCode());
            extraInfo.put("defaultPrice", integrationEvent.getDefaultPrice());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: st_market_purchase");
        }
        sendEvent("st_market_purchase", extraInfo, integrationEvent);
    }

    /**
     * The payload holds the item id and, under the key fp, the event's isFraudProtection value.
     */
    @Subscribe
    public void onMarketPurchaseStartedEvent(HMarketPurchaseStartedEvent integrationEvent) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("itemId", integrationEvent.getItemId());
            extraInfo.put("fp", integrationEvent.isFraudProtection());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: st_market_purchase_start");
        } catch (NoSuchMethodError e) {
            DralatecUtils.LogError(TAG, e.getLocalizedMessage() + ". Probably using an old version of DralatecStore.");
        }
        sendEvent("st_market_purchase_start", extraInfo, integrationEvent);
    }

    /**
     * A refund reports only the item id, in the same way as a cancelled purchase.
     */
    @Subscribe
    public void onMarketRefundEvent(HMarketRefundEvent integrationEvent) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("itemId", integrationEvent.getItemId());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: st_market_refund");
        }
        sendEvent("st_market_refund", extraInfo, integrationEvent);
    }

    /**
     * success is taken directly from the event, so one event name covers both outcomes of a
     * restore.
     */
    @Subscribe
    public void onRestoreTransactionsFinishedEvent(HRestoreTransactionsFinishedEvent integrationEvent) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("success", integrationEvent.isSuccess());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: st_restore_transactions_finished");
        }
        sendEvent("st_restore_transactions_finished", extraInfo, integrationEvent);
    }

    /**
     * The restore start carries no fields; only the finished event reports success.
     */
    @Subscribe
    public void onRestoreTransactionsStartedEvent(HRestoreTransactionsStartedEvent integrationEvent) {
        sendEvent("st_restore_transactions_started", new JSONObject(), integrationEvent);
    }

    /**
     * The store error code is forwarded as it is, without being mapped to anything here.
     */
    @Subscribe
    public void onUnexpectedStoreErrorEvent(HUnexpectedStoreErrorEvent integrationEvent) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("errorCode", integrationEvent.getErrorCode());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: st_unexpected_err");
        }
        sendEvent("st_unexpected_err", extraInfo, integrationEvent);
    }

    /**
     * Profile initialization sends an empty payload.
     */
    @Subscribe
    public void onProfileInitializedEvent(HProfileInitializedEvent integrationEvent) {
        sendEvent("pr_init", new JSONObject(), integrationEvent);
    }

    /**
     * The login, logout and contacts handlers all send the event's provider value unchanged under
     * the key provider; only login-finished and logout-finished also touch storage.
     */
    @Subscribe
    public void onLoginStartedEvent(HLoginStartedEvent integrationEvent) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("provider", integrationEvent.getProvider());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: pr_login_started");
        }
        sendEvent("pr_login_started", extraInfo, integrationEvent);
    }

    @Subscribe
    public void onLoginFinishedEvent(HLoginFinishedEvent integrationEvent) {
        // Remember the logged-in profile id under a per-provider key
        String storageKey = HighwayCore.getInstance().getProviderKey(SocialEnums.SocialNetwork.fromValue(integrationEvent.getProvider()).toString());
        // Storage is written before sendEvent, so the stored profile id is already in place when
        // dispatch begins. The key depends only on the provider: the raw value is turned into a
        // SocialEnums.SocialNetwork, and its string form goes to getProviderKey. A second login
        // with the same provider therefore overwrites the earlier id.
        HighwayCore.getInstance().getStorage().put(storageKey, integrationEvent.getProfileId());

        // The payload repeats the profile id that was just stored, under the key profileId.
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("provider", integrationEvent.getProvider());
            extraInfo.put("profileId", integrationEvent.getProfileId());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: pr_login_finished");
        }
        sendEvent("pr_login_finished", extraInfo, integrationEvent);
    }

    /**
     * Cancelled and failed logins send only the provider and leave storage untouched, so any id
     * stored by an earlier login stays.
     */
    @Subscribe
    public void onLoginCancelledEvent(HLoginCancelledEvent integrationEvent) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("provider", integrationEvent.getProvider());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: pr_login_cancelled");
        }
        sendEvent("pr_login_cancelled", extraInfo, integrationEvent);
    }

    @Subscribe
    public void onLoginFailedEvent(HLoginFailedEvent integrationEvent) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("provider", integrationEvent.getProvider());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: pr_login_failed");
        }
        sendEvent("pr_login_failed", extraInfo, integrationEvent);
    }

    @Subscribe
    public void onLogoutStartedEvent(HLogoutStartedEvent integrationEvent) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("provider", integrationEvent.getProvider());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: pr_logout_started");
        }
        sendEvent("pr_logout_started", extraInfo, integrationEvent);
    }

    @Subscribe
    public void onLogoutFinishedEvent(HLogoutFinishedEvent integrationEvent) {
        // Forget the stored profile id for this provider
        String storageKey = HighwayCore.getInstance().getProviderKey(SocialEnums.SocialNetwork.fromValue(integrationEvent.getProvider()).toString());
        // Builds the key the same way as login-finished and removes it before dispatching, so once
        // this event is sent no profile id remains stored for that provider.
        HighwayCore.getInstance().getStorage().remove(storageKey);

        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("provider", integrationEvent.getProvider());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: pr_logout_finished");
        }
        sendEvent("pr_logout_finished", extraInfo, integrationEvent);
    }

    /**
     * A failed logout leaves storage as it was, unlike logout-finished.
     */
    @Subscribe
    public void onLogoutFailedEvent(HLogoutFailedEvent integrationEvent) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("provider", integrationEvent.getProvider());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: pr_logout_failed");
        }
        sendEvent("pr_logout_failed", extraInfo, integrationEvent);
    }

    /**
     * The three contacts handlers send only the provider; no contact data passes through this
     * class.
     */
    @Subscribe
    public void onGetContactsStartedEvent(HGetContactsStartedEvent integrationEvent) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("provider", integrationEvent.getProvider());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: pr_get_contacts_started");
        }
        sendEvent("pr_get_contacts_started", extraInfo, integrationEvent);
    }

    @Subscribe
    public void onGetContactsFinishedEvent(HGetContactsFinishedEvent integrationEvent) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("provider", integrationEvent.getProvider());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: pr_get_contacts_finished");
        }
        sendEvent("pr_get_contacts_finished", extraInfo, integrationEvent);
    }

    @Subscribe
    public void onGetContactsFailedEvent(HGetContactsFailedEvent integrationEvent) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("provider", integrationEvent.getProvider());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: pr_get_contacts_failed");
        }
        sendEvent("pr_get_contacts_failed", extraInfo, integrationEvent);
    }

    /**
     * The four social-action handlers share one payload shape, provider plus actionType, and
     * differ only in event name.
     */
    @Subscribe
    public void onSocialActionStartedEvent(HSocialActionStartedEvent integrationEvent) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("provider", integrationEvent.getProvider());
            extraInfo.put("actionType", integrationEvent.getSocialActionType());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: pr_social_action_started");
        }
        sendEvent("pr_social_action_started", extraInfo, integrationEvent);
    }

    @Subscribe
    public void onSocialActionFinishedEvent(HSocialActionFinishedEvent integrationEvent) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("provider", integrationEvent.getProvider());
            extraInfo.put("actionType", integrationEvent.getSocialActionType());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: pr_social_action_finished");
        }
        sendEvent("pr_social_action_finished", extraInfo, integrationEvent);
    }

    @Subscribe
    public void onSocialActionCancelledEvent(HSocialActionCancelledEvent integrationEvent) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("provider", integrationEvent.getProvider());
            extraInfo.put("actionType", integrationEvent.getSocialActionType());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: pr_social_action_cancelled");
        }
        sendEvent("pr_social_action_cancelled", extraInfo, integrationEvent);
    }

    @Subscribe
    public void onSocialActionFailedEvent(HSocialActionFailedEvent integrationEvent) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("provider", integrationEvent.getProvider());
            extraInfo.put("actionType", integrationEvent.getSocialActionType());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: pr_social_action_failed");
        }
        sendEvent("pr_social_action_failed", extraInfo, integrationEvent);
    }

    /**
     * Uses the same keys as login-finished but writes nothing to storage, so a profile update does
     * not change the stored per-provider id.
     */
    @Subscribe
    public void onUserProfileUpdatedEvent(HUserProfileUpdatedEvent integrationEvent) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("provider", integrationEvent.getProvider());
            extraInfo.put("profileId", integrationEvent.getProfileId());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: pr_user_profile_updated");
        }
        sendEvent("pr_user_profile_updated", extraInfo, integrationEvent);
    }

    /**
     * The rating event carries no fields here.
     */
    @Subscribe
    public void onUserRatingEvent(HUserRatingEvent integrationEvent) {
        sendEvent("pr_user_rating", new JSONObject(), integrationEvent);
    }

    /**
     * Level-up initialization sends an empty payload.
     */
    @Subscribe
    public void onLevelUpInitializedEvent(HLevelUpInitializedEvent integrationEvent) {
        sendEvent("lu_init", new JSONObject(), integrationEvent);
    }

    /**
     * Gate events use the generic key id rather than a type-specific one, as do the level, mission
     * and score events and the world-completed and inner-world events below; the event name tells
     * which kind of id it is.
     */
    @Subscribe
    public void onGateOpenedEvent(HGateOpenedEvent integrationEvent) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("id", integrationEvent.getGateId());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: lu_gate_opened");
        }
        sendEvent("lu_gate_opened", extraInfo, integrationEvent);
    }

    /**
     * Sends the same single id key as the gate-opened handler under the name lu_gate_closed.
     */
    @Subscribe
    public void onGateClosedEvent(HGateClosedEvent integrationEvent) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("id", integrationEvent.getGateId());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: lu_gate_opened");
        }
        sendEvent("lu_gate_closed", extraInfo, integrationEvent);
    }

    /**
     * Adds isCompleted and this run's duration to the counters that level-started also sends;
     * completion is reported through isCompleted rather than through a separate event name.
     */
    @Subscribe
    public void onLevelEndedEvent(HLevelEndedEvent integrationEvent) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("id", integrationEvent.getLevelId());
            extraInfo.put("isCompleted", integrationEvent.isCompleted());
            extraInfo.put("timesPlayed", integrationEvent.getTimesPlayed());
            extraInfo.put("timesStarted", integrationEvent.getTimesStarted());
            extraInfo.put("duration", integrationEvent.getDuration());
            extraInfo.put("fastestDuration", integrationEvent.getFastestDuration());
            extraInfo.put("slowestDuration", integrationEvent.getSlowestDuration());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: lu_level_ended");
        }
        sendEvent("lu_level_ended", extraInfo, integrationEvent);
    }

    /**
     * Sends the same counters and fastest and slowest durations as level-ended, but without
     * isCompleted or duration.
     */
    @Subscribe
    public void onLevelStartedEvent(HLevelStartedEvent integrationEvent) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("id", integrationEvent.getLevelId());
            extraInfo.put("timesPlayed", integrationEvent.getTimesPlayed());
            extraInfo.put("timesStarted", integrationEvent.getTimesStarted());
            extraInfo.put("fastestDuration", integrationEvent.getFastestDuration());
            extraInfo.put("slowestDuration", integrationEvent.getSlowestDuration());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: lu_level_started");
        }
        sendEvent("lu_level_started", extraInfo, integrationEvent);
    }

    /**
     * Completion and revocation send identical keys. isCompleted and timesCompleted come from the
     * event as given, so the payload reflects whatever state the event reports.
     */
    @Subscribe
    public void onMissionCompletedEvent(HMissionCompletedEvent integrationEvent) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("id", integrationEvent.getMissionId());
            extraInfo.put("isCompleted", integrationEvent.isCompleted());
            extraInfo.put("timesCompleted", integrationEvent.getTimesCompleted());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: lu_mission_completed");
        }
        sendEvent("lu_mission_completed", extraInfo, integrationEvent);
    }

    @Subscribe
    public void onMissionCompletionRevokedEvent(HMissionCompletionRevokedEvent integrationEvent) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("id", integrationEvent.getMissionId());
            extraInfo.put("isCompleted", integrationEvent.isCompleted());
            extraInfo.put("timesCompleted", integrationEvent.getTimesCompleted());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: lu_mission_completion_revoked");
        }
        sendEvent("lu_mission_completion_revoked", extraInfo, integrationEvent);
    }

    /**
     * The latest-score and record-score handlers share the id key but put their values under
     * different keys, latestScore and recordScore.
     */
    @Subscribe
    public void onLatestScoreChangedEvent(HLatestScoreChangedEvent integrationEvent) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("id", integrationEvent.getScoreId());
            extraInfo.put("latestScore", integrationEvent.getLatestScore());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: lu_score_latest_changed");
        }
        sendEvent("lu_score_latest_changed", extraInfo, integrationEvent);
    }

    @Subscribe
    public void onScoreRecordChangedEvent(HScoreRecordChangedEvent integrationEvent) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("id", integrationEvent.getScoreId());
            extraInfo.put("recordScore", integrationEvent.getRecordScore());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: lu_score_record_changed");
        }
        sendEvent("lu_score_record_changed", extraInfo, integrationEvent);
    }

    /**
     * Unlike the other world handlers, this one keys the world as worldId and adds the assigned
     * rewardId.
     */
    @Subscribe
    public void onWorldAssignedRewardEvent(HWorldAssignedRewardEvent integrationEvent) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("worldId", integrationEvent.getWorldId());
            extraInfo.put("rewardId", integrationEvent.getRewardId());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: lu_world_assigned_reward");
        }
        sendEvent("lu_world_assigned_reward", extraInfo, integrationEvent);
    }

    @Subscribe
    public void onWorldCompletedEvent(HWorldCompletedEvent integrationEvent) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("id", integrationEvent.getWorldId());
            extraInfo.put("isCompleted", integrationEvent.isCompleted());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: lu_world_completed");
        }
        sendEvent("lu_world_completed", extraInfo, integrationEvent);
    }

    /**
     * id holds the world id and lastCompletedInnerWorld holds the event's value as given.
     */
    @Subscribe
    public void onLastCompletedInnerWorldChanged(HLastCompletedInnerWorldChanged integrationEvent) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("id", integrationEvent.getWorldId());
            extraInfo.put("lastCompletedInnerWorld", integrationEvent.getLastCompletedInnerWorld());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: lu_last_completed_inner_world");
        }
        sendEvent("lu_last_completed_inner_world", extraInfo, integrationEvent);
    }

    /**
     * Ad lifecycle events that carry no extra data go through sendAdEvent, which fills in adType
     * and location.
     */
    @Subscribe
    public void onAdLoaded(HAdLoadedEvent integrationEvent) {
        sendAdEvent(integrationEvent, "ad_ad_loaded");
    }

    /**
     * Built inline rather than through sendAdEvent because a load failure adds errorCode and
     * message to adType and location.
     */
    @Subscribe
    public void onAdFailedToLoad(HAdFailedToLoadEvent integrationEvent) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("adType", integrationEvent.getAdType());
            extraInfo.put("location", integrationEvent.getLocation());
            extraInfo.put("errorCode", integrationEvent.getErrorCode());
            extraInfo.put("message", integrationEvent.getMessage());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: ad_ad_loaded");
        }
        sendEvent("ad_ad_failed_to_load", extraInfo, integrationEvent);
    }

    @Subscribe
    public void onAdDisplayed(HAdDisplayedEvent integrationEvent) {
        sendAdEvent(integrationEvent, "ad_ad_displayed");
    }

    @Subscribe
    public void onAdClicked(HAdClickedEvent integrationEvent) {
        sendAdEvent(integrationEvent, "ad_ad_clicked");
    }

    @Subscribe
    public void onAdClosed(HAdClosedEvent integrationEvent) {
        sendAdEvent(integrationEvent, "ad_ad_closed");
    }

    @Subscribe
    public void onAdHidden(HAdHiddenEvent integrationEvent) {
        sendAdEvent(integrationEvent, "ad_ad_hidden");
    }

    /**
     * Also built inline, because it adds the reward value to the common ad fields.
     */
    @Subscribe
    public void onRewardedVideoCompleted(HRewardedVideoCompletedEvent integrationEvent) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("adType", integrationEvent.getAdType());
            extraInfo.put("location", integrationEvent.getLocation());
            extraInfo.put("reward", integrationEvent.getReward());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: ad_video_completed");
        }
        sendEvent("ad_video_completed", extraInfo, integrationEvent);
    }

    /**
     * Has location, errorCode and message but no adType, so it does not go through sendAdEvent.
     */
    @Subscribe
    public void onAppStoreOpenFailed(HAppStoreOpenFailedEvent integrationEvent) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("location", integrationEvent.getLocation());
            extraInfo.put("errorCode", integrationEvent.getErrorCode());
            extraInfo.put("message", integrationEvent.getMessage());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: ad_app_store_open_failed");
        }
        sendEvent("ad_app_store_open_failed", extraInfo, integrationEvent);
    }

    /**
     * Shared by the loaded, displayed, clicked, closed and hidden handlers. It takes the base
     * advertising type, so any of those event classes can be passed, and it puts the given name
     * into the error log so a failure still shows which event it belongs to.
     */
    private void sendAdEvent(HBaseAdvertisingEvent integrationEvent, String name) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("adType", integrationEvent.getAdType());
            extraInfo.put("location", integrationEvent.getLocation());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + name);
        }
        // The advertising event is passed on as a HighwayIntegrationEvent, so its integration name
        // comes from the same getIntegration call used by every other handler.
        sendEvent(name, extraInfo, integrationEvent);
    }
}
