/*
 * Shows a player's avatar, loaded by Picasso from a URL and center-cropped, and on tap opens that
 * player's profile in the hosting HomeActivity. Until setPlayerIdAndAvatar gives a non-empty id,
 * taps do nothing.
 */
package com.lanravo.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.lanravo.activity.HomeActivity;
import com.lanravo.fragment.ProfileFragment;
import com.squareup.picasso.Picasso;

public class AvatarImageView extends AppCompatImageView implements View.OnClickListener {
    private String mPlayerId;

    public AvatarImageView(Context context, AttributeSet attr) {
        super(context, attr);
        setOnClickListener(this);
        setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    public void setPlayerIdAndAvatar(String playerId, String avatarUrl) {
        mPlayerId = playerId;
        Picasso.with(getContext()).load(avatarUrl).into(AvatarImageView.this);
    }

    @Override
    public void onClick(View arg0) {
        // A tap is ignored when no id is set, when the id is empty, or when the view's context is
        // not a HomeActivity, since only that class can navigate.
        if (mPlayerId != null &&
                (!mPlayerId.equalsIgnoreCase("")) &&
                getContext() instanceof HomeActivity) {

            HomeActivity homeActivity = ((HomeActivity) getContext());
            homeActivity.navigateTo(ProfileFragment.newInstance(mPlayerId));
        }
    }
}
