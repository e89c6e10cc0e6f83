package com.lanravo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.support.annotation.ArrayRes;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.lanravo.R;
import com.lanravo.util.FontManager;

/**
 * Text view that takes its font from the xml font attribute (an asset path) and can draw its text
 * with a top-to-bottom colour gradient.
 */
public class FontTextView extends AppCompatTextView {

    private int[] mGradientColors;
    // The text height the current shader was made for.
    private int mGradientHeight;

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.Lanravo_FontTextView);
        String font = typedArray.getString(R.styleable.Lanravo_FontTextView_font);
        typedArray.recycle();
        // No font attribute keeps the theme typeface; the layout editor cannot load assets.
        if (font != null && !isInEditMode()) {
            setTypeface(FontManager.instance(getContext()).getFont(font));
        }
    }

    /**
     * @param gradientId an array resource of colours, top to bottom; 0 draws the plain text colour
     */
    public void setGradient(@ArrayRes int gradientId) {
        if (gradientId == 0) {
            mGradientColors = null;
            getPaint().setShader(null);
        } else {
            TypedArray colors = getResources().obtainTypedArray(gradientId);
            mGradientColors = new int[colors.length()];
            for (int i = 0; i < mGradientColors.length; i++) {
                mGradientColors[i] = colors.getColor(i, 0);
            }
            colors.recycle();
            mGradientHeight = -1;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mGradientColors != null && mGradientHeight != getHeight()) {
            mGradientHeight = getHeight();
            getPaint().setShader(new LinearGradient(0, getTotalPaddingTop(), 0,
                    getHeight() - getTotalPaddingBottom(), mGradientColors, null, Shader.TileMode.CLAMP));
        }
        super.onDraw(canvas);
    }
}
