/*
 * Shows one support ticket, loads its comment thread into a list and lets the user reply. The
 * ticket travels in the fragment arguments and is read back in onCreateView; header fields come
 * from the ticket and from the stored user. The reply button works in two steps. The first tap
 * reveals the reply box and relabels the button; the next tap posts the text under the ticket id
 * shown on screen. On success an alert appears whose OK button pops the back stack.
 */
package com.lanravo.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.SupportTicket;
import com.lanravo.model.SupportTicketComment;
import com.lanravo.support.SupportMessageAdapter;
import com.lanravo.support.SupportMessageDetailsAdapter;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.ViewUtils;
import com.lanravo.widget.FontButton;
import com.lanravo.widget.FontTextView;

import java.util.Arrays;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.SkillzError;
import retrofit.client.Response;

public class SupportMessageDetailsFragment extends BaseHomeFragment {

    /**
     * Tag under which the loading dialog is shown.
     */
    private static final String TAG_CHECK_CODE = "CHECK_CODE";
    private static final String ARG_TICKET = ".ticket";
    FontTextView mDate;
    FontTextView mFrom;
    FontTextView mTo;
    FontTextView mSubject;
    FontTextView mTicketID;
    EditText mReplyContent;
    /**
     * False until the first reply tap and never reset afterwards, so every later tap submits.
     */
    boolean mIsComposing;
    RecyclerView mList;
    FontButton mSubmitButton;
    SupportTicket supportTicket;
    UserApi mUserApi;
    ProgressModalDialog progressModalDialog;

    /**
     * The ticket is kept in the arguments, so it is still there if the system recreates the
     * fragment.
     */
    public static SupportMessageDetailsFragment newInstance(SupportTicket supportTicket) {
        SupportMessageDetailsFragment fragment = new SupportMessageDetailsFragment();
        fragment.supportTicket = supportTicket;
        Bundle args = new Bundle();
        args.putSerializable(ARG_TICKET, supportTicket);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.skz_fragment_support_message_details, container, false);
        // Requires arguments, which newInstance always sets; reading from the bundle rather than
        // the field works after the system recreates the fragment.
        supportTicket = (SupportTicket) getArguments().getSerializable(ARG_TICKET);

        // The stored user supplies the "from" name here and the id for the comments request below.
        LanravoUserPreferences preferences = new LanravoUserPreferences(getActivity().getApplicationContext());
        mDate = byId(view, R.id.skz_message_details_date);
        mSubject = byId(view, R.id.skz_message_details_subject);
        mFrom = byId(view, R.id.skz_message_details_from);
        mTo = byId(view, R.id.skz_message_details_to);
        mTicketID = byId(view, R.id.skz_message_details_ticket_id);
        mReplyContent = byId(view, R.id.skz_reply_content);

        mDate.setText(SupportMessageAdapter.formatDate(supportTicket.getCreated_at()));
        mSubject.setText(supportTicket.getSubject());
        mFrom.setText(preferences.getUser().getUsername());
        mTo.setText(R.string.skz_message_details_lanravo_support);
        // The id shown here is read back from this view as the ticket id when a reply is posted.
        mTicketID.setText(supportTicket.getId());
        mReplyContent.setTextColor(Color.BLACK);
        mSubmitButton = byId(view, R.id.support_message_reply_button);

        mList = byId(view, R.id.skz_support_messages_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mList.setLayoutManager(layoutManager);

        mUserApi = ApiClient.getInstance(getActivity()).user();

        // This local dialog is captured by the callback and dismissed on both success and failure.
        final ProgressModalDialog progressModalDialog = ProgressModalDialog.newInstance();
        progressModalDialog.show(getFragmentManager(), TAG_CHECK_CODE);

        // The listener field is initialised when the object is constructed, so it exists before
        // onCreateView wires it.
        ViewUtils.byIdWithClick(view, R.id.support_message_reply_button, mReplyEmailListener);
        mUserApi.getSupportTicketComments(preferences.getUser().getId(),
                supportTicket.getId(), new Callback<SupportTicket[]>() {
                    @Override
                    public void success(SupportTicket[] supportTickets, Response response) {
                        // Each successful load lowers the stored unread count by one; for example
                        // 3.0 becomes 2.0.
                        float msgCount = LanravoUserPreferences.instance(getContext()).getUnreadSupportMessages();
                        LanravoUserPreferences.instance(getContext()).setUnreadSupportMessages(msgCount - 1);
                        // Arrays.asList wraps the array as a fixed-size list for the adapter.
                        SupportMessageDetailsAdapter messageAdapter = new SupportMessageDetailsAdapter(Arrays.asList(supportTickets));
                        mList.setAdapter(messageAdapter);
                        progressModalDialog.dismiss();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        ContraUtils.log(getClass().getSimpleName(), "e", error, "Could not get Support Message Comments");
                        progressModalDialog.dismiss();
                    }
                }
        );
        return view;
    }

    private View.OnClickListener mReplyEmailListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // First tap: show and focus the reply box, then ask for the keyboard with
            // SHOW_IMPLICIT.
            if (!mIsComposing) {
                mIsComposing = true;
                mReplyContent.setVisibility(View.VISIBLE);
                mSubmitButton.setText(getResources().getText(R.string.skz_contact_us_submit));
                mReplyContent.requestFocus();
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mReplyContent, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    // The reply text is sent as typed, with the user id from preferences and the
                    // ticket id from mTicketID.
                    ApiClient.getInstance(getActivity()).user().addSupportTicketComment(
                            LanravoUserPreferences.instance(getActivity()).getUser().getId(),
                            mTicketID.getText().toString(),
                            new SupportTicketComment(mReplyContent.getText().toString()),
                            getAddSupportTicketCommentCallback());
                    // The progress modal is hidden in both callback paths below.
                    showProgressModal();
                }
        }
    };

    private Callback<SupportTicket> getAddSupportTicketCommentCallback() {
        // The manager is captured up front so the success dialog and the back-stack pop use it
        // after the request returns.
        final FragmentManager fragmentManager = getFragmentManager();

        return new LanravoCallback<SupportTicket>(getActivity(), false) {
            @Override
            public void success(SupportTicket returnedTicket) {
                hideProgressModal();
                GeneralAlertDialog.NoticeDialogListener listener = new GeneralAlertDialog.NoticeDialogListener() {
                    @Override
                    public void onDialogPositiveClick(final DialogFragment dialog) {
                        // OK returns to the previous screen by popping this fragment's back stack.
                        fragmentManager.popBackStack();
                    }

                    @Override
                    public void onDialogNegativeClick(final DialogFragment dialog) {
                    }
                };
                GeneralAlertDialog generalAlertDialog = GeneralAlertDialog.newInstance(R.string.skz_contact_us_success_title, R.string.skz_contact_us_success_message, R.string.skz_sign_in_okay);
                // The cancel-button setting and the listener are set on GeneralAlertDialog
                // statically, right before this instance is shown.
                GeneralAlertDialog.setShowCancelButton(false);
                GeneralAlertDialog.setListener(listener);
                generalAlertDialog.show(fragmentManager);
            }

            @Override
            public void failure(SkillzError lanravoError) {
                // On failure only the progress modal is hidden; the reply box keeps its text so
                // the user can tap submit again.
                hideProgressModal();
            }
        };
    }
}
