/*
 * Uses the two-argument base constructor, so the action type comes from the caller.
 */
package com.dralatec.highway.events.intg;

public class HSocialActionCancelledEvent extends HBaseSocialActionEvent {
	public HSocialActionCancelledEvent(int provider, int actionType) {
        super(provider, actionType);
    }
}
