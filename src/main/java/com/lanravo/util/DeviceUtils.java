package com.lanravo.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

/**
 * Device helpers that work through the Context passed to the constructor.
 */
public class DeviceUtils {

    private Context context;
    long[] threeTimesVibratePattern ={0, 100, 500, 100, 500, 100, 500};  // no delay, then three times 100ms vibrate / 500ms pause

    public DeviceUtils(Context context) {
        this.context = context;
    }

    /**
     * Returns the unique id of the device packaged into a UUID object.
     *
     * @return - the unique id of the device packaged into a UUID object
     */
    public String getDeviceId() {

        // IMEI
        final TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // getDeviceId and getSimSerialNumber need the phone-state permission. Without it the
        // platform throws SecurityException.
        final String tmDevice = tm.getDeviceId();

        // SIM serial number
        final String tmSerial = tm.getSimSerialNumber();

        // Read the AndroidId
        final String androidId = Settings.Secure.getString(
                context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

        // Pack the three identifiers into one and return it; a missing one counts as 0
        final UUID deviceUuid = new UUID(androidId == null ? 0L : androidId.hashCode(),
                (long) (tmDevice == null ? 0 : tmDevice.hashCode()) << 32
                | (tmSerial != null ? tmSerial.hashCode() : 0));
        // The high 64 bits come from the Android ID hash. The low 64 bits hold the IMEI hash in
        // the upper 32 and the SIM serial hash in the lower 32. The result stays the same across
        // calls while those three values are unchanged.
        return deviceUuid.toString();
    }

    public void vibrateThreeTimes() {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        // A repeat index of -1 plays the pattern once, with no looping.
        v.vibrate(threeTimesVibratePattern, -1);

    }

    /**
     * Returns MAC address of the WiFi connection of a the device
     */
    public String getMACAddress() {
        final WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = manager.getConnectionInfo();
        return wifiInfo.getMacAddress();
    }

    /**
     *  Method to determine if an Android device is actually an emulator
     */
    public static final boolean isAndroidEmulator()
    {
        String product = Build.PRODUCT;
        if (product != null)
        {
            // Decides by Build.PRODUCT alone. For example, "sdk_gphone_x86" matches because it
            // contains "sdk_".
            if (product.equals("sdk") || product.contains("_sdk") || product.contains("sdk_"))
            {
                return true;
            }
        }

        return false;
    }
}
