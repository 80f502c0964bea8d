package com.dralatec.levelup.events;

/**
 * Stand-in for the LevelUp library's event: a level ended.
 */
public class LevelEndedEvent {
    public final String LevelId;

    public LevelEndedEvent(String levelId) {
        LevelId = levelId;
    }
}
