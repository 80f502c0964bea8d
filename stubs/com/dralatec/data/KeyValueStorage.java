package com.dralatec.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.dralatec.DralatecApp;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the core library's key-value store: a named store on SharedPreferences (the
 * preferences file has the storage's name). The real store encrypts the keys of get/put/remove;
 * here every key is kept plain. A query ending in '*' matches any key that starts with the part
 * before it, any other query matches one key exactly.
 */
public class KeyValueStorage {

    private static final String DEFAULT_STORAGE_NAME = "dralatec.kvs";
    private static KeyValueStorage sDefaultStorage;

    private final String mName;

    public KeyValueStorage(String name) {
        mName = name;
    }

    public static synchronized KeyValueStorage getDefaultStorage() {
        if (sDefaultStorage == null) {
            sDefaultStorage = new KeyValueStorage(DEFAULT_STORAGE_NAME);
        }
        return sDefaultStorage;
    }

    public static String getValue(String key) {
        return getDefaultStorage().get(key);
    }

    public static void setValue(String key, String val) {
        getDefaultStorage().put(key, val);
    }

    public static void deleteKeyValue(String key) {
        getDefaultStorage().remove(key);
    }

    public static void deleteNonEncryptedKeyValue(String key) {
        getDefaultStorage().removeForNonEncryptedKey(key);
    }

    public static HashMap<String, String> getNonEncryptedQueryValues(String query) {
        return getDefaultStorage().getForNonEncryptedQuery(query, 0);
    }

    /**
     * Returns the value of key, or null when there is none.
     */
    public String get(String key) {
        return prefs().getString(key, null);
    }

    public void put(String key, String val) {
        prefs().edit().putString(key, val).commit();
    }

    public void remove(String key) {
        prefs().edit().remove(key).commit();
    }

    public void putForNonEncryptedKey(String key, String val) {
        put(key, val);
    }

    public void removeForNonEncryptedKey(String key) {
        remove(key);
    }

    /**
     * Returns the value of one key matching query, or null when none matches.
     */
    public String oneForNonEncryptedQuery(String query) {
        HashMap<String, String> found = getForNonEncryptedQuery(query, 1);
        return found.isEmpty() ? null : found.values().iterator().next();
    }

    /**
     * Returns up to limit matching keys with their values; a limit of 0 means no limit.
     */
    public HashMap<String, String> getForNonEncryptedQuery(String query, int limit) {
        HashMap<String, String> found = new HashMap<String, String>();
        for (Map.Entry<String, ?> entry : prefs().getAll().entrySet()) {
            if (limit > 0 && found.size() >= limit) {
                break;
            }
            if (matches(entry.getKey(), query)) {
                found.put(entry.getKey(), (String) entry.getValue());
            }
        }
        return found;
    }

    public int countForNonEncryptedQuery(String query) {
        return getForNonEncryptedQuery(query, 0).size();
    }

    private static boolean matches(String key, String query) {
        if (query.endsWith("*")) {
            return key.startsWith(query.substring(0, query.length() - 1));
        }
        return key.equals(query);
    }

    private SharedPreferences prefs() {
        return DralatecApp.getAppContext().getSharedPreferences(mName, Context.MODE_PRIVATE);
    }
}
