/*
 * Base fragment that keeps taps from passing through its view to whatever lies behind it. It gives
 * subclasses helpers for navigation, dialogs, toasts, view lookup and the shared progress modal.
 * Most helpers first check that the fragment still has an activity or a live fragment manager, so
 * calls made while detached are skipped rather than failing.
 */
package com.lanravo.fragment.base;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lanravo.activity.LanravoInternalActivity;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.util.ViewUtils;

public abstract class BaseLanravoFragment extends Fragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Swallow clicks so they don't pass through to views underneath this fragment
        View emptyClickReceiver = new View(getActivity());
        emptyClickReceiver.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        emptyClickReceiver.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
        // A LinearLayout or SwipeRefreshLayout root takes the no-op listener itself, because a
        // full-size extra child would change how it lays out its content. Any other root must be a
        // ViewGroup; it gets the receiver at index 0, beneath its existing children, so the
        // receiver only catches taps that no child handles.
        if (view instanceof LinearLayout || view instanceof SwipeRefreshLayout) {
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            });
        } else {
            ((ViewGroup) view).addView(emptyClickReceiver, 0);
        }
    }

    public void navigateTo(Fragment fragment) {
        // Does nothing when the fragment is detached or when the host activity is not a
        // LanravoInternalActivity.
        if (!this.isDetached() && this.getActivity() instanceof LanravoInternalActivity) {
            LanravoInternalActivity activity = (LanravoInternalActivity) this.getActivity();
            activity.navigateTo(fragment);
        }
    }

    public void showDialog(DialogFragment dialog) {
        FragmentActivity activity = getActivity();
        if (null != activity && !isDetached()) {
            // Every dialog shown through this helper uses the tag "dialog".
            dialog.show(activity.getSupportFragmentManager(), "dialog");
        }
    }


    public <T extends View> T byId(View view, int id) {
        return ViewUtils.byId(view, id);
    }

    public <T extends View> T byIdWithClick(View view, int id, View.OnClickListener listener) {
        return ViewUtils.byIdWithClick(view, id, listener);
    }

    public void placeholderToast(String message) {
        if (getActivity() != null) {
            ViewUtils.placeholderToast(getActivity(), message);
        }
    }

    /**
     * Default title for subclasses that do not override it.
     */
    public String getTitle() {
        return "none";
    }

    public void showProgressModal() {
        // Needs an attached fragment, since the fragment manager is passed on without a check.
        ProgressModalDialog.show(getFragmentManager());
    }

    public void hideProgressModal() {
        FragmentManager fragmentManager = getFragmentManager();

        if (fragmentManager != null && !fragmentManager.isDestroyed()) {
            ProgressModalDialog.dismiss(fragmentManager);
        }
    }

    /**
     * Uses the dismissal that tolerates state loss, for use after the activity has saved its
     * state, when a normal dismiss is not allowed.
     */
    public void forceHideProgressModal() {
        FragmentManager fragmentManager = getFragmentManager();

        if (fragmentManager != null && !fragmentManager.isDestroyed()) {
            ProgressModalDialog.dismissAllowStateLoss(fragmentManager);
        }
    }
}
