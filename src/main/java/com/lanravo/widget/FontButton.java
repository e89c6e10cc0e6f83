package com.lanravo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.lanravo.R;
import com.lanravo.util.FontManager;

/**
 * Custom button that will allow the setting of fonts in xml.
 */
public class FontButton extends AppCompatButton {

    FontManager manager;

    public FontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public FontButton(Context context) {
        super(context);
        init(null);
    }


    public FontButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * Initializes the FontButton and will attempt to retrieve the font xml attribute, and set it
     * to the text of the button.
     *
     * @param attributeSet is passed into the constructors as is
     */
    private void init(AttributeSet attributeSet) {
        // The font manager is fetched before the attribute is read, because setFont uses it right
        // away.
        manager = FontManager.instance(getContext());

        if (attributeSet != null) {
            // Shares the FontTextView styleable so buttons and text views accept the same font
            // attribute in XML.
            TypedArray typedArray = getContext().obtainStyledAttributes(attributeSet, R.styleable.Lanravo_FontTextView);
            setFont(typedArray.getString(R.styleable.Lanravo_FontTextView_font));
            // TypedArray must be recycled after use, since the framework pools these arrays.
            typedArray.recycle();
        }
    }

    /**
     * Sets the font of the button by getting the typeface from the FontManager
     *
     * @param font name of the font
     */
    public void setFont(String font) {
        // Skipped in the layout editor and when no font attribute was given, leaving the default
        // typeface.
        if (font != null && !isInEditMode()) {
            setTypeface(manager.getFont(font));
        }
    }
}
