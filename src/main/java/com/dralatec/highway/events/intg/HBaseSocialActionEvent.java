/*
 * Abstract base for social events that stores a provider code and a social action type, both fixed
 * at construction. Subclasses with a specific action call the two-argument constructor; those
 * without one call the one-argument form.
 */
package com.dralatec.highway.events.intg;

public abstract class HBaseSocialActionEvent extends HighwayIntegrationEvent {
    private int mProvider;
    private int mActionType;

    public int getProvider() {
        return mProvider;
    }

    public int getSocialActionType() {
        return mActionType;
    }

    protected HBaseSocialActionEvent(int provider, int actionType) {
        mProvider = provider;
        mActionType = actionType;
    }

    // -1 marks an event without a specific social action type
    protected HBaseSocialActionEvent(int provider) {
        this(provider, -1);
    }
}
