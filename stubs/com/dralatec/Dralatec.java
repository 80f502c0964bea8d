package com.dralatec;

/**
 * Stand-in for the core library's main class. Only its name is used: the Highway reward component
 * reports the core version ("cv") by this class name, and a missing VERSION field reports "1".
 */
public class Dralatec {
}
