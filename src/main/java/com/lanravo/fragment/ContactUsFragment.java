/*
 * Shows a support-ticket form: a subject spinner, an optional match id and a message, sent to the
 * user API for the signed-in user. Three factory methods choose the mode. A plain form, a report
 * built from a reported player's profile, or a report built from a string map that also carries
 * match and message ids. onCreate reads whichever argument was given, and onAttach builds the API
 * clients. onCreateView either restores typed text or fetches subjects and then pre-fills report
 * fields. The send listener merges the form with the report data into one ticket.
 */
package com.lanravo.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoApi;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.model.SupportInfo;
import com.lanravo.model.SupportTicket;
import com.lanravo.model.User;
import com.lanravo.model.UserProfile;
import com.lanravo.util.LanravoUserPreferences;

import java.util.HashMap;

import retrofit.Callback;
import retrofit.SkillzError;

public class ContactUsFragment extends BaseHomeFragment {
	/**
	 * Signed-in user read from preferences in onAttach; its id addresses the ticket.
	 */
	private User mUser;
	/**
	 * Set only by the profile factory; the send listener parses its id as the reported player.
	 */
	private UserProfile mUserToReportProfile;
	/**
	 * Non-null marks report mode; it holds the username in profile mode, or the mapping's reported
	 * player id in mapping mode.
	 */
	private String mUserToReport;
	private UserApi mUserApi;
	private LanravoApi mLanravoApi;
	private Spinner mSpinner;
	private EditText mMatchId;
	private EditText mMessage;

	/**
	 * Set only by newSupportTicketInstance; when present, its match id and message id replace the
	 * form's match id on send.
	 */
	private HashMap<String, String> mSupportTicketMapping;
	/**
	 * Written only by the spinner listener, so it stays null until the spinner reports a
	 * selection.
	 */
	private String mSubject;

	// Save instance state constants
	private static final String TICKET_SUBJECTS = "ticket_subjects";
	private static final String SUPPORT_MATCH_ID = "support_match_id";
	private static final String SUPPORT_MESSAGE = "support_message";
    public static final String USER_TO_REPORT_PROFILE = "USER_TO_REPORT_PROFILE";
	/**
	 * Must equal one entry of TICKET_CATEGORIES so getIndex can find the report subject.
	 */
	private static final String REPORT_USER = "Report Abuse";

	//Support ticket mappings keys
	public static final String OPTIONS_INITIAL_TEXT = "initialText";
	public static final String OPTIONS_INITIAL_FUNCTION = "initialFunction";
	public static final String OPTIONS_MATCH_ID = "matchId";
	public static final String OPTIONS_MESSAGE_ID = "reportedMessageId";
	public static final String REPORTED_PLAYER_ID = "reportedPlayerId";
	public static final String SUPPORT_TICKET_MAPPING = "SUPPORT_TICKET_MAPPING";

	/**
	 * The spinner shows these labels in this order, and positions from the spinner index straight
	 * into this array.
	 */
	private static final String[] TICKET_CATEGORIES = { "Account Inquiry", "Billing Inquiry", "Contact Us", "Report a Crash", REPORT_USER, "Report Bug" };

	public static ContactUsFragment newInstance() {
		return new ContactUsFragment();
	}

	/**
	 * A null map yields a fragment with no arguments, which behaves exactly like newInstance().
	 */
	public static ContactUsFragment newSupportTicketInstance(HashMap<String,String> supportTicketMapping) {
		ContactUsFragment fragment = new ContactUsFragment();

		// If an initialization argument is provided, save it off to the arguments object
		if (supportTicketMapping != null) {
			Bundle args = new Bundle();
			args.putSerializable(SUPPORT_TICKET_MAPPING, supportTicketMapping);
			fragment.setArguments(args);
		}
		return fragment;
	}

	/**
	 * A null profile leaves arguments unset, so onCreate treats the form as a plain support
	 * request.
	 */
	public static ContactUsFragment newInstance(UserProfile reportedUserProfile) {
		ContactUsFragment fragment = new ContactUsFragment();

		// If an initialization argument is provided, save it off to the arguments object
		if (reportedUserProfile != null) {
			Bundle args = new Bundle();
			args.putParcelable(USER_TO_REPORT_PROFILE, reportedUserProfile);
			fragment.setArguments(args);

		}
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() == null) {
			mUserToReport = null;
		} else {
			// The profile argument wins over the mapping; the two report modes never mix.
			if (getArguments().getParcelable(USER_TO_REPORT_PROFILE) != null) {
				mUserToReportProfile = getArguments().getParcelable(USER_TO_REPORT_PROFILE);
				mUserToReport = mUserToReportProfile.getUsername();
			}
			else if (getArguments().getSerializable(SUPPORT_TICKET_MAPPING) != null) {
				// The mapping's REPORTED_PLAYER_ID doubles as the "user to report" flag, so a
				// mapping without it opens as a plain form but still overrides the match id when
				// sent.
				mSupportTicketMapping = (HashMap<String,String>) getArguments().getSerializable(SUPPORT_TICKET_MAPPING);
				mUserToReport = mSupportTicketMapping.get(REPORTED_PLAYER_ID);
			}
			else {
				mUserToReport = null;
			}
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Built here rather than in onCreateView because the APIs need a Context. onCreateView
		// uses mLanravoApi, and the send listener uses mUserApi and mUser.
		ApiClient client = ApiClient.getInstance(context);
		mUserApi = client.user();
		mLanravoApi = client.api();
		mUser = LanravoUserPreferences.instance(context).getUser();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_contact_us, container, false);

		byIdWithClick(view, R.id.skz_contact_us_send_button, mSendListener);
		mSpinner = byId(view, R.id.skz_contact_us_spinner);
		mSpinner.setOnItemSelectedListener(mTicketSubjectSelectedListener);
		mMatchId = byId(view, R.id.match_id_text);
		mMessage = byId(view, R.id.ticket_text);

		// On restore the fixed subjects are shown at once with no network call, and report
		// pre-filling is not repeated, so the restored text stands.
		if (savedInstanceState != null) {
			mMatchId.setText(savedInstanceState.getString(SUPPORT_MATCH_ID));
			mMessage.setText(savedInstanceState.getString(SUPPORT_MESSAGE));
			setSpinnerAdapter();
		}
		else {
			// The modal stays up until one of the subjects callback's branches hides it.
			showProgressModal();
			mLanravoApi.getSupportTicketSubjects(getSupportTicketSubjectsCallback());
		}

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Will allows the user to return to this Fragment after leaving the app
		outState.putStringArray(TICKET_SUBJECTS, TICKET_CATEGORIES);
		String matchId = mMatchId.getText().toString();
		String message = mMessage.getText().toString();

		// Only save the meaningful information
		if (!TextUtils.isEmpty(message)) {
			outState.putString(SUPPORT_MATCH_ID, matchId);
			outState.putString(SUPPORT_MESSAGE, message);
		}

		super.onSaveInstanceState(outState);
	}

	private void setSpinnerAdapter() {
		ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
				R.layout.ticket_subject_spinner_item, TICKET_CATEGORIES);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner.setAdapter(adapter);
	}

	private Callback<SupportInfo> getSupportTicketSubjectsCallback() {
		// The returned SupportInfo is not read: success only means the subject list can be shown,
		// and the fixed TICKET_CATEGORIES fill the spinner.
		return new LanravoCallback<SupportInfo>(getActivity(), false) {
			@Override
			public void success(SupportInfo support) {
				setSpinnerAdapter();
				hideProgressModal();
				// Runs after the adapter is set, because setSelection needs the spinner to hold
				// the categories.
				setViewsForPassedReport();
			}

			@Override
			public void failure(SkillzError error) {
				hideProgressModal();
			}
		};
	}

	private void setViewsForPassedReport() {
		// A profile report gets a formatted message naming the user, while a mapping report gets
		// the mapping's initial text. Both select the report subject.
		if (mUserToReport != null && mSupportTicketMapping == null) {
			mSpinner.setSelection(getIndex(REPORT_USER));
			mMessage.setText(getString(R.string.skz_report_player_message_format, mUserToReport));
		} else if (mUserToReport != null) {
			mSpinner.setSelection(getIndex(REPORT_USER));
			mMessage.setText(mSupportTicketMapping.get(OPTIONS_INITIAL_TEXT));
		}
	}

	/**
	 * Returns the last matching position, or 0 when no category matches. For example, "Report
	 * Abuse" gives 4.
	 */
	private int getIndex(String subject) {
		int index = 0;
		for (int i = 0; i < TICKET_CATEGORIES.length; i++) {
			if (TICKET_CATEGORIES[i].equals(subject)) {
				index = i;
			}
		}
		return index;
	}

	private Callback<SupportTicket> getSendSupportTicketCallback() {
        // The manager is captured now, so the OK button pops the back stack with it even after the
        // dialog has outlived this call.
        final FragmentManager fragmentManager = getFragmentManager();
        return new LanravoCallback<SupportTicket>(getActivity(), false) {

			@Override
			public void success(SupportTicket ticket) {
				hideProgressModal();
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.skz_contact_us_success_title)
                        .setMessage(R.string.skz_contact_us_success_message)
                        .setCancelable(false)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                fragmentManager.popBackStack();
                            }
                        }).show();
			}

			@Override
			public void failure(SkillzError error) {
                Toast.makeText(getContext(), "Failed to submit request", Toast.LENGTH_LONG).show();
				hideProgressModal();
			}
		};
	}

	// Listener objects
	private AdapterView.OnItemSelectedListener mTicketSubjectSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            mSubject = TICKET_CATEGORIES[position];
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
            // Falls back to the first category, "Account Inquiry", so a ticket always carries a
            // subject once the spinner reports anything.
            mSubject = TICKET_CATEGORIES[0];
		}
	};

	private View.OnClickListener mSendListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String matchId = mMatchId.getText().toString();
			String message = mMessage.getText().toString();
			int reportedPlayer = -1;
			String reportedMessageId = null;

			// The mapping's REPORTED_PLAYER_ID must be a numeric string, because Integer.parseInt
			// throws on null or non-digits. The mapping's match id replaces whatever was typed,
			// even when the mapping has none.
			if (mSupportTicketMapping != null) {
				reportedPlayer = Integer.parseInt(mSupportTicketMapping.get(REPORTED_PLAYER_ID));
				matchId = mSupportTicketMapping.get(OPTIONS_MATCH_ID);
				reportedMessageId = mSupportTicketMapping.get(OPTIONS_MESSAGE_ID);
			} else if (mUserToReportProfile != null) {
				// The profile's id must also parse as an int; -1 remains when neither report
				// source is present.
				reportedPlayer = Integer.parseInt(mUserToReportProfile.getId());
			}

			// Only the message is required, and an empty match id is sent as typed.
			if (!TextUtils.isEmpty(message)) {
				showProgressModal();
				SupportTicket ticket = SupportTicket.createContactUsSupportTicket(
						mSubject, message, matchId,	reportedPlayer, reportedMessageId);
				// mUser comes from onAttach, so a signed-out state with a null user would fail
				// here.
				mUserApi.sendSupportTicket(mUser.getId(), ticket, getSendSupportTicketCallback());
			} else {
				// An empty message shows an error dialog and sends nothing.
				GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(R.string.skz_contact_us_empty_message_error,
						false, true);
				dialog.show(getFragmentManager());
			}
		}
	};

	@Override
	public String getTitle() {
		return getString(R.string.skz_menu_help);
	}

}
