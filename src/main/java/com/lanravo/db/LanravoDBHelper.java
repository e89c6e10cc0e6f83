package com.lanravo.db;

import android.content.Context;

import com.lanravo.model.Match;

import io.vokal.soong.ModelHelper;

/**
 * The SDK's local database ("lanravo.db"): the model classes registered through register (Match
 * and Player, from Lanravo) are stored on the soong ORM, a Match's players as Player rows linked
 * by matchRemoteId.
 */
public class LanravoDBHelper extends ModelHelper {

    private static final String DB_NAME = "lanravo.db";
    private static final int DB_VERSION = 1;

    private static LanravoDBHelper sInstance;

    private final Context mContext;

    private LanravoDBHelper(Context context) {
        super(context, DB_NAME, DB_VERSION);
        mContext = context;
    }

    public static synchronized LanravoDBHelper getInstance(Context context) {
        // One helper per application; a new application (as each Robolectric test makes) gets its
        // own.
        Context app = context.getApplicationContext();
        // Compared by identity: the same application always gets the same helper.
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new LanravoDBHelper(app);
        }
        return sInstance;
    }

    /**
     * Removes the stored match with this id, and its players.
     */
    public void deleteMatch(String matchId) {
        // matchId is bound to the placeholder, not written into the SQL.
        delete(Match.class, "id = ?", matchId);
    }

    /**
     * Empties every table.
     */
    public void clearDB() {
        clear();
    }

    /**
     * Empties every table if the database file exists; a database that was never made is not
     * made here.
     */
    public void clearDBOnExists() {
        // getDatabasePath only builds the path and creates no file, so this check leaves a
        // never-made database unmade.
        if (mContext.getDatabasePath(DB_NAME).exists()) {
            clearDB();
        }
    }
}
