/*
 * Forwards provider and action type; neither is defaulted here.
 */
package com.dralatec.highway.events.intg;

public class HSocialActionFinishedEvent extends HBaseSocialActionEvent {
	public HSocialActionFinishedEvent(int provider, int actionType) {
        super(provider, actionType);
    }
}
