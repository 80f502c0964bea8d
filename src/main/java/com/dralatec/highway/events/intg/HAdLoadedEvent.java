/*
 * Forwards both constructor arguments to the advertising base and stores nothing else.
 */
package com.dralatec.highway.events.intg;

public class HAdLoadedEvent extends HBaseAdvertisingEvent {
    public HAdLoadedEvent(int adType, String location) {
        super(adType, location);
    }
}
