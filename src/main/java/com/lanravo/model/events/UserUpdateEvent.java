package com.lanravo.model.events;

/**
 * Bus event telling the home screen that the user changed.
 */
public class UserUpdateEvent {
}
