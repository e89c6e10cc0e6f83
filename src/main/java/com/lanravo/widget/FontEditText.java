/*
 * An EditText whose typeface comes from FontManager, named by the font attribute of the
 * Lanravo_FontTextView styleable in XML or by setFont. It also passes each key event that reaches
 * it before the input method to an optional listener. Every constructor calls init after super, so
 * the manager is set before setFont uses it.
 */
package com.lanravo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.lanravo.R;
import com.lanravo.util.FontManager;

public class FontEditText extends AppCompatEditText {

    private KeyImeChange keyImeChangeListener;
    FontManager manager;

    public FontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(attrs);
    }

    private void init(AttributeSet attributeSet) {
        manager = FontManager.instance(getContext());

        if (attributeSet != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attributeSet, R.styleable.Lanravo_FontTextView);
            setFont(typedArray.getString(R.styleable.Lanravo_FontTextView_font));
            typedArray.recycle();
        }
    }

    public FontEditText(Context context) {
        super(context);
        init(null);
    }

    public FontEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public void setFont(String font) {
        // A null name means no font attribute was given, and the default typeface stays; edit mode
        // skips the lookup so the layout editor renders without FontManager.
        if (font != null && !isInEditMode()) {
            setTypeface(manager.getFont(font));
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // The listener is only notified and the result always comes from the superclass, so the
        // listener cannot consume the event.
        if (keyImeChangeListener != null) {
            keyImeChangeListener.onKeyIme(keyCode, event);
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public void setKeyImeChangeListener(KeyImeChange listener) {
        keyImeChangeListener = listener;
    }

    public interface KeyImeChange {
        void onKeyIme(int keyCode, KeyEvent event);
    }
}
