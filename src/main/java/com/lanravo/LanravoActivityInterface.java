/*
 * Exposes an activity's base setContentView and findViewById, bypassing any overrides in the
 * implementing class.
 */
package com.lanravo;

import android.view.View;

public interface LanravoActivityInterface {

    void setContentViewInternal(int layoutResID);

    View findViewByIdInternal(int id);

    void setContentViewInternal(View view);
}
