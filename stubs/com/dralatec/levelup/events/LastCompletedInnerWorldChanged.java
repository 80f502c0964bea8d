package com.dralatec.levelup.events;

/**
 * Stand-in for the LevelUp library's event: the last completed inner world of a world changed.
 */
public class LastCompletedInnerWorldChanged {
    public final String WorldId;
    public final String InnerWorldId;

    public LastCompletedInnerWorldChanged(String worldId, String innerWorldId) {
        WorldId = worldId;
        InnerWorldId = innerWorldId;
    }
}
