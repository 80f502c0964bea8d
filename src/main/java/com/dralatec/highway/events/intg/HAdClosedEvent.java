/*
 * Carries only the ad type and location stored by the advertising base.
 */
package com.dralatec.highway.events.intg;

public class HAdClosedEvent extends HBaseAdvertisingEvent {

    public HAdClosedEvent(int adType, String location) {
        super(adType, location);
    }
}
