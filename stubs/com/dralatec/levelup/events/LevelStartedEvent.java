package com.dralatec.levelup.events;

/**
 * Stand-in for the LevelUp library's event: a level started.
 */
public class LevelStartedEvent {
    public final String LevelId;

    public LevelStartedEvent(String levelId) {
        LevelId = levelId;
    }
}
