/*
 * Lists the signed-in user's support tickets and offers a link that opens a web page in the
 * browser after a yes/no confirmation. When the view is built, the user is read from preferences,
 * a progress dialog is shown and the tickets are requested. On success the list adapter is set and
 * the dialog dismissed. On failure the error is logged and the dialog dismissed, leaving the list
 * empty.
 */
package com.lanravo.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.SupportTicket;
import com.lanravo.model.User;
import com.lanravo.support.SupportMessageAdapter;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoUserPreferences;

import java.util.Arrays;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * List of the Support Messages fragment.
 */
public class SupportMessagesFragment extends BaseHomeFragment {

    /**
     * Tag under which the loading dialog is shown.
     */
    private static final String TAG_CHECK_CODE = "CHECK_CODE";
    RecyclerView mList;
    ProgressModalDialog progressModalDialog;
    UserApi mUserApi;
    /**
     * Read once per view creation; its id is the only input to the tickets request.
     */
    User mUser;

    public static SupportMessagesFragment newInstance() {
       return new SupportMessagesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.skz_fragment_support_messages, container, false);
        mUser = new LanravoUserPreferences(getActivity().getApplicationContext()).getUser();
        // Built once per view and reused on every link tap; "No" only closes it.
        Dialog builder = new AlertDialog.Builder(getActivity())
                .setNegativeButton("No", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                })
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // ACTION_VIEW on a web URI lets the system choose the app that opens the
                        // page.
                        Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.website.example/"));
                        startActivity(mIntent);
                        dialog.dismiss();
                    }
                })
                .setMessage("Would you like to view this page in your browser?")
                .create();
        byIdWithClick(view, R.id.skz_lanravo_link, new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                builder.show();
            }
        });
        mList = byId(view, R.id.skz_messages_holder);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mList.setLayoutManager(layoutManager);
        mUserApi = ApiClient.getInstance(getActivity()).user();
        progressModalDialog = ProgressModalDialog.newInstance();
        // Shown before the request starts; both callbacks below dismiss it.
        progressModalDialog.show(getFragmentManager(), TAG_CHECK_CODE);
        mUserApi.getSupportTickets(mUser.getId(), new Callback<SupportTicket[]>() {
            @Override
            public void success(SupportTicket[] supportTickets, Response response) {
                // Arrays.asList gives the adapter a fixed-size list backed by the returned array.
                SupportMessageAdapter messageAdapter = new SupportMessageAdapter(Arrays.asList(supportTickets));
                mList.setAdapter(messageAdapter);
                progressModalDialog.dismiss();
            }

            @Override
            public void failure(RetrofitError error) {
                ContraUtils.log(getClass().getSimpleName(), "e", error, "Could not get Support Messages");
                progressModalDialog.dismiss();
            }
        });

        return view;
    }

    @Override
    public String getTitle() {
        // The screen title comes from a string resource.
        return getString(R.string.skz_menu_support_messages);
    }
}
