/*
 * Keeps downloadable content packages on the device in step with the server. initialize must run
 * first. It checks every stored package, using one thread per package, and a CyclicBarrier action
 * merges the results into one status event. startSync downloads one package's changed files in
 * parallel into a dralatec_sync staging folder. It then applies server deletes, stores the new
 * last update time and copies the staged files into dralatec. Worker threads share syncInProgress,
 * initialized, disabled and currentPackageId, and a 403 from the server disables every later call.
 */
package com.dralatec.dlc;

import android.net.http.AndroidHttpClient;
import android.text.TextUtils;

import com.dralatec.BusProvider;
import com.dralatec.DralatecApp;
import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.dlc.events.BaseDLCPackageSyncEvent;
import com.dralatec.dlc.events.DLCPackageSyncFailedEvent;
import com.dralatec.dlc.events.DLCPackageSyncFinishedEvent;
import com.dralatec.dlc.events.DLCPackageSyncStartedEvent;
import com.dralatec.dlc.events.DLCPackagesStatusUpdateEvent;
import com.dralatec.dlc.events.GrowDLCInitializedEvent;
import com.dralatec.highway.HighwayConfig;
import com.dralatec.highway.HighwayCore;
import com.dralatec.highway.HighwayUtils;
import com.dralatec.highway.network.HighwayHttpClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

import lombok.SneakyThrows;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the checks for and syncing of external assets.
 */
public class GrowDLC {


    /**
     * True from startSync until that sync finishes or fails; while set, further startSync calls
     * return false. It is cleared on every exit path: failSync, the end of onSuccess when nothing
     * was downloaded, and DownloadsFinalizer.
     */
    private boolean syncInProgress;
    /**
     * Set once by initialize and never cleared; every public operation except the two path getters
     * requires it.
     */
    private boolean initialized;
    /**
     * Set only by shutdown after a 403 answer, and nothing in this class clears it, so once true
     * every check, sync and initialize call is refused.
     */
    private boolean disabled;

    /**
     * Package of the sync in progress, read by the request handler, the finalizer and every sync
     * event; the syncInProgress guard keeps it unchanged until that sync ends.
     */
    private String currentPackageId;
    private static GrowDLC instance;

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static GrowDLC getInstance() {
        if (instance == null) {
            instance = new GrowDLC();
        }

        return instance;
    }

    public GrowDLC() {
        this.syncInProgress = false;
        this.initialized = false;
        this.disabled = false;

        this.currentPackageId = null;
    }

    /**
     * Marks the instance ready, announces it on the bus and to HighwayCore, then checks the stored
     * synced packages at once. A second call only logs; a disabled instance stays uninitialized,
     * so later operations keep failing their isInitialized check.
     */
    public synchronized void initialize() {
        if (initialized) {
            DralatecUtils.LogDebug("DRALATEC GrowDLC", "Dralatec DLC can't be initialized twice !");
            return;
        }

        // Checked after the initialized guard, so a disabled instance returns here with only the
        // log line written by isDisabled.
        if (isDisabled()) {
            return;
        }
        initialized = true;
        BusProvider.getInstance().post(new GrowDLCInitializedEvent());
        HighwayCore.getInstance().sendEvent("dlc_init", new JSONObject());

        checkSyncedPackagesStatus();
    }

    /**
     * Uses the same threaded check as checkSyncedPackagesStatus for a single package; the result
     * arrives only as a DLCPackagesStatusUpdateEvent, and a 404 for it removes its local folder.
     */
    public synchronized void checkPackageStatus(String packageId)
    {
        if (TextUtils.isEmpty(packageId)) {
            return;
        }

        if (!isInitialized()) return;
        if (isDisabled()) return;

        String[] packageIds = new String[]{packageId};
        checkPackages(packageIds);
    }

    public synchronized void checkSyncedPackagesStatus() {
        if (!isInitialized()) return;
        if (isDisabled()) return;

        // With nothing stored, no threads start and a status event with no updates and null lists
        // is posted right away.
        String[] packageIds = getSyncedPackages();
        if (packageIds == null) {
            postPackagesStatus(false, null, null);
            return;
        }

        DralatecUtils.LogDebug("DRALATEC GrowDLC", "Starting update check for packages: " + TextUtils.join(", ", packageIds));
        checkPackages(packageIds);
    }

    /** Starts syncing the given package.
     * It will make a request to Dralatec servers and check if any new assets are available.
     * If new or updated assets exist then it will download them into the device.
     * If any assets were removed on the server, they will also be removed from the device.
     *
     */
    public synchronized boolean startSync(String packageId) {
        // Each guard logs its own reason before returning false, so callers only see the boolean.
        if (TextUtils.isEmpty(packageId)) {
            DralatecUtils.LogError("DRALATEC GrowDLC", "Unable to start operation, provided package ID is empty");
            return false;
        }

        if (!isInitialized()) return false;
        if (isDisabled()) return false;

        if (syncInProgress) {
            DralatecUtils.LogDebug("DRALATEC GrowDLC", "DLC sync is in progress. Can't sync DLC.");
            return false;
        }

        syncInProgress = true;
        this.currentPackageId = packageId;

        // Removes leftovers of an earlier staging folder before anything is downloaded; on failure
        // the flag is reset so a later call can try again.
        if (!DLCFileUtils.deleteRecursively("dralatec_sync")) {
            syncInProgress = false;
            return false;
        }

        DralatecUtils.LogDebug("DRALATEC GrowDLC", "Starting DLC Sync ...");
        postSyncStarted();
        // Start request to server and the rest of the operations are async in the request handler
        HighwayUtils.post("dlc/files", new FilesRequestHandler());

        // True only means the request was started; the outcome comes later as a finished or failed
        // sync event.
        return true;
    }

    /**
     * Returns the path of the given file inside the folder of the given package.
     */
    public String getPathToFile(String packageId, String fileName)  {
        // Example: package "p" and file "a.png" resolve against "dralatec/dlc/p", the same folder
        // the staged files are copied into.
        return DLCFileUtils.getFullPath(getPackageDirectory(packageId), fileName);
    }

    public List<String> getListOfFiles(String packageId) {
        return DLCFileUtils.listAbsoluteFiles(getPackageDirectory(packageId));
    }

    /**
     * The barrier has one party per package, so PackagesCheckedListener runs once, in the last
     * checker thread to reach await, after every package has recorded its outcome. Each checker
     * therefore must await exactly once, which its finally block ensures.
     */
    private void checkPackages(String[] packageIds) {
        PackagesCheckedListener listener = new PackagesCheckedListener();
        CyclicBarrier barrier = new CyclicBarrier(packageIds.length, listener);

        for (int i = 0; i < packageIds.length; i++) {
            String packageId = packageIds[i];

            DralatecUtils.LogDebug("DRALATEC GrowDLC", "Starting checker thread for: " + packageId);
            Thread t = new Thread(new PackageChecker(barrier, packageId, listener),
                    "ChangesChecker " + i);
            t.start();
        }
    }

    private void handleResponseStatus(HttpResponse response) {
        // A missing response maps to -1, which matches no status and leaves DLC enabled.
        int statusCode = response != null ? response.getStatusLine().getStatusCode() : -1;

        if (statusCode == HttpStatus.SC_FORBIDDEN) {
            DralatecUtils.LogError("DRALATEC GrowDLC", "This application is not allowed use DLC, shutting down DLC!");
            shutdown();
        }
    }

    /**
     * Logs each time it returns true, so every refused operation leaves a log line.
     */
    private synchronized boolean isDisabled() {
        if (disabled) {
            DralatecUtils.LogError("DRALATEC GrowDLC", "Unable to start operation, since DLC it's disabled");
        }

        return disabled;
    }

    private synchronized boolean isInitialized() {
        if (!initialized) {
            DralatecUtils.LogError("DRALATEC GrowDLC", "Unable to start operation, since DLC is not initialized");
        }

        return initialized;
    }

    private synchronized void shutdown() {
        DralatecUtils.LogDebug("DRALATEC GrowDLC", "Shutting down DLC!");
        disabled = true;
    }

    /**
     * Only removes the deleted packages from the stored list; updated packages are added later by
     * notifySyncFinished, once they are actually synced.
     */
    private synchronized void postPackagesStatus(boolean hasAnyUpdates,
                                                 List<String> updatedPackageIds,
                                                 List<String> deletedPackageIds) {

        saveSyncedPackages(null, deletedPackageIds);
        BusProvider.getInstance().post(new DLCPackagesStatusUpdateEvent(hasAnyUpdates, updatedPackageIds, deletedPackageIds));
    }

    /**
     * Rebuilds the comma-joined list: it keeps current entries that were not deleted, then appends
     * updated ones not yet present. Example: stored "a,b,c", deleted [b], updated [c,d] gives
     * "a,c,d".
     */
    private synchronized void saveSyncedPackages(List<String> updatedPackageIds, List<String> deletedPackageIds) {
        String[] currentPackages = getSyncedPackages();
        List<String> packages = new ArrayList<String>();

        if (currentPackages != null) {
            for (String packageId : currentPackages) {
                if (deletedPackageIds == null || !deletedPackageIds.contains(packageId)) {
                    packages.add(packageId);
                }
            }
        }

        if (updatedPackageIds != null) {
            for (String packageId : updatedPackageIds) {
                if (!packages.contains(packageId)) {
                    packages.add(packageId);
                }
            }
        }

        KeyValueStorage.setValue("dlc_synced_packages", TextUtils.join(",", packages));
    }

    /**
     * Returns null when nothing is stored, which callers treat as no synced packages.
     */
    private String[] getSyncedPackages() {
        String syncedPackages = KeyValueStorage.getValue("dlc_synced_packages");
        if (TextUtils.isEmpty(syncedPackages)) {
            return null;
        }

        return syncedPackages.split(",");
    }

    /**
     * Example: {"download":[f1],"delete":[]} gives one download and no deletes, so true; a
     * response with neither key gives false.
     */
    private boolean hasPendingChanges(JSONObject responseJson) throws JSONException {
        int downloadCount = 0;
        if (responseJson.has("download")) {
            JSONArray jsonArray = responseJson.getJSONArray("download");
            downloadCount = jsonArray.length();
        }

        int deleteCount = 0;
        if (responseJson.has("delete")) {
            JSONArray jsonArray = responseJson.getJSONArray("delete");
            deleteCount = jsonArray.length();
        }

        return downloadCount > 0 || deleteCount > 0;
    }

    /**
     * Relative to the app files folder; staging uses the same path with its first "dralatec"
     * replaced by "dralatec_sync".
     */
    private String getPackageDirectory(String packageId) {
        return "dralatec/dlc/" + packageId;
    }

    /**
     * Compares canonical paths, so a name whose resolved form leaves root, for example through
     * ".." segments, throws. The separator is appended so a sibling folder whose path merely
     * starts with root's path fails the test, and root itself fails too. Example: root /files with
     * "dralatec_sync/dlc/p/a.png" passes, while "../x" resolves beside /files and throws.
     */
    private File resolveInFilesDir(File root, String fileName) throws IOException {
        File f = new File(root, fileName);
        String rootPath = root.getCanonicalPath();
        if (!f.getCanonicalPath().startsWith(rootPath + File.separator)) {
            throw new IOException("File path is outside of the files folder: " + fileName);
        }
        return f;
    }

    private void postSyncStarted() {
        DLCPackageSyncStartedEvent event = new DLCPackageSyncStartedEvent(currentPackageId);
        BusProvider.getInstance().post(event);
        sendSyncEvent(event, "dlc_sync_started", null);
    }

    /**
     * Clears the flag before posting, so listeners of the failure event can start a new sync
     * immediately.
     */
    private void failSync(DLCSyncErrorCodes errorCode, String errorMessage) {
        syncInProgress = false;
        postSyncFailed(errorCode, errorMessage);
    }

    /**
     * The bus event is posted even if building extraInfo fails; the analytics event then carries
     * only packageId.
     */
    private void postSyncFailed(DLCSyncErrorCodes errorCode, String errorMessage) {
        DLCPackageSyncFailedEvent event = new DLCPackageSyncFailedEvent(
                currentPackageId, errorCode, errorMessage);

        DralatecUtils.LogError("DRALATEC GrowDLC", errorMessage);
        BusProvider.getInstance().post(event);

        JSONObject extraInfo = new JSONObject();

        try {
            extraInfo.put("errorCode", errorCode.getValue());
        } catch (JSONException e) {
            DralatecUtils.LogError("DRALATEC GrowDLC", "Couldn't prepare extra info for event: dlc_sync_failed");
        }

        sendSyncEvent(event, "dlc_sync_failed", extraInfo);
    }

    /**
     * If packageId can't be added, the analytics event is dropped, but the bus event the caller
     * already posted stands.
     */
    private void sendSyncEvent(BaseDLCPackageSyncEvent event, String eventName, JSONObject extraInfo) {
        if (extraInfo == null) {
            extraInfo = new JSONObject();
        }

        try {
            extraInfo.put("packageId", event.PackageId);
        } catch (JSONException e) {
            DralatecUtils.LogError("DRALATEC GrowDLC", "Couldn't prepare extra info for event: " + eventName);
            return;
        }

        HighwayCore.getInstance().sendEvent(eventName, extraInfo);
    }

    @SneakyThrows
    private void fillPackageInfo(String packageId, JSONObject requestJson) {
        JSONObject packageJson = new JSONObject();
        // Builds {"package":{"id":..., "files":[relative paths], "lastUpdate":n}}, the same body
        // for a status check and a sync.
        packageJson.put("id", packageId);

        List<String> files = DLCFileUtils.listRelativeFiles(getPackageDirectory(packageId));
        JSONArray filesJson = new JSONArray();

        for (String file : files) {
            filesJson.put(file);
        }

        packageJson.put("files", filesJson);

        String lastUpdateStr = KeyValueStorage.getValue(DLCLastUpdateKeys.buildLastUpdateKey(packageId));
        // -1 is sent when no last update time was stored for the package.
        long lastUpdate = -1;

        if (!TextUtils.isEmpty(lastUpdateStr)) {
            lastUpdate = Long.parseLong(lastUpdateStr);
        }

        packageJson.put("lastUpdate", lastUpdate);

        requestJson.put("package", packageJson);
    }

    /**
     * Runs on its own thread for one package and sends the same request as a sync, but only
     * classifies the answer. Whatever happens, it reports at most one outcome to the listener and
     * then waits at the barrier.
     */
    private class PackageChecker implements Runnable {

        private CyclicBarrier barrier;
        private PackagesCheckedListener listener;
        private String packageId;

        public PackageChecker(CyclicBarrier barrier, String packageId, PackagesCheckedListener listener) {
            this.barrier = barrier;
            this.listener = listener;
            this.packageId = packageId;
        }

        @Override
        public void run() {
            boolean hasUpdates = false;
            boolean deletePackage = false;
            boolean stopSync = false;

            try {
                JSONObject params = HighwayUtils.createDefaultParams();
                // The return still runs the finally block, so the barrier is awaited and the
                // package counts as neither updated nor deleted.
                if (params == null) return;

                fillPackageInfo(packageId, params);

                String endPoint = HighwayConfig.getInstance().getFullServicesUrl("dlc/files");
                HttpResponse response = HighwayHttpClient.post(params, endPoint);

                if (response != null) {
                    int statusCode = response.getStatusLine().getStatusCode();
                    if (statusCode == HttpStatus.SC_OK) {
                        String responseBody = HighwayHttpClient.readBody(response);
                        DralatecUtils.LogDebug("DRALATEC AsyncChangesChecker", "Got a success response from server with data: " + responseBody);
                        JSONObject responseJson = new JSONObject(responseBody);

                        hasUpdates = hasPendingChanges(responseJson);
                    } else if (statusCode == HttpStatus.SC_NOT_FOUND) {
                        // A 404 removes the package's local folder in the finally block and takes
                        // it off the synced list.
                        deletePackage = true;
                    } else if (statusCode == HttpStatus.SC_FORBIDDEN) {
                        DralatecUtils.LogError("DRALATEC AsyncChangesChecker", "This application is not allowed use DLC, DLC will shutdown!");
                        // One 403 cancels the whole round, and the listener then disables DLC
                        // instead of posting a status.
                        stopSync = true;
                    }
                }
            } catch (Exception ex) {
                // Any exception, including network and JSON errors, leaves all three flags false,
                // so the package is reported as unchanged.
                DralatecUtils.LogError("DRALATEC AsyncChangesChecker", ex.toString());
            } finally {
                if (hasUpdates) {
                    listener.addUpdatedPackage(packageId);
                } else if (deletePackage) {
                    DLCFileUtils.deleteRecursively(getPackageDirectory(packageId));
                    listener.addDeletedPackage(packageId);
                } else if (stopSync) {
                    listener.cancel();
                }

                try {
                    // Every checker must arrive or the listener never runs; an interrupt or a
                    // broken barrier is only logged.
                    barrier.await();
                } catch (InterruptedException e) {
                    DralatecUtils.LogError("DRALATEC AsyncChangesChecker", e.toString());
                } catch (BrokenBarrierException e) {
                    DralatecUtils.LogError("DRALATEC AsyncChangesChecker", e.toString());
                }
            }
        }
    }

    /**
     * Barrier action shared by all checker threads of one round. Checkers write its lists under
     * its monitor, and run reads them after the barrier trips; CyclicBarrier orders that read
     * after every thread's await.
     */
    private class PackagesCheckedListener implements Runnable {

        private List<String> updatedPackages;
        private List<String> deletedPackages;
        private boolean cancelled;

        public PackagesCheckedListener() {
            updatedPackages = new ArrayList<String>();
            deletedPackages = new ArrayList<String>();
            cancelled = false;
        }

        @Override
        public void run() {
            // A cancelled round posts no status event for any package, including ones that had
            // updates.
            if (cancelled) {
                shutdown();

                return;
            }

            boolean hasAnyUpdates = !updatedPackages.isEmpty();
            postPackagesStatus(hasAnyUpdates, updatedPackages, deletedPackages);
        }

        public synchronized void addUpdatedPackage(String packageId) {
            DralatecUtils.LogDebug("DRALATEC AfterPackagesChecked", "Package " + packageId + " has updates");
            updatedPackages.add(packageId);
        }

        public synchronized void addDeletedPackage(String packageId) {
            DralatecUtils.LogDebug("DRALATEC AfterPackagesChecked", "Package " + packageId + " was deleted");
            deletedPackages.add(packageId);
        }

        public synchronized void cancel() {
            cancelled = true;
        }
    }

    /**
     * Callback for the sync request: prepare fills the body before sending, then exactly one of
     * onSuccess or onFailure either ends the sync or hands it to the download threads.
     */
    private class FilesRequestHandler implements HighwayUtils.RequestCallback {

        @Override
        public void prepare(JSONObject requestJson) {
            fillPackageInfo(currentPackageId, requestJson);
        }

        @Override
        public void onSuccess(JSONObject responseJson) {
            // Becomes true once download threads have started; from then on DownloadsFinalizer
            // owns the rest of the sync, including clearing syncInProgress.
            boolean downloadInProgress = false;

            try {
                DralatecUtils.LogDebug("DRALATEC GrowDLC", "(FilesRequestHandler) Got a success response from server with data: " + responseJson.toString());

                // first, download whatever is new or updated.
                if (responseJson.has("download")) {
                    JSONArray files = responseJson.getJSONArray("download");

                    try {
                        downloadInProgress = downloadAssets(responseJson, files);
                    } catch (Exception ex) {
                        // Reached when preparing the files throws, for example on a path rejected
                        // by resolveInFilesDir or a missing lastUpdate.
                        failSync(DLCSyncErrorCodes.DOWNLOAD_ERROR,
                                "So... assets sync had an error. Stopping here.");

                        return;
                    }
                }

                // Now, if there was no download then sync the deleted assets
                if (!downloadInProgress) {
                    if (!deleteFiles(responseJson)) {
                        failSync(DLCSyncErrorCodes.DELETE_ERROR,
                                "Failed to sync delete. Leaving last update time as is.");

                        return;
                    }

                    DralatecUtils.LogDebug("DRALATEC GrowDLC",
                            "Sync of delete completed (without waiting for downloads). Updating last update time");
                    // Without lastUpdate in the response, the stored time stays as it was.
                    if (responseJson.has("lastUpdate")) {
                        long lastUpdate = responseJson.getLong("lastUpdate");
                        KeyValueStorage.setValue(DLCLastUpdateKeys.buildLastUpdateKey(currentPackageId), "" + lastUpdate);
                    }
                }
            } catch (Exception ex) {
                failSync(DLCSyncErrorCodes.GENERAL_ERROR,
                        "General failure when syncing package. " + ex.toString());

                return;
            }

            // When downloads are running, the finish or failure is posted later by
            // DownloadsFinalizer instead.
            if (!downloadInProgress) {
                syncInProgress = false;
                notifySyncFinished();
            }
        }

        @Override
        public void onFailure(String errorDescription, HttpResponse response) {
            // A null response, or a failure with status 200, takes the else branch and keeps the
            // caller's description.
            if (response != null && response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                int statusCode = response.getStatusLine().getStatusCode();
                failSync(DLCSyncErrorCodes.SERVER_ERROR,
                        "Got a server error or status code different than 200 or no response: "
                                + statusCode);

                // Runs after failSync, so a 403 disables DLC only after the failure has been
                // posted.
                handleResponseStatus(response);
            } else {
                // No server error status to report, so the given description is sent as is.
                failSync(DLCSyncErrorCodes.GENERAL_ERROR, errorDescription);
            }
        }

        /**
         * Adds the package to the stored synced list, so later checkSyncedPackagesStatus calls
         * include it.
         */
        private void notifySyncFinished() {
            List<String> packageIds = new ArrayList<String>();
            packageIds.add(currentPackageId);
            saveSyncedPackages(packageIds, null);

            DLCPackageSyncFinishedEvent event = new DLCPackageSyncFinishedEvent(currentPackageId);
            BusProvider.getInstance().post(event);
            sendSyncEvent(event, "dlc_sync_finished", null);
        }

        /**
         * Returns true when there is no delete array. It stops at the first file that can't be
         * deleted, so earlier deletes stay done and later ones are skipped.
         */
        private boolean deleteFiles(JSONObject responseJson) {
            try {
                JSONArray files = null;
                if (responseJson.has("delete")) {
                    try {
                        files = responseJson.getJSONArray("delete");
                    } catch (JSONException ex) {
                        DralatecUtils.LogError("DRALATEC GrowDLC", "There was an error while trying to delete on sync. error: "
                                + ex.getMessage());
                        return false;
                    }
                }

                if (files != null) {
                    for (int i = 0; i < files.length(); i++) {
                        try {
                            // Each path goes to DLCFileUtils.deleteFile exactly as the server sent
                            // it.
                            String filePath = files.getString(i);
                            if (!DLCFileUtils.deleteFile(filePath)) {
                                return false;
                            }
                        } catch (JSONException ex) {
                            DralatecUtils.LogError("DRALATEC GrowDLC", "There was an error while trying to delete one file. error: "
                                    + ex.getMessage());
                            return false;
                        }
                    }
                }
            } catch (Exception ex) {
                DralatecUtils.LogError("DRALATEC GrowDLC", "Failed to delete files.");
                return false;
            }

            return true;
        }

        @SneakyThrows
        private boolean downloadAssets(JSONObject responseJson, JSONArray files) {
            boolean downloadInProgress = false;
            try {
                if (files.length() > 0) {
                    downloadInProgress = true;

                    long lastUpdate = responseJson.getLong("lastUpdate");
                    File root = DralatecApp.getAppContext().getFilesDir();
                    // All folders and empty files are created before any thread starts, so a bad
                    // entry aborts the sync with no downloads running.
                    for (int i = 0; i < files.length(); i++) {
                        // prepare the download folder := renaming 'dralatec' to 'dralatec_sync'
                        String fileName = files.getJSONObject(i).getString("localUrl")
                                .replaceFirst("dralatec", "dralatec_sync");
                        // replaceFirst changes the first "dralatec" anywhere in the string:
                        // "dralatec/dlc/p/img/a.png" becomes "dralatec_sync/dlc/p/img/a.png".
                        File f = resolveInFilesDir(root, fileName);
                        // Parent folder taken from the absolute path; the mkdirs result is ignored
                        // because the folder may already exist.
                        String folderName = f.getAbsolutePath().substring(0,f.getAbsolutePath().lastIndexOf(File.separator));
                        new File(folderName).mkdirs();
                        f.createNewFile();
                    }

                    DownloadsFinalizer downloadsFinalizer = new DownloadsFinalizer(lastUpdate, responseJson);
                    // One party per file, so the finalizer runs exactly once, in the last
                    // downloader thread to finish.
                    CyclicBarrier barrier = new CyclicBarrier(files.length(), downloadsFinalizer);
                    for (int i = 0; i < files.length(); i++) {
                        Thread t = new Thread(
                                new AsyncFileDownloader(barrier, files.getJSONObject(i), downloadsFinalizer),
                                "Downloader " + i);
                        t.start();
                    }
                }
            } catch (Exception ex) {
                DralatecUtils.LogError("DRALATEC GrowDLC", "An error occurred while trying to prepare sync of assets " +
                        "(after response). error: " + ex.getMessage());

                throw ex;
            }

            return downloadInProgress;
        }

        /**
         * Downloads one server file entry over its own HTTP client into the staging path it
         * resolves from localUrl.
         */
        private class AsyncFileDownloader implements Runnable {

            private CyclicBarrier barrier;
            private JSONObject fileEntry;
            private DownloadsFinalizer afterHandler;

            public AsyncFileDownloader(CyclicBarrier barrier, JSONObject fileEntry, DownloadsFinalizer afterHandler) {
                this.barrier = barrier;
                this.fileEntry = fileEntry;
                this.afterHandler = afterHandler;
            }

            @Override
            public void run() {
                // Starts as failed and is cleared only after the whole body is written, so a
                // non-200 status, a caught exception or any other thrown error all count as a
                // failure.
                boolean failedDownload = true;
                try {
                    String downloadEndPoint = fileEntry.getString("downloadUrl");
                    String fileName = fileEntry.getString("localUrl")
                            .replaceFirst("dralatec", "dralatec_sync");

                    File root = DralatecApp.getAppContext().getFilesDir();
                    File f = resolveInFilesDir(root, fileName);

                    DralatecUtils.LogDebug("DRALATEC AsyncFilesDownloader", "Downloading " + fileName + " ...");
                    HttpResponse response = new DefaultHttpClient().execute(new HttpGet(downloadEndPoint));

                    if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        // getUngzippedContent wraps the stream in a gzip decoder only when the
                        // entity's Content-Encoding is gzip.
                        InputStream inputStream = AndroidHttpClient.getUngzippedContent(response.getEntity());

                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(f);
                            int nRead;
                            byte[] data = new byte[1024];
                            // read returns -1 at the end of the stream, which ends the copy loop.
                            while ((nRead = inputStream.read(data)) > 0) {
                                fos.write(data, 0, nRead);
                            }
                        } finally {
                            // Both streams are closed even when writing throws.
                            inputStream.close();
                            if (fos != null) {
                                fos.close();
                            }
                        }

                        DralatecUtils.LogDebug("DRALATEC AsyncFilesDownloader", "Finished downloading " + fileName);

                        failedDownload = false;
                    }
                    else {
                        int statusCode = response != null ? response.getStatusLine().getStatusCode() : -1;
                        DralatecUtils.LogError("DRALATEC AsyncFilesDownloader", "Got a server error or status code different than 200 or no response: "
                                + statusCode);
                    }
                } catch (FileNotFoundException e) {
                    DralatecUtils.LogError("DRALATEC AsyncFilesDownloader", e.toString());
                } catch (ClientProtocolException e) {
                    DralatecUtils.LogError("DRALATEC AsyncFilesDownloader", e.toString());
                } catch (IOException e) {
                    DralatecUtils.LogError("DRALATEC AsyncFilesDownloader", e.toString());
                } catch (JSONException e) {
                    DralatecUtils.LogError("DRALATEC AsyncFilesDownloader", e.toString());
                } finally {
                    try {
                        // Failure is marked before await, so the finalizer, which runs only after
                        // every thread's await, sees all failures.
                        if (failedDownload) {
                            afterHandler.markDownloadFailed();
                        }
                        barrier.await();
                    } catch (InterruptedException e) {
                        DralatecUtils.LogError("DRALATEC AsyncFilesDownloader", e.toString());
                    } catch (BrokenBarrierException e) {
                        DralatecUtils.LogError("DRALATEC AsyncFilesDownloader", e.toString());
                    }
                }
            }
        }

        /**
         * Barrier action for one sync's downloads, run once in the last downloader thread to
         * arrive.
         */
        private class DownloadsFinalizer implements Runnable {

            // This is the TAG for the logs
            private String logTag = "DRALATEC AfterDownloads";

            private boolean downloadsSucceeded = true;
            private long lastUpdate;
            private JSONObject responseJson;

            public DownloadsFinalizer(long lastUpdate, JSONObject responseJson) {
                this.lastUpdate = lastUpdate;
                this.responseJson = responseJson;
            }

            @Override
            public void run() {
                try {
                    boolean withoutErrors = true;
                    DLCSyncErrorCodes errorCode = DLCSyncErrorCodes.GENERAL_ERROR;
                    String errorMessage = null;
                    // Deletes are applied only when every download succeeded; then lastUpdate is
                    // stored and the staged tree is copied into dralatec.
                    if (downloadsSucceeded) {
                        DralatecUtils.LogDebug(logTag, "Successfully downloaded assets. Syncing delete.");
                        if (deleteFiles(responseJson)) {
                            DralatecUtils.LogDebug(logTag,
                                    "Sync of delete completed (after download). Updating last update time.");
                            KeyValueStorage.setValue(DLCLastUpdateKeys.buildLastUpdateKey(currentPackageId), "" + lastUpdate);

                            DLCFileUtils.copyFiles("dralatec_sync", "dralatec", true);
                        }
                        else {
                            withoutErrors = false;
                            errorCode = DLCSyncErrorCodes.DELETE_ERROR;
                            errorMessage = "Failed to sync delete. Leaving last update time as is.";
                        }
                    }
                    else {
                        withoutErrors = false;
                        errorCode = DLCSyncErrorCodes.DOWNLOAD_ERROR;
                        errorMessage = "Not all downloads finished. Leaving last update time as is.";
                    }

                    // Staging is removed on success and failure alike; if that fails, the sync
                    // result is unchanged and the failure is only logged.
                    if (!DLCFileUtils.deleteRecursively("dralatec_sync")) {
                        DralatecUtils.LogDebug(logTag, "Unable to delete temp dlc sync folder");
                    }

                    // Cleared before the final event is posted, so listeners can start the next
                    // sync right away.
                    syncInProgress = false;

                    if (withoutErrors) {
                        notifySyncFinished();
                    }
                    else {
                        postSyncFailed(errorCode, errorMessage);
                    }
                } catch (Exception ex) {
                    // An unexpected error still clears syncInProgress through failSync.
                    failSync(DLCSyncErrorCodes.GENERAL_ERROR,
                            "Unable to finalize sync: " + ex.getLocalizedMessage());
                }
            }

            /**
             * Called from several downloader threads; it only ever writes false, so concurrent
             * calls give the same result.
             */
            public void markDownloadFailed() {
                this.downloadsSucceeded = false;
            }
        }
    }
}
