// Stand-in for React Native's ReactTextView: React Native can't run under Robolectric; a plain
// TextView.
package com.facebook.react.views.text;

import android.content.Context;
import android.widget.TextView;

public class ReactTextView extends TextView {

    public ReactTextView(Context context) {
        super(context);
    }
}
