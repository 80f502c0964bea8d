package com.dralatec.profile.events;

/**
 * Stand-in for the profile library's event: the user was sent to rate the app.
 */
public class UserRatingEvent {
}
