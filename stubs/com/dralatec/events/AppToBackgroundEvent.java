package com.dralatec.events;

/**
 * Stand-in for the core library's event: the app went to the background.
 */
public class AppToBackgroundEvent {
}
