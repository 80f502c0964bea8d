/*
 * Passes both provider and action type through to the social base.
 */
package com.dralatec.highway.events.intg;

public class HSocialActionFailedEvent extends HBaseSocialActionEvent {
	public HSocialActionFailedEvent(int provider, int actionType) {
        super(provider, actionType);
    }
}
