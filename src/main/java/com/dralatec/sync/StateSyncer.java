/*
 * Keeps the user's synchronized state, gathered from the components GrowSync registers, in step
 * with a server over HTTP. startSync needs a UID and runs performSync, which either pushes local
 * state or starts AsyncStateSyncer, whose connect compares the server state with local state or a
 * saved offline dump and then applies, pushes or resolves through a conflict resolver. Live events
 * go straight to the server through EventSender only while synced with an empty cache; otherwise
 * they queue in liveEventCache and are replayed one at a time after a sync. A Handler repeats a
 * touch request that stop requests cancel, and 403 or 409 responses shut sync down or log the user
 * out. The flags synced, syncRunning and processingCache are shared by the calling, worker and
 * callback threads of one singleton.
 */
package com.dralatec.sync;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.dralatec.BusProvider;
import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.events.AppToBackgroundEvent;
import com.dralatec.highway.CacheStorage;
import com.dralatec.highway.HighwayConfig;
import com.dralatec.highway.HighwayCore;
import com.dralatec.highway.HighwayEvent;
import com.dralatec.highway.HighwayUtils;
import com.dralatec.highway.UidType;
import com.dralatec.highway.network.HighwayHttpClient;
import com.dralatec.highway.network.NetworkChecker;
import com.dralatec.profile.DralatecProfile;
import com.dralatec.sync.component.SyncComponent;
import com.dralatec.sync.events.StateResetFailedEvent;
import com.dralatec.sync.events.StateResetFinishedEvent;
import com.dralatec.sync.events.StateResetStartedEvent;
import com.dralatec.sync.events.StateSyncFailedEvent;
import com.dralatec.sync.events.StateSyncFinishedEvent;
import com.dralatec.sync.events.StateSyncStartedEvent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 此类将用户的“状态”（即：商店的项目、任务等）与服务器同步。
 *
 * 只有在拥有UID之后，此类才会尝试连接到服务器并开始同步
 */
public class StateSyncer {

    private static final String DRALATEC_TAG = "DRALATEC StateSyncer";

    /**
     * Only shutDown sets this, and nothing in this class sets it back to false, so after a 403
     * every sync, reset, send and touch path returns early for the rest of the process.
     */
    private boolean stateSyncDisabled = false;      // 是否关闭同步状态
    /**
     * Set by startSync and resetState before any request goes out, and cleared by the completion
     * and failure branches of connect, overrideServerState, resolveWithDump and resolveConflicts;
     * while it is true canStartOperation refuses new work, so a branch that leaves it set blocks
     * every later sync.
     */
    private boolean syncRunning = false;            // 状态同步是否正在运行
    /**
     * Written through setSynced everywhere except shutDown, which assigns it directly; while
     * false, sendEvent caches events and processCachedEvents refuses to drain them.
     */
    private boolean synced = false;                 // 应用服务器已同步状态
    /**
     * performSync reads this to choose between pushing local state and connecting when a social
     * UID appears for the first time.
     */
    private boolean syncedSinceDisconnect = false;  // 是否曾经同步过（断网时清除）
    /**
     * Serves as a cross-thread busy flag: processCachedEvents sets it before handing one cached
     * event to EventSender, and EventSender clears it when that event succeeds or fails, so at
     * most one cached event is in flight.
     */
    private boolean processingCache = false;        // 当前正在处理缓存
    /**
     * A non-empty cache means events recorded while not synced that the server has not seen;
     * connect uses this to decide whether conflict resolution is needed.
     */
    private CacheStorage liveEventCache = null;     // 缓存事件
    /**
     * Persisted by saveUid and restored by loadUid, so uidChanged can also detect a UID change
     * across app restarts.
     */
    private String uid = null;                      // 上次同步使用的UID
    private UidType uidType = null;                 // UID类型
    private boolean socialUidArrived = false;       // 是否已到达社交UID
    private boolean logoutInProgress = false;       // 注销当前正在执行
    /**
     * Milliseconds between keep-alive touches; connect replaces it with the server's aliveTimeout
     * given in seconds, e.g. 30 becomes 30000.
     */
    private long aliveTimeout = 60 * 1000;          // 与服务保持连接的超时
    /**
     * A Handler built with no Looper argument binds to the looper of the thread that runs the
     * constructor, so the first getInstance call must come from a thread that has one, and touch
     * runnables run on that thread.
     */
    private Handler handler = new Handler();        // 这个handler被用于发送touch事件

    private static StateSyncer instance = null;

    // singleton getter
    public static StateSyncer getInstance() {
        // Locking on the class object makes the null check and creation atomic, so concurrent
        // first callers share one instance and register it on the bus once.
        synchronized (StateSyncer.class){
            if (instance == null){
                instance = new StateSyncer();
            }
        }

        return instance;
    }

    private StateSyncer(){
        liveEventCache = new CacheStorage("SYNCLiveEvents", "sync.event.");
        // Registration is what lets onAppToBackgroundEvent receive background notifications; it is
        // done once because the constructor runs once.
        BusProvider.getInstance().register(this);
        // Restores the UID of the last sync so the first performSync after a restart can tell
        // whether the user changed.
        loadUid();
        loadSocialUidArrived();
    }

    /**
     * 如果可以开始操作，则启动同步。同步开始后会发送相应的事件
     */
    public synchronized void startSync() {
        DralatecUtils.LogDebug(DRALATEC_TAG, "Starting sync of StateSyncer");
        if (canStartOperation()) {
            // Clearing synced before performSync makes any sendEvent during the sync go to the
            // cache instead of straight to the server.
            setSynced(false);
            syncRunning = true;
            performSync();
        }
    }

    /**
     * 将事件发送到服务器。如果缓存不为空、状态未同步或事件没有UID，
     * 则将事件放入缓存并处理缓存
     *
     * @param eventName     发送的事件的字符串
     * @param extra         事件附加到事件中的其他信息
     */
    public void sendEvent(final String eventName, JSONObject extra){
        if (stateSyncDisabled) {
            DralatecUtils.LogError(DRALATEC_TAG, "Unable to send state sync event, since state sync is disabled");
            return;
        }
        // The parameter is copied into a final local so the anonymous Runnable can capture it.
        final JSONObject finalExtra = extra;
        DralatecUtils.LogDebug(DRALATEC_TAG, "Trying to send event: " + eventName + " with extra info: " + finalExtra);
        // Building and dispatching happen on a new thread, so the caller returns at once whatever
        // the cache or network state.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HighwayEvent event = buildEventData(eventName, finalExtra);
                if (event == null) {
                    DralatecUtils.LogError(DRALATEC_TAG, "(sendEvent) Couldn't build event dictionary. Stopping send!");
                    return;
                }
                // All three conditions are needed to keep order: with cached events waiting, a
                // direct send would reach the server ahead of older events, so the new event goes
                // behind them instead.
                if (liveEventCache.isEmpty() && synced && event.hasUid()) {
                    // processNext is false here, so a failed direct send re-caches the event
                    // rather than touching the cache-processing flag.
                    HighwayUtils.executeTask(new EventSender(), event, false);
                } else {
                    // With processNow true processCachedEvents runs at once, but it returns early
                    // while not synced, so the event waits until a later sync drains the cache.
                    cacheEvent(event, true);
                }
            }
        }).start();
    }

    /**
     * 请求服务器重置此用户的状态，成功后清除本地状态并将其推送到服务器
     */
    public synchronized void resetState(){
        // A reset overwrites the server state, so it needs a completed sync as well as the usual
        // UID and not-running checks.
        if (!canStartOperation() || !synced) {
            DralatecUtils.LogDebug(DRALATEC_TAG, "Unable to reset state, since either not ready or state is not synced");
            return;
        }

        // Blocks startSync and other resets until overrideServerState or the failure callback
        // clears it.
        syncRunning = true;
        postResetStarted();
        HighwayUtils.post("hotlanes/state/reset", new HighwayUtils.RequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Local components are reset before pushState so that the state collected and sent
                // next is the post-reset one.
                clearLocalState();
                // pushState passes this Runnable as both success and failure callback, so the
                // finished event fires whatever the server answers; if the collected state is
                // empty no request is made and neither runs.
                pushState(new Runnable() {
                    @Override
                    public void run() {
                        postResetFinished();
                    }
                });
            }

            @Override
            public void onFailure(String failMessage, HttpResponse response) {
                // The failure event is posted first, then handleErrorResponse deals with 403 or
                // 409 without posting a second sync-failed event.
                postResetFailed(errorCodeFor(response), failMessage);
                handleErrorResponse(response);
                syncRunning = false;
            }

            // Nothing is added to the request body beyond what HighwayUtils.post builds itself.
            @Override
            public void prepare(JSONObject postData) {

            }
        });
        // Restarts the keep-alive timer, cancelling any touch already pending.
        scheduleTouch();
    }

    /**
     * 当应用失去网络连接时调用该函数
     *
     * 在这个函数中我们简单地：
     * 关闭“同步”标志
     * 清除挂起的同步标志
     * 保存当前状态的转储
     */
    public void onNetworkDisconnected() {
        DralatecUtils.LogDebug(DRALATEC_TAG, "Network was disconnected");
        if (stateSyncDisabled) {
            DralatecUtils.LogError(DRALATEC_TAG, "Unable process network disconnection, since state sync is disabled");
            return;
        }
        // Clearing this means a social UID arriving after reconnect will be handled by connecting
        // rather than by overwriting the server.
        syncedSinceDisconnect = false;
        syncRunning = false;
        setSynced(false);
        // Snapshots local state so the next connect can tell whether the server changed while
        // offline; a dump saved earlier is kept, not overwritten.
        saveStateDump();
    }

    /**
     * 通过eventBus 侦听app转到后台的通知，停止同步
     *
     * @param event     应用转到后台事件本身
     */
    @Subscribe
    public void onAppToBackgroundEvent(AppToBackgroundEvent event) {
        // A null UID makes stopSync send the stop request for the current UID.
        stopSync(null);
    }

    /**
     * 向服务器发送停止同步请求，并取消已安排的touch请求。未给出uid时使用当前uid
     *
     * @param socialUid 要停止同步的uid
     */
    private synchronized void stopSync(String socialUid) {
        // An explicit UID is used when performSync stops the previous user; otherwise the stop
        // goes out for the current UID through sendTouch.
        DralatecUtils.LogDebug(DRALATEC_TAG, "Sending stop-sync for uid=" + socialUid);
        if (socialUid != null) {
            sendRequestAsync("hotlanes/state/stop", socialUid);
        } else {
            sendTouch("hotlanes/state/stop");
        }
        // Cancels every pending touch runnable; performSync re-arms the timer right after stopping
        // the old UID.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * 检查操作是否可以开始：同步未被关闭、没有正在运行的同步，并且已有UID
     *
     * @return 可以开始操作时为true
     */
    private synchronized boolean canStartOperation() {
        // Checks run in order, so a disabled syncer logs an error even if a sync is running or no
        // UID exists yet.
        if (stateSyncDisabled) {
            DralatecUtils.LogError(DRALATEC_TAG, "Unable to start operation, since sync it's disabled");
            return false;
        } else if (syncRunning) {
            DralatecUtils.LogDebug(DRALATEC_TAG, "Couldn't start operation, since sync already running");
            return false;
        } else if (TextUtils.isEmpty(HighwayCore.getInstance().getUid())) {
            DralatecUtils.LogDebug(DRALATEC_TAG, "Unable to start operation without a UID, waiting for connection");
            return false;
        }
        return true;
    }

    /**
     * Chooses among four paths: device UID after a change pushes local state, social-to-social
     * change resets local state, a first social UID after an online sync pushes local state, and
     * every other case connects and compares with the server.
     */
    private synchronized void performSync(){
        postSyncStarted();

        // False when no UID was stored yet, so the very first sync takes the unchanged branch and
        // saves the UID there.
        if (uidChanged()){
            // 停止之前uid的同步
            stopSync(uid);

            // Re-arms the keep-alive right after stopSync cancelled all pending touches.
            scheduleTouch();
            // Captured before saveUid overwrites uidType with the current type.
            UidType prevUidType = uidType;
            saveUid();
            if (HighwayCore.getInstance().getUidType() == UidType.DEVICE_ONLY) {
                DralatecUtils.LogDebug(DRALATEC_TAG, "Got a device uid while having a UID already");
                // uid already holds the new current UID because saveUid ran first; the same
                // Runnable is used for success and failure, so finishSyncEmpty runs either way
                // unless the state is empty.
                pushStateWithUid(uid, new Runnable() {
                    @Override
                    public void run() {
                        finishSyncEmpty();
                    }
                });
            } else {
                // Example: a stored SOCIAL type and a current SOCIAL type with a different UID
                // mean another social user, so local data is reset before fetching that user's
                // state.
                if (prevUidType == UidType.SOCIAL && HighwayCore.getInstance().getUidType() == UidType.SOCIAL) {
                    // 我们从一个UUID跳到另一个UUID-我们要清除本地状态
                    clearLocalState();
                }

                // Every other UID change, for instance device to social, keeps local state and
                // lets connect compare it with the server.
                connectToServer();
            }
        } else {
            if (TextUtils.isEmpty(uid)) {
                // Persists the UID on the first sync, when uidChanged returned false because
                // nothing was stored.
                saveUid();
            }

            // After a sync that succeeded since the last disconnect, a social UID that has just
            // arrived clears the local state and pushes it to the server instead of fetching the
            // remote one.
            if (!isSocialUidArrived() && syncedSinceDisconnect && HighwayCore.getInstance().getUidType() ==  UidType.SOCIAL && HighwayCore.getInstance().hasSocialUid()){
                // 我们过去是在线的，现在我们有了社交UID-我们要重置本地状态
                clearLocalState();
                // pushState finishes through overrideServerState, which marks the state synced and
                // clears syncRunning without waiting for the server's reply.
                pushState(new Runnable() {
                    @Override
                    public void run() {
                        finishSyncWithComponents();
                    }
                });
            } else {
                // No special case applies, so AsyncStateSyncer fetches and reconciles the server
                // state on a worker thread.
                connectToServer();
            }
        }

        // 标记社交UID已到达
        if (HighwayCore.getInstance().getUidType() ==  UidType.SOCIAL) {
            // Done after the branches above, so the first-arrival check in this call still saw the
            // old flag.
            markSocialUidArrived();
        }
    }

    /**
     * Calls pushState on each registered component in the order GrowSync returns them; any
     * resetting of data is done inside those components.
     */
    private void clearLocalState(){
        DralatecUtils.LogDebug(DRALATEC_TAG, "Clearing local state!");
        for (SyncComponent component : GrowSync.getInstance().getSyncComponents()) {
            component.pushState();
        }
    }

    private void pushState(Runnable onSuccess){
        // A null UID is handed on to HighwayUtils.post instead of an explicit one.
        pushStateWithUid(null, onSuccess);
    }

    private void pushStateWithUid(String uid, Runnable onSuccess){
        // The same Runnable serves as both success and failure callback, so callers get one
        // continuation whatever the outcome.
        overrideServerState(uid, onSuccess, onSuccess);
    }

    private void overrideServerState(String socialUid, Runnable onSuccess, Runnable onFailure) {
        DralatecUtils.LogDebug(DRALATEC_TAG, "Preparing current state for sending to server");
        // The full state of every component is sent, not only the keys the server asked for.
        JSONObject state = collectCurrentState();

        DralatecUtils.LogDebug(DRALATEC_TAG, "Overriding state on server and clearing events " + state);
        // The request is asynchronous; the lines below run before the server answers.
        sendStateToServer(state, socialUid, onSuccess, onFailure);
        // Cached live events are dropped because the whole current state replaces the server's
        // state.
        liveEventCache.clear();

        // 我们执行了同步，在这里标记
        setSynced(true);
        // Cleared here rather than in a callback, so a new operation may start while the send is
        // still in flight.
        syncRunning = false;
    }

    /**
     * 此函数负责启动异步任务以连接到服务器
     *
     */
    private void connectToServer() {
        // 异步发送请求
        HighwayUtils.executeTask(new AsyncStateSyncer());
    }

    /**
     *
     * 持久地保存当前的UID及其类型
     */
    private void saveUid(){
        // Both values are written to storage so loadUid can restore them after a restart.
        uid = HighwayCore.getInstance().getUid();
        KeyValueStorage.setValue("dralatec.sync.uid", uid);
        uidType = HighwayCore.getInstance().getUidType();
        // Stored as the numeric value text, which loadUid parses back with UidType.fromValue.
        KeyValueStorage.setValue("dralatec.sync.uid.type", String.valueOf(uidType.getValue()));
    }

    private void loadUid(){
        String uid = KeyValueStorage.getValue("dralatec.sync.uid");
        // The type is read only when a UID was stored, so a stored type without a UID is ignored.
        if (!TextUtils.isEmpty(uid)){
            this.uid = uid;
        } else {
            return;
        }

        String uidTypeStr = KeyValueStorage.getValue("dralatec.sync.uid.type");
        if (!TextUtils.isEmpty(uidTypeStr)) {
            try {
                // NumberFormatException extends IllegalArgumentException, so a non-numeric stored
                // type is also caught and leaves uidType null.
                uidType = UidType.fromValue(Integer.parseInt(uidTypeStr));
            } catch (IllegalArgumentException iae){
                uidType = null;
                DralatecUtils.LogDebug(DRALATEC_TAG, iae.getLocalizedMessage());
            }
        }
    }

    /**
     * 转储当前状态，以备以后加载。如果已有转储则不覆盖。
     * 之后会将此转储与服务器的状态进行比较
     */
    private void saveStateDump(){
        DralatecUtils.LogDebug(DRALATEC_TAG, "Saving dump");
        // The first dump since the last successful sync wins: a disconnect followed by cached
        // events and another disconnect keeps the first snapshot.
        if (hasStateDump()){
            return;
        }
        JSONObject state = collectCurrentState();
        DralatecUtils.LogDebug(DRALATEC_TAG, "Saving state dump " + state.toString());
        // The dump lives in key-value storage so it survives a restart until setSynced(true),
        // shutDown or resolveWithDump deletes it.
        KeyValueStorage.setValue("dralatec.sync.state.dump", state.toString());
    }

    /**
     * Moves the keys the server asked for out of state into a new object; state itself is changed,
     * which resolveWithDump and resolveConflicts rely on so that the diff skips those keys.
     */
    private JSONObject extractNeeded(JSONObject state, JSONArray needed) {
        JSONObject needState = new JSONObject();
        for (int i=0; i<needed.length(); i++){
            try {
                String name = needed.getString(i);
                // Names without the prefix are skipped. Example: needed ["sync.balance","other"]
                // with state {balance:5, items:{}} returns {balance:5} and leaves state as
                // {items:{}}.
                if (name.startsWith("sync.")){
                    // String.replace removes every occurrence of "sync.", not only the leading
                    // one.
                    String cleanedName = name.replace("sync.", "");
                    Object value = state.remove(cleanedName);
                    // A requested key missing locally is simply left out of the result.
                    if (value != null) {
                        needState.put(cleanedName, value);
                    }
                }
            } catch (JSONException e) {
                DralatecUtils.LogDebug(DRALATEC_TAG, "Unable to parse needed from server: " + e.getLocalizedMessage());
            }
        }
        return needState;
    }

    private JSONObject collectCurrentState(){
        DralatecUtils.LogDebug(DRALATEC_TAG, "Fetching current state");
        JSONObject state = new JSONObject();
        // All components write into one shared object, so a key put by a later component replaces
        // the same key put by an earlier one.
        for (SyncComponent component : GrowSync.getInstance().getSyncComponents()) {
            component.putState(state);
        }
        return state;
    }

    private JSONObject loadStateDump(){
        JSONObject state = null;
        // Loading is one-shot: the dump is deleted below whether it was missing, parsed or
        // malformed.
        String stateStr = KeyValueStorage.getValue("dralatec.sync.state.dump");
        if (!TextUtils.isEmpty(stateStr)){
            try {
                state = new JSONObject(stateStr);
                DralatecUtils.LogDebug(DRALATEC_TAG, "State dump loaded " + state.toString());
            } catch (JSONException e) {
                DralatecUtils.LogDebug(DRALATEC_TAG, "Unable to load dump from storage: " + e.getLocalizedMessage());
            }
        }

        DralatecUtils.LogDebug(DRALATEC_TAG, "Clearing state dump");
        KeyValueStorage.deleteKeyValue("dralatec.sync.state.dump");

        // Null when no dump was stored or it could not be parsed.
        return state;
    }

    private boolean hasStateDump(){
        // Used by saveStateDump so an existing dump is never overwritten.
        return !TextUtils.isEmpty(KeyValueStorage.getValue("dralatec.sync.state.dump"));
    }

    /**
     * 检查我们最后连接的uid是否与我们当前的uid相同
     *
     * @return 仅当已保存的uid存在且与当前uid不匹配时才为true
     */
    private boolean uidChanged() {
        // A stored UID with a null current UID counts as changed, because equals(null) is false.
        return uid != null && !uid.equals(HighwayCore.getInstance().getUid());
    }

    /**
     * 将一个事件放入缓存。如果缓存为空，先保存当前状态的转储，
     * 以便之后与服务器的状态进行比较
     *
     * @param event         要缓存的HighwayEvent
     * @param processNow    一个标志，指示是否应立即触发处理
     */
    private void cacheEvent(HighwayEvent event, boolean processNow){
        DralatecUtils.LogDebug(DRALATEC_TAG, "Putting event to cache");
        // The cache is paused only by shutDown, after which events are logged and discarded.
        if (liveEventCache.isPaused()){
            DralatecUtils.LogDebug(DRALATEC_TAG, "Live events cache are disabled, dumping event " + event.toString());
            return;
        }

        if (liveEventCache.isEmpty()) {
            // The dump is taken when the first event enters an empty cache, marking the state
            // before the offline events.
            saveStateDump();
        }
        liveEventCache.cacheEvent(event);

        if (processNow){
            // Callers already inside processCachedEvents pass false, so processing is not started
            // recursively.
            processCachedEvents();
        }
    }

    private synchronized void processCachedEvents() {
        // The method is synchronized and checks this flag, so a second caller returns while one
        // cached event is being sent.
        if (processingCache) {
            DralatecUtils.LogDebug(DRALATEC_TAG, "Couldn't get lock to process cache. Someone else is doing it already.");
            return;
        }

        if (!synced){
            DralatecUtils.LogDebug(DRALATEC_TAG, "State not synchronized - can't process cache.");
            return;
        }

        // Held until EventSender finishes with this event; on the no-UID branch below it is
        // released at once.
        processingCache = true;
        // Only the head of the cache is handled per call; EventSender removes it on success and
        // calls back here for the next one.
        HighwayEvent event = liveEventCache.peekEvent();
        if (event != null) {
            DralatecUtils.LogDebug(DRALATEC_TAG, "Processing cached event: " + event);
            HighwayUtils.addCommonParams(event);
            cacheEvent(event, false);

            // An event without a UID is not removed here, so the next call meets it again and the
            // queue stays stuck behind it until a sync clears the cache.
            if (event.hasUid()) {
                // processNext is true, so EventSender removes the event on success and continues
                // with the next one, or only releases the flag on failure, keeping the event for a
                // later retry.
                HighwayUtils.executeTask(new EventSender(), event, true);
            } else {
                DralatecUtils.LogDebug(DRALATEC_TAG, "Aborting processing of cached event (uid empty): " + event.getJson());
                processingCache = false;
            }
        } else {
            processingCache = false;
        }
    }

    /**
     * 从给定名称和事件初始化postdata
     *
     * @param eventName data事件名
     * @param extra     data事件额外信息
     *
     * @return 可以发送到服务器的初始化数据
     */
    private HighwayEvent buildEventData(String eventName, JSONObject extra) {
        if (extra == null) {
            // A missing extra becomes an empty object so the event always carries an extra field.
            extra = new JSONObject();
            DralatecUtils.LogDebug(DRALATEC_TAG, "No extra info for event: " + eventName);
        }

        try {
            JSONObject postData = HighwayUtils.createDefaultParams();
            // Null default params abort the event; sendEvent then logs and sends nothing.
            if (postData == null) {
                DralatecUtils.LogError(DRALATEC_TAG, "Couldn't build event postData.");
                return null;
            }
            postData.put("name", eventName);
            postData.put("extra", extra);
            // The payload is wrapped through the cache's own event format so the same object can
            // be sent directly or stored.
            return new HighwayEvent(liveEventCache.buildEventJson(postData), false);
        } catch (JSONException e) {
            DralatecUtils.LogError(DRALATEC_TAG, "Couldn't build event postData. error: " + e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * 在aliveTimeout之后发送touch请求，之前已安排的请求会被取消。
     * 每次发送后都会重新安排此操作
     */
    private synchronized void scheduleTouch() {
        // Removing every pending callback first keeps at most one touch scheduled; each call
        // pushes the next touch back by a full aliveTimeout.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendTouch("hotlanes/state/touch");
                // The runnable reschedules itself, so touches repeat every aliveTimeout until
                // stopSync cancels them or another call restarts the timer.
                scheduleTouch();
            }
        }, aliveTimeout);
    }

    private void sendTouch(String path) {
        // Touches always carry the UID current at send time, not the one stored in uid.
        sendRequestAsync(path, HighwayCore.getInstance().getUid());
    }

    private void sendRequestAsync(final String path, final String uid) {
        if (stateSyncDisabled) {
            DralatecUtils.LogError(DRALATEC_TAG, "Unable to send state sync event, since state sync is disabled");
            return;
        }

        // Runs the request on a background task so the Handler thread that fires touches is not
        // held up by network I/O.
        HighwayUtils.executeTask(new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                try {
                    HttpResponse response = HighwayHttpClient.post(HighwayUtils.createParams(uid), HighwayConfig.getInstance().getFullServicesUrl(path));
                    // A null response is ignored; any non-200 status goes to handleErrorStatus,
                    // which acts only on 403 and 409 and posts a sync-failed event for 409.
                    if (response != null && response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        handleErrorStatus(response, true);
                    }
                } catch (Exception e) {
                    DralatecUtils.LogError(DRALATEC_TAG, "Unable to send request to " + path + ": " + e.getLocalizedMessage());
                }
                return null;
            }
        });
    }

    /**
     * With an empty state the array is returned unchanged; otherwise only prefixed names whose
     * stripped key was not sent survive, and unprefixed names are dropped. Example: needed
     * ["sync.a","sync.b","x"] and state {a:1} give ["sync.b"].
     */
    private JSONArray removeSentFromNeeded(JSONArray needed, JSONObject state) {
        if (state.length() <= 0) {
            return needed;
        }

        JSONArray intermediate = new JSONArray();
        for (int i=0; i<needed.length(); i++) {
            try {
                String name = needed.getString(i);
                if (name.startsWith("sync.")) {
                    if (!state.has(name.replace("sync.", ""))) {
                        intermediate.put(name);
                    }
                }
            } catch (JSONException e) {
                DralatecUtils.LogDebug(DRALATEC_TAG, "(removeSentFromNeeded) Unable to parse needed: " + e.getLocalizedMessage());
            }
        }
        return intermediate;
    }

    private void pushStateFor(JSONArray needed) {
        // Only the parts each component finds requested in needed are collected, taken from
        // current local state.
        JSONObject state = collectSyncState(needed);
        sendState(state);
    }

    private JSONObject collectSyncState(JSONArray needed) {
        JSONObject state = new JSONObject();
        for (SyncComponent component : GrowSync.getInstance().getSyncComponents()) {
            component.putStateIfRequested(needed, state);
        }
        return state;
    }

    private void sendState(JSONObject state) {
        // No callbacks: the send is fire-and-forget apart from error handling in
        // sendStateToServer.
        sendStateWithCallbacks(state, null, null);
    }

    private void sendStateWithCallbacks(JSONObject state, Runnable onSuccess, Runnable onFailure) {
        sendStateToServer(state, null, onSuccess, onFailure);
    }

    private void sendStateToServer(final JSONObject state, String uid, final Runnable onSuccess, final Runnable onFailure) {
        // An empty state sends nothing, runs neither callback and does not restart the touch
        // timer.
        if (state.length() <= 0) {
            return;
        }

        // A null uid is passed through unchanged; only overrideServerState supplies a non-null
        // one.
        HighwayUtils.post("hotlanes/state/send", uid, new HighwayUtils.RequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                DralatecUtils.LogDebug(DRALATEC_TAG, "Succeeded in sending state to server!");
                if (onSuccess != null) {
                    onSuccess.run();
                }
            }

            @Override
            public void onFailure(String failMessage, HttpResponse response) {
                DralatecUtils.LogError(DRALATEC_TAG, "Failed to send state to server, reason: " + failMessage);
                // postFailEvent is true, so a 409 here posts a sync-failed event before logging
                // out.
                handleErrorStatus(response, true);
                if (onFailure != null) {
                    onFailure.run();
                }
            }

            @Override
            public void prepare(JSONObject postData) throws JSONException {
                Iterator<String> keyIter = state.keys();
                while (keyIter.hasNext()) {
                    String key = keyIter.next();
                    postData.put(key, state.get(key));
                }
            }
        });
        // Restarts the keep-alive timer as soon as the request is queued.
        scheduleTouch();
    }

    private boolean handleErrorResponse(HttpResponse response) {
        // Used where the caller has already posted its own failure event, so a 409 does not post a
        // second one.
        return handleErrorStatus(response, false);
    }

    /**
     * Returns true only for 403 and 409, the statuses it acts on; any other status, or -1 for a
     * null response, returns false so callers apply their own failure handling.
     */
    private boolean handleErrorStatus(HttpResponse response, boolean postFailEvent) {
        int status = response != null ? response.getStatusLine().getStatusCode() : -1;
        if (status == HttpStatus.SC_FORBIDDEN) {
            DralatecUtils.LogError(DRALATEC_TAG, "This application is not allowed to Sync State, shutting down State Sync!");
            shutDown();
            return true;
        } else if (status == HttpStatus.SC_CONFLICT) {
            // Only the first thread to see a 409 logs out; others return true and skip it until
            // markSocialUidArrived clears the flag after the next social login.
            synchronized (this) {
                if (logoutInProgress) {
                    // 另一个线程早一点执行，我们只忽略它
                    return true;
                } else {
                    logoutInProgress = true;
                }
            }

            DralatecUtils.LogError(DRALATEC_TAG, "User is already connected on another device! Logging out...");

            if (postFailEvent) {
                postSyncFailed(StateSyncErrorCode.USER_ALREADY_CONNECTED, "User is already connected on another device!");
            }

            // Logging out is expected to change the UID, after which a new startSync can run under
            // the new user.
            DralatecProfile.getInstance().logoutFromAllProviders();
            return true;
        }

        return false;
    }

    /**
     * 此函数关闭状态同步。当服务器返回“403”时，我们应该关闭这个功能，不执行发送/同步
     */
    private void shutDown(){
        // The check and set under the lock let only the first 403 run the shutdown steps below.
        synchronized (this) {
            if (stateSyncDisabled) {
                return;
            }

            stateSyncDisabled = true;
        }
        DralatecUtils.LogDebug(DRALATEC_TAG, "Shutting down State Sync!");
        syncRunning = false;
        // Assigned directly instead of through setSynced, which the dump deletion below covers.
        synced = false;
        syncedSinceDisconnect = false;
        processingCache = false;
        liveEventCache.clear();
        // A paused cache makes cacheEvent drop every later event.
        liveEventCache.pause();

        // Called only to delete the stored dump; the returned state is discarded.
        loadStateDump();

        GrowSync.getInstance().onStateSyncShutdown();
    }

    private StateSyncErrorCode errorCodeFor(HttpResponse response) {
        // A null response maps to -1 and so to SERVER_ERROR; only 409 gives
        // USER_ALREADY_CONNECTED.
        int status = response != null ? response.getStatusLine().getStatusCode() : -1;
        if (status == HttpStatus.SC_CONFLICT) {
            return StateSyncErrorCode.USER_ALREADY_CONNECTED;
        }

        return StateSyncErrorCode.SERVER_ERROR;
    }

    private void postResetStarted(){
        DralatecUtils.LogDebug(DRALATEC_TAG, "State reset started!");
        // Each lifecycle step is reported twice: on the in-process event bus for listeners and as
        // a named analytics event through HighwayCore.
        BusProvider.getInstance().post(new StateResetStartedEvent());
        HighwayCore.getInstance().sendEvent("state_reset_started", new JSONObject());
    }

    private void postResetFailed(StateSyncErrorCode errorCode, String errorMessage){
        DralatecUtils.LogError(DRALATEC_TAG, "State reset failed (" + errorCode + "): " + errorMessage);
        BusProvider.getInstance().post(new StateResetFailedEvent(errorCode, errorMessage));
        JSONObject extra = new JSONObject();
        try {
            // The numeric error code is sent as extra data; if putting it fails the event still
            // goes out with an empty extra.
            extra.put("errorCode", errorCode.getValue());
        } catch (JSONException e) {
            DralatecUtils.LogError(DRALATEC_TAG, "Couldn't prepare extra info for event: state_reset_failed");
        }
        HighwayCore.getInstance().sendEvent("state_reset_failed", extra);
    }

    private void postResetFinished(){
        DralatecUtils.LogDebug(DRALATEC_TAG, "State reset successfully!");
        BusProvider.getInstance().post(new StateResetFinishedEvent());
        HighwayCore.getInstance().sendEvent("state_reset_finished", new JSONObject());
    }

    private void postSyncStarted(){
        DralatecUtils.LogDebug(DRALATEC_TAG, "State sync started!");
        BusProvider.getInstance().post(new StateSyncStartedEvent());
        HighwayCore.getInstance().sendEvent("state_sync_started", new JSONObject());
    }

    private void finishSyncEmpty() {
        // Used by paths that overwrote or left the server state without applying anything locally,
        // so no component is listed as updated or failed.
        postSyncFinished(new ArrayList<String>(), new ArrayList<String>());
    }

    private void finishSyncWithComponents() {
        // Used after a push that replaced the server state, so every registered component is
        // reported as updated.
        List<String> syncedComponents = new ArrayList<String>();
        for (SyncComponent component : GrowSync.getInstance().getSyncComponents()) {
            syncedComponents.add(component.getComponentName());
        }

        postSyncFinished(syncedComponents, new ArrayList<String>());
    }

    private void postSyncFinished(List<String> updatedComps, List<String> failedComps){
        DralatecUtils.LogDebug(DRALATEC_TAG, "State synced successfully!");

        // Listeners receive both lists, so a partly failed apply still ends as a finished event.
        BusProvider.getInstance().post(new StateSyncFinishedEvent(updatedComps, failedComps));
        HighwayCore.getInstance().sendEvent("state_sync_finished", new JSONObject());
    }

    private void postSyncFailed(StateSyncErrorCode errorCode, String errorMessage){
        DralatecUtils.LogError(DRALATEC_TAG, "State sync failed (" + errorCode + "): " + errorMessage);
        BusProvider.getInstance().post(new StateSyncFailedEvent(errorCode, errorMessage));
        JSONObject extra = new JSONObject();
        try {
            extra.put("errorCode", errorCode.getValue());
        } catch (JSONException e) {
            DralatecUtils.LogError(DRALATEC_TAG, "Couldn't prepare extra info for event: state_sync_failed");
        }
        HighwayCore.getInstance().sendEvent("state_sync_failed", extra);
    }

    /**
     * Marking synced sets syncedSinceDisconnect and discards the saved dump, because loadStateDump
     * deletes it. syncedSinceDisconnect is cleared only by a network disconnect or shutDown.
     */
    private void setSynced(boolean synced) {
        this.synced = synced;
        // setSynced(false) touches neither syncedSinceDisconnect nor the stored dump.
        if (this.synced) {
            if (!syncedSinceDisconnect) {
                syncedSinceDisconnect = true;
            }
            loadStateDump();
        }
    }

    private synchronized void markSocialUidArrived() {
        // Cleared on every call, before the early return, so a 409 after a later social login can
        // trigger logout again.
        logoutInProgress = false;
        if (socialUidArrived) {
            return;
        }
        socialUidArrived = true;
        // Stored as text; loadSocialUidArrived treats any non-empty stored value as arrived.
        KeyValueStorage.setValue("dralatec.sync.social.uid.arrived", "true");
    }

    private void loadSocialUidArrived() {
        // The flag survives restarts, so a social UID that arrived in an earlier session does not
        // trigger the push path in performSync again.
        socialUidArrived = !TextUtils.isEmpty(KeyValueStorage.getValue("dralatec.sync.social.uid.arrived"));
    }

    public synchronized boolean isSocialUidArrived() {
        return socialUidArrived;
    }

    /**
     * Runs connect on a background thread; started only through connectToServer from performSync.
     */
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    private class AsyncStateSyncer extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object... objects) {
            connect();

            return null;
        }

        /**
         * 连接到服务器并获取远程状态。如果存在冲突且有缓存的事件，
         * 则尝试解决本地状态与远程状态之间的冲突；否则应用服务器的状态
         */
        private void connect() {
            // Without a network the sync fails immediately and syncRunning is released so
            // startSync can be tried again.
            if (!NetworkChecker.isNetworkAvailable()){
                postSyncFailed(StateSyncErrorCode.SERVER_ERROR, "Unable to perform state sync since network is unavailable");
                syncRunning = false;
                return;
            }

            // Set only when resolveWithDump takes over, because that path and resolveConflicts
            // clear syncRunning themselves, in one case inside the resolver's later callback.
            boolean hasCache = false;
            try {
                // Uses the default params, so the connect is made with whatever UID HighwayUtils
                // supplies at this moment.
                HttpResponse response = HighwayHttpClient.post(HighwayUtils.createDefaultParams(), HighwayConfig.getInstance().getFullServicesUrl("hotlanes/state/connect"));
                if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String responseString = HighwayHttpClient.readBody(response);
                    DralatecUtils.LogDebug(DRALATEC_TAG, "(AsyncStateSyncer) Got a success response from server with data: " + responseString);

                    JSONObject responseObj = new JSONObject(responseString);
                    // A missing aliveTimeout falls back to 60 seconds, i.e. 60000 ms; the timer is
                    // restarted with the new value straight away.
                    aliveTimeout = TimeUnit.SECONDS.toMillis(responseObj.optInt("aliveTimeout", 60));
                    scheduleTouch();

                    JSONObject serverState = responseObj.optJSONObject("state");
                    JSONArray needed = responseObj.optJSONArray("needed");

                    // hasNoConflicts is false when any component is not requested in needed; only
                    // then, and only with cached offline events, is local state weighed against
                    // the server's.
                    if (!hasNoConflicts(needed) && !liveEventCache.isEmpty()) {
                        // 发生冲突，并且有一个高速缓存-我们必须确定哪个状态是“正确的”
                        DralatecUtils.LogDebug(DRALATEC_TAG, "There are conflicts between local state and remote state, trying to resolve");
                        resolveWithDump(serverState, needed);
                        hasCache = true;
                    } else {
                        // 我们是干净的，应用服务器的状态
                        applyServerState(serverState, needed);

                        // The server state won, so offline events that were never sent are
                        // dropped.
                        if (!liveEventCache.isEmpty()){
                            liveEventCache.clear();
                        }

                        // Marks synced only after the server state is applied, so events sent in
                        // between were cached and are now cleared.
                        setSynced(true);
                    }
                } else {
                    // A null response is reported as status -1; the failure event goes out before
                    // handleErrorResponse may shut down or log out.
                    int status = response != null ? response.getStatusLine().getStatusCode() : -1;
                    postSyncFailed(errorCodeFor(response), "Got a server error or status code different than 200 or no response: " + status);
                    handleErrorResponse(response);
                }
            // catch all
            } catch (Exception e) {
                // Covers network errors and malformed JSON alike with GENERAL_ERROR; the finally
                // block still releases syncRunning.
                postSyncFailed(StateSyncErrorCode.GENERAL_ERROR, "Unable to sync state " + e.getLocalizedMessage());
            } finally {
                if (!hasCache) {
                    syncRunning = false;
                }
            }
        }

        private boolean hasNoConflicts(JSONArray needed) {
            // Returns false at the first component whose sync is not requested; with no registered
            // components it returns true.
            for (SyncComponent component : GrowSync.getInstance().getSyncComponents()) {
                if (!component.isSyncRequested(needed)){
                    return false;
                }
            }
            return true;
        }

        private void applyServerState(JSONObject serverState, JSONArray needed) {
            // Requested local parts are collected and sent before applyState overwrites local data
            // with the server state.
            pushStateFor(needed);
            applyState(serverState);
        }

        private void applyState(JSONObject state){
            DralatecUtils.LogDebug(DRALATEC_TAG, "Resetting local state with state " + state);
            List<String> updatedComponents = new ArrayList<String>();
            List<String> failedComponents = new ArrayList<String>();
            for (SyncComponent component : GrowSync.getInstance().getSyncComponents()) {
                SyncComponent.UpdateResult result = component.updateState(state);
                // Results other than FAILED and FINISHED_UPDATED put the component in neither
                // list.
                if (result == SyncComponent.UpdateResult.FAILED) {
                    failedComponents.add(component.getComponentName());
                } else if (result == SyncComponent.UpdateResult.FINISHED_UPDATED) {
                    updatedComponents.add(component.getComponentName());
                }
            }

            // Failure is reported only when every component failed; with no components registered
            // both sizes are 0, so an empty setup also reports UPDATE_STATE_ERROR.
            if (failedComponents.size() == GrowSync.getInstance().getSyncComponents().size()) {
                postSyncFailed(StateSyncErrorCode.UPDATE_STATE_ERROR, "Unable to update state for: " + failedComponents.toString());
            } else {
                postSyncFinished(updatedComponents, failedComponents);
            }
        }

        private void resolveWithDump(JSONObject serverState, JSONArray needed){
            // Loading deletes the dump, so a second conflict resolution cannot reuse it.
            JSONObject state = loadStateDump();
            if (state != null) {
                // extractNeeded takes the requested keys out of the dump, so the diff below
                // ignores them.
                JSONObject needState = extractNeeded(state, needed);
                JSONObject diff = diffStates(serverState, state);
                // 如果没有差异，则意味着服务器并没有更改离线模式下的状态
                if (diff == null || diff.length() == 0){
                    DralatecUtils.LogDebug(DRALATEC_TAG, "State has not changed since last live, sending my cache");
                    setSynced(true);
                    if (needState.length() > 0){
                        // The requested parts are sent as they were in the dump, and cached events
                        // are replayed only after that send succeeds.
                        sendStateWithCallbacks(needState, new Runnable() {
                            @Override
                            public void run() {
                                processCachedEvents();
                            }
                        }, null);
                        // Keys just sent from the dump are removed from needed so pushStateFor
                        // does not send them again from current state.
                        needed = removeSentFromNeeded(needed, needState);
                    } else {
                        processCachedEvents();
                    }
                    // Sends the remaining requested parts from current local state; an empty
                    // result sends nothing.
                    pushStateFor(needed);
                    finishSyncEmpty();
                    // Released here because hasCache kept connect's finally block from doing it.
                    syncRunning = false;
                } else {
                    DralatecUtils.LogDebug(DRALATEC_TAG, "State has changed since last live, will resolve against current state " + diff.toString());
                    resolveConflicts(serverState, needed);
                }
            } else {
                DralatecUtils.LogDebug(DRALATEC_TAG, "That's weird no dump but have cached events, will resolve against current state");
                // Without a dump there is nothing to compare against, so the comparison falls back
                // to current local state.
                resolveConflicts(serverState, needed);
            }
        }

        private void resolveConflicts(final JSONObject serverState, final JSONArray needed) {
            DralatecUtils.LogDebug(DRALATEC_TAG, "Trying to find conflicts with current state");
            final JSONObject state = collectCurrentState();
            // Called only for its side effect of removing requested keys from state before the
            // diff; the returned object is discarded.
            extractNeeded(state, needed);
            JSONObject diff = diffStates(serverState, state);
            if (diff == null || diff.length() <= 0) {
                DralatecUtils.LogDebug(DRALATEC_TAG, "WOW! the state on the server is exactly the same as the local one");
                // 我们所需的一切已经进入服务器
                pushStateFor(needed);
                // The server already matches local state, so the cached events are no longer
                // needed.
                liveEventCache.clear();
                finishSyncEmpty();
            } else {
                DralatecUtils.LogDebug(DRALATEC_TAG, "Remote state is different than the local state, resolving via resolver " + diff.toString());

                if (GrowSync.getInstance().StateConflictResolver != null) {
                    // The resolver receives local state, server state and the diff, and answers
                    // through the callback, possibly later and on another thread.
                    GrowSync.getInstance().StateConflictResolver.resolveConflict(state, serverState, diff, new IStateConflictResolver.IStateConflictResolverCallback() {
                        @Override
                        public void onResolve(IStateConflictResolver.ConflictResolveStrategy strategy, JSONObject customState) {
                            if (strategy == IStateConflictResolver.ConflictResolveStrategy.REMOTE) {
                                DralatecUtils.LogDebug(DRALATEC_TAG, "Conflict resolved with server state");
                                applyServerState(serverState, needed);
                                liveEventCache.clear();
                            } else if (strategy == IStateConflictResolver.ConflictResolveStrategy.LOCAL) {
                                DralatecUtils.LogDebug(DRALATEC_TAG, "Conflict resolved with local state");
                                // state is the object extractNeeded already trimmed, so requested
                                // keys are not part of this send.
                                sendState(state);
                                liveEventCache.clear();
                                finishSyncEmpty();
                            } else {
                                DralatecUtils.LogDebug(DRALATEC_TAG, "Conflict resolved with custom state");
                                sendState(customState);
                                liveEventCache.clear();
                                // The custom state is sent to the server and then applied locally,
                                // which posts the finished or failed event.
                                applyState(customState);
                            }
                            // Synced is marked only when the resolver answers; until then
                            // syncRunning stays true and sendEvent keeps caching.
                            setSynced(true);
                            syncRunning = false;
                        }
                    });
                    // Returning skips the lines below, which would otherwise mark synced before
                    // the resolver has answered.
                    return;
                } else {
                    DralatecUtils.LogDebug(DRALATEC_TAG, "No resolver was found using server state");
                    applyServerState(serverState, needed);
                    liveEventCache.clear();
                }
            }
            // Reached by the no-difference and no-resolver branches, which both leave the state
            // settled.
            setSynced(true);
            syncRunning = false;
        }

        /**
         * Walks the union of keys: a key only local is ignored, a key only remote is recorded,
         * objects recurse, arrays go to diffArrays, and other values compare with equals or by
         * number when their classes differ; returns null when nothing differs or on an exception.
         */
        private JSONObject diffStates(JSONObject remoteState, JSONObject localState) {
            JSONObject diffState = new JSONObject();
            try {
                HashSet<String> keys = new HashSet<String>();
                keys.addAll(keysOf(remoteState));
                keys.addAll(keysOf(localState));
                for (String key : keys){
                    Object remoteObj = remoteState.opt(key);
                    Object localObj = localState.opt(key);

                    if (remoteObj == null || localObj == null) {
                        // Only a remote-only key counts as a difference; its entry carries the
                        // remote value alone.
                        if (localObj == null && remoteObj != null) {
                            // 本地缺少此键-记录为差异
                            diffState.put(key, conflictEntry(remoteObj, null));
                        }
                    } else if (remoteObj instanceof JSONObject && localObj instanceof JSONObject) {
                        // 这两个值都是对象-递归比较
                        JSONObject currResult = diffStates((JSONObject) remoteObj, (JSONObject) localObj);
                        // A nested object with no differences yields null and adds nothing.
                        if (currResult != null) {
                            diffState.put(key, currResult);
                        }
                    } else if (remoteObj instanceof JSONArray && localObj instanceof JSONArray) {
                        // 这两个值都是数组
                        JSONArray currResult = diffArrays((JSONArray) remoteObj, (JSONArray) localObj);
                        if (currResult != null) {
                            diffState.put(key, currResult);
                        }
                    } else if (remoteObj.getClass() != localObj.getClass()) {
                        // 类型不同-尝试按数字比较
                        try {
                            // Double is checked before Long and Float. Example: remote Integer 5
                            // against local Double 5.0 parses both as 5.0 and records nothing.
                            if (remoteObj instanceof Double || localObj instanceof Double) {
                                Double remoteValue = Double.parseDouble(remoteObj.toString());
                                Double localValue = Double.parseDouble(localObj.toString());
                                if (!remoteValue.equals(localValue)) {
                                    diffState.put(key, conflictEntry(remoteValue, localValue));
                                }
                            } else if (remoteObj instanceof Long || localObj instanceof Long) {
                                // Example: remote Integer 5 against local Long 5 parses both to 5
                                // and records nothing; 5 against 6 records {remote:5, local:6}.
                                Long remoteValue = Long.parseLong(remoteObj.toString());
                                Long localValue = Long.parseLong(localObj.toString());
                                if (!remoteValue.equals(localValue)) {
                                    diffState.put(key, conflictEntry(remoteValue, localValue));
                                }
                            } else if (remoteObj instanceof Float || localObj instanceof Float) {
                                Float remoteValue = Float.parseFloat(remoteObj.toString());
                                Float localValue = Float.parseFloat(localObj.toString());
                                if (!remoteValue.equals(localValue)) {
                                    diffState.put(key, conflictEntry(remoteValue, localValue));
                                }
                            } else {
                                DralatecUtils.LogDebug(DRALATEC_TAG, "Unable to handle different types " + remoteObj + " (" + remoteObj.getClass().getName() + ") " + localObj + "(" + localObj.getClass().getName() + ")");
                                diffState.put(key, conflictEntry(remoteObj, localObj));
                            }
                        } catch (NumberFormatException e) {
                            DralatecUtils.LogDebug(DRALATEC_TAG, "Unable to handle different types " + remoteObj + " (" + remoteObj.getClass().getName() + ") " + localObj + "(" + localObj.getClass().getName() + ")");
                            diffState.put(key, conflictEntry(remoteObj, localObj));
                        }
                    } else if (!remoteObj.equals(localObj)) {
                        diffState.put(key, conflictEntry(remoteObj, localObj));
                    }
                }
            } catch (Exception e) {
                DralatecUtils.LogError(DRALATEC_TAG, "Problem while creating diff state, stopping");
                return null;
            }

            if (diffState.length() == 0) {
                return null;
            }
            return diffState;
        }

        /**
         * Compares element by element up to the longer length; extra local elements are ignored
         * and extra remote ones recorded. Example: remote [1,2,3] and local [1,5] give
         * [{remote:2,local:5},{remote:3}].
         */
        private JSONArray diffArrays(JSONArray remoteArr, JSONArray localArr) throws JSONException {
            JSONArray diffs = new JSONArray();
            int length = Math.max(remoteArr.length(), localArr.length());
            for (int i = 0; i < length; i++) {
                Object remoteObj = null;
                if (remoteArr.length() > i) {
                    remoteObj = remoteArr.get(i);
                }
                Object localObj = null;
                if (localArr.length() > i) {
                    localObj = localArr.get(i);
                }

                // The entries carry no index, so the result lists differing positions without
                // saying which ones.
                if (remoteObj == null || localObj == null) {
                    if (localObj == null && remoteObj != null) {
                        // 本地缺少此元素-记录为差异
                        diffs.put(conflictEntry(remoteObj, null));
                    }
                } else if (remoteObj instanceof JSONObject && localObj instanceof JSONObject) {
                    // 这两个值都是对象-递归比较
                    JSONObject currResult = diffStates((JSONObject) remoteObj, (JSONObject) localObj);
                    if (currResult != null) {
                        diffs.put(currResult);
                    }
                } else if (remoteObj instanceof JSONArray && localObj instanceof JSONArray) {
                    // 这两个值都是数组
                    JSONArray currResult = diffArrays((JSONArray) remoteObj, (JSONArray) localObj);
                    if (currResult != null) {
                        diffs.put(currResult);
                    }
                } else if (!remoteObj.equals(localObj)) {
                    diffs.put(conflictEntry(remoteObj, localObj));
                }
            }

            if (diffs.length() == 0) {
                return null;
            }
            return diffs;
        }

        private JSONObject conflictEntry(Object remote, Object local) throws JSONException {
            JSONObject entry = new JSONObject();
            entry.put("remote", remote);
            // org.json's put with a null value removes the key, so an entry for a missing local
            // value contains only "remote".
            entry.put("local", local);
            return entry;
        }

        private Collection<String> keysOf(JSONObject object) {
            // Copies the key iterator into a list so both objects' keys can be merged into one
            // set.
            List<String> keys = new ArrayList<String>();
            Iterator<String> keysIter = object.keys();
            while (keysIter.hasNext()) {
                keys.add(keysIter.next());
            }
            return keys;
        }
    }

    /**
     * Sends a single live event; executeTask supplies the event first and the processNext flag
     * second.
     */
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    private class EventSender extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object... objects) {
            // processNext is true for events taken from the cache and false for direct sends from
            // sendEvent.
            send((HighwayEvent) objects[0], (Boolean)objects[1]);
            return null;
        }

        private void send(HighwayEvent event, boolean processNext) {
            try {
                HttpResponse response;
                // Any live traffic pushes the next keep-alive touch back by a full aliveTimeout.
                scheduleTouch();
                response = HighwayHttpClient.post(event.getPostData(), HighwayConfig.getInstance().getFullServicesUrl("hotlanes/state/live"));
                // A missing response is turned into an exception so it follows the same recovery
                // path as network errors.
                if (response == null)
                    throw new Exception("Got no response for sendEvent");

                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    DralatecUtils.LogDebug(DRALATEC_TAG, "Got a success response for sendEvent!");
                    // Only cached events are removed here; the flag is released before calling
                    // processCachedEvents so the next event can be taken.
                    if (processNext) {
                        liveEventCache.removeEvent(event);
                        processingCache = false;
                        processCachedEvents();
                    }
                } else {
                    DralatecUtils.LogDebug(DRALATEC_TAG, "Something went wrong with sendEvent. Got response: " +
                            response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase());
                    // After a handled 403 or 409 nothing more is done; shutDown has already reset
                    // the flag and cleared the cache on 403.
                    if (!handleErrorStatus(response, true)) {
                        if (processNext) {
                            // The cached event stays at the head of the cache and is retried the
                            // next time processCachedEvents runs.
                            processingCache = false;
                        } else {
                            // A failed direct send is put into the cache without processing, so it
                            // waits for the next drain.
                            cacheEvent(event, false);
                        }
                    }
                }
            } catch (Exception e) {
                // Exceptions get the same recovery as an unhandled error status: release the flag
                // for cached events, re-cache direct ones.
                if (processNext) {
                    processingCache = false;
                } else {
                    cacheEvent(event, false);
                }
                DralatecUtils.LogError(DRALATEC_TAG, e.toString());
            }
        }
    }
}
