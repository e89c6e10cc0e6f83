/*
 * Base for activities that only launch other Lanravo activities and hand their result back.
 * startActivity always starts the target for a result with START_LANRAVO_CODE, and the result for
 * that code is passed on through setResult. navigateTo only logs.
 */
package com.lanravo.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.lanravo.Lanravo;
import com.lanravo.mopub.mobileads.AdProviderMoPub;
import com.lanravo.util.ContraUtils;

/**
 * Lanravo activity that is used to launch other lanravo activities.
 */
public abstract class PassthroughActivity extends LanravoInternalActivity {

    @Override
    public void startActivity(Intent intent) {
        // Extras from this activity's own intent are merged in, so the launched activity sees the
        // same launch data.
        intent.putExtras(getIntent());
        startActivityForResult(intent, Lanravo.START_LANRAVO_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Lanravo.START_LANRAVO_CODE) {
            ContraUtils.log(getClass().getSimpleName(), "d", String.format("START_LANRAVO_CODE result: %s", resultCode));
            setResult(resultCode, data);
            if(!AdProviderMoPub.readyToDisplayAds) {
                AdProviderMoPub.readyToDisplayAds = false;
                finish();
            }
        }
    }

    @Override
    public void navigateTo(Fragment fragment) {
        ContraUtils.log(getClass().getSimpleName(), "d", String.format("navigateTo(%s) -> NULL OP", fragment.getClass().getSimpleName()));
    }
}
