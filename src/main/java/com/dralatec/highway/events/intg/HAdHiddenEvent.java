/*
 * Adds no fields; ad type and location live in the advertising base.
 */
package com.dralatec.highway.events.intg;

public class HAdHiddenEvent extends HBaseAdvertisingEvent{
    public HAdHiddenEvent(int adType, String location) {
        super(adType, location);
    }
}
