package com.lanravo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.widget.FrameLayout;

/**
 * Frame layout that shades everything behind its children with a mask colour, except the given
 * areas (in this layout's coordinates), which stay clear.
 */
public class MaskingFrameLayout extends FrameLayout {

    private final int mMaskColor;
    private final Rect[] mHoles;

    /**
     * @param holes the areas left unmasked; none (or null) masks everything
     */
    public MaskingFrameLayout(Context context, int maskColor, Rect... holes) {
        super(context);
        mMaskColor = maskColor;
        mHoles = holes;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        if (mHoles != null) {
            for (Rect hole : mHoles) {
                canvas.clipRect(hole, Region.Op.DIFFERENCE);
            }
        }
        canvas.drawColor(mMaskColor);
        canvas.restore();
        super.dispatchDraw(canvas);
    }
}
