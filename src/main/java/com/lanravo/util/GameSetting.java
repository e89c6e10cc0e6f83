package com.lanravo.util;

/**
 * The server settings the SDK reads through {@link LanravoPreferences#getSetting(GameSetting)}.
 * Each key is the name of a cell in GET /v1/settings, which updateSettings stores as a key/value
 * map. The default is used only while the server has not sent the setting.
 */
public enum GameSetting {

    /** "OFF" sends no heartbeats, "CASH" sends them only in cash tournaments, anything else always. */
    HEARTBEAT_STATUS("heartbeat_status", "CASH"),
    /** Seconds between two heartbeat scores; must be an integer. */
    HEARTBEAT_SECONDS("heartbeat_seconds", "30"),
    /** Base URL of the over-the-air package; none until the server names one. */
    OTA_BASE_PACKAGE_URL("ota_base_package_url", null),
    /** URL of the custom theme; when empty the OTA base package URL is used instead. */
    CUSTOM_THEME_URL("custom_theme_url", null),
    /** AWS region name of the Cognito identity pool, as Regions.fromName reads it. */
    COGNITO_REGION("cognito_region", "us-east-1"),
    /** Cognito identity pool id; none until the server names one. */
    COGNITO_POOL_ID("cognito_pool_id", null),
    /** Most play-again rematches in a row for cash; must be an integer. */
    VERSUS_MAX_PLAY_AGAIN_CASH("versus_max_play_again_cash", "0"),
    /** Most play-again rematches in a row for Z; must be an integer. */
    VERSUS_MAX_PLAY_AGAIN_Z("versus_max_play_again_z", "0");

    /**
     * Must match the server's cell name exactly; updateSettings stores values under these names.
     */
    private final String key;
    /**
     * Null where the setting has no value until the server sends one.
     */
    private final String defaultValue;

    GameSetting(String key, String defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    /**
     * Values are strings; integer settings are parsed by their readers.
     */
    public String getKey() {
        return key;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
