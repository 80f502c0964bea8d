/*
 * Uses the one-argument base constructor, so its action type is -1.
 */
package com.dralatec.highway.events.intg;

public class HGetContactsFinishedEvent extends HBaseSocialActionEvent {
    public HGetContactsFinishedEvent(int provider) {
        super(provider);
    }
}
