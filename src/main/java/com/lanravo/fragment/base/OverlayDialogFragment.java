/*
 * Dialog fragment that can run either in its own dialog window or without one. When a dialog
 * window exists, it removes the title, makes the window background transparent and, if fullscreen
 * is set, stretches the window to full screen in onStart. Like BaseLanravoFragment, it stops taps
 * from passing through its view to what lies behind.
 */
package com.lanravo.fragment.base;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.lanravo.util.ViewUtils;

public class OverlayDialogFragment extends DialogFragment {

    private boolean mFullscreen = false;

    public OverlayDialogFragment() {
        // getDialog() is null whenever no dialog window is used, so every window call below checks
        // it first.
        setShowsDialog(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() != null) {
            // requestFeature has to run before the window's content is set, which is why it is
            // done here, before the view is created.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Swallow clicks so they don't pass through to views underneath this dialog
        View emptyClickReceiver = new View(getActivity());
        emptyClickReceiver.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        emptyClickReceiver.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
        // LinearLayout and ScrollView roots take the no-op listener directly, because an extra
        // full-size child would disrupt their layout, and a ScrollView takes only one child. Other
        // roots must be ViewGroups; they get the receiver at index 0, beneath their content.
        if (view instanceof LinearLayout || view instanceof ScrollView) {
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            });
        } else {
            ((ViewGroup) view).addView(emptyClickReceiver, 0);
        }
    }

    /**
     * Only read in onStart, so the flag has to be set before the fragment starts to affect the
     * current showing.
     */
    public void setFullscreen(boolean fullscreen) {
        mFullscreen = fullscreen;
    }

    public boolean isFullscreen() {
        return mFullscreen;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mFullscreen && getDialog() != null) {
            // The size is set in onStart, once the dialog window exists.
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    public static <T extends View> T byId(View view, int id) {
        return ViewUtils.byId(view, id);
    }

    public static <T extends View> T byIdWithClick(View view, int id, View.OnClickListener listener) {
        return ViewUtils.byIdWithClick(view, id, listener);
    }

    public void placeholderToast(String message) {
        ViewUtils.placeholderToast(getActivity(), message);
    }
}
