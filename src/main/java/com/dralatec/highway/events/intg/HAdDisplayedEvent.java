/*
 * Forwards ad type and location to the base and adds no state.
 */
package com.dralatec.highway.events.intg;

public class HAdDisplayedEvent extends HBaseAdvertisingEvent {
    public HAdDisplayedEvent(int adType, String location) {
        super(adType, location);
    }
}
