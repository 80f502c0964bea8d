package com.dralatec.highway;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.dralatec.DralatecApp;
import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.highway.network.HighwayHttpClient;
import com.dralatec.highway.network.NetworkChecker;
import com.dralatec.util.Base64;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers shared by the Highway services: request parameters, device identity, HTTP posting
 * and request signing. The static caches (_platform, _deviceId, _Referrer, _country2) keep a value
 * for the rest of the process once it is set.
 */
public class HighwayUtils {

    private static String TAG = "DRALATEC HighwayUtils";
    private static String _platform = null;
    private static String _deviceId = null;
    private static String _Referrer = null;
    private static String _country2 = null;

    static {
        // A static initializer runs before any static method, so keyPrefix is assigned by the time
        // computeSignature reads it. Java allows this assignment to appear above the declaration.
        keyPrefix = new String(new char[]{'c','n','n','{','q','r','}'});
    }

    final static private String keyPrefix;

    /**
     * Checks if Dralatec Store exists in the app.
     *
     * @return True if Store exists.
     */
    public static boolean isStoreInstalled() {
        return isClassPresent("com.dralatec.store.DralatecStore");
    }

    /**
     * Checks if DralatecProfile exists in the app.
     *
     * @return True if DralatecProfile exists.
     */
    public static boolean isProfileInstalled() {
        return isClassPresent("com.dralatec.profile.DralatecProfile");
    }

    /**
     * Checks if LevelUp exists in the app.
     *
     * @return True if LevelUp exists.
     */
    public static boolean isLevelUpInstalled() {
        return isClassPresent("com.dralatec.levelup.LevelUp");
    }

    private static boolean isClassPresent(String className) {
        // Class.forName also initializes the class, so its static initializers run as part of this
        // check.
        try {
            Class.forName(className);
            DralatecUtils.LogDebug(TAG, "Valid component for relevant class name: " + className);
            return true;
        } catch (ClassNotFoundException e) {
            DralatecUtils.LogDebug(TAG, "Will skip this component. Can't find: " + className);
            return false;
        }
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public static void executeTask(AsyncTask<Object, Object, Object> asyncTask, Object... args) {
        // From Honeycomb on, execute() runs all AsyncTasks one at a time on a single thread. The
        // thread pool lets a slow request run alongside others. Earlier versions already ran
        // execute() on a pool.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
        } else {
            asyncTask.execute(args);
        }
    }

    public static void addVersionInfo(JSONObject jsonObject, String attributeName, String fullQualifiedClassName) {
        Class<?> clazz = null;
        // Falls back to "1" when the VERSION field is missing or unreadable. A missing class adds
        // nothing at all.
        String version = "1";

        try {
            clazz = Class.forName(fullQualifiedClassName);
            // VERSION must be a static String. get(null) only reads static fields, and a field of
            // another type makes the cast throw out of this method.
            Field verField = clazz.getDeclaredField("VERSION");
            verField.setAccessible(true);
            version = (String) verField.get(null);
        } catch (ClassNotFoundException e) {
            DralatecUtils.LogDebug(TAG, fullQualifiedClassName + " class not found, skip adding version.");
            return;
        } catch (IllegalAccessException e) {
            DralatecUtils.LogDebug(TAG, e.getLocalizedMessage());
        } catch (NoSuchFieldException e) {
            DralatecUtils.LogDebug(TAG, clazz.getSimpleName() + ".VERSION field not found.");
        }

        try {
            jsonObject.put(attributeName, version);
        } catch (JSONException e) {
            // clazz is non-null here because the class-not-found case has already returned.
            DralatecUtils.LogError(TAG, "Couldn't add " + clazz.getSimpleName() + " version info to json. error: " + e.getLocalizedMessage());
        }
    }

    /**
     * Creates a JSON object with Highway, 'platform','deviceId' and user information
     *
     * It is used in most Highway requests
     *
     * @return a JSON object with user information
     */
    public static JSONObject createDefaultParams() {
        return createParams(null);
    }

    /**
     * Creates a JSON object with Highway, 'platform','deviceId' and user information
     *
     * It is used in most Highway requests
     *
     * @param uid the uid to put in the params, or null to use the current user's uid
     * @return a JSON object with user information
     */
    public static JSONObject createParams(String uid) {
        return buildParams(HighwayConfig.getInstance(), uid);

    }

    /**
     * Returns null without throwing when the config is missing or not initialized, so createParams
     * and createDefaultParams return null too.
     */
    public static JSONObject buildParams(HighwayConfig highwayConfig, String uid) {
        if (highwayConfig == null ||
                highwayConfig.isInitialized() != true) {
            DralatecUtils.LogError(TAG, "The service has not been configured");
            return null;
        }

        JSONObject params = new JSONObject();
        try {
            params.put("gameKey", highwayConfig.getGameKey());
            params.put("envKey", highwayConfig.getEnvKey());
            // Raw offset in hours, ignoring daylight saving. For example, a +05:30 zone gives
            // 19800000 / 3600000.0 = 5.5.
            double clientTimeZone = Calendar.getInstance().getTimeZone().getRawOffset() / 3600000.0;
            params.put("clientTimeZone", clientTimeZone);
            params.put("clientTime", Calendar.getInstance().getTimeInMillis());
            params.put("hwVersion", 5);

            // The second parameter is used as the uid. Only null falls back to the current user.
            // An empty string is kept and then causes no uid key to be sent at all.
            String paramsUid = uid != null ? uid : HighwayCore.getInstance().getUid();
            if (!TextUtils.isEmpty(paramsUid)) {
                params.put("uid", paramsUid);
            }

            params.put("deviceId", HighwayUtils.getDeviceId());
            params.put("platform", HighwayUtils.getPlatform());
            params.put("deviceFamily", "android");

            params.put("dv", getOsVersion());

            // May be an empty string when no country can be determined. The key is still sent.
            String countryCode = getCountryCode2();
            params.put("countryCode", countryCode);

        } catch (Throwable e) {
            // put throws the checked JSONException. sneakyThrow rethrows it unchanged without a
            // throws clause, and the leading throw tells the compiler this branch never completes.
            throw sneakyThrow(e);
        }

        return params;
    }

    /**
     * The referrer id, in case this game was installed from a referral from another game
     *
     * @return the referrer id
     */
    public static String getReferrer(){
        // Only a non-empty value stays cached. Null or empty is read from storage again on the
        // next call.
        if (TextUtils.isEmpty(_Referrer))
        {
            _Referrer = KeyValueStorage.getValue("dralatec.referrer");
        }
        return _Referrer;
    }

    /**
     * Fetches the OS device ID
     *
     * @return the device ID
     */
    public synchronized static String getDeviceId(){
        // Synchronized so the blocking advertising-id lookup runs once. Whichever id is found, the
        // advertising id or DralatecUtils.deviceId(), is kept for the whole process.
        if (_deviceId == null) {
            _deviceId = fetchAdvertisingId();
            if (_deviceId == null) {
                _deviceId = DralatecUtils.deviceId();
            }
        }
        return _deviceId;
    }

    /**
     * Fetches the release version of the current Android OS
     *
     * @return Release version as a string
     */
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Fetches the platform name based on OS name
     *
     * @return the platform name
     */
    @TargetApi(Build.VERSION_CODES.DONUT)
    private synchronized static String getPlatform(){
        if (_platform == null) {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            // The prefix test is case-sensitive, so a model that repeats the manufacturer in a
            // different case gets it twice.
            if (model.startsWith(manufacturer)) {
                _platform = model;
            } else {
                _platform = manufacturer + " " + model;
            }

            // For example, manufacturer "Maker" and model "Tab 7.0/B" give "maker tab 7.0/b", then
            // "maker_tab_7_0_b". Hyphens and all other characters are kept.
            _platform =_platform.toLowerCase();

            _platform =_platform.replace(" ", "_");
            _platform =_platform.replace(";", "_");
            _platform =_platform.replace(".", "_");
            _platform =_platform.replace("/", "_");
            _platform =_platform.replace("$", "_");
        }
        return _platform;
    }

    /**
     * Gets device AdvertisingId
     * Returns null in case of an error
     *
     * @return AdvertisingId or null
     */
    public static String fetchAdvertisingId(){
        String did = null;

        try {
            // getAdvertisingIdInfo blocks and throws when called on the main thread, so this must
            // run on a background thread. Error is caught too because a missing Play Services
            // library surfaces as NoClassDefFoundError.
            did = AdvertisingIdClient.getAdvertisingIdInfo(DralatecApp.getAppContext()).getId();
        } catch (Error e) {
            did = fallbackAdvertisingId(DralatecApp.getAppContext(), e);
        } catch (Exception e) {
            did = fallbackAdvertisingId(DralatecApp.getAppContext(), e);
        }

        // Null when both lookups fail. getDeviceId then falls back to DralatecUtils.deviceId().
        return did;
    }

    /**
     * Second attempt without the Play Services client. The first failure is logged only when this
     * one fails too.
     */
    private static String fallbackAdvertisingId(Context ctx, Throwable caught) {
        String did;
        DralatecUtils.LogWarning(TAG, "Trying to fetch advertising id without GPS integrated...");
        try {
            did = AdvertisingIdFetcher.fetch(ctx).getId();
        } catch (Exception ex) {
            DralatecUtils.LogWarning(TAG, "Couldn't fetch Advertising Id. Falling back to ANDROID_ID.");
            Log.w(TAG, caught);
            did = null;
        }

        return did;
    }


    /**
     * A class that you must implement in order to issue post requests
     * after creating it or prepare your prefilled JSON request body
     * in it.
     */
    public static interface RequestCallback {
        /**
         * Used when you want to prepare the JSON that's going to be posted
         * in the request.
         *
         * @param model A JSONObject with the default parameters that will be sent in request
         */
        public void prepare(JSONObject model) throws JSONException;

        /**
         * Success callback
         * Gets the JSON object in the body of the success response
         *
         * @param data The JSON body of the response
         */
        public void onSuccess(JSONObject data);

        /**
         * Failure callback
         * Gets the error message and the failed HttpResponse
         *
         * @param msg The error message
         * @param response The HTTP response that returned as error
         */
        public void onFailure(String msg, HttpResponse response);
    }


    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public static void post(String path, RequestCallback requestCallback) {
        HighwayUtils.post(path, null, requestCallback);
    }


    /**
     * This method enables you to post a request to any Dralatec Highway service.
     *
     * @param path The REST path of the service you'd like to post the request to.
     * @param uid The uid to send with the request, or null to use the current user's uid
     * @param requestCallback A RequestCallback used for returning a success object or error message.
     */
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public static void post(String path, final String uid, RequestCallback requestCallback) {
        String url = HighwayConfig.getInstance().getFullServicesUrl(path);
        postRequest(url, uid, requestCallback);
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    private static void postRequest(String url, final String uid, RequestCallback requestCallback) {
        // On an empty URL or a null callback nothing is sent and no callback method is invoked.
        // Only a log line records it.
        if (TextUtils.isEmpty(url) || requestCallback == null) {
            DralatecUtils.LogError(TAG, "Unable to post custom request either URL or requester were not provided");
            return;
        }
        asyncTask(url, uid, requestCallback);
     }

    private static void asyncTask(String url, final String uid, RequestCallback requestCallback){
        // Everything in doRequest, including prepare, onSuccess and onFailure, runs on the
        // background thread, not the UI thread.
        AsyncTask asyncTask = new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... objects) {
                // The argument order must match executeTask(asyncTask, url, requestCallback)
                // below: url first, callback second. uid reaches the task through the closure
                // instead.
                doRequest((String) objects[0], (RequestCallback) objects[1]);
                return null;
            }

            private void doRequest(String url, RequestCallback requester) {
                if (!NetworkChecker.isNetworkAvailable()) {
                    requester.onFailure("Unable to perform custom request since network is unavailable", null);
                    return;
                }

                try {
                    // Default params are built first, so prepare can add to them or overwrite them
                    // before posting.
                    JSONObject jsonObject = HighwayUtils.createParams(uid);

                    requester.prepare(jsonObject);

                    HttpResponse response = HighwayHttpClient.post(jsonObject, url);
                    // Only 200 counts as success. Any other status, including other 2xx codes,
                    // goes to onFailure.
                    if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        String responseString = HighwayHttpClient.readBody(response);

                        DralatecUtils.LogDebug(TAG, "Got a success response from server with data: " + responseString);

                        // A body that is not a JSON object throws here and is reported through
                        // onFailure.
                        requester.onSuccess(new JSONObject(responseString));
                    } else {
                        // -1 marks that no response came back at all.
                        int statusCode = -1;
                        if (response != null) {
                            statusCode = response.getStatusLine().getStatusCode();
                        }
                        String msg = "Got a server error or status code different than 200 or no response: " + statusCode;
                        requester.onFailure(msg, response);
                    }
                } catch (Exception e) {
                    // An exception thrown from prepare or onSuccess is also caught here and
                    // reported through onFailure with a null response.
                    requester.onFailure("Unable to send custom request " + e.getLocalizedMessage(), null);
                }
            }
        };
        executeTask(asyncTask, url, requestCallback);
    }

    public static void addCommonParams(HighwayEvent he) {
        addCommonParams(he, false);
    }

    /**
     * Adds common parameters for every Highway action such as uid and gameKey
     *
     * @param he an HighwayEvent that should include common parameters
     * @param forcePrimaryUid whether to overwrite an existing uid with the current user's uid
     */
    public static void addCommonParams(HighwayEvent he, boolean forcePrimaryUid) {
        if (he == null) {
            return;
        }

        try {
            JSONObject postData = he.getPostData();
            if (postData != null) {
                // An existing non-empty uid is kept unless forcePrimaryUid is set. gameKey and
                // envKey below are always overwritten.
                if (TextUtils.isEmpty(postData.optString("uid")) || forcePrimaryUid) {
                    postData.put("uid", HighwayCore.getInstance().getUid());
                }
                postData.put("gameKey", HighwayConfig.getInstance().getGameKey());
                postData.put("envKey", HighwayConfig.getInstance().getEnvKey());
            }

            // The event is marked processed even when it has no post data, but not when a put
            // fails.
            he.setProcessed(true);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Can't change values on given event. error: " + e.getLocalizedMessage());
        }
    }

    /**
     * Each top-level value must itself be a JSON object. Other entries are logged and skipped.
     * Inner values keep their JSON types, so nested objects, arrays and JSONObject.NULL pass
     * through unconverted.
     */
    public static HashMap<String, HashMap<String, Object>> toNestedMap(JSONObject values) {
        HashMap<String, HashMap<String, Object>> mapValues = new HashMap<String, HashMap<String, Object>>();

        Iterator<String> iter = values.keys();
        while(iter.hasNext()){
            String key = iter.next();
            try {
                JSONObject jsonVal = values.getJSONObject(key);
                HashMap<String, Object> val = new HashMap<String, Object>();

                Iterator<String> valIter = jsonVal.keys();
                while(valIter.hasNext()){
                    String jsonKey = valIter.next();
                    val.put(jsonKey, jsonVal.get(jsonKey));
                }

                mapValues.put(key, val);
            } catch (JSONException e) {
                DralatecUtils.LogError(TAG, "Couldn't add value of " + key + " to values JSONObject.");
            }
        }

        return mapValues;
    }

    /**
     * Inverse of toNestedMap. A null inner map throws. A value the JSON library rejects, such as a
     * NaN double, is logged and left out.
     */
    public static JSONObject toNestedJson(HashMap<String, HashMap<String, Object>> values) {
        JSONObject jsonBalances = new JSONObject();

        for (String id : values.keySet()) {
            HashMap<String, Object> balancesMap = values.get(id);

            JSONObject jsonVal = new JSONObject();
            for (String jsonKey : balancesMap.keySet()) {
                try {
                    jsonVal.put(jsonKey, balancesMap.get(jsonKey));
                } catch (JSONException e) {
                    DralatecUtils.LogError(TAG, "Couldn't add value of " + jsonKey + " to values JSONObject.");
                }
            }

            try {
                jsonBalances.put(id, jsonVal);
            } catch (JSONException e) {
                DralatecUtils.LogError(TAG, "Couldn't add value of " + id + " to balances JSONObject.");
            }
        }

        return jsonBalances;
    }

    /**
     * Returns the Base64 HMAC-SHA1 of message, keyed from keyPrefix, the HKey from HighwayConfig
     * and fixed characters. Returns null if the MAC step fails.
     */
    public static String computeSignature(String message) {
        int[] indexes = new int[]{40, 3, 5, 1, 9, 10, 12, 22, 18, 37, 1, 13, 34, 15, 11, 27, 17, 6, 33, 57, 4, 42};
        char[] reind = new char[]{'@','p','.','k','3','L','&',']','c','0','O','L','3','~','v','t','s','D','R','t','0'};

        String  isoCode = "NO_ISO";
        for (char c : reind) {
            if (c % 2 == 0) {
                String rfc = "RFC1505";
                break;
            }
        }

        message.substring(1, 2);
        String b64 = new String(reind);

        for (char c : reind) {
            if (c % 3 == 0) {
                isoCode = "ISO9001";
                break;
            }
        }

        // The key slicing below runs outside the try. A null or too-short HKey, or a null message,
        // throws from this method instead of returning null.
        String _gameKey = HighwayConfig.getInstance().getHKey();

        String loyal = keyPrefix + _gameKey;
        String fatal = new String(new char[]{'!','a','O','#','1','H','a','v','8','*','c','4','B','3','a','5','n','0','r'}) + b64;
        // assembles the HMAC key from slices of the two strings
        String coded = fatal.substring(indexes[indexes[3]],indexes[indexes[3]]+indexes[2]) +
                fatal.substring(indexes[indexes[14]],indexes[indexes[14]]+indexes[indexes[16]]) +
                fatal.substring(indexes[5]+indexes[indexes[17]],indexes[5]+indexes[indexes[17]]+4) +
                fatal.substring(indexes[indexes[13]],indexes[indexes[13]]+indexes[2]) +
                fatal.substring(indexes[indexes[4]],indexes[indexes[4]]+indexes[10]) + '-' +
                loyal.substring(indexes[7]-(indexes[5]+indexes[indexes[17]]),indexes[7]-(indexes[5]+indexes[indexes[17]])+indexes[2]-indexes[1]) +
                loyal.substring(indexes[indexes[7]-2],indexes[indexes[7]-2]+indexes[6]-indexes[5]) +
                loyal.substring(indexes[indexes[7]-2]*2,indexes[indexes[7]-2]*2+indexes[16]-indexes[13]) +
                loyal.substring(indexes[12]-(indexes[7]-2),indexes[12]-(indexes[7]-2)+1) +
                loyal.substring(indexes[12]-(indexes[7]-indexes[6]/2)-2,indexes[12]-(indexes[7]-indexes[6]/2)-2+indexes[2]);

        try {
            Mac mac = Mac.getInstance(new String(new char[]{'H','m','a','c','S','H','A','1'}));
            mac.init(new SecretKeySpec(coded.getBytes("UTF-8"), mac.getAlgorithm()));
            // The key is encoded as UTF-8 but the message uses the platform default charset, which
            // is UTF-8 on Android.
            byte[] signatureBytes = mac.doFinal(message.getBytes());
            return Base64.encode(signatureBytes);

        } catch (Exception e) {
            DralatecUtils.LogError(TAG, "Error: " + e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Not synchronized, so concurrent first calls may each do the lookup.
     */
    private static String getCountryCode2() {

        // The device locale comes first. The last known location is geocoded only when the locale
        // carries no country.
        if (_country2 == null) {
            _country2 = DralatecApp.getAppContext().getResources().getConfiguration().locale.getCountry();
            if (TextUtils.isEmpty(_country2)) {
                // fall back to get country from location.
                Location location = getLastKnownLocation();
                _country2 = countryFromLocation(location);
                if (TextUtils.isEmpty(_country2)) {
                    // A failed lookup is not cached, so the next call retries, including the
                    // location and geocoder steps. Callers get "" rather than null.
                    _country2 = null;
                    DralatecUtils.LogWarning(TAG, "Cannot get country code.");
                    return "";
                }
            }
        }
        return _country2;
    }

    private static String countryFromLocation(Location location) {
        String country = null;

        if (location == null)
            return country;

        Geocoder geocoder = new Geocoder(DralatecApp.getAppContext());
        try {
            // Geocoder may query a network service and blocks the calling thread. One result is
            // enough for the country code.
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && addresses.size() > 0) {
                Address add = addresses.get(0);
                country = add.getCountryCode();
            }
        } catch (IOException e) {
            DralatecUtils.LogError(TAG, "Exception occurs when getting country from location: " + e.getMessage());
            country = null;
        }

        return country;
    }

    private static Location getLastKnownLocation() {
        try {
            // Missing location permission raises SecurityException, which lands in the catch below
            // and yields null.
            LocationManager lm = (LocationManager) DralatecApp.getAppContext().getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = lm.getAllProviders();

            Location location = null;
            for (String provider : providers) {
                Location l = lm.getLastKnownLocation(provider);
                if (l == null) {
                    continue;
                }
                // Keeps the newest fix across all providers, judged by its timestamp.
                if (location == null || l.getTime() > location.getTime()) {
                    location = l;
                }
            }
            return location;
        } catch (Exception e) {
            return null;
        }
    }

    // rethrows any throwable, including checked ones, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic casts are erased, so this cast checks nothing and the throwable is thrown as is.
        // The declared return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
