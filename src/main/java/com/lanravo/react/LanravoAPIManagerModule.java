/*
 * Exposes error-handling and environment settings to JavaScript and turns JavaScript error reports
 * into native alert dialogs. getConstants builds two lookup tables (OnError actions and
 * Environment codes) plus the device API level and a CurrentEnvironment code, which it derives
 * from the environment name held in stored preferences. JavaScript passes an OnError code back
 * into displayDialogForError, which picks one of two dialog layouts and answers the callback with
 * a boolean for the button pressed. fetchAuthCredential reads the stored OAuth grant from the same
 * preferences object.
 */
package com.lanravo.react;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.OAuthApi;
import com.lanravo.util.LanravoPreferences;

import java.util.HashMap;
import java.util.Map;

public class LanravoAPIManagerModule extends ReactContextBaseJavaModule {

    private static final String ENVIRONMENT = "Environment";
    private static final String PRODUCTION = "Production";
    private static final String SANDBOX = "Sandbox";
    private static final String STAGING = "Staging";
    private static final String DEVELOPMENT = "Development";
    private static final String PROD = "Prod";
    private static final String QA = "QA";
    private static final String CUSTOM = "Custom";
    private static final String OS_VERSION = "OSVersion";

    /**
     * Environment codes exported to JavaScript in the Environment table and as CurrentEnvironment.
     */
    public static final int SKZDevelopmentQA = 0;
    public static final int SKZDevelopmentSDK = 1;
    public static final int SKZProduction = 2;
    public static final int SKZStaging = 3;
    public static final int SKZSandbox = 4;
    public static final int SKZLocal = 5;
    public static final int SKZNone = 6;
    public static final int SKZCustom = 6;

    /**
     * Error-action codes sent to JavaScript in the OnError table; JavaScript hands one back as
     * errorAction, so these values and the switch in displayDialogForError must stay in step.
     */
    private static final int kSKZFailSilentlyAction = 0;
    private static final int kSKZRetryPromptAction = 1;
    private static final int kSKZMajorErrorAction = 2;
    private static final int kSKZErrorDialogueAction = 3;
    private static final int kSKZRetryNoCancelAction = 4;



    /**
     * Keys of the OnError table, each mapped to one of the action codes above.
     */
    private static final String FAIL_SILENTLY = "failSilently";
    private static final String PROMPT_RETRY = "promptRetry";
    private static final String MAJOR_ERROR = "majorError";
    private static final String SIMPLE_ERROR = "simpleError";
    private static final String PROMPT_RETRY_WITHOUT_CANCEL = "promptRetryWithoutCancel";
    private static final String ON_ERROR = "OnError";
    private static final String CURRENT_ENVIRONMENT = "CurrentEnvironment";


    /**
     * Name under which the bridge exposes this module to JavaScript.
     */
    public static final String SKZAPIMANAGER = "SKZAPIManager";

    public LanravoAPIManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Rebuilds every table on each call, and reads preferences each time to get the current
     * environment name.
     */
    @Override
    public Map<String, Object> getConstants() {

        Map<String, Integer> onError = new HashMap<>();
        onError.put(FAIL_SILENTLY, kSKZFailSilentlyAction);
        onError.put(PROMPT_RETRY, kSKZRetryPromptAction);
        onError.put(MAJOR_ERROR, kSKZMajorErrorAction);
        onError.put(SIMPLE_ERROR, kSKZErrorDialogueAction);
        onError.put(PROMPT_RETRY_WITHOUT_CANCEL, kSKZRetryNoCancelAction);

        Map<String, Integer> environment = new HashMap<>();
        environment.put(PROD, SKZProduction);
        environment.put(QA, SKZDevelopmentQA);
        environment.put(SANDBOX, SKZSandbox);
        environment.put(STAGING, SKZStaging);
        environment.put(CUSTOM, SKZCustom);

        // Stays -1 when the stored name matches none of the cases below; the second switch's
        // default then turns it into SKZDevelopmentQA.
        int currentEnvironment = -1;

        LanravoPreferences prefs = LanravoPreferences.instance(getReactApplicationContext());
        String envName = prefs.getEnvironmentName();
        // Maps the stored name to an intermediate code, for example "Sandbox" gives 2 and
        // "Development" gives 0. The short keys "Prod" and "QA" are not matched here, so a stored
        // "Prod" falls to the default and stays -1. A String switch needs a non-null name, because
        // null throws NullPointerException.
        switch (envName) {
            case PRODUCTION: {
                currentEnvironment = 1;
                break;
            }
            case SANDBOX: {
                currentEnvironment = 2;
                break;
            }
            case STAGING: {
                currentEnvironment = 3;
                break;
            }
            case DEVELOPMENT: {
                currentEnvironment = 0;
                break;
            }
            case CUSTOM: {
                currentEnvironment = 4;
                break;
            }
            default: {
            }
        }

        // Turns the intermediate code into the exported constant: 1 becomes SKZProduction (2), 2
        // becomes SKZSandbox (4), 3 becomes SKZStaging (3) and 4 becomes SKZCustom (6). A code of
        // 0 or -1 becomes SKZDevelopmentQA (0).
        switch (currentEnvironment) {
            case 1:
                //Production
                currentEnvironment = SKZProduction;
                break;
            case 2:
                //Sandbox
                currentEnvironment = SKZSandbox;
                break;
            case 3:
                //Staging
                currentEnvironment = SKZStaging;
                break;
            case 4:
                //Custom
                currentEnvironment = SKZCustom;
                break;
            case 0:
            default:
                //Development or unknown
                currentEnvironment = SKZDevelopmentQA;
                break;
        }


        final Map<String, Object> constants = new HashMap<>();
        constants.put(ON_ERROR, onError);
        constants.put(ENVIRONMENT, environment);
        // Android API level of the device, as an integer.
        constants.put(OS_VERSION, Build.VERSION.SDK_INT);
        constants.put(CURRENT_ENVIRONMENT, currentEnvironment);
        return constants;
    }

    /**
     * Answers with exactly one string argument: the stored grant's access token, or "" when no
     * grant is stored.
     */
    @ReactMethod
    public void fetchAuthCredential(Callback callback) {

        LanravoPreferences prefs = LanravoPreferences.instance(getReactApplicationContext());
        OAuthApi.Grant grant = prefs.getGrant();

        if(grant != null) {
            callback.invoke(grant.accessToken);
        } else {
            callback.invoke("");
        }
    }

    /**
     * A null message is replaced by a generic one. Fail-silently answers false at once and shows
     * no UI. Retry-without-cancel shows a single "Retry" button that answers true. Retry-prompt
     * shows "Okay" (false) and "Retry" (true). Major and simple errors show a single "Okay" that
     * answers false. An unknown code also shows a single "Okay", but with the generic text in
     * place of the caller's message.
     */
    @ReactMethod
    public void displayDialogForError(String errorMessage, int errorAction, final Callback callback) {

        if (errorMessage == null) {
            errorMessage = "Uh oh! Doesn't look like that worked. Please try again.";
        }

        switch(errorAction) {
            case kSKZFailSilentlyAction:
                callback.invoke(false);
                break;
            case kSKZRetryNoCancelAction:
                displayDialogForError(callback,errorMessage,"Retry",true);
                break;
            case kSKZRetryPromptAction:
                displayDialogForError(callback,errorMessage,"Okay","Retry");
                break;
            case kSKZMajorErrorAction:
                displayDialogForError(callback,errorMessage,"Okay",false);
                break;
            case kSKZErrorDialogueAction:
                displayDialogForError(callback,errorMessage,"Okay",false);
                break;
            default:
                displayDialogForError(callback,"Uh oh! Doesn't look like that worked. Please try again.","Okay",false);
                break;

        }
    }

    /**
     * Chosen when the fourth argument is a String. The dialog is built on the UI thread and
     * attached to the HomeActivity instance. Because it cannot be cancelled, it closes only
     * through one of its buttons: the negative button answers false and the positive button
     * answers true.
     */
    private void displayDialogForError(Callback callback, String errorMessage, String negativeButton, String positiveButton) {
        UiThreadUtil.runOnUiThread(() ->
            new AlertDialog.Builder(HomeActivity.getHomeActivity())
                .setMessage(errorMessage)
                .setCancelable(false)
                .setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        if (callback != null) {
                            callback.invoke(false);
                        }
                    }
                })
                .setPositiveButton(positiveButton, (dialog,which) ->  {
                        dialog.dismiss();
                        if (callback != null) {
                            callback.invoke(true);
                        }
                    })
                .create()
                .show());
    }

    /**
     * Chosen when the fourth argument is a boolean. The single button answers with retry, so one
     * layout serves both as a retry prompt (true) and as a plain acknowledgement (false).
     */
    private void displayDialogForError(Callback callback, String errorMessage, String positiveButton, boolean retry) {
        UiThreadUtil.runOnUiThread(() ->
        new AlertDialog.Builder(HomeActivity.getHomeActivity())
                .setMessage(errorMessage)
                .setCancelable(false)
                .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        if (callback != null) {
                            callback.invoke(retry);
                        }
                    }
                })
                .create()
                .show());
    }

    /**
     * Must return the same name as SKZAPIMANAGER, because JavaScript looks the module up by it.
     */
    @Override
    public String getName() {
        return SKZAPIMANAGER;
    }

    @ReactMethod
    public void recordClickWithType(String identifier) {
    }

}
