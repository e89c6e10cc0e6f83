package com.lanravo.model;

/**
 * Reply to a live score heartbeat. The SDK ignores it, so it carries no fields.
 */
public class Heartbeat {
}
