package com.dralatec.levelup.events;

/**
 * Stand-in for the LevelUp library's event: a mission was completed.
 */
public class MissionCompletedEvent {
    public final String MissionId;

    public MissionCompletedEvent(String missionId) {
        MissionId = missionId;
    }
}
