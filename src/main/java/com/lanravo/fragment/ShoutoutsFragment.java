/*
 * Shows the signed-in user's profile header and their shoutout list, and lets them activate an
 * owned shoutout or buy one. onActivityCreated starts the profile and shoutout requests together;
 * two flags track which is still pending so the single progress modal is hidden only when both are
 * done. Clicks go through onShoutoutClicked, which activates, warns about balance or connection,
 * or opens a purchase dialog; a finished purchase returns through onShoutoutPurchase, which
 * refetches the list and swaps in a new adapter.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.RecyclerViewFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.ShoutoutPurchaseDialog;
import com.lanravo.model.Device;
import com.lanravo.model.Shoutout;
import com.lanravo.model.User;
import com.lanravo.model.UserProfile;
import com.lanravo.react.LanravoModule;
import com.lanravo.shoutout.ShoutoutAdapter;
import com.lanravo.shoutout.ShoutoutDividerItem;
import com.lanravo.shoutout.ShoutoutItem;
import com.lanravo.shoutout.ShoutoutListener;
import com.lanravo.util.LanravoUserPreferences;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.SkillzError;
import retrofit.client.Response;

public class ShoutoutsFragment extends RecyclerViewFragment implements ShoutoutListener
{
	public static ShoutoutsFragment newInstance()  { return new ShoutoutsFragment(); }

	private UserProfile mProfile;
	private User mUser;
	private UserApi mUserApi;
	private TextView mTaunt;
	private boolean mRequestingProfile;
	private View mRootView;
	private boolean mRequestingShoutouts;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Read on attach because every request in this class uses the user's id.
		mUser = LanravoUserPreferences.instance(activity).getUser();
		mUserApi = ApiClient.getInstance(activity).user();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mRootView = inflater.inflate(R.layout.fragment_shoutouts, container, false);

		// Background image
		ImageView bg = byId(mRootView, R.id.skz_shoutouts_bg);
		Picasso.with(getActivity()).load(R.drawable.bg_app).fit().into(bg);

		setRecyclerView(byId(mRootView, R.id.shoutout_list));
		getRecyclerView().setLayoutManager(new LinearLayoutManager(getActivity()));
		// After a recreation the adapter is rebuilt from the saved state, so the later shoutouts
		// response takes the swap branch.
		if (savedInstanceState != null) setAdapter(new ShoutoutAdapter(getActivity(), savedInstanceState, this));

		return mRootView;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Both flags are set before their requests start so each callback can see whether the
		// other is still pending.
		mRequestingProfile = true;
		mUserApi.getUserProfile(mUser.getId(), mProfileCallback);
		mRequestingShoutouts = true;
		mUserApi.getShoutouts(mUser.getId(), getShoutoutsCallback());
		showProgressModal();
	}

	private void initProfile()
	{
		// Username
		TextView username = byId(mRootView, R.id.skz_shoutout_username);
		username.setText(mProfile.getUsername());

		// Lanravo Avatar
		ImageView avatar = byId(mRootView, R.id.skz_shoutout_avatar);
		Picasso.with(getActivity()).load(mProfile.getAvatarUrl()).into(avatar);

		// Joined
		TextView joinedText = byId(mRootView, R.id.skz_shoutout_joined);
		// Month/day/two-digit year without leading zeros, built with the default locale.
		SimpleDateFormat formatter = new SimpleDateFormat("M/d/yy", Locale.getDefault());
		String joined = getString(R.string.skz_profile_joined, formatter.format(mProfile.getJoinedDate()));
		joinedText.setText(joined);

		// Selected taunt text
		mTaunt = byId(mRootView, R.id.skz_shoutout_taunt_text);
		mTaunt.setText(mProfile.getShoutout());
	}

	private void initCollectedShoutouts(Shoutout[] shoutouts)
	{
		int collectedCount = 0;
		int totalCount = shoutouts.length;

		// Counts only the unbroken run of owned shoutouts at the start of the array: for owned,
		// owned, unowned, owned, collectedCount is 2 and totalCount 4.
		for (Shoutout shout : shoutouts)
			if (shout.isOwned()) ++collectedCount;
			else break;

		TextView collectedText = byId(mRootView, R.id.skz_shoutout_collected);
		collectedText.setText(getString(R.string.skz_shoutout_collected, collectedCount, totalCount));
	}

	/**
	 * A plain Retrofit callback kept as a field, so it checks isAdded itself before touching views
	 * or strings.
	 */
	private Callback<UserProfile> mProfileCallback = new Callback<UserProfile>()
	{
		@Override public void success(UserProfile userProfile, Response response)
		{
			mRequestingProfile = false;
			// A copy left behind by a rotation has no context for its strings and dialogs.
			if (!isAdded()) return;
			mProfile = userProfile;
			initProfile();

			// Whichever response arrives second hides the modal; if shoutouts are still loading,
			// their callback does it.
			if (!mRequestingShoutouts) hideProgressModal();
		}

		@Override public void failure(RetrofitError error)
		{
			mRequestingProfile = false;
			if (!isAdded()) return;
			if (!mRequestingShoutouts) hideProgressModal();
			GeneralAlertDialog.newInstance(R.string.skz_friendly_error_msg, false, true).show(getFragmentManager());
		}
	};

	private Callback<Shoutout[]> getShoutoutsCallback()
	{
		final FragmentActivity activity = getActivity();
		return new LanravoCallback<Shoutout[]>(activity)
		{
			@Override public void success(Shoutout[] shoutouts)
			{
				mRequestingShoutouts = false;
				if (!isAdded()) return;
				initCollectedShoutouts(shoutouts);

				// Builds rows with a divider between consecutive shoutouts and none before the
				// first: three shoutouts give shoutout, divider, shoutout, divider, shoutout.
				List items = new ArrayList<>();
				for (int i = 0; i < shoutouts.length; ++i)
				{
					if (i > 0) items.add(new ShoutoutDividerItem());
					items.add(new ShoutoutItem(shoutouts[i]));
				}

				// A first load sets the adapter and hides the modal only if the profile is done; a
				// reload, such as after a purchase, swaps the adapter and hides the modal at once.
				if (getAdapter() == null)
				{
					setAdapter(new ShoutoutAdapter(activity, items, ShoutoutsFragment.this));
					if (!mRequestingProfile) hideProgressModal();
				}

				else
				{
					swapAdapter(new ShoutoutAdapter(activity, items, ShoutoutsFragment.this));
					hideProgressModal();
				}
			}

			@Override public void failure(SkillzError lanravoError)
			{
				mRequestingShoutouts = false;
				if (!mRequestingProfile) hideProgressModal();
			}
		};
	}

	private Callback<Shoutout> getUpdateUserShoutoutCallback()
	{
		return new LanravoCallback<Shoutout>(getActivity())
		{
			@Override
			public void success(Shoutout shoutout)
			{
				// Activation success shows the returned shoutout's text as the taunt; failure
				// leaves the old text.
				mTaunt.setText(shoutout.getText());
			}

			@Override
			public void failure(SkillzError lanravoError)
			{
				// Do nothing
			}
		};
	}

	@Override
	public void onShoutoutClicked(final Shoutout aShoutout) {
		// Online, an owned shoutout is activated, one priced above the cached balance shows a
		// not-enough alert, and any other opens the purchase dialog.
		if (Device.getNetworkConnectionState(getActivity().getApplicationContext())) {
			if (aShoutout.isOwned()) {
				mUserApi.updateUserShoutout(mUser.getId(), aShoutout.getId(),
						Shoutout.createActivateShoutOut(), getUpdateUserShoutoutCallback());
			} else {
				int ballance = mUser.getZBalance();
				// A price equal to the balance passes: price 100 with balance 100 opens the
				// purchase dialog.
				if (aShoutout.getPrice() > ballance) {
					GeneralAlertDialog
							.newInstance(
									getString(R.string.skz_shoutout_not_enough_z),
									getString(R.string.skz_shoutout_earn_more_z),
									getString(R.string.skz_sign_in_okay))
							.show(getFragmentManager(), GeneralAlertDialog.TAG);
				} else {
					ShoutoutPurchaseDialog dialog = ShoutoutPurchaseDialog
							.newInstance(aShoutout);
					dialog.setTargetFragment(this, 0);
					dialog.show(getFragmentManager(), "shoutout_purchase_dialog");
				}
			}
		} else {
			// Offline, the alert's positive button runs this method again, which re-checks the
			// connection before doing anything.
			GeneralAlertDialog.NoticeDialogListener listener = new GeneralAlertDialog.NoticeDialogListener()
			{
				public void onDialogPositiveClick(DialogFragment dialog)
				{
					onShoutoutClicked(aShoutout);
				}

				public void onDialogNegativeClick(DialogFragment dialog)
				{
				}
			};

			GeneralAlertDialog alert = GeneralAlertDialog.newInstance(
					getString(R.string.skz_connection_problem),
					getString(R.string.skz_no_internet_connection),
					null);
			GeneralAlertDialog.setListener(listener);
			alert.show(getFragmentManager(), GeneralAlertDialog.TAG);
		}
	}

	@Override
	public void onShoutoutPurchase(Shoutout aShoutout)
	{
		// The taunt is set right away, before the refetch; that refetch's callback finds an
		// adapter already set, so it swaps it and hides the modal.
		mTaunt.setText(aShoutout.getText());
		showProgressModal();
		mRequestingShoutouts = true;
		mUserApi.getShoutouts(mUser.getId(), getShoutoutsCallback());
		// Refresh the user now that a shoutout was purchased.
		LanravoModule.updateUser();
		// Also refresh the user locally through an empty patch, which changes nothing
		mUserApi.updateUser(mUser.getId(), new UserApi.UserPatch(), new Callback<User>()
		{
			@Override
			public void success(User aUser, Response response) { mUser = aUser; }

			@Override
			public void failure(RetrofitError error) {}
		});
	}

}
