package com.dralatec.levelup.events;

/**
 * Stand-in for the LevelUp library's event: a reward was assigned to a world.
 */
public class WorldAssignedRewardEvent {
    public final String WorldId;

    public WorldAssignedRewardEvent(String worldId) {
        WorldId = worldId;
    }
}
