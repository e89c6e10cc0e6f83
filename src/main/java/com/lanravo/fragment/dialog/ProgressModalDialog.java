/*
 * Shows a blocking spinner, with an optional message, while a request runs, keeping at most one
 * per fragment manager. Static show adds it and records it in a weak map keyed by the manager.
 * Static dismiss or dismissAllowStateLoss removes it and marks it dismissed. onDestroy clears its
 * map entry. The map and the flag let a show or dismiss that follows another see the result before
 * the manager has run the pending transaction.
 */
package com.lanravo.fragment.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanravo.R;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Blocking spinner, with an optional message, shown while a request runs. The static show and
 * dismiss keep at most one per fragment manager.
 */
public class ProgressModalDialog extends DialogFragment {

    /**
     * One tag for every spinner, so remove can find one the map does not hold, such as a spinner
     * the manager recreated.
     */
    private static final String TAG = ProgressModalDialog.class.getCanonicalName();
    private static final String ARG_MESSAGE = ".message";

    // The spinner each fragment manager shows, from show until dismissed, so that a show or
    // dismiss right after another one finds it before the manager has run the transaction.
    private static final Map<FragmentManager, ProgressModalDialog> sShown = new WeakHashMap<>();

    // Set once a removal of this spinner has been committed.
    private boolean mDismissed;

    /**
     * Starts with an empty Bundle so show can put the message into getArguments() without a null
     * check.
     */
    public static ProgressModalDialog newInstance() {
        ProgressModalDialog dialog = new ProgressModalDialog();
        dialog.setArguments(new Bundle());
        return dialog;
    }

    public static void show(FragmentManager fragmentManager) {
        show(null, fragmentManager);
    }

    public static void show(String message, FragmentManager fragmentManager) {
        if (fragmentManager == null || fragmentManager.isDestroyed()) {
            return;
        }
        // The map entry blocks a second show issued before the first transaction runs. A found
        // fragment blocks only if its removal has not been committed, so show right after dismiss
        // adds a fresh spinner.
        synchronized (sShown) {
            ProgressModalDialog found = (ProgressModalDialog) fragmentManager.findFragmentByTag(TAG);
            if (sShown.get(fragmentManager) != null || (found != null && !found.mDismissed)) {
                return;
            }
            ProgressModalDialog dialog = newInstance();
            dialog.getArguments().putString(ARG_MESSAGE, message);
            sShown.put(fragmentManager, dialog);
            // Allows state loss so a spinner can still appear after the activity has saved its
            // state.
            fragmentManager.beginTransaction().add(dialog, TAG).commitAllowingStateLoss();
        }
    }

    /**
     * Does nothing once the activity has saved its state; see dismissAllowStateLoss.
     */
    public static void dismiss(FragmentManager fragmentManager) {
        remove(fragmentManager, false);
    }

    public static void dismissAllowStateLoss(FragmentManager fragmentManager) {
        remove(fragmentManager, true);
    }

    /**
     * A plain commit after the state is saved throws IllegalStateException, so without
     * allowStateLoss the call returns early and the spinner stays.
     */
    private static void remove(FragmentManager fragmentManager, boolean allowStateLoss) {
        if (fragmentManager == null || fragmentManager.isDestroyed()
                || (!allowStateLoss && fragmentManager.isStateSaved())) {
            return;
        }
        ProgressModalDialog dialog;
        synchronized (sShown) {
            dialog = sShown.remove(fragmentManager);
        }
        // The map has no entry for this manager, for example after a recreation, so the spinner is
        // looked up by its tag.
        if (dialog == null) {
            dialog = (ProgressModalDialog) fragmentManager.findFragmentByTag(TAG);
        }
        if (dialog != null) {
            // Marked before committing so a show arriving before the removal runs does not treat
            // this spinner as still shown.
            dialog.mDismissed = true;
            FragmentTransaction transaction = fragmentManager.beginTransaction().remove(dialog);
            if (allowStateLoss) {
                transaction.commitAllowingStateLoss();
            } else {
                transaction.commit();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        // Not cancelable, so back and outside touches cannot close it; only remove does.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Transparent window so only the inflated layout shows, not the dialog frame.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View root = inflater.inflate(R.layout.progress_modal_dialog, container, false);
        String message = getArguments().getString(ARG_MESSAGE);
        // The message view is only filled and made visible when a message was given.
        if (message != null) {
            TextView messageView = (TextView) root.findViewById(R.id.progress_modal_message);
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
        }
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        synchronized (sShown) {
            // Drops the mapping that points at this instance, so a spinner destroyed without
            // remove does not block later shows on that manager.
            sShown.values().remove(this);
        }
    }
}
