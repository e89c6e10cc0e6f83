/*
 * Startup checks for the host app: it wipes cached preferences and the local database when the
 * server, game or code version changes, warns in sandbox mode, and collects human-readable
 * integration errors. checkVariables gathers problems into a list instead of failing on the first
 * one, using checkBlank for required strings and reflection to confirm configured activity classes
 * exist. isEmulator caches its answer in two static fields. The remaining helpers stand alone.
 */
package com.lanravo.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.Build;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.ApiTransactions;
import com.lanravo.db.LanravoDBHelper;

import java.util.ArrayList;

public class AppUtils
{
    // Cached result of the emulator check
    static boolean isEmulatorResult = false;

    /**
     * Set before the detection runs, so every later call returns the cached isEmulatorResult
     * without querying the device again.
     */
    static boolean hasCheckedEmulator = false;

    public static void checkEnvironment(final Activity activity)
    {
        LanravoPreferences prefs = LanravoPreferences.instance(activity);
        // Makes sure the user preferences are initialized
        LanravoUserPreferences.instance(activity);
        // The last-known values are read and compared against the current ones, so a null
        // last-known value, as on a first launch, never triggers a wipe.
        String lastKnownServerUrl = prefs.getLastKnownServerUrl();
        String lastKnownGameId = prefs.getLastKnownGameId();
        ApiTransactions.getInstance(activity).refreshServerUrl(activity);
        ApiClient.getInstance(activity).refreshServerUrl(activity);
        // Because && binds tighter than ||, this reads as (server known and changed) or (game
        // known and changed); the comparisons ignore case, so "ABC" and "abc" count as the same
        // game.
        if (lastKnownServerUrl != null && !lastKnownServerUrl.equalsIgnoreCase(prefs.getServerUrl())
            || lastKnownGameId != null
            && !lastKnownGameId.equalsIgnoreCase(prefs.getGameId()))
        {
            prefs.clearPrefs();
            // Only calls into the database helper when the database file is already on disk.
            if (activity.getDatabasePath("lanravo.db").exists())
            {
                LanravoDBHelper.getInstance(activity).clearDB();
            }
        }
    }

    public static void warnIfSandbox(final Activity activity)
    {
        // The dialog's button has an empty listener, so pressing it only dismisses the dialog and
        // changes nothing else.
        if (LanravoPreferences.instance().getEnvironmentName().equals("Sandbox"))
        {
            new AlertDialog.Builder(activity)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                    }
                }).setMessage("You are using Lanravo in sandbox mode. THIS IS NOT FOR PRODUCTION USE.").create().show();
        }
    }

    /**
     * Returns an empty list when checks are disabled or when every check passes; each failed check
     * adds one localized message.
     */
    public static ArrayList<String> checkVariables(final Activity activity)
    {
        LanravoPreferences prefs = LanravoPreferences.instance(activity);
        ArrayList<String> errorMessages = new ArrayList<String>();
        if (prefs.checksDisabled())
        {
            return errorMessages;
        }
        checkBlank(prefs.getManifestGameId(), activity, R.string.skz_integration_game_id, errorMessages);
        checkBlank(prefs.getOrientation(), activity, R.string.skz_integration_orientation, errorMessages);
        // Unity integrations do not require a game activity class name, so that blank check is
        // skipped for them.
        if (!prefs.isUnity())
        {
            checkBlank(prefs.getGameActivityClassName(), activity, R.string.skz_integration_game_activity, errorMessages);
        }
        if (prefs.getProductionValue() == null)
        {
            errorMessages.add(activity.getString(R.string.skz_integration_production));
        }
        if (prefs.isExitAllowed() == null)
        {
            errorMessages.add(activity.getString(R.string.skz_integration_allow_exit));
        }
        // If the package lookup fails, sdk1 stays 0, so two messages are added: "not found" and
        // the "not 22" message with "0" appended.
        int sdk1 = 0;
        try
        {
            sdk1 = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).applicationInfo.targetSdkVersion;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            errorMessages.add(activity.getString(R.string.skz_integration_sdk_not_found));
        }
        // The target SDK must be exactly 22; a value of 23 is reported just like 21.
        if (sdk1 != 22)
        {
            errorMessages.add(activity.getString(R.string.skz_integration_sdk_not_22) + sdk1);
        }
        if (prefs.getGameActivityClassName() != null && !"".equals(prefs.getGameActivityClassName()))
        {
            // Both configured class names are resolved through GameUtils.modifyPackage with the
            // game activity's package name, and Class.forName confirms the class can be loaded.
            String gameActivityClassPath = GameUtils.modifyPackage(prefs.getGameActivityPackageName(), prefs.getGameActivityClassName());
            try
            {
                Class.forName(GameUtils.modifyPackage(prefs.getGameActivityPackageName(), prefs.getGameActivityClassName()));
            }
            catch (ClassNotFoundException e)
            {
                errorMessages.add(activity.getString(R.string.skz_integration_game_activity_not_found) + " " + gameActivityClassPath);
            }
        }
        if (prefs.getExitActivityClassName() != null && !"".equals(prefs.getExitActivityClassName()))
        {
            try
            {
                Class.forName(GameUtils.modifyPackage(prefs.getGameActivityPackageName(), prefs.getExitActivityClassName()));
            }
            catch (ClassNotFoundException e)
            {
                errorMessages.add(activity.getString(R.string.skz_integration_exit_activity_not_found));
            }
        }
        return errorMessages;
    }

    public static boolean isEmulator()
    {
        if (hasCheckedEmulator)
        {
            return isEmulatorResult;
        }
        hasCheckedEmulator = true;
        String renderer = GLES20.glGetString(GLES20.GL_RENDERER);

        // A fingerprint containing "generic" decides the result regardless of the renderer;
        // otherwise only a renderer string exactly equal to "Bluestacks" counts, and a null
        // renderer yields false.
        if (Build.FINGERPRINT.contains("generic"))
        {
            isEmulatorResult = true;
            return isEmulatorResult;
        }
        // Bluestacks reports its own GL renderer name
        else if (renderer != null)
        {
            isEmulatorResult = renderer.equals("Bluestacks");
            return isEmulatorResult;
        }
        isEmulatorResult = false;
        return isEmulatorResult;
    }

    private static void checkBlank(final String name, final Activity activity, final int resource, final ArrayList<String> errorMessages)
    {
        // "".equals is evaluated first and returns false for null, so the null test after it still
        // catches a missing value without a NullPointerException.
        if ("".equals(name) || name == null)
        {
            errorMessages.add(activity.getString(resource));
        }
    }

    private static void createDialog(final Activity activity, final ArrayList<String> errorMessages)
    {
    }

    public static void checkAppCodeVersion(final Activity activity)
    {
        LanravoPreferences prefs = LanravoPreferences.instance(activity);
        final String lastKnownCodeVersion = prefs.getLastKnownCodeVersion();
        // The database is cleared when a stored code version exists and differs, ignoring case,
        // from the string built into this code; with no stored version nothing happens.
        if (lastKnownCodeVersion != null && !"19.0.9.11".equalsIgnoreCase(lastKnownCodeVersion))
        {
            if (activity.getDatabasePath("lanravo.db").exists())
            {
                LanravoDBHelper.getInstance(activity).clearDB();
            }
        }
    }

    public static RoundedBitmapDrawable createRoundCornerBitmap(Activity activity, Bitmap arg, int radius){
        Resources res = activity.getResources();

        RoundedBitmapDrawable roundContent = null;
        // A null bitmap yields a null drawable, so callers must handle null.
        if(arg != null) {
            roundContent = RoundedBitmapDrawableFactory.create(res, arg);
            roundContent.setCornerRadius(radius);
        }
        return roundContent;
    }

}
