/*
 * Builds a debug screen that lists build, environment, user, push token, device and tracking
 * counters in one text view. It also offers buttons that change preferences. One button enables
 * push and registers for it, then redraws the text. Three buttons toggle logging, a second logging
 * flag and the sync analytics mode, and each confirms the new state in a toast. The OK button
 * behaves like Back.
 */
package com.lanravo.fragment;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.lanravo.R;
import com.lanravo.fragment.base.BaseLanravoFragment;
import com.lanravo.model.User;
import com.lanravo.push.PushRegistrationService;
import com.lanravo.tracking.TrackManager;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.DeviceUtils;
import com.lanravo.util.Fingerprint;
import com.lanravo.util.GameSetting;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;

public class DebugMenuFragment extends BaseLanravoFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_debug_menu, container, false);
        updateDebugText(view);
        byIdWithClick(view, R.id.debug_menu_ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delegates to the activity's Back handling, so this screen closes the same way as
                // pressing Back.
                getActivity().onBackPressed();
            }
        });
        byIdWithClick(view, R.id.debug_menu_register, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Push is enabled in preferences before registering, so the registration service
                // sees it switched on.
                LanravoPreferences.instance(getActivity()).setPushEnabled(true);
                PushRegistrationService.register(getActivity().getApplicationContext());
                Toast.makeText(getActivity(), "Registered Push", Toast.LENGTH_SHORT).show();
                // Uses getView() because the inflated view is no longer in scope here; the token
                // line may still read "(NONE)" if registration has not finished yet.
                updateDebugText(getView());
            }
        });

        byIdWithClick(view, R.id.debug_menu_toggle_logging, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggle the logging status in the preferences.
                LanravoPreferences preferences = LanravoPreferences.instance();
                // Reads the status back after toggling, so the toast shows the stored state rather
                // than an assumed flip.
                preferences.toggleLoggingStatus();

                // Notify the user that logging status has been toggled
                String loggingMessage = preferences.getLoggingStatus() ? "Logging enabled" : "Logging disabled";
                Toast.makeText(getActivity(), loggingMessage, Toast.LENGTH_SHORT)
                        .show();
            }
        });
        byIdWithClick(view, R.id.debug_menu_toggle_yojimbo_logging, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggle the logging status in the preferences.
                LanravoPreferences preferences = LanravoPreferences.instance();
                // Works the same as the logging toggle above, but on a separate flag.
                preferences.toggleYojimboLoggingStatus();

                // Notify the user that logging status has been toggled
                String loggingMessage = preferences.getYojimboLoggingStatus() ? "Yojimbo Logging enabled" : "Yojimbo Logging disabled";
                Toast.makeText(getActivity(), loggingMessage, Toast.LENGTH_SHORT)
                        .show();
            }
        });
        byIdWithClick(view, R.id.debug_menu_toggle_analytics, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggle the sync analytics status in the preferences.
                LanravoPreferences preferences = LanravoPreferences.instance();
                // The toggle moves to another sync analytics mode, and the switch below names
                // whichever mode is now stored.
                preferences.toggleSyncAnalyticsStatus();

                // Notify the user that sync analytics status has been toggled
                final String analyticsMessage;
                switch (preferences.getSyncAnalyticsStatus()) {
                    case LanravoPreferences.SYNC_ANALYTICS_STATUS_CLIENT_API:
                        analyticsMessage = "Sync Client API Analytics Enabled";
                        break;
                    case LanravoPreferences.SYNC_ANALYTICS_STATUS_INTERNAL:
                        analyticsMessage = "Sync Internal Analytics Enabled";
                        break;
                    case LanravoPreferences.SYNC_ANALYTICS_STATUS_JNI_BRIDGE:
                        analyticsMessage = "Sync JNI Bridge Analytics Enabled";
                        break;
                    case LanravoPreferences.SYNC_ANALYTICS_STATUS_ALL:
                        analyticsMessage = "All Sync Analytics Enabled";
                        break;
                    case LanravoPreferences.SYNC_ANALYTICS_STATUS_NONE:
                        analyticsMessage = "Sync Analytics Disabled";
                        break;
                    // Any value outside the five known constants is reported as "Error" instead of
                    // failing.
                    default:
                        analyticsMessage = "Error";
                        break;
                }
                Toast.makeText(getActivity(), analyticsMessage, Toast.LENGTH_SHORT).show();
            }
        });
        return view;
    }

    /**
     * Collects every value first, then fills three format strings in order and joins them. The
     * argument order must match each string resource's placeholders.
     */
    private void updateDebugText(View view) {
        LanravoUserPreferences uPrefs = LanravoUserPreferences.instance(getActivity().getApplicationContext());
        LanravoPreferences prefs = LanravoPreferences.instance(getActivity().getApplicationContext());
        DeviceUtils deviceUtils = new DeviceUtils(getActivity().getApplicationContext());
        String basePackageUrl = prefs.getSetting(GameSetting.OTA_BASE_PACKAGE_URL);
        String customThemeURL = prefs.getSetting(GameSetting.CUSTOM_THEME_URL);
        TextView debugText = byId(view, R.id.debug_menu_text);
        User user = uPrefs.getUser();
        // With no signed-in user, name and id show as empty strings.
        String userName = (user == null) ? "" : user.getUsername();
        String userId = (user == null) ? "" : user.getId();
        String firebaseToken = "(NONE)";
        // Checks that the Firebase class is loadable before calling it; any exception, including a
        // missing class, leaves the token as "(NONE)" and logs a debug line.
        try {
            Class.forName("com.google.firebase.iid.FirebaseInstanceId");
            FirebaseInstanceId instance = FirebaseInstanceId.getInstance();
            firebaseToken = instance.getToken();
        }
        catch(Exception e) {
            ContraUtils.log(getClass().getSimpleName(), "d", "No Firebase integrated");
        }
        StringBuilder debugString = new StringBuilder();
        debugString.append(getString(R.string.skz_debug_menu_message_1,
                "19.0.9.11",
                prefs.getOTAVersion(),
                prefs.getApplicationVersion(),
                prefs.getEnvironmentName(),
                prefs.getGameId(),
                userName,
                userId,
                firebaseToken,
                Fingerprint.fingerprint(view.getContext()),
                Build.MANUFACTURER));
        debugString.append(getString(R.string.skz_debug_menu_message_2,
                Build.MODEL,
                Build.VERSION.RELEASE,
                deviceUtils.getDeviceId(),
                basePackageUrl == null ? "None" : basePackageUrl,
                customThemeURL == null ? "None" : customThemeURL));
        // Third block: the tracking manager's init flag, its id, attempted and skipped event
        // counts, links made, skipped links and the last linked id.
        debugString.append(getString(R.string.skz_debug_menu_message_3,
                TrackManager.getIsKochavaInitialized(),
                TrackManager.getKochavaID(),
                TrackManager.getEventsAttempted(),
                TrackManager.getSkippedEvents(),
                TrackManager.getIdentityLinksMade(),
                TrackManager.getSkippedLinks(),
                TrackManager.getLastLinkedId()));
        debugText.setText(debugString.toString());
    }
}
