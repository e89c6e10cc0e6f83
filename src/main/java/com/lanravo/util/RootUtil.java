package com.lanravo.util;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Root detection for the device record sent to the server. It makes the same three checks as
 * Lanravo's launch-time check (test-keys build, a su binary at a known path, su on the PATH), but
 * reports the raw result: unlike Lanravo's check, an emulator is not excluded here.
 */
public class RootUtil {

    private static final String[] SU_PATHS = {"/system/app/Superuser.apk", "/sbin/su",
            "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su",
            "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};

    public static boolean isDeviceRooted(Context context) {
        // Cheapest check first; the process launch in canFindSu runs only when both file checks
        // find nothing.
        return isTestKeysBuild() || hasSuBinary() || canFindSu();
    }

    private static boolean isTestKeysBuild() {
        String tags = Build.TAGS;
        return tags != null && tags.contains("test-keys");
    }

    private static boolean hasSuBinary() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    private static boolean canFindSu() {
        Process process = null;
        try {
            // Any failure, including a missing which binary, counts as not found.
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // which prints the path of su when it finds one and nothing otherwise, so any output
            // line means found.
            return in.readLine() != null;
        } catch (Throwable t) {
            return false;
        } finally {
            if (process != null) {
                // Destroyed in every case, so no child process outlives the check.
                process.destroy();
            }
        }
    }
}
