/*
 * Holds just the int provider code, set once in the constructor.
 */
package com.dralatec.highway.events.intg;

public class HLoginCancelledEvent extends HighwayIntegrationEvent {

    private int mProvider;

    public int getProvider() {
        return mProvider;
    }

    public HLoginCancelledEvent(int provider) {
        mProvider = provider;
    }
}
