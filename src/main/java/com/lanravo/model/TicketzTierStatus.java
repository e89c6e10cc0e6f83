package com.lanravo.model;

/**
 * Reply of GET /v1/ticketz. No code reads its fields yet, so it carries none.
 */
public class TicketzTierStatus {
}
