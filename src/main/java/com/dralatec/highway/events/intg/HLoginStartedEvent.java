/*
 * Keeps one int provider code from the constructor, readable through getProvider.
 */
package com.dralatec.highway.events.intg;

public class HLoginStartedEvent extends HighwayIntegrationEvent {
    private int mProvider;

    public HLoginStartedEvent(int provider){
        mProvider = provider;
    }

    public int getProvider(){
        return mProvider;
    }
}
