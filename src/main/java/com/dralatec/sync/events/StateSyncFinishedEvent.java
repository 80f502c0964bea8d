/*
 * Both public final lists are kept as passed, without copies; a component may appear in either
 * list.
 */
package com.dralatec.sync.events;

import java.util.List;

/**
 * Carries the names of the components whose state was updated and of those that failed.
 */
public class StateSyncFinishedEvent {
    public final List<String> ChangedComponents;
    public final List<String> FailedComponents;

    public StateSyncFinishedEvent(List<String> changedComponents, List<String> failedComponents) {
        ChangedComponents = changedComponents;
        FailedComponents = failedComponents;
    }
}
