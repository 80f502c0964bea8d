package com.dralatec.levelup.events;

/**
 * Stand-in for the LevelUp library's event: a score's record changed.
 */
public class ScoreRecordChangedEvent {
    public final String ScoreId;

    public ScoreRecordChangedEvent(String scoreId) {
        ScoreId = scoreId;
    }
}
