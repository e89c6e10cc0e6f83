package com.lanravo.model;

/**
 * Reply to subscribing to or unsubscribing from a tournament's notifications. No code reads its
 * fields yet, so it carries none.
 */
public class EventSubscription {
}
