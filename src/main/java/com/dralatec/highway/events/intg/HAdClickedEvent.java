/*
 * Adds nothing to its advertising base; ad type and location pass straight through.
 */
package com.dralatec.highway.events.intg;

public class HAdClickedEvent extends HBaseAdvertisingEvent {
    public HAdClickedEvent(int adType, String location) {
        super(adType, location);
    }
}
