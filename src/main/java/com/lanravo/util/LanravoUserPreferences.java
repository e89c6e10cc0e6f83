package com.lanravo.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanravo.Lanravo;
import com.lanravo.model.User;

/**
 * Keeps the signed-in user's state: the user record, the onboarding and tutorial flags, and the
 * badge counts. It lives in the same SharedPreferences file as {@link LanravoPreferences}
 * (SETTINGS_FILE_NAME), where the React Native side also reads and writes the SKZ keys, so
 * LanravoPreferences.clearPrefs wipes it on logout or on a change of server or game, except for the
 * two flags that clearPrefs keeps. The OAuth grant and the current user id stay in
 * LanravoPreferences.
 */
public class LanravoUserPreferences {

    private static final String TAG = "LanravoUserPreferences";

    /**
     * Holds the user as JSON written by Lanravo.GSON.
     */
    static final String USER = "current_user";
    static final String FIRST_LAUNCH = "first_launch";
    /**
     * Set natively when a user signs in. The new-player onboarding ends in the React Native home
     * (its first match), with no native writer of this flag, so that side sets it there.
     */
    static final String HAS_SEEN_FTUE = "hasSeenFTUESKZ";
    /** Kept by LanravoPreferences.clearPrefs. */
    static final String HAS_SEEN_FTUE_INTRO = "seen_FTUE_VIDEO_OR_SLIDE";
    static final String GENERATED_PASSWORD = "generated_password";

    /** Kept by LanravoPreferences.clearPrefs. */
    static final String SEEN_STORE_TUTORIAL = "hasSeenStoreTutorialSKZ";
    /** The same key LanravoPreferences.setSeenTicketz writes. */
    static final String SEEN_TICKETZ = "hasShownTicketzTutorialSKZ";
    static final String SEEN_CASH_TUTORIAL = "hasSeenCashTutorialSKZ";
    static final String SEEN_TROPHIES = "hasSeenTrophiesTutorialSKZ";
    static final String SEEN_LEADERBOARDS = "hasSeenLeaderboardsSKZ";
    /**
     * The full key is the prefix plus the id: "hasSeenLeaderboardCompleteSKZ_" + "42". A null id
     * gives a key ending in "null".
     */
    static final String SEEN_LEADERBOARD_COMPLETE_PREFIX = "hasSeenLeaderboardCompleteSKZ_";
    static final String SEEN_LIVE_EVENT_PREFIX = "hasSeenLiveEventRulesSKZ_";
    /**
     * The main tutorials are the tab tutorial and the match stream tutorial; HomeActivity starts
     * them only when neither of these flags is set.
     */
    static final String FTUE_TAB_TUTORIAL_VIEWED = "SKZFTUETabTutorialViewed";
    static final String FTUE_MATCH_STREAM_TUTORIAL_VIEWED = "SKZFTUEMatchStreamTutorialViewed";

    /** Badge counts, written as numbers by the React Native side; HomeActivity listens for them. */
    static final String UNCLAIMED_TROPHIES_COUNT = "trophiesAwardedAmountSKZ";
    static final String UNREAD_SUPPORT_MESSAGES_COUNT = "unreadSupportMessagesCountSKZ";
    static final String UNREAD_CHAT_MESSAGES_COUNT = "unreadChatMessagesCountSKZ";
    /** Set by the React Native side while it looks for a synchronous match. */
    static final String CURRENTLY_SYNC_MATCHMAKING = "isCurrentlySyncMatchmakingSKZ";

    /**
     * One shared instance, created by the first caller of instance(); the public constructor still
     * makes independent objects over the same file.
     */
    private static LanravoUserPreferences sInstance;

    private final Context context;
    private final SharedPreferences prefs;

    public LanravoUserPreferences(Context context) {
        // Only the application context is kept, as in LanravoPreferences.
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(LanravoPreferences.SETTINGS_FILE_NAME,
                Context.MODE_PRIVATE);
    }

    /**
     * The first caller creates the instance; later calls ignore their context.
     */
    public static synchronized LanravoUserPreferences instance(Context context) {
        if (sInstance == null) {
            sInstance = new LanravoUserPreferences(context);
        }
        return sInstance;
    }

    /**
     * Makes sure the global preferences that hold the grant and the current user id exist.
     */
    public void initLanravoPref() {
        // Creates the global preferences with the application context this object holds.
        LanravoPreferences.instance(context);
    }

    public User getUser() {
        String userJson = prefs.getString(USER, null);
        if (userJson == null) {
            return null;
        }
        // Parsed again on every call, so each caller gets its own User object.
        return Lanravo.GSON.fromJson(userJson, User.class);
    }

    /**
     * Stores the user and makes it the current user.
     */
    public void updateUser(User user) {
        // The user is stored before the current id is set; user must not be null. apply updates
        // memory at once and writes to disk later.
        prefs.edit().putString(USER, Lanravo.GSON.toJson(user)).apply();
        LanravoPreferences.instance(context).setCurrentUserId(user.getId());
        ContraUtils.log(TAG, "d", "User updated");
    }

    /**
     * Signed in means a user is stored and a grant exists to call the server as that user.
     */
    public boolean isLoggedIn() {
        // Both halves are needed: a stored user without a grant is not signed in.
        return getUser() != null && LanravoPreferences.instance(context).getGrant() != null;
    }

    public String getAcceptLanguage() {
        return LanravoPreferences.instance(context).getAcceptLanguage();
    }

    /**
     * True until a user signs in on this install.
     */
    public boolean isFirstLaunch() {
        // An absent flag means a first launch.
        return prefs.getBoolean(FIRST_LAUNCH, true);
    }

    public void setFirstLaunch(boolean firstLaunch) {
        prefs.edit().putBoolean(FIRST_LAUNCH, firstLaunch).apply();
    }

    public boolean hasSeenFTUE() {
        return prefs.getBoolean(HAS_SEEN_FTUE, false);
    }

    public void setHasSeenFTUE(boolean seen) {
        prefs.edit().putBoolean(HAS_SEEN_FTUE, seen).apply();
    }

    /**
     * The intro of the onboarding: the video or the slides.
     */
    public boolean hasSeenFTUEIntro() {
        return prefs.getBoolean(HAS_SEEN_FTUE_INTRO, false);
    }

    public void setHasSeenFTUEIntro(boolean seen) {
        prefs.edit().putBoolean(HAS_SEEN_FTUE_INTRO, seen).apply();
    }

    /**
     * The password made for an account created without one, until the user sets their own.
     */
    public void setGeneratedPassword(String password) {
        prefs.edit().putString(GENERATED_PASSWORD, password).apply();
    }

    public void removeGeneratedPassword() {
        prefs.edit().remove(GENERATED_PASSWORD).apply();
    }

    public void setSeenMainTutorial(boolean seen) {
        // Both tutorial flags are written in one edit, so they never differ.
        prefs.edit()
                .putBoolean(FTUE_TAB_TUTORIAL_VIEWED, seen)
                .putBoolean(FTUE_MATCH_STREAM_TUTORIAL_VIEWED, seen)
                .apply();
    }

    public void setSeenStoreTutorial(boolean seen) {
        prefs.edit().putBoolean(SEEN_STORE_TUTORIAL, seen).apply();
    }

    public void setSeenCashTutorial(boolean seen) {
        prefs.edit().putBoolean(SEEN_CASH_TUTORIAL, seen).apply();
    }

    public void setSeenTicketz(boolean seen) {
        prefs.edit().putBoolean(SEEN_TICKETZ, seen).apply();
    }

    public boolean hasSeenTrophies() {
        return prefs.getBoolean(SEEN_TROPHIES, false);
    }

    public void setSeenTrophies(boolean seen) {
        prefs.edit().putBoolean(SEEN_TROPHIES, seen).apply();
    }

    public boolean hasSeenLeaderboard() {
        return prefs.getBoolean(SEEN_LEADERBOARDS, false);
    }

    public void setSeenLeaderboards(boolean seen) {
        prefs.edit().putBoolean(SEEN_LEADERBOARDS, seen).apply();
    }

    /**
     * One flag per finished leaderboard id.
     */
    public boolean hasSeenLeaderboardComplete(String leaderboardId) {
        // An id with no flag stored reads as not seen.
        return prefs.getBoolean(SEEN_LEADERBOARD_COMPLETE_PREFIX + leaderboardId, false);
    }

    public void setSeenLeaderboardComplete(String leaderboardId) {
        prefs.edit().putBoolean(SEEN_LEADERBOARD_COMPLETE_PREFIX + leaderboardId, true).apply();
    }

    /**
     * Records that the rules of the live event tournament with this id need not show again.
     */
    public void setSeenLiveEvents(String tournamentId) {
        prefs.edit().putBoolean(SEEN_LIVE_EVENT_PREFIX + tournamentId, true).apply();
    }

    public int getUnclaimedTrophies() {
        return getCount(UNCLAIMED_TROPHIES_COUNT);
    }

    public int getUnreadSupportMessages() {
        return getCount(UNREAD_SUPPORT_MESSAGES_COUNT);
    }

    /**
     * Stored as a float, matching the React Native side's numbers; getCount reads 2.6 back as 3.
     */
    public void setUnreadSupportMessages(float count) {
        prefs.edit().putFloat(UNREAD_SUPPORT_MESSAGES_COUNT, count).apply();
    }

    public int getUnreadChatMessageCount() {
        return getCount(UNREAD_CHAT_MESSAGES_COUNT);
    }

    public boolean isCurrentlySyncMatchmaking() {
        return prefs.getBoolean(CURRENTLY_SYNC_MATCHMAKING, false);
    }

    public void registerOnSharedPreferenceChangeListener(
            SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // SharedPreferences keeps listeners only weakly, so the caller must keep its own reference
        // or the listener stops firing.
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterOnSharedPreferenceChangeListener(
            SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Counts are stored as numbers of any kind (the React Native side writes fractional ones) and
     * read rounded to the nearest whole number; an absent count is 0.
     */
    private int getCount(String key) {
        // Read through getAll, because getInt on a key stored as a float throws
        // ClassCastException.
        Object value = prefs.getAll().get(key);
        // 2.5 reads as 3 and 2.4 as 2; a string or boolean under the key reads as 0.
        return value instanceof Number ? Math.round(((Number) value).floatValue()) : 0;
    }
}
