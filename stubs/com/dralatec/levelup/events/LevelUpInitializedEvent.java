package com.dralatec.levelup.events;

/**
 * Stand-in for the LevelUp library's event: the LevelUp library is initialized.
 */
public class LevelUpInitializedEvent {
}
