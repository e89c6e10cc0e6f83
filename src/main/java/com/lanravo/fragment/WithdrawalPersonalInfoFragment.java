/*
 * Collects and checks the user's name, phone and shipping address before a withdrawal. After the
 * activity is created, the stored personal info is loaded, copied into the inputs and checked at
 * once, so a warning points to the first empty field. On submit, the fields are checked again and
 * compared with the loaded info. If anything differs, a dialog offers to save it through
 * syncUserInfo, whose success handler runs the same confirmation again. When nothing differs, the
 * flow moves on to WithdrawalCompleteFragment with the amount and code. The window's soft input
 * mode is set to resize in onCreate and reset in onDestroy.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.fragment.dialog.WithdrawalWarningDialog;
import com.lanravo.model.User;
import com.lanravo.model.UserPersonalInfo;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.ViewUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import retrofit.SkillzError;

public class WithdrawalPersonalInfoFragment extends BaseHomeFragment {
    /**
     * Same keys as WithdrawalCompleteFragment; the code key is optional here.
     */
    private static final String ARG_AMOUNT = ".amount";
    private static final String ARG_CODE = ".code";

    /**
     * Builds the screen without a code, so code stays null and is passed on as null.
     */
    public static WithdrawalPersonalInfoFragment newInstance(final String amount) {
        WithdrawalPersonalInfoFragment fragment = new WithdrawalPersonalInfoFragment();
        fragment.setArguments(new Bundle());
        fragment.getArguments().putString(ARG_AMOUNT, amount);
        return fragment;
    }

    public static WithdrawalPersonalInfoFragment newInstance(final String amount, final String code) {
        WithdrawalPersonalInfoFragment fragment = new WithdrawalPersonalInfoFragment();
        fragment.setArguments(new Bundle());
        fragment.getArguments().putString(ARG_AMOUNT, amount);
        fragment.getArguments().putString(ARG_CODE, code);
        return fragment;
    }

    private UserPersonalInfo mUserPersonalInfo;
    private User mUser;
    private EditText mPhone;
    private EditText mFirstName;
    private EditText mLastName;
    private EditText mStreet;
    private EditText mUnitNumber;
    private EditText mCity;
    private EditText mState;
    private EditText mZipCode;
    private Spinner mCountry;
    private Button mSubmit;
    private Button mCancel;
    private String amount;
    private String code;
    ArrayAdapter<Country> adapter;
    private Country selCountry;
    /**
     * Every ISO country, shared with the spinner adapter; once setSpinnerAdapter sorts it, its
     * indexes match the spinner positions.
     */
    private List<Country> countryList;

    public String getTitle() {
        return getString(R.string.skz_withdrawal_funds);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        mUser = LanravoUserPreferences.instance(getActivity()).getUser();
        amount = getArguments().getString(ARG_AMOUNT);
        // If the code argument is absent, code stays null.
        if (getArguments().getString(ARG_CODE) != null) {
            code = getArguments().getString(ARG_CODE);
        }
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); // Resizes the layout so the soft input doesn't cover the inputs.
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.skz_fragment_withdrawal_info, container, false);

        // Must be built before setSpinnerAdapter, which wraps this list.
        countryList = getAllCountries();

        // get references to input boxes
        mFirstName = byId(root, R.id.first);
        mLastName = byId(root, R.id.last);
        mPhone = byId(root, R.id.phone);
        mStreet = byId(root, R.id.street);
        mUnitNumber = byId(root, R.id.apt);
        mCity = byId(root, R.id.city);
        mState = byId(root, R.id.state);
        mZipCode = byId(root, R.id.zipcode);
        mCountry = byId(root, R.id.country);
        // The listener changes mZipCode and mState, which are already bound above.
        mCountry.setOnItemSelectedListener(mTicketSubjectSelectedListener);
        setSpinnerAdapter();



        // hook action buttons up
        mSubmit = byIdWithClick(root, R.id.skz_withdrawal_confirm, mSubmitListener);
        mCancel = byIdWithClick(root, R.id.skz_withdrawal_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        });

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The modal is shown before the load; both callbacks in updateUserInfo dismiss it.
        showProgressModal();
        updateUserInfo();
    }

    private void updateUserInfo() {
        ApiClient.getInstance(getActivity()).user().getUserPersonalInfo(
                mUser.getId(),
                new LanravoCallback<UserPersonalInfo>(getActivity()) {
                    // Captured when the callback is built, so success can check that the fragment
                    // is still attached before it touches views.
                    final Activity activity = getActivity();
                    final FragmentManager fragmentManager = getFragmentManager();

                    @Override
                    public void success(UserPersonalInfo info) {
                        ProgressModalDialog.dismiss(fragmentManager);
                        if (activity != null && isAdded()) {
                            mUserPersonalInfo = info;
                            setFragmentValues();
                            // Checking right after the load only points the user to the first
                            // missing field; the result is ignored here.
                            isInfoValid(fragmentManager);
                        }
                    }

                    @Override
                    public void failure(SkillzError lanravoError) {
                        ProgressModalDialog.dismiss(fragmentManager);
                        // After a failure the fields stay empty and mUserPersonalInfo stays null,
                        // so a later submit always treats the info as changed.
                        ContraUtils.log(this.getClass().getSimpleName(), "e", lanravoError, "Failed to load personal info!");
                    }
                });
    }

    /**
     * Needs mUserPersonalInfo and its shipping address to be non-null.
     */
    private void setFragmentValues() {
        mFirstName.setText(mUserPersonalInfo.getFirstName());
        mLastName.setText(mUserPersonalInfo.getLastName());
        mPhone.setText(mUserPersonalInfo.getPhoneNumber());
        mStreet.setText(mUserPersonalInfo.getShippingAddress().getAddressLineOne());
        mUnitNumber.setText(mUserPersonalInfo.getShippingAddress().getAddressLineTwo());
        mCity.setText(mUserPersonalInfo.getShippingAddress().getCity());
        mState.setText(mUserPersonalInfo.getShippingAddress().getState());
        mZipCode.setText(mUserPersonalInfo.getShippingAddress().getZip());
        setSelectedCountry();
    }

    /**
     * Checks the fields in a fixed order: first name, last name, street, city, state, zip, then
     * phone. Only the first empty field gets a warning and focus before false is returned; unit
     * number and country are never checked. For example, if both city and phone are empty, only
     * the city warning appears.
     */
    private boolean isInfoValid(FragmentManager fragmentManager) {
        if (TextUtils.isEmpty(mFirstName.getText())) {
            WithdrawalWarningDialog.newInstance(R.string.skz_withdrawal_first_name_error, true).show(fragmentManager);
            mFirstName.requestFocus();
            return false;
        }

        if (TextUtils.isEmpty(mLastName.getText())) {
            WithdrawalWarningDialog.newInstance(R.string.skz_withdrawal_last_name_error, true).show(fragmentManager);
            mLastName.requestFocus();
            return false;
        }

        if (TextUtils.isEmpty(mStreet.getText())) {
            WithdrawalWarningDialog.newInstance(R.string.skz_withdrawal_street_address_error, true).show(fragmentManager);
            mStreet.requestFocus();
            return false;
        }
        if (TextUtils.isEmpty(mCity.getText())) {
            WithdrawalWarningDialog.newInstance(R.string.skz_withdrawal_city_error, true).show(fragmentManager);
            mCity.requestFocus();
            return false;
        }
        if (TextUtils.isEmpty(mState.getText())) {
            WithdrawalWarningDialog.newInstance(R.string.skz_withdrawal_province_error, true).show(fragmentManager);
            mState.requestFocus();
            return false;
        }
        if (TextUtils.isEmpty(mZipCode.getText())) {
            WithdrawalWarningDialog.newInstance(R.string.skz_withdrawal_zip_code_error, true).show(fragmentManager);
            mZipCode.requestFocus();
            return false;
        }
        if (TextUtils.isEmpty(mPhone.getText())) {
            WithdrawalWarningDialog.newInstance(R.string.skz_withdrawal_phone_number_error, true).show(fragmentManager);
            mPhone.requestFocus();
            return false;
        }

        return true;
    }

    private void confirmPersonalInfo(FragmentManager fragmentManager) {
        // Invalid input stops here; isInfoValid has already shown the warning.
        if (!isInfoValid(fragmentManager)) return;

        // valid inputs, hide keyboard
        ViewUtils.hideKeyboard(mSubmit);

        // check if info is new
        boolean infoHasChanged = mUserPersonalInfo == null || infoHasChanged();

        // A null mUserPersonalInfo counts as changed, so after a failed load the save dialog
        // always appears.
        if (infoHasChanged) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.skz_withdrawal_info_changed_dialog_title)
                    .setMessage(R.string.skz_withdrawal_info_changed_dialog_message)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Saving leads back into confirmPersonalInfo from syncUserInfo's
                            // success callback. Once the saved info matches the fields, that call
                            // moves on to the next screen.
                            syncUserInfo();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining puts back the last loaded values and stays on this screen.
                            if (mUserPersonalInfo != null) setFragmentValues();
                        }
                    }).setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } else {
            // Unchanged info goes straight to the last screen, with the amount and the code (null
            // if none was given).
            navigateTo(WithdrawalCompleteFragment.newInstance(amount, code));
        }
    }

    /**
     * Compares each stored value with its field by content using TextUtils.equals, without
     * trimming, so "Main St" against "Main St " counts as a change. Address line two goes through
     * nullSafetyTextEquals instead, and country compares the stored code with the selected
     * Country's ISO code.
     */
    private boolean infoHasChanged() {
        return !TextUtils.equals(mUserPersonalInfo.getFirstName(), mFirstName.getText()) ||
                !TextUtils.equals(mUserPersonalInfo.getLastName(), mLastName.getText()) ||
                !TextUtils.equals(mUserPersonalInfo.getPhoneNumber(), mPhone.getText()) ||
                !TextUtils.equals(mUserPersonalInfo.getShippingAddress().getAddressLineOne(), mStreet.getText()) ||
                !nullSafetyTextEquals(mUserPersonalInfo.getShippingAddress().getAddressLineTwo(), mUnitNumber.getText().toString()) ||
                !TextUtils.equals(mUserPersonalInfo.getShippingAddress().getCity(), mCity.getText()) ||
                !TextUtils.equals(mUserPersonalInfo.getShippingAddress().getState(), mState.getText()) ||
                !TextUtils.equals(mUserPersonalInfo.getShippingAddress().getZip(), mZipCode.getText()) ||
                !TextUtils.equals(mUserPersonalInfo.getShippingAddress().getCountry(), ((Country) mCountry.getSelectedItem()).getLocale().getCountry());
    }

    /**
     * Treats null as empty and trims both sides; a stored null and an empty field both become ""
     * and are equal, as are "4B" and " 4B ".
     */
    private boolean nullSafetyTextEquals(String string1, String string2) {
        string1 = (string1 == null) ? "" : string1.trim();
        string2 = (string2 == null) ? "" : string2.trim();
        return TextUtils.equals(string1, string2);
    }

    /**
     * Builds a new info object from the current fields, shows the progress modal and sends the
     * update. On success, while the fragment is attached, it stores the returned info, writes its
     * text values back into the fields and runs confirmPersonalInfo again; the country spinner is
     * not reset. On failure it only logs, and the user stays on this screen.
     */
    public void syncUserInfo() {
        UserPersonalInfo up = new UserPersonalInfo();
        up.setFirstName(mFirstName.getText().toString());
        up.setLastName(mLastName.getText().toString());
        up.setPhoneNumber(mPhone.getText().toString());

        UserPersonalInfo.Address addr = new UserPersonalInfo.Address();
        addr.setAddressLineOne(mStreet.getText().toString());
        addr.setAddressLineTwo(mUnitNumber.getText().toString());
        addr.setCity(mCity.getText().toString());
        addr.setState(mState.getText().toString());
        addr.setZip(mZipCode.getText().toString());
        addr.setCountry(((Country) mCountry.getSelectedItem()).getLocale().getCountry());

        up.setShippingAddress(addr);

        showProgressModal();
        ApiClient.getInstance(getActivity()).user().updateUserPersonalInfo(mUser.getId(), up, new LanravoCallback<UserPersonalInfo>(getActivity()) {
            FragmentManager fragmentManager = getFragmentManager();
            Activity activity = getActivity();

            @Override
            public void success(UserPersonalInfo info) {
                if (activity != null && isAdded()) {
                    // Update the personal info object
                    mUserPersonalInfo = info;

                    // update fragment's values
                    mFirstName.setText(mUserPersonalInfo.getFirstName());
                    mLastName.setText(mUserPersonalInfo.getLastName());
                    mPhone.setText(mUserPersonalInfo.getPhoneNumber());
                    mStreet.setText(mUserPersonalInfo.getShippingAddress().getAddressLineOne());
                    mUnitNumber.setText(mUserPersonalInfo.getShippingAddress().getAddressLineTwo());
                    mCity.setText(mUserPersonalInfo.getShippingAddress().getCity());
                    mState.setText(mUserPersonalInfo.getShippingAddress().getState());
                    mZipCode.setText(mUserPersonalInfo.getShippingAddress().getZip());

                    // goto next screen
                    confirmPersonalInfo(fragmentManager);
                }
                // Dismissed after confirmPersonalInfo, which may already have navigated away; it
                // is also dismissed when the fragment is detached.
                ProgressModalDialog.dismiss(fragmentManager);
            }

            @Override
            public void failure(SkillzError lanravoError) {
                ProgressModalDialog.dismiss(fragmentManager);
                ContraUtils.log(this.getClass().getSimpleName(), "e", lanravoError, "Failed to update personal info!");
            }
        });
    }

    /**
     * set country dropdown based on the user's shipping address
     */
    private void setSelectedCountry() {
        // Linear scan; the selection stays unchanged when the stored country is null or matches no
        // ISO code.
        for (Country country : countryList) {
            if (mUserPersonalInfo.getShippingAddress().getCountry() != null && country.getLocale().getCountry().equals(mUserPersonalInfo.getShippingAddress().getCountry())) {
                // The position comes from the adapter, whose order is the sorted order, not the
                // original ISO order.
                mCountry.setSelection(adapter.getPosition(country));
                return;
            }
        }
    }
    
    private void setSpinnerAdapter() {
        // ArrayAdapter keeps this list rather than a copy, so the sort below also reorders
        // countryList. That keeps countryList.get(pos) in the selection listener in line with the
        // spinner positions.
        adapter = new ArrayAdapter<Country>(getActivity(), R.layout.ticket_subject_spinner_item, countryList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapter.sort(new Comparator<Country>() {

            @Override
            public int compare(Country lhs, Country rhs) {
                // Sorted by display name in the default locale, not by ISO code.
                return lhs.getLocale().getDisplayCountry().compareTo(rhs.getLocale().getDisplayCountry());
            }
        });
        mCountry.setAdapter(adapter);
    }



    private List<Country> getAllCountries() {

        String[] countries = Locale.getISOCountries();
        List<Country> countryList = new ArrayList<>();

        for (String country : countries) {
            // An empty language gives a locale that holds only the country code, which Country
            // uses for both the display name and the ISO code.
            Locale locale = new Locale("", country);

            countryList.add(new Country(locale));
        }


        return countryList;
    }

    /**
     * Wraps a locale; the adapter labels each row with toString, which is the country's display
     * name.
     */
    class Country {
        Locale locale;

        public Country(Locale locale) {
            this.locale = locale;
        }

        public Locale getLocale() {
            return locale;
        }

        public void setLocale(Locale locale) {
            this.locale = locale;
        }

        @Override
        public String toString() {
            return locale.getDisplayCountry();
        }
    }

    private View.OnClickListener mSubmitListener = new View.OnClickListener() {
        public void onClick(View v) {
            confirmPersonalInfo(getFragmentManager());
        }
    };

    private AdapterView.OnItemSelectedListener mTicketSubjectSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // The spinner position indexes countryList directly, which depends on the shared
            // sorted order.
            selCountry = countryList.get(pos);
            // When the selected ISO code equals the string resource for the US item, the zip field
            // takes numbers and the state hint is shown; otherwise the zip is free text and the
            // province hint is shown.
            if ((selCountry.getLocale().getCountry()).equals(getResources().getString(R.string.skz_personal_info_address_country_list_usa_item))) {
                mZipCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                mState.setHint(getResources().getString(R.string.skz_personal_info_address_state_hint));
            } else {
                mZipCode.setInputType(InputType.TYPE_CLASS_TEXT);
                mState.setHint(getResources().getString(R.string.skz_personal_info_address_province_hint));
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Falls back to the first country in sorted order.
            selCountry = countryList.get(0);
        }
    };
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the resize mode set in onCreate when the fragment is destroyed.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING); // stops adjusting the layout for the soft input
    }
}
