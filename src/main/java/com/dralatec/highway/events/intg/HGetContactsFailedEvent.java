/*
 * Passes only the provider, so getSocialActionType returns -1 for this event.
 */
package com.dralatec.highway.events.intg;

public class HGetContactsFailedEvent extends HBaseSocialActionEvent {
    public HGetContactsFailedEvent(int provider) {
        super(provider);
    }
}
