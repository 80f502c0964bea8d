/*
 * Turns every library bus event into one line on standard output: the event's simple class name,
 * then name=value for each public field. The bus delivers each event to the one-line handlers at
 * the bottom by their parameter type. Each handler forwards to print, which reads the fields by
 * reflection. print passes each value through describe, which rebuilds collections and swaps gift
 * and friend-state objects for their JSON. The class keeps no state between events.
 */
package com.dralatec.example;

import com.dralatec.highway.events.GrowHighwayInitializedEvent;
import com.dralatec.highway.events.HighwayNetworkConnectedEvent;
import com.dralatec.highway.events.HighwayNetworkDisconnectedEvent;
import com.dralatec.highway.events.HighwaySentMetaEvent;
import com.dralatec.highway.events.HighwayUidChangedEvent;
import com.dralatec.sync.events.GrowSyncInitializedEvent;
import com.dralatec.sync.events.ModelSyncFailedEvent;
import com.dralatec.sync.events.ModelSyncFinishedEvent;
import com.dralatec.sync.events.ModelSyncStartedEvent;
import com.dralatec.sync.events.StateResetFailedEvent;
import com.dralatec.sync.events.StateResetFinishedEvent;
import com.dralatec.sync.events.StateResetStartedEvent;
import com.dralatec.sync.events.StateSyncFailedEvent;
import com.dralatec.sync.events.StateSyncFinishedEvent;
import com.dralatec.sync.events.StateSyncStartedEvent;
import com.dralatec.gifting.events.GiftHandOutFailedEvent;
import com.dralatec.gifting.events.GiftHandOutSuccessEvent;
import com.dralatec.gifting.events.GiftSendFailedEvent;
import com.dralatec.gifting.events.GiftSendFinishedEvent;
import com.dralatec.gifting.events.GiftSendStartedEvent;
import com.dralatec.gifting.events.GiftsRetrieveFailedEvent;
import com.dralatec.gifting.events.GiftsRetrieveFinishedEvent;
import com.dralatec.gifting.events.GiftsRetrieveStartedEvent;
import com.dralatec.gifting.events.GrowGiftingInitializedEvent;
import com.dralatec.insights.events.GrowInsightsInitialized;
import com.dralatec.insights.events.InsightsRefreshFailed;
import com.dralatec.insights.events.InsightsRefreshFinished;
import com.dralatec.insights.events.InsightsRefreshStarted;
import com.dralatec.dlc.events.DLCPackageSyncFailedEvent;
import com.dralatec.dlc.events.DLCPackageSyncFinishedEvent;
import com.dralatec.dlc.events.DLCPackageSyncStartedEvent;
import com.dralatec.dlc.events.DLCPackagesStatusUpdateEvent;
import com.dralatec.dlc.events.GrowDLCInitializedEvent;
import com.dralatec.leaderboards.events.FetchFriendsStatesFailedEvent;
import com.dralatec.leaderboards.events.FetchFriendsStatesFinishedEvent;
import com.dralatec.leaderboards.events.FetchFriendsStatesStartedEvent;
import com.squareup.otto.Subscribe;

import com.dralatec.gifting.Gift;
import com.dralatec.leaderboards.FriendState;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Prints each bus event of the library with its public fields.
 */
public class EventPrinter {

    /**
     * getFields returns only public fields, inherited ones included, in no fixed order. Events
     * that keep their data in private fields print just their name. For example, a
     * ModelSyncFailedEvent prints as "event: ModelSyncFailedEvent ErrorCode=... ErrorMessage=...".
     * A null event throws at getClass.
     */
    static void print(Object event) {
        StringBuilder line = new StringBuilder("event: " + event.getClass().getSimpleName());
        for (Field field : event.getClass().getFields()) {
            try {
                // A field that can't be read, or whose describe call fails, is skipped and the
                // other fields are still printed. A null value returns from describe unchanged and
                // is appended as "null".
                line.append(' ').append(field.getName()).append('=').append(describe(field.get(event)));
            } catch (ReflectiveOperationException ignored) {
            }
        }
        System.out.println(line);
    }

    /**
     * Gifts and friends' states are shown as their JSON.
     */
    static Object describe(Object value) throws ReflectiveOperationException {
        // Runs recursively, so nested collections become nested lists in the collection's
        // iteration order. For example, a list of two gifts becomes a list of two JSON objects,
        // printed by ArrayList.toString as "[{...}, {...}]". Maps are not Collections, so they
        // fall through and print as they are.
        if (value instanceof Collection) {
            List<Object> described = new ArrayList<Object>();
            for (Object item : (Collection<?>) value) {
                described.add(describe(item));
            }
            return described;
        }
        if (value instanceof Gift || value instanceof FriendState) {
            // Calls a public no-argument toJSONObject by reflection. If that method is absent, or
            // throws (which arrives wrapped in InvocationTargetException), the exception reaches
            // print, which drops the whole field.
            return value.getClass().getMethod("toJSONObject").invoke(value);
        }
        return value;
    }

    @Subscribe public void on(GrowHighwayInitializedEvent e) { print(e); }
    @Subscribe public void on(HighwayNetworkConnectedEvent e) { print(e); }
    @Subscribe public void on(HighwayNetworkDisconnectedEvent e) { print(e); }
    @Subscribe public void on(HighwaySentMetaEvent e) { print(e); }
    @Subscribe public void on(HighwayUidChangedEvent e) { print(e); }
    @Subscribe public void on(GrowSyncInitializedEvent e) { print(e); }
    @Subscribe public void on(ModelSyncFailedEvent e) { print(e); }
    @Subscribe public void on(ModelSyncFinishedEvent e) { print(e); }
    @Subscribe public void on(ModelSyncStartedEvent e) { print(e); }
    @Subscribe public void on(StateResetFailedEvent e) { print(e); }
    @Subscribe public void on(StateResetFinishedEvent e) { print(e); }
    @Subscribe public void on(StateResetStartedEvent e) { print(e); }
    @Subscribe public void on(StateSyncFailedEvent e) { print(e); }
    @Subscribe public void on(StateSyncFinishedEvent e) { print(e); }
    @Subscribe public void on(StateSyncStartedEvent e) { print(e); }
    @Subscribe public void on(GiftHandOutFailedEvent e) { print(e); }
    @Subscribe public void on(GiftHandOutSuccessEvent e) { print(e); }
    @Subscribe public void on(GiftSendFailedEvent e) { print(e); }
    @Subscribe public void on(GiftSendFinishedEvent e) { print(e); }
    @Subscribe public void on(GiftSendStartedEvent e) { print(e); }
    @Subscribe public void on(GiftsRetrieveFailedEvent e) { print(e); }
    @Subscribe public void on(GiftsRetrieveFinishedEvent e) { print(e); }
    @Subscribe public void on(GiftsRetrieveStartedEvent e) { print(e); }
    @Subscribe public void on(GrowGiftingInitializedEvent e) { print(e); }
    @Subscribe public void on(GrowInsightsInitialized e) { print(e); }
    @Subscribe public void on(InsightsRefreshFailed e) { print(e); }
    @Subscribe public void on(InsightsRefreshFinished e) { print(e); }
    @Subscribe public void on(InsightsRefreshStarted e) { print(e); }
    @Subscribe public void on(DLCPackageSyncFailedEvent e) { print(e); }
    @Subscribe public void on(DLCPackageSyncFinishedEvent e) { print(e); }
    @Subscribe public void on(DLCPackageSyncStartedEvent e) { print(e); }
    @Subscribe public void on(DLCPackagesStatusUpdateEvent e) { print(e); }
    @Subscribe public void on(GrowDLCInitializedEvent e) { print(e); }
    @Subscribe public void on(FetchFriendsStatesFailedEvent e) { print(e); }
    @Subscribe public void on(FetchFriendsStatesFinishedEvent e) { print(e); }
    @Subscribe public void on(FetchFriendsStatesStartedEvent e) { print(e); }
}
