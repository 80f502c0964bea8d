/*
 * Four six-hour spans of a day; UserInsights stores them by ordinal, so order matters.
 */
package com.dralatec.insights;

public enum DayQuarter {
    _12am_6am,
    _6am_12pm,
    _12pm_6pm,
    _6pm_12am
}
