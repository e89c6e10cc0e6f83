/*
 * Shows help articles by subject. The support API supplies a categories URL, which is fetched as a
 * JSON list of title/id pairs to fill the spinner. Choosing a subject fetches "<categories
 * URL>/<id>" as a JSON list of sections, which is rendered as HTML in a WebView. A contact button
 * appears only when a listener was set before the view was built; it closes this screen and calls
 * the listener a second later. A home-page button confirms, then opens the site in a browser.
 */
package com.lanravo.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoApi;
import com.lanravo.api.LanravoCallback;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.model.SupportInfo;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.RetrieveData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.SkillzError;

/**
 * It is a fragment for Lanravo FAQ page
 */
public class FAQFragment extends BaseHomeFragment {

    private WebView mSubjectBody;
    private Spinner mSpinner;
    /**
     * Parallel to mSubjectIDArray: index i holds the title and id of the same category, and
     * spinner positions index both.
     */
    private String[] mSubjectTitleArray;
    private String[] mSubjectIDArray;
    private LanravoApi mLanravoAPI;
    /**
     * Set in the subjects callback before the spinner gets its adapter, so any selection that
     * builds a detail URL already has it.
     */
    private String mHelpURL;
    /**
     * Must be set before the subject list loads; it is matched against the titles when the adapter
     * is built.
     */
    private String initialPageTitle;
    private HelpFragment.ContactLanraVoListener mContactLanraVoListener;

    @Override
    public String getTitle() {
        return getString(R.string.skz_menu_help);
    }

    /**
     * Only takes effect if called before onCreateView, which decides whether the contact section
     * is shown.
     */
    public void setContactLanraVoListener(HelpFragment.ContactLanraVoListener contactLanraVoListener) {
        mContactLanraVoListener = contactLanraVoListener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mLanravoAPI = ApiClient.getInstance(getActivity()).api();
        View view = inflater.inflate(R.layout.skz_new_faq_dialog, container, false);
        mSpinner = byId(view, R.id.skz_faq_spinner);
        mSpinner.setOnItemSelectedListener(mTicketSubjectSelectedListener);
        mSubjectBody = byId(view, R.id.skz_faq_context_body);

        Button button = byId(view, R.id.skz_contact_custom_service);
        // Without a listener the contact section is hidden and made unclickable.
        if (mContactLanraVoListener != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The screen is popped first, and the listener runs 1000 ms later on a
                    // Handler. That delay lets the contact screen open after this one is gone.
                    getFragmentManager().popBackStack();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mContactLanraVoListener.onContactLanraVo();
                        }
                    }, 1000);
                }
            });
        } else {
            button.setClickable(false);
            LinearLayout layout = byId(view, R.id.contact_lanravo_layout);
            layout.setVisibility(View.GONE);
        }
        View homePage = byId(view, R.id.skz_home_page);
        homePage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });
        setupSpinner();
        return view;
    }

    public void setInitialPageTitle(String initialPageTitle) {
        this.initialPageTitle = initialPageTitle;
    }

    private void showDialog() {

        // The listener and button flags are set through static GeneralAlertDialog methods before
        // show(), not on this instance.
        final GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(R.string.skz_title_leave_app, R.string.skz_view_page_in_browser, R.string.skz_ok);

        GeneralAlertDialog.setListener(new GeneralAlertDialog.NoticeDialogListener() {
            @Override
            public void onDialogPositiveClick(DialogFragment dialog) {

                // Opens the website in web browser
                Intent browse = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getString(R.string.skz_home_page_url)));
                    startActivity(browse);
                dialog.dismiss();
            }

            @Override
            public void onDialogNegativeClick(DialogFragment dialog) {
               dialog.dismiss();
            }
        });

        GeneralAlertDialog.setShowOkButton(true);
        GeneralAlertDialog.setShowCancelButton(true);

        dialog.show(getFragmentManager());
    }

    // Listener object
    private AdapterView.OnItemSelectedListener mTicketSubjectSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Each selection starts a new detail fetch with the category id at the same position.
            setupSubjectDetail(mSubjectIDArray[position]);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Shows the modal before the request; it is hidden by the failure branch, or after the
     * category JSON is handled.
     */
    private void setupSpinner() {
        showProgressModal();
        mLanravoAPI.getSupportTicketSubjects(getSupportTicketSubjectsCallback());

    }

    private void setSpinnerAdapter() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.ticket_subject_spinner_item, mSubjectTitleArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(adapter);
        // A title absent from the loaded subjects leaves the spinner at its default position.
        if (initialPageTitle != null) {
            int index = adapter.getPosition(initialPageTitle);
            // The requested page title may not be among the loaded subjects
            if (index != -1)
                mSpinner.setSelection(index);
        }
    }

    private Callback<SupportInfo> getSupportTicketSubjectsCallback() {
        return new LanravoCallback<SupportInfo>(getActivity(), false) {
            @Override
            public void success(SupportInfo support) {
                // Also kept for setupSubjectDetail, which appends a subject id to this URL.
                mHelpURL = support.getHelpCategoriesUrl();
                RetrieveData rd = new RetrieveData();
                rd.setListener(new RetrieveData.JsonGetterListener() {
                    @Override
                    public void onJsonStringRetrieved(String jsonString) {
                        try {
                            // Both arrays are sized from the JSON list, and each entry needs
                            // "title" and "id". A missing key throws JSONException, so the adapter
                            // is not set and only a log line records it.
                            JSONArray categoriesArray = new JSONArray(jsonString);
                            mSubjectTitleArray = new String[categoriesArray.length()];
                            mSubjectIDArray = new String[categoriesArray.length()];
                            for (int i = 0; i < categoriesArray.length(); i++) {
                                JSONObject categoryJSON = categoriesArray.getJSONObject(i);
                                mSubjectTitleArray[i] = categoryJSON.getString("title");
                                mSubjectIDArray[i] = categoryJSON.getString("id");
                            }
                            setSpinnerAdapter();
                        } catch (JSONException e) {
                            ContraUtils.log(getClass().getSimpleName(), "e", "Getting subject lists error");
                        }
                        // Hidden whether parsing succeeded or not, because it runs after the
                        // try/catch.
                        hideProgressModal();
                    }
                });
                // Fetch the title and id of each help subject.
                String url = support.getHelpCategoriesUrl();
                rd.execute(new String[] {url});
            }

            @Override
            public void failure(SkillzError error) {
                hideProgressModal();
            }
        };
    }

    /**
     * Concatenates each section through the skz_faq_subject_format string, then loads the result
     * as UTF-8 HTML with no base URL.
     */
    private void setupSubjectDetail(String subjectId) {
        showProgressModal();
        RetrieveData retrieveData = new RetrieveData();
        retrieveData.setListener(new RetrieveData.JsonGetterListener() {
            @Override
            public void onJsonStringRetrieved(String jsonString) {
                try {
                    StringBuilder sectionString = new StringBuilder();
                    JSONArray sectionJSONArray = new JSONArray(jsonString);
                    for (int i = 0; i < sectionJSONArray.length(); i++) {
                        JSONObject section = (JSONObject) sectionJSONArray.get(i);
                        // getString needs an attached fragment, so sections arriving after the
                        // fragment is detached are skipped and the body may load empty.
                        if (isAdded()) {
                            String bodyFormat = getString(R.string.skz_faq_subject_format);
                            String sectionBody = String.format(bodyFormat, section.getString("title"), section.getString("body"));
                            sectionString.append(sectionBody);
                        }
                    }
                    mSubjectBody.getSettings().setDefaultTextEncodingName("utf-8");
                    mSubjectBody.loadDataWithBaseURL(null, sectionString.toString(), "text/html", "utf-8", null);
                } catch (JSONException e) {
                    ContraUtils.log(getClass().getSimpleName(), "e", "Getting subject detail error");
                }
                hideProgressModal();
            }
        });
        // For example, a categories URL of ".../categories" and subject id "7" give
        // ".../categories/7".
        String subjectDetailUrl = mHelpURL + "/" + subjectId;
        retrieveData.execute(new String[] {subjectDetailUrl});

    }

}
