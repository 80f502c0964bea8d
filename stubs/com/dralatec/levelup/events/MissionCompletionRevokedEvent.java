package com.dralatec.levelup.events;

/**
 * Stand-in for the LevelUp library's event: a mission's completion was revoked.
 */
public class MissionCompletionRevokedEvent {
    public final String MissionId;

    public MissionCompletionRevokedEvent(String missionId) {
        MissionId = missionId;
    }
}
