/*
 * Home fragment whose tab changes are handed to the React module by name. The static switchToTab
 * overloads fill in defaults and end in showTab, so any code can change tabs without an instance.
 * While started, the fragment is registered on the Otto bus. On destroy it unmounts the React root
 * view if one is set, and onCreateView returns no view of its own.
 */
package com.lanravo.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.ReactRootView;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.model.events.FooterUpdateEvent;
import com.lanravo.model.events.UserUpdateEvent;
import com.lanravo.react.LanravoModule;
import com.lanravo.util.BackStackMonitor;
import com.lanravo.util.BusProvider;
import com.lanravo.util.UserUtils;
import com.squareup.otto.Subscribe;

public class ReactHomeFragment extends BaseHomeFragment implements BackStackMonitor, DefaultHardwareBackBtnHandler
{
	private Fragment mCurrentFragmentTab = new Fragment();
	private ReactRootView mReactRootView;
	ApiClient mApi;
	public static Tab mCurrentTab;

	/**
	 * Each constant is sent to the React module as its own name; PLAY becomes "PLAY".
	 */
	public enum Tab {
		HOME,
		PLAY,
		STORE,
		LEAGUES
	}

	public final static String STOREFRONT = "STOREFRONT";
	public final static String LIST = "LIST";
	/**
	 * MATCH_STREAM and STREAM share the value "stream", so a comparison against either matches
	 * both.
	 */
	public static final String MATCH_STREAM = "stream";
	public static final String STREAM = "stream";
	public final static String LEAGUES = "LEAGUES";
	public static final String LEAGUESDETAIL = "LEAGUESDETAIL";
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must be a HomeActivity; any other context throws ClassCastException here.
		final HomeActivity activity = (HomeActivity)context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	public void updateUser() {
		UserUtils.updateUser(getActivity());
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Register and unregister are paired across onStart and onStop, so the @Subscribe methods
		// receive events only while the fragment is started.
		BusProvider.getInstance().register(this);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		BusProvider.getInstance().unregister(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unmounting releases the React application attached to the root view; it is skipped when
		// no root view was set.
		if (mReactRootView != null) {
			mReactRootView.unmountReactApplication();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause()
	{
		super.onPause();

	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	public static void gotoStore(int page)
	{
		switchToTab(Tab.STORE);
	}


	/**
	 * The overloads default to not animated and no bundle, and all of them end in showTab.
	 */
	public static void switchToTab(Tab tab) {
		switchToTab(tab, false);
	}


	public static void switchToTab(Tab tab, boolean animated)
	{
		switchToTab(tab, null, animated);
	}

	public static void switchToTab(Tab tab, Bundle bundle, boolean animated)
	{
		showTab(tab, bundle, animated);
	}

	public static void showTab(Tab tab, Bundle bundle, boolean animated)
	{
		// A switch requested while the React module has no instance is dropped without error.
		if(LanravoModule.getInstance() == null) return;

		switch (tab)
		{
			case HOME:
				LanravoModule.switchToTab( "HOME" );
				break;
			case PLAY:
				LanravoModule.switchToTab( "PLAY" );
				break;
			case STORE:
				LanravoModule.switchToTab( "STORE" );
				break;
			case LEAGUES:
				LanravoModule.switchToTab( "LEAGUES" );
				break;
		}
	}

	public void setNextStoreTab(int tab) {

	}
	public void setStorePageIndex(int page) {
	}

	private void showAwardedTrophiesAsBadge() {
	}

	public void setupFooter(View rootView) {

	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public void invokeDefaultOnBackPressed() {
	}

	@Override
	public String getTitle()
	{
		return "Home";
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}

	@Subscribe
	public void updateUser(UserUpdateEvent e) {
	}

	@Subscribe
	public void updateFooter(FooterUpdateEvent e) {
	}
}
