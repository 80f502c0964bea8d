package com.dralatec.profile.events;

/**
 * Stand-in for the profile library's event: the profile library is initialized.
 */
public class ProfileInitializedEvent {
}
