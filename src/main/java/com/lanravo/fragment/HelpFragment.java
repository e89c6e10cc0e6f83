/*
 * Builds the help screen: a themed vertical menu whose rows pair a title string id with an icon id
 * and are dispatched by that string id to reset tutorials, the game tutorial, the FAQ, the contact
 * form or support messages. Preferences loaded in onAttach decide which optional rows appear and
 * whether contacting support needs a verified email. onResume refreshes the user from the server
 * and updates the unread support-message badge. contactLanravo gates the contact form behind
 * account and email dialogs, and the CaptureEmail and VerifyEmail callbacks rerun that gate after
 * the user acts.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoApi;
import com.lanravo.fragment.MyAccountFragment.AccountMenuRecyclerAdapter;
import com.lanravo.fragment.dialog.AccountRequiredDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.model.Tournament;
import com.lanravo.model.TournamentCategory;
import com.lanravo.model.User;
import com.lanravo.util.RecyclerItemClickListener;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoStyleManager;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.themeStyleManager.ThemeStyleManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class HelpFragment extends ThemeableFragment implements CaptureEmailFragment.CaptureEmailListener, VerifyEmailDialog.VerifyEmailListener {

    public static final String HELP = "HELP";
    public static final String IMAGE_GAME_TAG = "game_image_url";
    /**
     * Settings key whose value must equal exactly "TRUE" (case-sensitive) to require a verified
     * email before contacting support.
     */
    public static final String EMAIL_REQUIRED = "email.verified.required.contactUs";
    private View mView;
    private User mUser;
    private LanravoUserPreferences mUserPrefs;
    private LanravoPreferences mPrefs;
    private boolean mEmailRequired;
    private LanravoApi lanravoApi;
    private Tournament minCostTournament;
    /**
     * Created in setupHelpMenuRecycler; updateSupportMessageState writes into it, so the recycler
     * must be set up first.
     */
    private AccountMenuRecyclerAdapter recyclerAdapter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mUser = LanravoUserPreferences.instance(activity).getUser();
        mUserPrefs = LanravoUserPreferences.instance(activity);
        mPrefs = LanravoPreferences.instance(activity);
        Map<String, String> settings = mPrefs.getSettings();
        // containsKey is checked first, so a missing key gives false instead of calling equals on
        // null.
        mEmailRequired = settings.containsKey(EMAIL_REQUIRED) && settings.get(EMAIL_REQUIRED).equals("TRUE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater.inflate(R.layout.fragment_help, container, false);
        setupBackground(mView, R.id.skz_fragment_help_background);
        setupHelpMenuRecycler();

        // Runs after setupHelpMenuRecycler because it writes the badge into recyclerAdapter.
        updateSupportMessageState();

        return mView;
    }

    private void setupHelpMenuRecycler(){
        RecyclerView helpMenuRecycler = byId(mView, R.id.help_menu_recycler);
        // The row background is the theme's primary color with the tertiary opacity applied.
        helpMenuRecycler.setBackgroundColor(
                LanravoStyleManager.applyOpacityToHexColor(
                        ThemeStyleManager.getViewPrimaryColor(getContext()),
                        ThemeStyleManager.getOpacityTertiary(getContext())));

        helpMenuRecycler.setLayoutManager(
                new LinearLayoutManager(getContext(),
                        LinearLayoutManager.VERTICAL,
                        false));

        // The list is final so the click listener can map a tapped position back to its pair; the
        // rows are fixed when the view is created.
        final List<Pair<Integer, Integer>> menuItemsList = getMenuItemsList();

        // setup and add adapter
        recyclerAdapter = new AccountMenuRecyclerAdapter(getContext(), menuItemsList);
        helpMenuRecycler.setAdapter(recyclerAdapter);

        // set up click listener for recycler item
        helpMenuRecycler.addOnItemTouchListener(new RecyclerItemClickListener(getContext(),
               new RecyclerItemClickListener.BaseItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {
                // first is the title string id, which doubles as the action key for
                // onHelpItemSelected.
                Pair<Integer, Integer> menuItem = menuItemsList.get(position);
                onHelpItemSelected(menuItem.first);
                setButtonGradient(view, ThemeStyleManager.getBtnGradientTwo(getContext()));
            }

            @Override
            public void onTouchDown(View view, int pos) {
                // A row gets the darkened gradient on touch down; a completed tap or a swipe off
                // the row restores the normal gradient.
                setButtonGradient(view, ThemeStyleManager
                        .getDarkenedBtnGradientTwo(getContext()));
            }

            @Override
            public void isSwipeOutside(View view, int position) {
                setButtonGradient(view, ThemeStyleManager
                        .getBtnGradientTwo(getContext()));
            }
        }));

    }

    private void onHelpItemSelected(int helpItemId) {
        // Dispatch compares against the title string ids from getMenuItemsList; an id with no
        // branch is ignored.
        if (helpItemId == R.string.skz_help_reset_tutorial) {
            resetTutorial();
        } else if (helpItemId == R.string.skz_help_game_tutorial) {
            showGameTutorial();
        } else if (helpItemId == R.string.skz_help_faq) {
            showFAQ();
        } else if (helpItemId == R.string.skz_help_contact) {
            contactLanravo();
        } else if (helpItemId == R.string.skz_help_support_messages) {
            showSupportMessages();
        }
    }

    private void setButtonGradient(View view, GradientDrawable gradient) {
        // With no gradient from the theme, the row background is left unchanged.
        if (gradient == null) {
            return;
        }
        LinearLayout accountItem = byId(view, R.id.account_item_background_container);
        accountItem.setBackground(gradient);
    }
    /**
     * Provides a list of item names
     * and the ids of their associated image resources
     */
    private List<Pair<Integer, Integer>> getMenuItemsList() {
        // Insertion order sets the row positions: reset tutorial, optional game tutorial, FAQ,
        // contact, optional support messages, so the menu has three to five rows.
        ArrayList<Pair<Integer, Integer>> menuItemsList = new ArrayList<>();

        menuItemsList.add(new Pair<>(R.string.skz_help_reset_tutorial,
                R.drawable.ic_help_reset_tutorial));
        Map<String, String> settings = mPrefs.getSettings();
        // The game tutorial row appears only if the settings carry the image URL that
        // showGameTutorial passes on.
        if (settings.containsKey("tutorial_image_url")) {
            menuItemsList.add(new Pair<>(R.string.skz_help_game_tutorial,
                    R.drawable.ic_help_game_tutorial));
        }
        menuItemsList.add(new Pair<>(R.string.skz_help_faq,
                R.drawable.ic_help_faqs));
        menuItemsList.add(new Pair<>(R.string.skz_help_contact,
                R.drawable.ic_help_contact_us));

        // This row depends on the user held at view creation; the refresh in onResume changes only
        // the badge, not whether the row exists.
        if (mUser.shouldShowSupportMessages()) {
            menuItemsList.add(new Pair<>(R.string.skz_help_support_messages,
                    R.drawable.ic_help_speech_bubble));
        }

        return menuItemsList;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the user on each resume so the support flag and later contact checks see
        // server state; on failure the cached user stays in use.
        ApiClient.getInstance(getActivity()).user().getUser(new Callback<User>() {
            @Override
            public void success(User user, Response response) {
                // Written back to preferences, which contactLanravo rereads on every attempt.
                LanravoUserPreferences.instance(getActivity()).updateUser(user);
                mUser = user;
                updateSupportMessageState();
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // no-op
            }
        });
    }

    private void updateSupportMessageState() {
        // Users for whom support messages are hidden get a badge count of 0.
        int unreadMessages = mUser.shouldShowSupportMessages()
                ? LanravoUserPreferences.instance(getContext()).getUnreadSupportMessages() : 0;

        // The badge is addressed by string id rather than by position, since the row's position
        // depends on which optional rows were added.
        recyclerAdapter.updateBadgeCount(R.string.skz_help_support_messages, unreadMessages);
    }

    private void resetTutorial() {
        // Clears each seen-tutorial flag; the ticketz flag is kept in both user and global
        // preferences, so both are reset.
        mUserPrefs.setSeenStoreTutorial(false);
        mUserPrefs.setSeenTicketz(false);
        mPrefs.setSeenTicketz(false);
        mUserPrefs.setSeenTrophies(false);
        GeneralAlertDialog.newInstance(R.string.skz_help_reset_tutorial_successful, false, true, false).show(getFragmentManager());
    }

    private void showFAQ() {
        FAQFragment frag = new FAQFragment();
        // The FAQ's contact action is routed back here, so it passes through the same account and
        // email checks.
        frag.setContactLanraVoListener(new ContactLanraVoListener() {
            @Override
            public void onContactLanraVo() {
                contactLanravo();
            }
        });
        frag.setTargetFragment(this, 0);
        navigateTo(frag);
    }

    private void showGameTutorial() {
        com.lanravo.fragment.GameTutorialFragment tut = new com.lanravo.fragment.GameTutorialFragment();
        Bundle args = new Bundle();
        // Reads the same settings key whose presence made this row visible.
        args.putString(com.lanravo.fragment.GameTutorialFragment.PREGAME_TUTORIAL_IMAGE_URL, mPrefs.getSettings().get("tutorial_image_url"));
        args.putBoolean(HELP, true);
        tut.setArguments(args);
        tut.show(getFragmentManager(), IMAGE_GAME_TAG);
    }

    private void showSupportMessages() {
        navigateTo(SupportMessagesFragment.newInstance());
    }

    @Override
    public String getTitle() {
        return getString(R.string.skz_menu_help);
    }

    /**
     * Callback the FAQ screen uses for its contact action; showFAQ implements it by calling
     * contactLanravo.
     */
    interface ContactLanraVoListener {
        void onContactLanraVo();
    }

    private void contactLanravo() {
        // The user is reread from preferences on every attempt, so a rerun after a dialog callback
        // checks the stored state rather than the copy held in mUser.
        mUser = LanravoUserPreferences.instance(getActivity()).getUser(); //update user's settings
        String cachedEmail = mUser.getEmail();
        // With no email, an account is needed first; with an email, the contact form opens when
        // verification is not required or already done, and otherwise the verify dialog is shown.
        if (TextUtils.isEmpty(cachedEmail)) {
            AccountRequiredDialog dialog = new AccountRequiredDialog();
            // This fragment is set as the dialog's target so the dialog can call back into it.
            dialog.setTargetFragment(this, 0);
            showDialog(dialog);
        } else {
            if (!mEmailRequired || mUser.isEmailVerified()) {
                navigateTo(ContactUsFragment.newInstance());
            } else {
                VerifyEmailDialog dialog = new VerifyEmailDialog();
                dialog.setTargetFragment(this, 0);
                showDialog(dialog);
            }
        }
    }

    @Override
    public void onAccountSaved() {
        // Reruns the full gate, so if the email is still missing or unverified, the matching
        // dialog appears again.
        contactLanravo(); //reattempt
    }

    @Override
    public void onEmailVerified() {
        contactLanravo(); //reattempt
    }

    /**
     * Async HTTP tournament loading
     */
    private void getTournaments() {
        showProgressModal();
        lanravoApi = ApiClient.getInstance(getActivity()).api();
        lanravoApi.getTournamentCategories(getTournamentCategoryCallback());
    }

    /**
     * Callback object for HTTP response of retrieving tournament
     */
    private Callback<TournamentCategory[]> getTournamentCategoryCallback() {
        getFragmentManager();
        return new Callback<TournamentCategory[]>() {
            @Override
            public void success(TournamentCategory[] tournamentCategories, Response response) {
                for (TournamentCategory category : tournamentCategories) {
                    //we only want the minimum cost from Z tourneys
                    if (category.getType().equalsIgnoreCase("Z")) {
                        int minCost = Integer.MAX_VALUE;
                        for (Tournament t : category.getTournaments()) {
                            int cost = t.getZFee();
                            if (cost < minCost) {
                                minCost = cost;
                                minCostTournament = t;
                            }
                        }
                    }
                }
                hideProgressModal();
            }

            @Override
            public void failure(RetrofitError error) {
                minCostTournament = null;
                hideProgressModal();
            }
        };
    }

}
