/*
 * Builds alert dialogs from argument bundles: each factory fills title, message, OK text and the
 * exclamation flag, then create resets the static listener and button flags to their defaults.
 * Callers may change those statics between the factory and show, and both show methods copy them
 * into this instance, the listener as a field and the flags into the arguments. onCreateDialog
 * then builds the views from the arguments alone. Because the statics are shared, a second dialog
 * made before the first is shown resets the first one's settings.
 */
package com.lanravo.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanravo.Lanravo;
import com.lanravo.R;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.ViewUtils;

import java.io.InputStreamReader;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Alert with a message, an optional title and up to two buttons: OK (or Retry for a connection
 * error), the positive one, and Cancel, the negative one. Either button, and Back (negative),
 * closes it.
 * <p/>
 * The listener and the button settings are static: newInstance resets them, the caller then sets
 * them, and show hands them to the dialog being shown.
 */
public class GeneralAlertDialog extends DialogFragment {

    /**
     * Used by show(FragmentManager), which dismisses any older fragment under this tag first, so
     * at most one alert added that way stays showing.
     */
    public static final String TAG = GeneralAlertDialog.class.getCanonicalName();

    /**
     * Argument keys: the ID keys hold string resource ids and the others literal text or flags;
     * the two show keys are written only by takeSettings.
     */
    private static final String ARG_TITLE = ".title";
    private static final String ARG_TITLE_ID = ".titleID";
    private static final String ARG_MESSAGE = ".message";
    private static final String ARG_MESSAGE_ID = ".messageID";
    private static final String ARG_OK_TEXT = ".okText";
    private static final String ARG_OK_TEXT_ID = ".okTextID";
    private static final String ARG_EXCLAMATORY = ".exclamatory";
    private static final String ARG_RETRY = ".retry";
    private static final String ARG_SHOW_CANCEL = ".showCancel";
    private static final String ARG_SHOW_OK = ".showOk";

    public interface NoticeDialogListener {
        void onDialogPositiveClick(DialogFragment dialog);

        void onDialogNegativeClick(DialogFragment dialog);
    }

    /**
     * Pending settings for the next show; every factory resets them through create, so they must
     * be set after the factory call.
     */
    private static NoticeDialogListener sListener;
    private static boolean sShowCancelButton;
    private static boolean sShowOkButton;

    // The listener this dialog got from the static one when it was shown.
    private NoticeDialogListener mListener;

    public static void setListener(NoticeDialogListener listener) {
        sListener = listener;
    }

    public static void setShowCancelButton(boolean showCancelButton) {
        sShowCancelButton = showCancelButton;
    }

    public static void setShowOkButton(boolean showOkButton) {
        sShowOkButton = showOkButton;
    }

    /**
     * The first entry of the server's error body (a JSON array of {name, param, message}), or null
     * when there is no response or its body is empty or not such an array.
     */
    public static com.lanravo.model.Error errorFromRetrofitError(RetrofitError retrofitError) {
        // A null error, or one without a response, yields null.
        Response response = retrofitError == null ? null : retrofitError.getResponse();
        if (response == null || response.getBody() == null) {
            return null;
        }
        try {
            // Parsed straight from the body stream as an array: an empty body parses to null,
            // while an object body or bad JSON throws and lands in the catch.
            com.lanravo.model.Error[] errors = Lanravo.GSON.fromJson(
                    new InputStreamReader(response.getBody().in()), com.lanravo.model.Error[].class);
            // A body with two entries gives the first; an empty array gives null.
            return errors != null && errors.length > 0 ? errors[0] : null;
        } catch (Exception e) {
            ContraUtils.log("GeneralAlertDialog", "e", e, "Error reading response");
            return null;
        }
    }

    /**
     * A failed request: the server's error message, or a general one.
     */
    public static GeneralAlertDialog newInstance(RetrofitError error) {
        // The server message is used when present and non-empty; otherwise the general error
        // string is.
        Bundle args = errorArgs(error, R.string.skz_general_error_msg);
        args.putBoolean(ARG_EXCLAMATORY, true);
        return create(args);
    }

    public static GeneralAlertDialog newInstance(RetrofitError error, GeneralAlertDialogType type) {
        Bundle args;
        // Only the connection type gets a title and Retry; any other type falls back to the
        // invalid-email message when the server gives none.
        if (type == GeneralAlertDialogType.HTTP_CONNECTION_ERROR) {
            args = errorArgs(error, R.string.skz_no_internet_connection);
            args.putInt(ARG_TITLE_ID, R.string.skz_connection_problem);
            args.putBoolean(ARG_RETRY, true);
        } else {
            args = errorArgs(error, R.string.skz_general_alert_invalid_email);
        }
        args.putBoolean(ARG_EXCLAMATORY, true);
        return create(args);
    }

    public static GeneralAlertDialog newInstance(RetrofitError error, GeneralAlertDialogType type,
                                                 NoticeDialogListener listener) {
        GeneralAlertDialog dialog = newInstance(error, type);
        // Set after newInstance because create, inside it, clears sListener.
        sListener = listener;
        return dialog;
    }

    public static GeneralAlertDialog newInstance(String message) {
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        args.putBoolean(ARG_EXCLAMATORY, true);
        return create(args);
    }

    public static GeneralAlertDialog newInstance(String message, boolean showCancelButton, boolean showOkButton) {
        GeneralAlertDialog dialog = newInstance(message);
        // Assigned after the factory for the same reason: create would reset them.
        sShowCancelButton = showCancelButton;
        sShowOkButton = showOkButton;
        return dialog;
    }

    public static GeneralAlertDialog newInstance(@StringRes int messageId, boolean showCancelButton, boolean showOkButton) {
        return newInstance(messageId, showCancelButton, showOkButton, true);
    }

    /**
     * @param showExclamatory shows the exclamation mark, as for an error
     */
    public static GeneralAlertDialog newInstance(@StringRes int messageId, boolean showCancelButton,
                                                 boolean showOkButton, boolean showExclamatory) {
        Bundle args = new Bundle();
        args.putInt(ARG_MESSAGE_ID, messageId);
        args.putBoolean(ARG_EXCLAMATORY, showExclamatory);
        GeneralAlertDialog dialog = create(args);
        // Set after create, which would otherwise overwrite them with the defaults.
        sShowCancelButton = showCancelButton;
        sShowOkButton = showOkButton;
        return dialog;
    }

    /**
     * @param okText the OK button's text; null keeps "OK"
     */
    public static GeneralAlertDialog newInstance(String title, String message, String okText) {
        // No exclamation key is set, so the mark is hidden; a null title hides the title view.
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_OK_TEXT, okText);
        return create(args);
    }

    /**
     * Resource variant of the text factory; the mark is hidden here too.
     */
    public static GeneralAlertDialog newInstance(@StringRes int titleId, @StringRes int messageId, @StringRes int okTextId) {
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE_ID, titleId);
        args.putInt(ARG_MESSAGE_ID, messageId);
        args.putInt(ARG_OK_TEXT_ID, okTextId);
        return create(args);
    }

    private static Bundle errorArgs(RetrofitError error, @StringRes int defaultMessageId) {
        Bundle args = new Bundle();
        com.lanravo.model.Error serverError = errorFromRetrofitError(error);
        // An error message that is null or empty counts as none, and the default resource is used.
        if (serverError != null && serverError.message != null && !serverError.message.isEmpty()) {
            args.putString(ARG_MESSAGE, serverError.message);
        } else {
            args.putInt(ARG_MESSAGE_ID, defaultMessageId);
        }
        return args;
    }

    private static GeneralAlertDialog create(Bundle args) {
        // Defaults for every new dialog: no listener, no Cancel, OK shown.
        sListener = null;
        sShowCancelButton = false;
        sShowOkButton = true;
        GeneralAlertDialog dialog = new GeneralAlertDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Shows the dialog in place of any alert already shown; a null or destroyed manager only logs.
     */
    public void show(FragmentManager fm) {
        // isDestroyed guards against adding to a manager whose activity has gone.
        if (fm != null && !fm.isDestroyed()) {
            Fragment oldDialog = fm.findFragmentByTag(TAG);
            if (oldDialog instanceof DialogFragment) {
                ((DialogFragment) oldDialog).dismissAllowingStateLoss();
            }
            // Settings are taken at show time, so setters called after the factory still apply.
            takeSettings();
            // Failures arrive asynchronously, possibly after the activity saved its state.
            fm.beginTransaction().add(this, TAG).commitAllowingStateLoss();
        } else {
            ContraUtils.log(getClass().getSimpleName(), "e", "FragmentManager == null, cannot show GeneralAlertDialog!");
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // The standard show path takes the same settings, so both entry points behave alike.
        takeSettings();
        super.show(manager, tag);
    }

    private void takeSettings() {
        mListener = sListener;
        // Kept in the arguments, which the fragment framework restores with the fragment, so a
        // recreated dialog keeps its buttons.
        getArguments().putBoolean(ARG_SHOW_CANCEL, sShowCancelButton);
        getArguments().putBoolean(ARG_SHOW_OK, sShowOkButton);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        final View root = getActivity().getLayoutInflater().inflate(R.layout.dialog_general_error_message, null);

        final TextView title = ViewUtils.byId(root, R.id.skz_error_title);
        final TextView text = ViewUtils.byId(root, R.id.skz_error_text);
        final Button cancel = ViewUtils.byId(root, R.id.skz_error_button_cancel);
        final Button retry = ViewUtils.byId(root, R.id.skz_error_button_retry);
        final Button ok = ViewUtils.byId(root, R.id.skz_error_button_ok);
        final ImageView exclamatory = ViewUtils.byId(root, R.id.skz_error_exclamatory_image);

        // A literal title wins over a resource id; with neither, the title view is hidden.
        if (args.getString(ARG_TITLE) != null) {
            title.setText(args.getString(ARG_TITLE));
        } else if (args.containsKey(ARG_TITLE_ID)) {
            title.setText(args.getInt(ARG_TITLE_ID));
        } else {
            title.setVisibility(View.GONE);
        }

        // For the message the resource id wins; errorArgs sets only one of the two.
        if (args.containsKey(ARG_MESSAGE_ID)) {
            text.setText(args.getInt(ARG_MESSAGE_ID));
        } else {
            text.setText(args.getString(ARG_MESSAGE));
        }

        if (args.getBoolean(ARG_EXCLAMATORY)) {
            exclamatory.setImageResource(R.drawable.exclamatory_mark);
        } else {
            exclamatory.setVisibility(View.GONE);
        }

        // The positive button is Retry for a connection error, OK otherwise.
        final Button positive = args.getBoolean(ARG_RETRY) ? retry : ok;
        (positive == ok ? retry : ok).setVisibility(View.GONE);
        // Custom text goes on the OK button even when Retry is the positive one.
        if (args.getString(ARG_OK_TEXT) != null) {
            ok.setText(args.getString(ARG_OK_TEXT));
        } else if (args.containsKey(ARG_OK_TEXT_ID)) {
            ok.setText(args.getInt(ARG_OK_TEXT_ID));
        }
        // Shown if the flag is missing; with OK hidden and Cancel off the alert has no buttons,
        // and only Back closes it.
        positive.setVisibility(args.getBoolean(ARG_SHOW_OK, true) ? View.VISIBLE : View.GONE);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing does not go through onCancel, so only the positive callback fires.
                dismiss();
                if (mListener != null) {
                    mListener.onDialogPositiveClick(GeneralAlertDialog.this);
                }
            }
        });

        // Hidden unless a caller enabled Cancel after the factory call.
        cancel.setVisibility(args.getBoolean(ARG_SHOW_CANCEL) ? View.VISIBLE : View.GONE);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (mListener != null) {
                    mListener.onDialogNegativeClick(GeneralAlertDialog.this);
                }
            }
        });

        builder.setView(root);
        final AlertDialog dialog = builder.create();
        // Touching outside does nothing, so only the buttons and Back close the alert.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back reports as a negative click, the same as Cancel.
        super.onCancel(dialog);
        if (mListener != null) {
            mListener.onDialogNegativeClick(this);
        }
    }
}
