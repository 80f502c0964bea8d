package com.dralatec.highway;

import com.dralatec.data.KeyValueStorage;

/**
 * Facade: every method forwards to the HighwayCore singleton, not to this instance.
 */
public class GrowHighway {

    /**
     * Version of the service.
     */
    public static final int ServiceVersion = 5;


    /**
     * HighwayCore must be a GrowHighway for this return to compile, so callers get the core object
     * itself.
     */
    public static GrowHighway getInstance() {
        return HighwayCore.getInstance();
    }

    /**
     * Initializes the highway with the given game and env keys.
     */
    public void initialize(String gameKey, String envKey) {
        HighwayCore.getInstance().initialize(gameKey, envKey);
    }

    /**
     * Returns the DB key for the given integration
     *
     * @param key Key of integration
     * @return The DB key for the integration
     */
    public String getDBKeyForIntegration(String key) {
        return HighwayCore.getInstance().getDBKeyForIntegration(key);
    }

    /**
     * @return KeyValueStorage object
     */
    public KeyValueStorage getStorage() {
        return HighwayCore.getInstance().getStorage();
    }
}
