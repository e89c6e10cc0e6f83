/*
 * Shows a blocking overlay when the app is disabled: a tap outside does not close it, and closing
 * it in any other way kills the process. Tapping the description opens this game's page, built
 * from the stored game id, in a browser.
 */
package com.lanravo.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.util.LanravoPreferences;

public class AppDisabledFragment extends OverlayDialogFragment {

    @Override
    public void onDismiss(DialogInterface dialog){
        // We do not allow the user to use the app so we kill it.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // With outside taps ignored, onDismiss is the only way out, and it ends the process.
        getDialog().setCanceledOnTouchOutside(false);
        View rootView = inflater.inflate(R.layout.app_disabled_fragment, container, false);

        ((TextView) rootView.findViewById(R.id.dialog_blocked_app_description)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored game id is appended to the base URL; ACTION_VIEW lets the system
                // choose the handler.
                String gamePageURL = "http://games.vendor.example/game/" + LanravoPreferences.instance(getActivity()).getGameId();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(gamePageURL));
                startActivity(intent);
            }
        });

        return rootView;
    }
}
