/*
 * Overlay dialog that hosts a subclass's content inside a MaskingFrameLayout built from a mask
 * colour and a set of rectangles. Callers set the colour and areas before the dialog is shown.
 * They are saved into the instance state and restored in onCreate, then passed to the layout in
 * onCreateView, which wraps whatever createView returns.
 */
package com.lanravo.fragment.base;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.R;
import com.lanravo.widget.MaskingFrameLayout;

import java.util.Arrays;

public abstract class MaskingOverlayDialog extends OverlayDialogFragment {

    /**
     * Bundle keys for the saved mask colour and mask rectangles.
     */
    private static final String ARG_MASK_COLOR = ".maskColor";
    private static final String ARG_MASK_AREAS = ".maskAreas";

    /**
     * Null until set or restored; onCreateView then falls back to the tutorial_overlay colour.
     */
    protected Integer mMaskColor;
    protected Rect[] mMaskAreas;

    public void setMaskColor(int color) {
        mMaskColor = color;
    }

    public void setMaskArea(Rect area) {
        mMaskAreas = new Rect[] {
                area
        };
    }

    public void setMaskAreas(Rect... areas) {
        mMaskAreas = areas;
    }

    public void setMask(int color, Rect... areas) {
        mMaskColor = color;
        mMaskAreas = areas;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Makes OverlayDialogFragment.onStart stretch the window to fill the screen whenever a
        // dialog window exists.
        setFullscreen(true);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(ARG_MASK_COLOR)) {
                mMaskColor = savedInstanceState.getInt(ARG_MASK_COLOR);
            }

            if (savedInstanceState.containsKey(ARG_MASK_AREAS)) {
                Parcelable[] areas = savedInstanceState.getParcelableArray(ARG_MASK_AREAS);
                // The bundle returns Parcelable[], so the elements are copied into a new Rect[]
                // rather than cast.
                mMaskAreas = Arrays.copyOf(areas, areas.length, Rect[].class);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mMaskColor != null) {
            outState.putInt(ARG_MASK_COLOR, mMaskColor);
        }

        if (mMaskAreas != null) {
            outState.putParcelableArray(ARG_MASK_AREAS, mMaskAreas);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Called only for its window setup; the view it returns is not used.
        super.onCreateView(inflater, container, savedInstanceState);

        if (getDialog() != null) {
            // Turns window dimming off, so the masking layout alone tints what is behind.
            getDialog().getWindow().setDimAmount(0);
        }

        if (mMaskColor == null) {
            mMaskColor = getResources().getColor(R.color.tutorial_overlay);
        }

        MaskingFrameLayout maskingLayout = new MaskingFrameLayout(getActivity(), mMaskColor, mMaskAreas);
        View child = createView(inflater, maskingLayout, savedInstanceState);

        // createView may attach its view to the masking layout itself; only a view it left
        // unattached is added here, at full size.
        if (maskingLayout.getChildCount() == 0) {
            maskingLayout.addView(child, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        return maskingLayout;
    }

    protected abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);
}
