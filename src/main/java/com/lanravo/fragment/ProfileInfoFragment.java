/*
 * Lets the signed-in user view and edit their name, phone, email and shipping address. onAttach
 * reads the cached user and API client. onCreateView builds a country spinner from every ISO
 * country code, then fetches the personal info, which fills the fields and selects the stored
 * country. Saving runs as a chain under one progress modal: an email patch first if the email
 * field differs from the cached user, then the full personal-info update, after which a success
 * dialog is shown and the screen is popped.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.model.User;
import com.lanravo.model.UserPersonalInfo;
import com.lanravo.util.LanravoUserPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import retrofit.Callback;
import retrofit.SkillzError;

public class ProfileInfoFragment extends BaseHomeFragment
{
	private User user;
	private EditText street, unitNumber, city, state, postalCode, phone, email, firstName, lastName;
	private UserApi userApi;
	private Spinner country;
	private List<Country> countryList;
	private Country selCountry;
	private LanravoUserPreferences prefs;
	private ArrayAdapter<Country> adapter;
	private UserPersonalInfo userPersonalInfo;
	
	/**
	 * Runs on each spinner selection, including the one setSelectedCountry makes after loading, so
	 * the postal code field and the state or province hint follow the chosen country. The entry's
	 * two-letter code is compared with a code kept in a string resource; a match shows the postal
	 * code field, and any other country hides it.
	 */
	private AdapterView.OnItemSelectedListener countrySelectedListener = new AdapterView.OnItemSelectedListener()
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
		{
			selCountry = countryList.get(pos);
			if (selCountry.getLocale().getCountry().equals(getResources().getString(R.string.skz_personal_info_address_country_list_usa_item))) {
				postalCode.setVisibility(View.VISIBLE);
				state.setHint(R.string.skz_withdrawal_state_hint);
			} else {
				postalCode.setVisibility(View.GONE);
				state.setHint(R.string.skz_personal_info_address_province_hint);
			}
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{
			// Falls back to the first entry of the sorted list, which is the entry isTop ranks
			// first.
			selCountry = countryList.get(0);
		}
	};
	
	@Override
	public void onStart()
	{
		super.onStart();
		// Resizing the window for the soft keyboard shrinks the layout instead of letting the
		// keyboard cover the lower fields.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		// These are read on attach because onCreateView and every request below use user.getId().
		prefs = LanravoUserPreferences.instance(activity);
		userApi = ApiClient.getInstance(activity).user();
		user = prefs.getUser();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		
		View rootView = inflater.inflate(R.layout.fragment_profile_info, container, false);
	
		firstName = byId(rootView, R.id.first);
		lastName = byId(rootView, R.id.last);
		email = byId(rootView, R.id.email);
		phone = byId(rootView, R.id.phone);
		street = byId(rootView, R.id.street);
		unitNumber = byId(rootView, R.id.apt);
		city = byId(rootView, R.id.city);
		state = byId(rootView, R.id.state);
		postalCode = byId(rootView, R.id.post);
		country = byId(rootView, R.id.country);
		country.setOnItemSelectedListener(countrySelectedListener);
		countryList = getAllCountries();
		// Puts the isTop entry first and orders the rest by display name in the default locale; in
		// an English locale Canada sorts before Chile, and the top entry precedes both.
		Collections.sort( countryList, new Comparator<Country>()
		{
			@Override
			public int compare(Country one, Country two)
			{
				if(one.isTop()) return -1;
				if(two.isTop()) return 1;
				
				return one.getLocale().getDisplayCountry().compareTo(two.getLocale().getDisplayCountry());
			}
		  });
		setSpinnerAdapter();
		
		// Update Address
		byIdWithClick(rootView, R.id.update_personal_info, new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Personal info stays null until a load succeeds, so a tap before then, or after a
				// failed load, retries the load instead of saving.
				if (userPersonalInfo == null) {
					loadPersonalInformation();
					return;
				}
				showProgressModal();
				// A changed email is saved first through its own patch, whose callback continues
				// with updatePersonalInfo. The progress modal shown here is hidden by whichever
				// callback ends the chain.
				if(!user.getEmail().equals(email.getText().toString())){
					updateEmail();				
				} else {
					updatePersonalInfo();
				}			
			}
		});
		
		loadPersonalInformation();
		
		return rootView;
	}
	
	private void loadPersonalInformation() {
		showProgressModal();
		userApi.getUserPersonalInfo(user.getId(), new LanravoCallback<UserPersonalInfo>(getActivity())
		{
			public void success(UserPersonalInfo userPersonalInfo)
			{
				ProfileInfoFragment.this.userPersonalInfo = userPersonalInfo;
				firstName.setText(ProfileInfoFragment.this.userPersonalInfo.getFirstName());
				lastName.setText(ProfileInfoFragment.this.userPersonalInfo.getLastName());
				// Email comes from the cached user rather than the personal info, which makes it
				// the value the save button compares against.
				email.setText(user.getEmail());
				phone.setText(userPersonalInfo.getPhoneNumber());
				street.setText(ProfileInfoFragment.this.userPersonalInfo.getShippingAddress().getAddressLineOne());
				unitNumber.setText(ProfileInfoFragment.this.userPersonalInfo.getShippingAddress().getAddressLineTwo());
				city.setText(ProfileInfoFragment.this.userPersonalInfo.getShippingAddress().getCity());
				state.setText(ProfileInfoFragment.this.userPersonalInfo.getShippingAddress().getState());
				postalCode.setText(ProfileInfoFragment.this.userPersonalInfo.getShippingAddress().getZip());
				// Runs after the fields are filled; the selection it makes fires the listener that
				// shows or hides the postal code.
				setSelectedCountry();
				hideProgressModal();
			}
			
			public void failure(SkillzError error)
			{
				hideProgressModal();
			}
		});
	}

	@Override
	public String getTitle()
	{
		return getString(R.string.skz_update_profile);
	}
	
	private void updateEmail()
	{
		UserApi.UserPatch userPatch = new UserApi.UserPatch();
		userPatch.email = email.getText().toString();
		userApi.updateUser(user.getId(), userPatch, getUpdateEmailCallback());
	}
	
	private Callback<User> getUpdateEmailCallback() {
		return new LanravoCallback<User>(getActivity())
		{
			public void success(User user)
			{
				// Only preferences receive the returned user: the parameter shadows the field
				// user, which keeps the old email. The personal-info save then runs while the
				// modal is still showing.
				prefs.updateUser(user);
				updatePersonalInfo();
			}
			
			public void failure(SkillzError error)
			{
				hideProgressModal();
			}
		};
	}
		
	private void updatePersonalInfo()
	{
		// Writes every form value back into the object from the last load and sends that whole
		// object, so fields the form doesn't show keep their loaded values.
		userPersonalInfo.setFirstName(firstName.getText().toString());
		userPersonalInfo.setLastName(lastName.getText().toString());
		userPersonalInfo.setPhoneNumber(phone.getText().toString());
		
		UserPersonalInfo.Address shippingAddress = userPersonalInfo.getShippingAddress();
		shippingAddress.setAddressLineOne(street.getText().toString());
		shippingAddress.setAddressLineTwo(unitNumber.getText().toString());
		shippingAddress.setCity(city.getText().toString());
		shippingAddress.setState(state.getText().toString());
		shippingAddress.setZip(postalCode.getText().toString());
		// Stores the selected entry's two-letter code; a Country built from new Locale("", "CA")
		// yields "CA".
		shippingAddress.setCountry(((Country) country.getSelectedItem()).getLocale().getCountry());		
		userPersonalInfo.setShippingAddress(shippingAddress);
		
		userApi.updateUserPersonalInfo(user.getId(), userPersonalInfo, getUpdateUserPersonalInfoCallback());
	}
	
	private Callback<UserPersonalInfo> getUpdateUserPersonalInfoCallback() {
		// Captured now, while the fragment is attached, and used on success to show the dialog and
		// pop this screen off the back stack.
		final FragmentManager fm = getFragmentManager();

		return new LanravoCallback<UserPersonalInfo>(getActivity()) {
			@Override
			public void success(UserPersonalInfo userPersonalInfo) {
				hideProgressModal();
				GeneralAlertDialog.newInstance(R.string.skz_update_successful, false, true, false).show(fm);
				fm.popBackStack();
			}
			
			@Override
			public void failure(SkillzError error){
				hideProgressModal();
			}
		};
	}
	
	private void setSelectedCountry(){
		for(Country ctry : countryList){
			// Linear search by two-letter code; a null stored country or a code not in the list
			// leaves the spinner where it is.
			if((userPersonalInfo.getShippingAddress().getCountry() != null) && (ctry.getLocale().getCountry().equals(userPersonalInfo.getShippingAddress().getCountry()))){
				country.setSelection(adapter.getPosition(ctry));
				break;
			}
		}
	}
	
	private void setSpinnerAdapter(){
		adapter = new ArrayAdapter<Country>(getActivity(), R.layout.ticket_subject_spinner_item, countryList);
		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		country.setAdapter(adapter);
	}
	
	class Country {
		/**
		 * True only for the entry whose three-letter ISO code equals that of Locale.US, ignoring
		 * case.
		 */
		public boolean isTop(){
			if(getLocale().getISO3Country().equalsIgnoreCase(Locale.US.getISO3Country())){
				return true;
			}
			return false;
		}
		Locale locale;
		
		public Country(Locale locale){
			this.locale = locale;
		}
		
		public Locale getLocale(){
			return this.locale;
		}
		
		public void setLocale(Locale locale){
			this.locale = locale;
		}
		
		public String toString(){
			return this.locale.getDisplayCountry();
		}
	}
	
	private List<Country> getAllCountries() {
		List<Country> countryList = new ArrayList<Country>();
		
		// One entry per two-letter ISO 3166 code, each with an empty language so only the country
		// part is set.
		for (String countryCode : Locale.getISOCountries()) {
			Locale localeCountry = new Locale("", countryCode);
			countryList.add(new Country (localeCountry));
		}
		return countryList;
	}
}
