/*
 * Calls the two-argument base constructor with the caller's provider and action type.
 */
package com.dralatec.highway.events.intg;

public class HSocialActionStartedEvent extends HBaseSocialActionEvent {
	public HSocialActionStartedEvent(int provider, int actionType) {
        super(provider, actionType);
    }
}
