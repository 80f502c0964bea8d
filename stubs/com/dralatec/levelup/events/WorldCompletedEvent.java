package com.dralatec.levelup.events;

/**
 * Stand-in for the LevelUp library's event: a world's completion changed.
 */
public class WorldCompletedEvent {
    public final String WorldId;

    public WorldCompletedEvent(String worldId) {
        WorldId = worldId;
    }
}
