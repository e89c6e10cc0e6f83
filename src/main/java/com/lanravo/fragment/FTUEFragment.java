/*
 * Runs the first-run intro screen: onViewCreated either sends returning users and sign-in requests
 * straight to the avatar picker, or adds the slide fragment and requests an intro video
 * interstitial. A LOAD_AD_TIMEOUT timer races that ad request, and whichever finishes first
 * decides whether the video is shown or the slides start, with mState recording the current phase.
 * While the video player activity is started, this fragment, registered as application lifecycle
 * callbacks, lays a second copy of its intro layout over the player, with its own progress bar and
 * sign-in button. A countdown driven by the "intro.video.length" setting fills the progress bar
 * and, if the slides ran out without a sign-in, moves on to the avatar picker; doPause cancels
 * both timers. Theme colours, fonts and the background come from ReactStyleManagerModule.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanravo.Lanravo;
import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.model.MoPubAdUnits;
import com.lanravo.model.User;
import com.lanravo.mopub.mobileads.AdProviderMoPub;
import com.lanravo.mopub.mobileads.BaseVideoPlayerActivity;
import com.lanravo.mopub.mobileads.FTUEInterstitialDelegate;
import com.lanravo.mopub.mobileads.MoPubErrorCode;
import com.lanravo.mopub.mobileads.MoPubInterstitial;
import com.lanravo.react.ReactStyleManagerModule;
import com.lanravo.react.LanravoModule;
import com.lanravo.tracking.CognitoTrackManager;
import com.lanravo.util.AppUtils;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.ViewUtils;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/** 
 * Drives the First-Time User Experience: it tries to play an intro ad video and falls back to
 * slides when no ad loads within a time-out. Afterwards it moves on to the PickAvatarFragment
 * unless the user has chosen to sign in with an existing account.
 */
public class FTUEFragment extends Fragment implements
        PickAvatarFragment.PickAvatarListener, Application.ActivityLifecycleCallbacks,
        SignInFragment.OnViewDestroyListener {
    private static String customThemeURL = "";
    private static String otaBasePackageURL = "";
    Button mBack;
    Button mSignIn;
    /**
     * Set to true only by doPause; onResume restarts the slides when this is set and the state is
     * SHOWING_SLIDES.
     */
    private boolean didPause;
    private boolean slideFragmentLoaded;
    /**
     * elapsedRealtime at the moment the ad is requested; only used to log how long the ad took to
     * load.
     */
    private long mStartLoadTime;
    /**
     * Countdown created by startProgressBarTimer; each new call replaces the reference, and
     * doPause cancels and clears it.
     */
    private CountDownTimer mProgressBarTimer;
    private FTUESlideFragment mSlideFragment;
    private LayoutInflater mLayoutInflater;
    private LanravoPreferences globalPref;
    private Context mContext;
    private LanravoUserPreferences mPrefs;
    private ProgressBar mProgressBar;
    /**
     * Current phase of the flow. onInterstitialFailed starts slides only while INITIALIZED, and
     * the countdown's onFinish acts only in SHOWING_SLIDES, so later phases block both.
     */
    private FTUEState mState = FTUEState.INITIALIZED;
    /**
     * Non-null only while the ad time-out is still pending; onInterstitialLoaded treats null as
     * "time-out already fired or cancelled" and ignores the ad.
     */
    private TimerTask mLoadAdTimerTask;
    /**
     * Set when the activity intent carries the "lanravo.sign_in_existing" extra, which the
     * overlay's sign-in button adds when it restarts WelcomeActivity.
     */
    private boolean mSignInExisting;
    /**
     * Task that returns to WelcomeActivity once the video length has elapsed; cleared when it runs
     * or when the overlay's sign-in button cancels it.
     */
    private TimerTask mVideoTimer;
    private boolean hasSetupBackground;
    private final long LOAD_AD_TIMEOUT = 9 * 1000; // time to wait for the ad before falling back to slides
    private final String PHONE_LANDSCAPE_AD_UNIT_KEY = "AndroidPhone_landscape";
    private final String PHONE_PORTRAIT_AD_UNIT_KEY = "AndroidPhone_portrait";
    private final String TABLET_LANDSCAPE_AD_UNIT_KEY = "AndroidTablet_landscape";
    private final String androidTabletPortrait = "AndroidTablet_portrait"; 
    /**
     * Set by either sign-in button so the countdown's onFinish does not push the avatar screen
     * over the sign-in flow.
     */
    private boolean didSignIn = false;
	/**
	 * Callback from SignInFragment, registered in launchSignIn. When the activity is still alive,
	 * it re-adds a fresh slide fragment and starts the slides, so leaving sign-in returns to the
	 * intro.
	 */
	@Override
	public void onViewDestroyListener() {
		FragmentActivity activity = getActivity();
    	// Slide setup commits a fragment transaction and posts delayed work, so nothing is
    	// restarted once the activity is destroyed or WelcomeActivity has begun tearing down.
    	if (activity == null || activity.isDestroyed()) {
        	return;
        }
        if(activity instanceof WelcomeActivity && ((WelcomeActivity) activity).isOnDestroyCalled()){
        	return;
        }
		setupSlideFragment();
		launchSlideFragment();
		
	}
	
    /**
     * Caches the context and both preference singletons used by the rest of the fragment.
     * ADJUST_NOTHING keeps the soft keyboard from resizing or panning this layout; onDestroy
     * switches it back to ADJUST_PAN.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this.getContext();
        mPrefs = LanravoUserPreferences.instance(getActivity());
        globalPref = LanravoPreferences.instance(getActivity());
        Activity activity = getActivity();
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }
    
    /**
     * The inflater is kept because onActivityStarted inflates a second copy of the same layout for
     * the video overlay. The sign-in extra is read here so that onViewCreated can branch on it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mLayoutInflater = inflater;
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.skz_fragment_ftue_intro, container, false);
        Intent activityIntent = getActivity().getIntent();
        // Only the presence of the extra is checked; its boolean value is never read.
        mSignInExisting = activityIntent.hasExtra("lanravo.sign_in_existing");
        setupFTUEIntroFooterBar(rootView);
        setupFTUEIntroHeaderBar(rootView);
        setupFTUEIntroMopub(rootView);
        // Must run after setupFTUEIntroFooterBar, which assigns mBack.
        setBackButtonVisibility(mBack, globalPref);
        setupFTUETheme(rootView, getContext());
        return rootView;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Activity activity = getActivity();
        AdProviderMoPub.onDestroy();
        
        // Once launchAvatarScreen has stored hasSeenFTUEIntro as true, every later start takes
        // this branch and skips the slides and the ad.
        if (mSignInExisting || mPrefs.hasSeenFTUEIntro()) {
            // If this is a returning user, do not show the remaining fragments of this flow
            // and clear the database's tables if data exists
            LanravoDBHelper.getInstance(activity).clearDBOnExists();
            launchAvatarScreen();
        } else {
            // If this is the first time the user is logging in, show the slides
            // and load the interstitial ad
            setupSlideFragment();
            // The slide fragment is added first, so the ad-failure and time-out paths only have to
            // start it with launchSlideFragment.
            setupInterstitialDelegate();
        }
        
        // Open sign-in directly for existing users, then set up the background
        if (mSignInExisting) {
            // The sign-in dialog is committed after the avatar picker's transaction, so it opens
            // on top of the picker.
            launchSignIn();
        }
        // setupBackground looks the image view up through getView(), which only returns the view
        // from this callback onward, not during onCreateView.
        setupBackground();
    }
    
    /**
     * Keeps the previous state for SignInFragment, then sets SIGN_IN_EXISTING so neither a late ad
     * failure nor the countdown can advance the flow. doPause afterwards cancels the ad time-out
     * and the countdown; because the state is no longer SHOWING_SLIDES, onResume will not restart
     * the slides.
     */
    protected void launchSignIn() {
        // Stop the intro timers and start the sign in flow
        FTUEState previousState = mState;
        mState = FTUEState.SIGN_IN_EXISTING;
        CognitoTrackManager.instance(getContext()).trackEvent("LANRAVO_INTRO_EXISTING_USER");
		SignInFragment dialog = SignInFragment.newInstance(previousState);
		// Lets onViewDestroyListener restart the slides once the sign-in fragment goes away.
		dialog.setListener(this);
		getFragmentManager()
			.beginTransaction()
			.add(dialog, "SKZ_SIGN_IN_FRAGMENT")
			.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
			.addToBackStack(null)
			.commit();
        doPause();
    }
    

    /**
     * Layers the background: the gradient is set as the view's background first. A bundled
     * drawable then replaces that background, while a downloaded image is set as the view's image
     * content, so the gradient stays visible behind it.
     */
    private void setupBackground() {
    	ImageView layout = (ImageView) ViewUtils.byId(getView(), R.id.background_container_ftue);
	    // Apply the theme gradient if there is one
	    setupBackgroundByGradient(layout);
	    
	    // Then try setting up background by a bundled image
	    if (!setupBackgroundByImage(layout)) {
	    	// If unable to setup image, try getting the url
		    setupBackgroundByUrl(layout);
	    }
    }
    
    /**
     * Returns true as soon as the download is scheduled, not when it succeeds; a failed download
     * just leaves the gradient in place. It returns false when the theme lookup throws or returns
     * null.
     */
    private boolean setupBackgroundByUrl(final ImageView layout) {
    	// Get image url of theme
    	String imgUrl = "";
    	try {
    	    imgUrl = ReactStyleManagerModule.getImageUrlByKey("backgroundImage",getContext());
        } catch (Exception e) {
            return false;
        }
    	
    	
    	if (imgUrl == null) {
    		return false;
    	}
    	
    	String baseUrl = LanravoModule.getCustomThemeURL(getContext());
    	
    	// Resolve the image name against the theme's assets/theme_images directory
    	
    	final URL finalImgUrl;
    	try {
    		// For example, a base URL whose path is /themes/t1 and an image name bg.png resolve to
    		// /themes/t1/assets/theme_images/bg.png on the same host; because basePath starts with
    		// a slash, the resolve replaces the whole path.
    		URL resourceUrl = new URL(baseUrl);
    		URI resourceURI = resourceUrl.toURI();
    		String basePath = resourceURI.getPath();
    		finalImgUrl = resourceURI.resolve(basePath + "/assets/theme_images/" + imgUrl).toURL();
    	} catch (Exception e) {
    		e.printStackTrace();
    		return false;
    	}
    	
    	// The network download runs on a background thread, and onPostExecute applies the bitmap
    	// on the UI thread. decodeStream returns null for data it cannot decode, and the null
    	// check then leaves the current background.
    	new AsyncTask<Void, Void, Bitmap>(){
			@Override
			protected Bitmap doInBackground(Void... arg0) {
				try {
		    		HttpURLConnection connection = (HttpURLConnection) finalImgUrl.openConnection();
		    		connection.setDoInput(true);
	                connection.connect();
	                Bitmap bitmap = BitmapFactory.decodeStream(connection.getInputStream());
	                return bitmap;
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}
			
			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (layout != null && bitmap != null) {
					layout.setImageBitmap(bitmap);
				}
			}
    	}.execute();
		return true;
    }
    
    /**
     * Treats the same "backgroundImage" theme value as a drawable resource name in the app
     * package. getIdentifier returns 0 when no such drawable exists, and the method then returns
     * false so the caller tries the URL instead. A null or empty name also returns false.
     */
    private boolean setupBackgroundByImage(View layout){
	  // Use the theme's background image if it names a bundled drawable
    	Resources res = getResources();
	    try{
		    String imgName = ReactStyleManagerModule.getImageUrlByKey("backgroundImage",this.mContext);
		    if (imgName == null || imgName.equals("")) {
		    	return false;
		    }
		    System.out.println("LOGGING: " + imgName);
		    int resId = res.getIdentifier(imgName, "drawable", getContext().getPackageName());
		    if (resId != 0){
		    	layout.setBackground(res.getDrawable(resId));
		    	return true;
		    }
	    }
	    catch(Exception e){
	    	e.printStackTrace();
	    }
	    return false;
    }

    /**
     * Any exception from the colour lookup or from building the drawable is logged and reported as
     * false; setupBackground ignores the result, so a missing gradient just leaves the layout's
     * own background.
     */
    private boolean setupBackgroundByGradient(View layout){
  	  try{
  		  int[] colors = ReactStyleManagerModule.getGradientsByKey("backgroundViewGradient",this.mContext);
	  	  GradientDrawable gd = new GradientDrawable(
              GradientDrawable.Orientation.TOP_BOTTOM, colors);
  		  layout.setBackgroundDrawable(gd);
  		  System.out.println("Succesfully setup layout by gradient");
  		  return true;
  	  }
  	  catch (Exception e) {
  		  e.printStackTrace();
  	  }
  	  return false;
    }
    
    /**
     * Static so it can theme both this fragment's view and the overlay copy inflated in
     * onActivityStarted. The buttons and the logo must have GradientDrawable backgrounds, or the
     * casts throw; each gets a 1 px stroke in the text colour.
     */
    private static void setupFTUETheme(ViewGroup parent, Context context){
    	
    	int primaryColor = ReactStyleManagerModule.getColorForConstant("viewPrimaryColor", context.getApplicationContext());
    	int fontColor = ReactStyleManagerModule.getColorForConstant("textColorPrimary", context.getApplicationContext());
    	String secondaryFont = ReactStyleManagerModule.getFontForConstant("fontSecondary", context.getApplicationContext());
    	String mainFont = ReactStyleManagerModule.getFontForConstant("fontRegular", context.getApplicationContext());
    	Button signinButton = (Button) ViewUtils.byId(parent, R.id.skz_ftue_sign_in_btn);
    	Button backButton = (Button) ViewUtils.byId(parent, R.id.skz_ftue_back_btn);
    	
    	GradientDrawable signDrawable = (GradientDrawable) signinButton.getBackground();
    	signDrawable.setStroke(1, fontColor);
    	signinButton.setTextColor(fontColor);
    	GradientDrawable backDrawable = (GradientDrawable) backButton.getBackground();
    	backDrawable.setStroke(1, fontColor);
    	backButton.setTextColor(fontColor);
		ImageView logoImage = (ImageView) ViewUtils.byId(parent, R.id.ftue_game_logo);
		GradientDrawable logoImageDrawable = (GradientDrawable) logoImage.getBackground();
		logoImageDrawable.setStroke(1, fontColor);
		ViewGroup footerView = (ViewGroup) ViewUtils.byId(parent, R.id.skz_fragment_ftue_intro_footer);
		footerView.setBackgroundColor(primaryColor);
    	ViewGroup headerView = (ViewGroup) ViewUtils.byId(parent, R.id.skz_fragment_ftue_intro_header);
    	headerView.setBackgroundColor(primaryColor);
		TextView title = (TextView) ViewUtils.byId(parent, R.id.ftue_game_name);
		title.setTextColor(fontColor);
		TextView lanravoTxt = (TextView) ViewUtils.byId(parent, R.id.ftue_lanravo_text);
		lanravoTxt.setTextColor(fontColor);
		TextView poweredByTxt = (TextView) ViewUtils.byId(parent, R.id.ftue_powered_text);
		poweredByTxt.setTextColor(fontColor);
		
		// Fonts are read from the assets as "fonts/<name>.otf"; for example, a fontSecondary value
		// of Title loads fonts/Title.otf, and createFromAsset throws if that file is missing.
		String ftueFontPath = "fonts/" + secondaryFont + ".otf";
		Typeface titleFont = Typeface.createFromAsset(context.getApplicationContext().getAssets(),
				ftueFontPath); 
		title.setTypeface(titleFont);
		String ftueFontBottomPath = "fonts/" + mainFont + ".otf";
		Typeface bottomFont = Typeface.createFromAsset(context.getApplicationContext().getAssets(),
				ftueFontBottomPath); 
		signinButton.setTypeface(bottomFont);
		backButton.setTypeface(bottomFont);
    }
    
    /**
     * Uses GONE rather than INVISIBLE so the hidden button takes no space in the footer. Static so
     * the overlay can reuse it.
     */
    private static void setBackButtonVisibility(Button backButton, LanravoPreferences globalPref) {
        if(globalPref.isExitAllowed())
        	backButton.setVisibility(View.VISIBLE);
        else 
        	backButton.setVisibility(View.GONE);
    	
    }
    
    private void setupFTUEIntroFooterBar(ViewGroup rootView) {
        mSignIn = (Button) ViewUtils.byId(rootView, R.id.skz_ftue_sign_in_btn);
        mBack = (Button) ViewUtils.byId(rootView, R.id.skz_ftue_back_btn);

        // Setup sign-in button
        mSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	didSignIn = true;
                launchSignIn();
            }
        });
        
        // Setup back button
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
    }
    
    /**
     * Fills the header with the host app's icon and label. The icon is rounded with radius 20, and
     * a name of 15 or more characters drops to 20 sp text; a 16-character name therefore gets the
     * smaller size.
     */
    private void setupFTUEIntroHeaderBar(ViewGroup rootView) {
    	TextView lanravoFont = (TextView) ViewUtils.byId(rootView, R.id.ftue_lanravo_text);
    	TextView poweredByFont = (TextView) ViewUtils.byId(rootView, R.id.ftue_powered_text);
    	
    	// Set font
    	Typeface suiG = Typeface.createFromAsset(this.getContext().getApplicationContext().getAssets(),
		         "fonts/SuiGeneris.ttf"); //Use assets to fetch the font
    	lanravoFont.setTypeface(suiG);
    	poweredByFont.setTypeface(suiG);
    	
    	// Get game icon and name to set in the header bar
    	Drawable draw = getActivity().getPackageManager().getApplicationIcon(getActivity().getApplicationInfo());
    	// The app icon may be any drawable type; one that is not a bitmap is drawn onto a new
    	// bitmap.
    	Bitmap gameIconBitmap = ViewUtils.toBitmap(draw);
    	RoundedBitmapDrawable gameIconRounded = AppUtils.createRoundCornerBitmap(getActivity(), gameIconBitmap, 20);
    	String gameName = getActivity().getPackageManager().getApplicationLabel(getActivity().getApplicationInfo()).toString();
    	
    	ImageView gameIcon = (ImageView) ViewUtils.byId(rootView, R.id.ftue_game_logo);
    	TextView gameNameTextView = (TextView) ViewUtils.byId(rootView, R.id.ftue_game_name);
    	
    	gameIcon.setImageDrawable(gameIconRounded);
    	gameNameTextView.setText(gameName);
    	if(gameName.length() >= 15){
    		gameNameTextView.setTextSize(20);
    	}
    }
    
    private boolean isFTUEIntroViewed() {
        // Check if FTUE Intro was viewed on the device
        String introViewed = globalPref.getSetting("ftue.intro.viewed");
        return !"".equals(introViewed) || !"false".equals(introViewed);
    }

    /**
     * Only caches the progress bar; it must run before setupSlideFragment and launchAvatarScreen,
     * which both use mProgressBar.
     */
    private void setupFTUEIntroMopub(ViewGroup rootView) {
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.skz_ftue_progress_bar);
    }

    /**
     * Returns true when an ad has been requested and the time-out is armed. Otherwise it starts
     * the slides directly and returns false.
     */
    private boolean setupInterstitialDelegate() {
        if (mSignInExisting) { // existing users signing in get no intro ad
            return false;
        }
        FTUEInterstitialDelegate interstitialDelegate = new FTUEInterstitialDelegate() {
            @Override public void onInterstitialLoaded(MoPubInterstitial moPubInterstitial) {
                // Locks the fragment while checking and clearing mLoadAdTimerTask, which the
                // time-out task also clears from the Timer thread.
                synchronized (FTUEFragment.this) {
                	ContraUtils.log(getClass().getSimpleName(), "d",
                             String.format("FTUE ad loaded in: %.02f",
                             (SystemClock.elapsedRealtime() - mStartLoadTime)/1000.0f));
                    if (mLoadAdTimerTask == null) { //if the task has already been cancelled, kill this method
                    	return;
                    }
            		mLoadAdTimerTask.cancel();  // cancel the loadAdTimerTask now that we know the ad loaded
                    mLoadAdTimerTask = null;
                    this.loadedInterstitial = moPubInterstitial;
                    super.onInterstitialLoaded(loadedInterstitial);
                    // Lifecycle callbacks are registered only once an ad has loaded, so
                    // onActivityStarted can overlay the video player; onDestroyView unregisters
                    // them.
                    Application appContext = (Application) getActivity().getApplicationContext();
                    appContext.registerActivityLifecycleCallbacks(FTUEFragment.this);
                    if (moPubInterstitial.isReady()) {
                        mState = FTUEState.SHOWING_VIDEO;
                        moPubInterstitial.show();
                    }

                }
            }

            @Override public void onInterstitialFailed(MoPubInterstitial moPubInterstitial, MoPubErrorCode errorCode) {
                if (mLoadAdTimerTask != null) { // if the loadAdTimerTask has not been cancelled, cancel it,
                    mLoadAdTimerTask.cancel();
                }
                mLoadAdTimerTask = null; //and drop the reference.
                // If the time-out has already launched the slides, the state is SHOWING_SLIDES and
                // a late failure does not start them a second time.
                if (mState == FTUEState.INITIALIZED) { // start the slides if this is the initial start of FTUE
                    launchSlideFragment();
                }
            }
        };

        // Mark the start time and get first ad unit key
        mStartLoadTime = SystemClock.elapsedRealtime();
        MoPubAdUnits[] adUnits = globalPref.getMopubAdUnits();
        if (adUnits != null) {
            // An empty key means no "ftue_video" unit was found, and the code falls through to
            // start the slides directly.
            String adUnitKey = AdProviderMoPub.getUnitKey("ftue_video", adUnits, getActivity());
            if (adUnitKey.length() > 0) {
                AdProviderMoPub.displayAdForUnit(getActivity(), adUnitKey, interstitialDelegate);
                // Runs on the Timer's own thread, so fragment work is posted to the UI thread. For
                // example, an ad that arrives after 9000 ms finds mLoadAdTimerTask already null,
                // returns early, and the slides keep running.
                mLoadAdTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        mLoadAdTimerTask = null;
                        getActivity().runOnUiThread(new Runnable() { //run this process on the UI thread
                            @Override
                            public void run() {
                                // Launch the slide fragment if necessary
                                if (!slideFragmentLoaded) {
                                    launchSlideFragment();
                                }
                            }
                        });
                    }
                };
                Timer timer = new Timer();
                timer.schedule(mLoadAdTimerTask, LOAD_AD_TIMEOUT); // if this timer runs out, it launches the slide fragment
                return true;
            }
        }
        // If no slide fragment is loaded and was unable to access the AdUnits, just launch slide fragment
        if (!slideFragmentLoaded) {
            launchSlideFragment();
        }
        mLoadAdTimerTask = null; //clear the reference to the timer task
        return false;
    }

    /**
     * PickAvatarListener callback. Inside HomeActivity it only navigates home; otherwise it starts
     * HomeActivity and finishes the current activity, so Back does not return to the intro.
     */
    @Override public void onPickComplete(User pickedUser) {
        if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).navigateHome();
        } else {
            Intent intent = new Intent(getActivity(), HomeActivity.class);
            startActivity(intent);
            getActivity().finish();
        }
    }

    /**
     * Marks the intro as seen before the activity checks, so the flag is stored even when the
     * transaction is skipped. The target fragment lets the picker reach this fragment's
     * onPickComplete.
     */
    protected void launchAvatarScreen() {
        mState = FTUEState.EDITING_AVATAR;
        LanravoDBHelper.getInstance(getActivity()).clearDBOnExists();
        mProgressBar.setVisibility(View.GONE); //hide progress bar before loading the new screen
        mPrefs.setHasSeenFTUEIntro(true);
        PickAvatarFragment fragment =
                PickAvatarFragment.newInstance(R.layout.fragment_pick_avatar, R.drawable.bg_unlocked,
                    true);
        fragment.setStartGameOnFinish(true);
        fragment.setTargetFragment(this, 0);
        if (getActivity() == null || getActivity().isDestroyed()) {
        	return;
        }
        if(getFragmentManager() == null){
        	return;
        }
        if(getActivity() instanceof WelcomeActivity && ((WelcomeActivity) getActivity()).isOnDestroyCalled()){
        	return;
        }
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.skz_fragment_content_container, fragment, "SKZ_PICK_AVATAR_FRAGMENT")
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(null)
                .commit();
    }

    /**
     * A new slide fragment is built on every call, including restarts from onViewDestroyListener.
     * The progress bar is shown here but only fills once launchSlideFragment starts the countdown.
     */
    private void setupSlideFragment() {
    	mProgressBar.setVisibility(View.VISIBLE); //make progress bar visible
        mSlideFragment = new FTUESlideFragment();

        mSlideFragment.setTargetFragment(this, 0);
        if (getActivity() == null || getActivity().isDestroyed()) { //don't execute if the activity has already been destroyed
        	return;
        }
        if(getFragmentManager() == null){
        	return;
        }
        if(getActivity() instanceof WelcomeActivity && ((WelcomeActivity) getActivity()).isOnDestroyCalled()){ //don't execute if the activity is being destroyed
        	return;
        }
        getFragmentManager().beginTransaction()
            .replace(R.id.skz_fragment_content_container, mSlideFragment, "SKZ_FTUE_SLIDE_FRAGMENT")
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            .addToBackStack(mSlideFragment.getClass().getName())
            .commit();
    }

    /**
     * For example, an "intro.video.length" value of "30" gives 30000 ms with 15 ms ticks; with
     * 12000 ms left, progress is (30000-12000)*100/30000 = 60. A missing or empty value starts no
     * timer, and a non-numeric value throws from Integer.valueOf.
     */
    private void startProgressBarTimer(final ProgressBar progressBar,
            LanravoPreferences globalPref) {
        Map<?, ?> settings = globalPref.getSettings();
        String videoLength = (String) settings.get("intro.video.length");
        if (videoLength == null || videoLength.length() <= 0) {
        	return;
        }
        int LENGTH_IN_MS = Integer.valueOf(videoLength) * 1000;
        // A length of 0 makes CountDownTimer call onFinish at once, without calling onTick, so the
        // division never sees zero.
        mProgressBarTimer = new CountDownTimer(LENGTH_IN_MS, 15) {
            @Override
            public void onTick(long millisUntilFinished) {
                int progress = (int) ((LENGTH_IN_MS - millisUntilFinished) * 100
                 / LENGTH_IN_MS);
                progressBar.setProgress(progress);
            }

            @Override
            public void onFinish() {
                // While the video is showing the state is SHOWING_VIDEO, so this does nothing;
                // leaving the video is handled by mVideoTimer instead.
                if (mState == FTUEState.SHOWING_SLIDES && !didSignIn) {
                    launchAvatarScreen();
                }
            }
        };
        mProgressBarTimer.start();
    }

    /**
     * Needs mSlideFragment to be set by setupSlideFragment first. The state change and the
     * tracking event happen on every launch, including restarts from onResume and
     * onViewDestroyListener.
     */
    private void launchSlideFragment() {
        if (getActivity() == null || getActivity().isDestroyed()) { //don't run this process if the activity has been destroyed
        	return;
        }
        if(getFragmentManager() == null){
        	return;
        }
        if(getActivity() instanceof WelcomeActivity && ((WelcomeActivity) getActivity()).isOnDestroyCalled()){ //don't run this process if the activity is being destroyed
        	return;
        }
        mState = FTUEState.SHOWING_SLIDES;
        CognitoTrackManager.instance(getContext()).trackEvent("LANRAVO_INTRO_VIDEO_LOAD_FAIL");
        Looper mainLooper = Looper.getMainLooper();
        // Work is posted 1000 ms later on the main looper, after the asynchronously committed
        // slide transaction has normally been applied.
        new Handler(mainLooper).postDelayed(new Runnable() { //this process is done on the main UI Thread
                @Override
                public void run() {
                    startProgressBarTimer(mProgressBar, globalPref);
                    mSlideFragment.startSlideShow();
                }
            }, 1000);
    }

    public ProgressBar getProgressBar() {
        return mProgressBar;
    }
    /**
     * doPause cancelled the countdown, so resuming on the slides restarts the slides and the
     * countdown from zero.
     */
    public void onResume(){
    	super.onResume();
    	if (didPause && mState == FTUEState.SHOWING_SLIDES){ // if the app is resumed while in the slide fragment, launch the slide fragment
    		launchSlideFragment();
    	}
    }
    
    @Override 
    public void onActivityStarted(Activity activity) {
        // Acts only for the video player activity. It inflates a separate copy of the intro layout
        // and adds it as the last child of the player's content view, so it draws over the video.
        if (activity instanceof BaseVideoPlayerActivity) {
            ViewGroup contentView = (ViewGroup) activity.findViewById(android.R.id.content);
            ViewGroup rootView = (ViewGroup) mLayoutInflater.inflate(R.layout.skz_fragment_ftue_intro,
                    null, false);
            
            // Get video length
            Map<?, ?> settings = LanravoPreferences.instance(activity).getSettings();
            String videoLengthString = (String) settings.get("intro.video.length");
            boolean hasVideoLength = videoLengthString != null && videoLengthString.length() > 0;
            // A missing or empty length gives 0, and the time-out task below is then never
            // scheduled.
            int videoLength = hasVideoLength ? Integer.parseInt(videoLengthString) : 0;
            // Setting up footer bar
            Button backButton = (Button) rootView.findViewById(R.id.skz_ftue_back_btn);
            Button signInBtn = (Button) rootView.findViewById(R.id.skz_ftue_sign_in_btn);
            ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.skz_ftue_progress_bar);
            setBackButtonVisibility(backButton, globalPref);
            setupFTUETheme(rootView, getContext());
            startProgressBarTimer(progressBar, globalPref);
            Timer mTimer = new Timer();
            // Runs on the Timer thread after the video length. It marks the intro as seen and
            // opens WelcomeActivity with IS_BACK_FROM_FTUE; for a length of 20 it fires at 20000
            // ms.
            mVideoTimer = new TimerTask() {
                @Override
                public void run() {
                	mVideoTimer = null;
                	mPrefs.setHasSeenFTUEIntro(true);
                    Intent i = new Intent(activity, WelcomeActivity.class);
                    i.putExtra("IS_BACK_FROM_FTUE", true); // marks that the video ran out without the user signing in
                    // The same request code, START_LANRAVO_CODE, is used by the sign-in path, so both ways of
                    // leaving the video report back under one code.
                    activity.startActivityForResult(i, Lanravo.START_LANRAVO_CODE);
                }
            };
            
            // Launch the welcomeActivity after a period of time
            if (hasVideoLength) {
                mTimer.schedule(mVideoTimer, videoLength * 1000);
            }
            

            // View Initialization
            ViewUtils.byId(rootView, R.id.skz_ftue_sign_in_btn);
            // Cancels the pending time-out first so WelcomeActivity is not started a second time,
            // then opens it with the extra that this fragment's onCreateView reads as
            // mSignInExisting.
            signInBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	didSignIn = true;
                	if ( mVideoTimer != null) {
		            	mVideoTimer.cancel();
		            	mVideoTimer = null;
                	}
                	//launch the welcomeActivity with the sign-in flow opened right away
                    Intent i = new Intent(activity, WelcomeActivity.class);
                    i.putExtra("lanravo.sign_in_existing", true); // makes the new FTUE screen open the sign in fragment
                    activity.startActivityForResult(i, Lanravo.START_LANRAVO_CODE);
                }
            });
            setupFTUEIntroHeaderBar(rootView);
            ViewGroup layout = (ViewGroup) rootView.findViewById(R.id.skz_fragment_ftue_background);
            // A transparent background layer lets the video show through the overlay.
            if (layout!=null){
            	layout.setBackgroundColor(Color.TRANSPARENT);
            }
            contentView.addView(rootView, contentView.getChildCount());
        }
    }

    @Override public void onActivityResumed(Activity activity) { }

    @Override public void onActivityPaused(Activity activity) {
    }
    
    /**
     * Shared by onPause and launchSignIn. After it runs while still INITIALIZED, mLoadAdTimerTask
     * is null, so a later ad load is ignored; a later ad failure still starts the slides.
     */
    public void doPause(){
    	if (mLoadAdTimerTask != null){
    		mLoadAdTimerTask.cancel();
    		mLoadAdTimerTask = null;
    	}
    	if (mProgressBarTimer != null) {
    		mProgressBarTimer.cancel();
            mProgressBarTimer = null;
    	}
    	didPause = true;
    }
    
    public void onPause(){
    	super.onPause();
    	doPause();
    }

    /**
     * Restores the pan mode replaced in onCreate and releases the ad provider.
     */
    public void onDestroy(){
        super.onDestroy();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN); //restore pan mode for the soft input
        AdProviderMoPub.onDestroy();
    }
    
    /**
     * Unregisters the lifecycle callbacks so the application stops calling into this fragment once
     * its view is gone.
     */
    public void onDestroyView(){
    	super.onDestroyView();
    	ContraUtils.log(getClass().getSimpleName(), "d", "onDestroyView");
    	AdProviderMoPub.onDestroy();
        to_unregister_defaultAdProvider_fromCallbacks();
    }

    /**
     * Any exception, such as one from a null activity, is swallowed here.
     */
    private void to_unregister_defaultAdProvider_fromCallbacks(){
        try{
            Activity activity = getActivity();
            Application application = (Application) activity.getApplicationContext();
            application.unregisterActivityLifecycleCallbacks(this);
        }catch (Exception e){
            // callbacks may never have been registered
        }
    }
    
    /**
     * Releases the ad only when the player stops while this flow is showing the video.
     */
    @Override public void onActivityStopped(Activity activity) {
        if (activity instanceof BaseVideoPlayerActivity && mState == FTUEState.SHOWING_VIDEO) {
            AdProviderMoPub.onDestroy();
        }
    }

    @Override public void onActivityDestroyed(Activity activity) {
        if (activity instanceof BaseVideoPlayerActivity) {
            AdProviderMoPub.onDestroy();
        }
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    /**
     * Phases of the flow, assigned as the flow moves between the ad video, the slides, sign-in and
     * the avatar picker.
     */
    enum FTUEState { INITIALIZED, SHOWING_SLIDES, SHOWING_VIDEO, EDITING_AVATAR, SIGN_IN_EXISTING }

}
