package com.dralatec.highway;

import android.text.TextUtils;

/**
 * Holds the highway configuration: urls, keys and the storage name.
 */
public class HighwayConfig {

    // The highway backend endpoint
    private String highwayUrl = "https://highway2.example";

    /**
     * Used by getFullServicesUrl, with a '/' joined to the endpoint.
     */
    private String servicesUrl = "https://services.example";


    // The game key this game was configured with.
    private String gameKey = "";

    // The env key this game was configured with.
    private String envKey = "";

    // The db name to be used when creating / fetching the key-value database.
    private String dbName = "grow.kv.db";

    // The highway key.
    private String hKey = "HIGHWAY_KEY_PLACEHOLDER";

    /**
     * Created lazily by getInstance.
     */
    private static HighwayConfig instance = null;


    /**
     * @param name name of event
     * @return String that includes prefix of event
     */
    public static String keyEvent(String name) {
        // For example, keyEvent("buy") returns "event.buy".
        return "event." + name;
    }


    /**
     * Takes the class lock on every call, so only one instance is ever created.
     */
    public static HighwayConfig getInstance() {
        synchronized (HighwayConfig.class) {
            if (instance == null) {
                instance = new HighwayConfig();
            }
        }

        return instance;
    }

    private HighwayConfig() {
    }

    public void initialize(String gameKey, String envKey) {
        this.gameKey = gameKey;
        this.envKey = envKey;
    }

    /**
     * Both keys must be non-empty; TextUtils.isEmpty also treats null as empty.
     */
    public boolean isInitialized() {
        return !TextUtils.isEmpty(gameKey) && !TextUtils.isEmpty(envKey);
    }


    public String getFullHighwayUrl(String withEndPoint) {
        String ep = withEndPoint != null ? withEndPoint : "";
        String url = highwayUrl != null ? highwayUrl : "";
        return url + "/" + ep;
    }

    public String getFullServicesUrl(String withEndPoint) {
        String ep = withEndPoint != null ? withEndPoint : "";
        String url = servicesUrl != null ? servicesUrl : "";
        return url + "/" + ep;
    }

    public String getHighwayUrl() {
        return highwayUrl;
    }

    public String getServicesUrl() {
        return servicesUrl;
    }


    public void setHighwayUrl(String url) {
        this.highwayUrl = url;
    }

    public void setServicesUrl(String url) {
        this.servicesUrl = url;
    }

    public void setUrls(String highwayUrl, String servicesUrl) {
        this.highwayUrl = highwayUrl;
        this.servicesUrl = servicesUrl;
    }

    public String getGameKey() {
        return gameKey;
    }

    public void setGameKey(String gameKey) {
        this.gameKey = gameKey;
    }

    public String getEnvKey() {
        return envKey;
    }

    public void setEnvKey(String envKey) {
        this.envKey = envKey;
    }

    public String getDbName() {
        return dbName;
    }

    public String getHKey() {
        return hKey;
    }



}
