/*
 * Builds the side navigation menu. It inflates the drawer layout, hides entries according to
 * stored preferences and server settings, themes the icons and labels, and fetches the user so
 * unread and unclaimed counts can appear as badges. onCreateView runs these steps in a fixed
 * order, because the visibility and listener steps read flags and badge views that
 * assignGlobalFields sets first. Clicks on the common cells hand the clicked view's id and the
 * shared badgeCounts map to the host activity, which onAttach requires to implement
 * NavigationDrawerCallbacks. The chat cell instead closes the drawer and emits an event, and the
 * legal cell asks for confirmation before opening a URL.
 */
package com.lanravo.fragment;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.model.User;
import com.lanravo.model.UserProfile;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoStyleManager;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.ViewUtils;
import com.lanravo.util.themeStyleManager.ThemeStyleManager;

import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MenuDrawerFragment extends Fragment {
  /**
   * Set in onAttach and cleared in onDetach; mListener checks it for null, so clicks after detach
   * do nothing.
   */
  private NavigationDrawerCallbacks mCallbacks;

  /**
   * TROPHIES, CHAT and HELP are the keys written into badgeCounts and handed to the host on each
   * click.
   */
  public static final String TROPHIES = "TROPHIES";
  public static final String CHAT = "CHAT";
  public static final String HELP = "HELP";
  public static final String BADGE_COUNTS = "BADGE_COUNTS";
  /**
   * Counts above MAX_BADGE_COUNT are shown as this string, so 12 displays as "9+" while 9 displays
   * as "9".
   */
  public static final String BADGE_OVERFLOW_STRING = "9+";
  public static final int MAX_BADGE_COUNT = 9;

  /**
   * Read once in assignGlobalFields; these flags decide both which cells are hidden and which
   * cells get click listeners.
   */
  private boolean isVCOnly;
  private boolean isChatEnabled;

  private TextView badgeAchievementsCell;
  private TextView badgeChatCell;
  private TextView badgeHelpCell;

  private View mRootView;
  /**
   * Starts empty and gains an entry only when the matching update method runs, so a click before
   * the user request finishes passes an empty map to the host.
   */
  private HashMap<String, Integer> badgeCounts;

  /**
   * Given in density-independent units and converted to pixels in themeSingleIcon.
   */
  private static final float CORNER_RADIUS = 5; //dpi

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    this.mRootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

    // Set the root background to the theme's view primary color at full opacity
    ColorDrawable mColorDrawable = new ColorDrawable();
    mColorDrawable.setColor(LanravoStyleManager.applyOpacityToHexColor(
        ThemeStyleManager.getViewPrimaryColor(getContext()), 1));
    this.mRootView.setBackground(mColorDrawable);

    // Must run before the next three calls, which read isVCOnly, isChatEnabled and the badge view
    // fields.
    assignGlobalFields();
    setupStateBasedViews();
    setViewClickListeners();
    // The request is asynchronous, so the badges stay hidden until its callbacks finish.
    updateBadgeCountIfUserExists();
    themeCells();

    return this.mRootView;
  }

  private void assignGlobalFields() {
    this.badgeCounts = new HashMap<>();

    this.isVCOnly = LanravoPreferences.instance(getContext()).isVirtualCurrencyOnly();

    Map<String, String> settings = LanravoPreferences.instance(getContext()).getSettings();
    // Chat counts as enabled only when the setting is present and equals exactly "TRUE"; a missing
    // key or "true" in lower case leaves it disabled.
    this.isChatEnabled = settings.containsKey("playerChat.enabled") && settings.get("playerChat.enabled").equals("TRUE");

    // Get badge view references
    this.badgeAchievementsCell = (TextView) ViewUtils.byId(this.mRootView, R.id.achievements_badge_text);
    this.badgeChatCell = (TextView) ViewUtils.byId(this.mRootView, R.id.chat_badge_text);
    this.badgeHelpCell = (TextView) ViewUtils.byId(this.mRootView, R.id.help_badge_text);
  }

  /**
   * Badges are made INVISIBLE so they keep their layout space, while disabled cells and their
   * dividers are made GONE so the list leaves no gap.
   */
  private void setupStateBasedViews() {
    // Hide the badges
    this.badgeAchievementsCell.setVisibility(View.INVISIBLE);
    this.badgeChatCell.setVisibility(View.INVISIBLE);
    this.badgeHelpCell.setVisibility(View.INVISIBLE);

    // Hide views based on state
    if (isVCOnly) {
      // Do not show the friends option if VC only
      mRootView.findViewById(R.id.menu_friends).setVisibility(View.GONE);
      mRootView.findViewById(R.id.nav_div_friends).setVisibility(View.GONE);
    }
    if (!isChatEnabled) {
      // Do not show the chat option if disabled
      mRootView.findViewById(R.id.menu_chat).setVisibility(View.GONE);
      mRootView.findViewById(R.id.nav_div_chat).setVisibility(View.GONE);
    }
    if (!LanravoPreferences.instance(getActivity()).isExitAllowed()) {
      // Do not show the exit option if prohibited via settings
      mRootView.findViewById(R.id.menu_exit_frame).setVisibility(View.GONE);
    }
  }

  private void setViewClickListeners() {
    /*
     *  Each cell click can be handled by the common mListener
     *  method, as long as we attach cells to id's in the onClick method
     */
    if (!this.isVCOnly) {
      mRootView.findViewById(R.id.menu_friends).setOnClickListener(mListener);
    }
    if (this.isChatEnabled) {
      mRootView.findViewById(R.id.menu_chat).setOnClickListener(mChatListener);
    }

    mRootView.findViewById(R.id.menu_legal).setOnClickListener(mLegalListener);
    mRootView.findViewById(R.id.menu_profile).setOnClickListener(mListener);
    mRootView.findViewById(R.id.menu_achievements).setOnClickListener(mListener);
    mRootView.findViewById(R.id.menu_account).setOnClickListener(mListener);
    mRootView.findViewById(R.id.menu_help).setOnClickListener(mListener);
    mRootView.findViewById(R.id.menu_exit).setOnClickListener(mListener);
  }

  private void updateBadgeCountIfUserExists() {
    /**
     * Get the user via API; on success store it, fetch the profile and update the badge counts.
     * On failure nothing is updated and the badges stay hidden.
     */
    ApiClient.getInstance(getActivity()).user().getUser(new Callback<User>() {
      @Override public void success(User user, Response response) {
        // The user is stored before the profile request, so later reads from
        // LanravoUserPreferences see this user.
        LanravoUserPreferences.instance(getActivity()).updateUser(user);

        ApiClient.getInstance(getActivity()).user().getUserProfile(user.getId(), new Callback<UserProfile>() {
          @Override public void success(UserProfile profile, Response response) {
            // Badge numbers are not taken from the profile; updateBadgeCount reads them from
            // LanravoUserPreferences.
            updateBadgeCount();
          }

          @Override public void failure(RetrofitError error) {
          }
        });
      }

      @Override public void failure(RetrofitError error) {
      }
    });
  }

  /**
   * Public, so the host can refresh the chat badge alone; the badge is hidden first, so a count
   * that drops to zero clears the old number.
   */
  public void updateChatBadgeCount() {
    TextView textView = (TextView) mRootView.findViewById(R.id.chat_badge_text);
    textView.setVisibility(View.INVISIBLE);

    // Check to see if chat feature is enabled
    if (this.isChatEnabled) {
      int unreadChatMessageCount = LanravoUserPreferences.instance(getContext()).getUnreadChatMessageCount();

      // The CHAT entry is written only while chat is enabled, so the host never sees a chat count
      // when the cell is hidden.
      this.badgeCounts.put(CHAT, unreadChatMessageCount);

      if (unreadChatMessageCount > 0) {
        this.showBadgeCount(textView, String.valueOf(unreadChatMessageCount));
      }
    }
  }

  public void updateBadgeCount() {
    LanravoUserPreferences.instance(getActivity()).getUser();

    TextView achiBadgeView = (TextView) mRootView.findViewById(R.id.achievements_badge_text);
    TextView helpBadgeView = (TextView) mRootView.findViewById(R.id.help_badge_text);

    // Both badges are hidden before the counts are read again, so a count that has fallen to zero
    // no longer shows.
    achiBadgeView.setVisibility(View.INVISIBLE);
    helpBadgeView.setVisibility(View.INVISIBLE);

    // Math.round is assigned to an int here, so the stored value is a float and is rounded half
    // up; for example 2.5 gives 3.
    int unclaimedTrophies = Math.round(LanravoUserPreferences.instance(getContext())
        .getUnclaimedTrophies());

    int unreadSupportMessages = Math.round(LanravoUserPreferences.instance(getContext())
        .getUnreadSupportMessages());

    this.badgeCounts.put(TROPHIES, unclaimedTrophies);
    this.badgeCounts.put(HELP, unreadSupportMessages);

    // Show a badge for each nonzero count
    if (unclaimedTrophies > 0) {
      this.showBadgeCount(achiBadgeView, String.valueOf(unclaimedTrophies));
    }
    if (unreadSupportMessages > 0) {
      this.showBadgeCount(helpBadgeView, String.valueOf(unreadSupportMessages));
    }
    
    // Refreshes the chat badge too, so one call updates all three badges and all three map
    // entries.
    updateChatBadgeCount();
  }

  /**
   * The count arrives as text and is parsed back for the limit check; callers pass only
   * String.valueOf of a positive int, so the parse does not fail. For example "3" shows 3 and "14"
   * shows "9+".
   */
  private void showBadgeCount(TextView textView, String unclaimedTrophies) {
    int unclaimedTrophiesInt = Integer.parseInt(unclaimedTrophies);
    String badgeCount = unclaimedTrophies;

    if (unclaimedTrophiesInt > MAX_BADGE_COUNT) {
      badgeCount = BADGE_OVERFLOW_STRING;
    }

    textView.setVisibility(View.VISIBLE);
    textView.setText(String.valueOf(badgeCount));
  }

  private void themeCells() {
    themeIcons();
    themeText();
    themeSubtext();
  }

  private void themeIcons() {
    // Chat and friends icons are themed even when their cells are hidden; GONE views stay in the
    // layout, so the lookups still find them.
    themeSingleIcon(R.id.menu_profile_icon);
    themeSingleIcon(R.id.menu_achievements_icon);
    themeSingleIcon(R.id.menu_legal_icon);
    themeSingleIcon(R.id.menu_chat_icon);
    themeSingleIcon(R.id.menu_friends_icon);
    themeSingleIcon(R.id.menu_account_icon);
    themeSingleIcon(R.id.menu_help_icon);
  }

  private void themeSingleIcon(int iconId) {
    GradientDrawable btnGradientTwo = ThemeStyleManager.getBtnGradientTwo(getContext());
    // Converts the dp radius to pixels using the horizontal physical dpi; at an xdpi of 320 the
    // radius is 5 * 2 = 10 pixels.
    btnGradientTwo.setCornerRadius(CORNER_RADIUS * (getContext().getResources().getDisplayMetrics().xdpi/160));
    int btnTextColorTwo = ThemeStyleManager.getBtnTextColorTwo(getContext());

    ImageView imageView = (ImageView) mRootView.findViewById(iconId);
    // The icon is tinted with the button text color so it contrasts with the gradient background
    // set on the next line.
    imageView.setColorFilter(btnTextColorTwo);
    imageView.setBackground(btnGradientTwo);
  }

  private void themeText() {
    themeSingleTextView(R.id.nav_drawer_profile_text);
    themeSingleTextView(R.id.nav_drawer_achievements_text);
    themeSingleTextView(R.id.nav_drawer_legal_text);
    themeSingleTextView(R.id.nav_drawer_chat_text);
    themeSingleTextView(R.id.nav_drawer_friends_text);
    themeSingleTextView(R.id.nav_drawer_account_text);
    themeSingleTextView(R.id.nav_drawer_help_text);
  }

  private void themeSingleTextView(int textViewID) {
    Typeface typeface = ThemeStyleManager.getFontSecondary(getContext());
    int fontSizeH4 = ThemeStyleManager.getFontSizeH4(getContext());
    int textColorPrimary = ThemeStyleManager.getTextColorPrimary(getContext());

    TextView textView = (TextView) ViewUtils.byId(mRootView, textViewID);
    textView.setTypeface(typeface);
    // TextView.setTextSize with a single number treats it as scaled pixels (sp).
    textView.setTextSize(fontSizeH4);
    textView.setTextColor(textColorPrimary);
  }

  private void themeSubtext() {
    themeSingleSubTextView(R.id.nav_drawer_profile_subtext);
    themeSingleSubTextView(R.id.nav_drawer_achievements_subtext);
    themeSingleSubTextView(R.id.nav_drawer_legal_subtext);
    themeSingleSubTextView(R.id.nav_drawer_chat_subtext);
    themeSingleSubTextView(R.id.nav_drawer_friends_subtext);
    themeSingleSubTextView(R.id.nav_drawer_account_subtext);
    themeSingleSubTextView(R.id.nav_drawer_help_subtext);
  }

  private void themeSingleSubTextView(int textViewID) {
    Typeface typeface = ThemeStyleManager.getFontPrimaryItalic(getContext());
    int fontSizeH5 = ThemeStyleManager.getFontSizeH5(getContext());
    int textColorPrimary = ThemeStyleManager.getTextColorPrimary(getContext());

    TextView textView = (TextView) ViewUtils.byId(mRootView, textViewID);
    textView.setTypeface(typeface);
    textView.setTextSize(fontSizeH5);
    textView.setTextColor(textColorPrimary);
  }

  public void setUp(int fragmentId, DrawerLayout drawerLayout) {
    getActivity().findViewById(fragmentId);
    // The shadow is drawn on the END edge, the same edge the chat listener closes.
    drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.END);
  }

  @Override public void onAttach(Context context) {
    super.onAttach(context);
    try {
      // A host that does not implement the interface fails here with a message stating the
      // requirement, rather than failing later on a click.
      mCallbacks = (NavigationDrawerCallbacks) context;
    } catch (ClassCastException e) {
      throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
    }
  }

  @Override public void onDetach() {
    super.onDetach();
    // Dropping the reference means clicks while detached reach no activity.
    mCallbacks = null;
  }

  /**
   * Callbacks interface that all activities using this fragment must implement.
   */
  public interface NavigationDrawerCallbacks {
    /**
     * Called when an item in the navigation drawer is selected.
     */
    void onNavItemSelected(int id, HashMap<String, Integer> badgeCounts);
  }

  // Triggered when any of the common menu cells is selected; passes the clicked view's id
  // and the current badge counts to the attached callbacks.
  protected View.OnClickListener mListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      if (mCallbacks != null) {
        mCallbacks.onNavItemSelected(v.getId(), badgeCounts);
      }
    }
  };

  protected View.OnClickListener mChatListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      // Looks up the drawer in the host activity, closes it on the END edge, sends "ShowChatMenu"
      // to the React Native side, then pops the fragment back stack; the host callback is not used
      // for chat.
      final DrawerLayout mDrawerLayout =
          (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
      mDrawerLayout.closeDrawer(Gravity.END);

      // Send the event to React Native
      HomeActivity.emitRCTDeviceEvent("ShowChatMenu");

      // Pop the back stack
      getFragmentManager().popBackStack();
    }
  };

  // Dialog displayed when the user presses the legal cell
  // Opens the legal URL if accepted
  protected View.OnClickListener mLegalListener = new View.OnClickListener() {
    @Override public void onClick(View v) {

      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setMessage(R.string.legal_dialog_message)
          .setTitle(R.string.legal_dialog_title)
          .setPositiveButton(R.string.legal_dialog_confirm,
              new DialogInterface.OnClickListener() {
                // Opens the legal URL with an ACTION_VIEW intent; if no installed app can handle
                // it, ActivityNotFoundException is caught and a long toast reports the error
                // instead.
                @Override public void onClick(DialogInterface dialog, int id) {
                  try {
                    String url = getResources().getString(R.string.legal_dialog_url);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                  } catch (ActivityNotFoundException e) {
                    Toast.makeText(getContext(),
                        getResources().getString(R.string.legal_dialog_error),
                        Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                  }
                }
              })

          .setNegativeButton(R.string.legal_dialog_cancel, null);
      AlertDialog dialog = builder.create();
      // The dialog cannot be dismissed by tapping outside it; the confirm or cancel button closes
      // it, and cancel has no listener, so it only dismisses.
      dialog.setCanceledOnTouchOutside(false);

      dialog.show();
    }
  };
}
