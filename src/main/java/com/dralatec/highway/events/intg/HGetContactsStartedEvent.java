/*
 * Only the provider is stored; the action type defaults to -1.
 */
package com.dralatec.highway.events.intg;

public class HGetContactsStartedEvent extends HBaseSocialActionEvent {
    public HGetContactsStartedEvent(int provider) {
        super(provider);
    }
}
