/*
 * Game genres; UserInsights reads and writes them by ordinal, so reordering or inserting constants
 * remaps saved pay ranks.
 */
package com.dralatec.insights;

public enum Genre {
    Action,
    Adventure,
    Arcade,
    Board,
    Card,
    Casino,
    Casual,
    Educational,
    Family,
    Music,
    Puzzle,
    Racing,
    Role_Playing,
    Simulation,
    Sports,
    Strategy,
    Trivia,
    Word
}
