/*
 * Abstract base that stores the ad type and location for the ad event subclasses; its constructor
 * is protected, so only those subclasses create instances.
 */
package com.dralatec.highway.events.intg;

public abstract class HBaseAdvertisingEvent extends HighwayIntegrationEvent {
    // the ad type
    private int mAdType;
    private String mLocation;

    public int getAdType() {
        return mAdType;
    }

    public String getLocation() {
        return mLocation;
    }

    protected HBaseAdvertisingEvent(int adType, String location) {
        mAdType = adType;
        mLocation = location;
    }
}
