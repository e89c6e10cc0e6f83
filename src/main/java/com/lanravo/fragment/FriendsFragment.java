/*
 * Loads the signed-in user's friend invitation from the server, shows the sender's reward, and
 * caches the invitation in preferences. A progress modal covers the request, and the callback
 * hides it on either outcome. A failed request falls back to the cached invitation. Tapping the
 * invite button shares the invitation's message text through a system chooser, once an invitation
 * is held.
 */
package com.lanravo.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.model.FriendInvitation;
import com.lanravo.model.User;
import com.lanravo.util.AutoResizeTextView;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.widget.FontButton;

import java.text.DecimalFormat;

import retrofit.SkillzError;

/**
 * Encourages users to invite friends to the platform.
 */
public class FriendsFragment extends BaseHomeFragment implements View.OnClickListener {
    private static final String ARG_SEEN = ".seenInvite";

    private FontButton inviteButton;
    private TextView rewardValue;
    private FriendInvitation friendInvitation;
    private User user;
    private LanravoPreferences prefs;
    private UserApi userApi;
    private View rootView;

    /**
     * The flag goes into the same Bundle instance already passed to setArguments, so the fragment
     * still sees it.
     */
    public static FriendsFragment newInstance(boolean seenInviteBefore) {
        FriendsFragment fragment = new FriendsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        args.putBoolean(ARG_SEEN, seenInviteBefore);
        return fragment;
    }

    public FriendsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_friends_invitation, container, false);
        inviteButton = (FontButton) rootView.findViewById(R.id.inviteButton);
        rewardValue = (TextView) rootView.findViewById(R.id.rewardValue);
        inviteButton.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        prefs = LanravoPreferences.instance(getActivity());

        ApiClient apiClient = ApiClient.getInstance(getActivity());
        // A stored user is required here, since its id keys the request below.
        user = LanravoUserPreferences.instance(getActivity().getBaseContext()).getUser();
        userApi = apiClient.user();

        // The modal stays up until the callback runs or onDetach hides it.
        showProgressModal();
        userApi.getFriendInvitation(user.getId(), getFriendInviteCallback());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Hides the modal if the fragment leaves before the request has answered.
        hideProgressModal();
    }

    private LanravoCallback<FriendInvitation> getFriendInviteCallback() {
        return new LanravoCallback<FriendInvitation>(getActivity()) {
            @Override
            public void success(FriendInvitation friendInvite) {

                hideProgressModal();
                friendInvitation = friendInvite;
                // The pattern has no required integer digit: 12.5 formats as "$12.50" and 0.5 as
                // "$.50".
                DecimalFormat formatter = new DecimalFormat("$##.00");
                String friendInviteText = formatter.format(friendInvite.getSenderAmount());
                rewardValue.setText(friendInviteText);

                AutoResizeTextView bonusCash = (AutoResizeTextView) byId(rootView, R.id.in_bonus_cash);

                // The null checks allow layouts that lack these two views.
                if (bonusCash != null) {
                    bonusCash.setText(getString(R.string.skz_friend_invitation_in_bonus_cash));
                }

                AutoResizeTextView description = (AutoResizeTextView) byId(rootView, R.id.description);

                if (description != null) {
                    description.setMinTextSize(8);
                    description.setText(getString(R.string.skz_friend_invitation_for_each_friend));
                }

                // Caching the fresh invitation lets failure() restore it on a later visit.
                if (prefs != null) {
                    prefs.saveFriendInvitation(friendInvitation);
                }
            }

            @Override
            public void failure(SkillzError error) {
                hideProgressModal();
                if (prefs != null) {
                    // Takes the last cached invitation, which is null if none was saved; the
                    // reward text is left unchanged on this path.
                    friendInvitation = prefs.getFriendInvitation();
                }
            }
        };
    }

    @Override
    public void onClick(View v) {
        // Does nothing until success or the cache has supplied an invitation.
        if (friendInvitation != null) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, friendInvitation.getImessage());
            startActivity(Intent.createChooser(sendIntent, getString(R.string.skz_capture_age_prompt_your)));
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.skz_menu_friends);
    }
}
