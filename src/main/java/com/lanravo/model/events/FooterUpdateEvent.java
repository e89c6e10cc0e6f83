package com.lanravo.model.events;

/**
 * Bus event telling the home screen to refresh its footer.
 */
public class FooterUpdateEvent {
}
