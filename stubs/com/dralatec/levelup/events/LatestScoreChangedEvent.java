package com.dralatec.levelup.events;

/**
 * Stand-in for the LevelUp library's event: a score's latest value changed.
 */
public class LatestScoreChangedEvent {
    public final String ScoreId;

    public LatestScoreChangedEvent(String scoreId) {
        ScoreId = scoreId;
    }
}
