/*
 * The public final list is kept as passed, without a copy.
 */
package com.dralatec.sync.events;

import java.util.List;

/**
 * Carries the names of the components whose model was updated.
 */
public class ModelSyncFinishedEvent {
    public final List<String> ChangedComponents;

    public ModelSyncFinishedEvent(List<String> changedComponents) {
        ChangedComponents = changedComponents;
    }
}
