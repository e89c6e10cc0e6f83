/*
 * Base view holder for leaderboard rows, plus the helper that lays out and fills a player row.
 * Each subclass's init runs inside the base constructor, before its own field initializers, and
 * the first holder built caches three shared colours in static fields for all later ones.
 * LeaderboardPlayerHolder looks up the row's child views once; bindPlayer then sets prize text,
 * colours, rank badge, medal count and flags for one player, and records that player so the row
 * and arrow click listener can send its details on tap. prepForHome and prepForCustom adjust sizes
 * or visibility for other layouts and are separate from binding.
 */
package com.lanravo.leaderboard;

import android.annotation.TargetApi;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.ArrayRes;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.fragment.ProfileFragment;
import com.lanravo.model.Leaderboard;
import com.lanravo.react.LanravoModule;
import com.lanravo.util.ViewUtils;
import com.lanravo.widget.AvatarImageView;
import com.lanravo.widget.FontTextView;
import com.squareup.picasso.Picasso;

import java.util.List;

public abstract class LeaderboardViewHolder extends RecyclerView.ViewHolder
{
  /**
   * -1 marks the colours as not yet loaded; since -1 is also the int value of opaque white, a
   * white leaderboard_item_bg would make every new holder load them again.
   */
  protected static int sItemBgColor = -1;
  protected static int sTextColorDark = -1;
  protected static int sTextColorUserRank = -1;

  public LeaderboardViewHolder(final View itemView)
  {
    super(itemView);
    // Runs before the subclass's field initializers, so init must not rely on subclass fields, and
    // any field it assigns must have no initializer or it will be reset afterwards.
    init();
    if (sItemBgColor == -1) {
      final Resources res = itemView.getResources();
      sItemBgColor = res.getColor(R.color.leaderboard_item_bg);
      sTextColorDark = res.getColor(R.color.leaderboard_dark);
      sTextColorUserRank = res.getColor(R.color.leaderboard_user_rank);
    }
  }

  /**
   * Do whatever preparation you need to do for a fresh viewholder
   */
  public abstract void init();

  public abstract void bind(final LeaderboardAdapterItem data, final String id, @StringRes final int winningsFormatResource, final List<Leaderboard.Prize> prizes);

  public abstract void prepForHome();
  public abstract void prepForCustom();

  /**
   * Inner class, so it needs an enclosing LeaderboardViewHolder instance; it wraps that holder's
   * itemView and does the player-row work for it.
   */
  public class LeaderboardPlayerHolder extends RecyclerView.ViewHolder implements View.OnClickListener
  {
    protected View mPlayerRow;
    protected View mRank;
    private AvatarImageView mAvatar;
    private TextView mName;
    private ViewGroup mPrizeGroup;
    private FontTextView mWinnings;
    private FontTextView mWinningsZ;
    private ImageView mRankBadge;
    private FontTextView mRankText;
    private ImageView flagImage;
    private Uri flagUri;
    private Uri avatarUri;
    private ImageView medalLogo;
    private RelativeLayout arrowLayout;
    private ImageView customFlagImage;
    private RelativeLayout medalLayout;
    private TextView eventScoreLabel;
    private ColorStateList mEventScoreColors;
    private TextView titleMedalCount;
    private String formattedMedalCount;
    private int medalCount;
    private String postfix;
    private Drawable medalDrawable;
    private ImageButton arrowButton;
    private View.OnClickListener triggerPopupListener;
    private final int kilo = 1000;
    private boolean isShow = false;
    private String updatedDate;
    private AlertDialog alert;
    private boolean mTypeZ;
    @ArrayRes
    private int mWinningsColors;
    private String playerId;
    Leaderboard.Player mPlayer;

    /**
     * Only a type of exactly "Z" switches to the Z gradient colours and Z prize formatting; any
     * other value, including null, is treated as cash.
     */
    public LeaderboardPlayerHolder(final View v, final String type)
    {
      super(v);

      triggerPopupListener = new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          // Rows with an empty player id, as every PlaceholderPlayer has, or a name reading OPEN
          // in any letter case do nothing; playerId and mPlayer are read at click time, so they
          // reflect the last bindPlayer call.
          if (playerId.equals("")
              || mName.getText().toString().equalsIgnoreCase("OPEN"))
          {
            return;
          }

          LanravoModule.getInstance();
          LanravoModule.sendShowPlayerDetails(mPlayer.asWritableMap());
        }
      };

      mPlayerRow = ViewUtils.byId(v, R.id.item_background);
      mRank = ViewUtils.byId(v, R.id.skz_leader_rank);
      mRankBadge = ViewUtils.byId(v, R.id.skz_leader_rank_badge);
      mRankText = ViewUtils.byId(v, R.id.skz_leader_rank_text);
      mAvatar = ViewUtils.byId(v, R.id.skz_leader_avatar);
      mName = ViewUtils.byId(v, R.id.skz_leader_name);
      mPrizeGroup = ViewUtils.byId(v, R.id.skz_leaderboard_single_item_prize_group);
      mWinnings = ViewUtils.byId(v, R.id.skz_leader_winnings);
      mWinningsZ = ViewUtils.byId(v, R.id.skz_leader_z_win_icon);
      // Fixed glyph shown beside Z amounts; it is set once here, and binding only changes its
      // visibility and gradient.
      mWinningsZ.setText("\uD83C\uDD69");
      flagImage = ViewUtils.byId(v, R.id.skz_leader_flag);
      titleMedalCount = ViewUtils.byId(v, R.id.skz_leader_medal_count);
      medalLogo = ViewUtils.byId(v, R.id.skz_leader_medal_logo);
      arrowLayout = ViewUtils.byId(v, R.id.arrow_layout);
      arrowButton = ViewUtils.byId(v, R.id.arrow_image_button);
      customFlagImage = ViewUtils.byId(v, R.id.leader_custom_flag);
      medalLayout = ViewUtils.byId(v, R.id.medal_layer);
      eventScoreLabel = ViewUtils.byId(v, R.id.event_score_label);
      // Keeps the layout's own score colours so a row recycled from the highlighted user row,
      // which turns them white, can be restored.
      mEventScoreColors = eventScoreLabel.getTextColors();

      mTypeZ = "Z".equals(type);
      if (mTypeZ)
      {
        mWinningsColors = R.array.z_gradient_colors;
      }
      else
      {
        mWinningsColors = R.array.cash_gradient_colors;
      }
      v.setOnClickListener(triggerPopupListener);
    }

    public void prepForHome() {
      final Resources res = itemView.getResources();
      itemView.setMinimumWidth(res.getDimensionPixelSize(R.dimen.skz_leader_home_width));

      int width = res.getDimensionPixelSize(R.dimen.skz_leader_home_player_badge);
      mRank.getLayoutParams().width = width;
      mRank.getLayoutParams().height = width;
      mRankText.setTextSize(18f);

      width = res.getDimensionPixelSize(R.dimen.skz_leader_home_player_avatar);
      mAvatar.getLayoutParams().width = width;
      mAvatar.getLayoutParams().height = width;

      mName.setTextSize(12f);
      mWinnings.setTextSize(24f);
      arrowLayout.setVisibility(View.INVISIBLE);
    }

    public void prepForCustom() {
      customFlagImage.setVisibility(View.VISIBLE);
      flagImage.setVisibility(View.GONE);
      medalLayout.setVisibility(View.GONE);
      eventScoreLabel.setVisibility(View.VISIBLE);
      mWinnings.setVisibility(View.GONE);
      mWinningsZ.setVisibility(View.VISIBLE);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void bindPlayer(final Leaderboard leaderboard, final Leaderboard.Player player, boolean isUser, @StringRes final int winningsFormatResource, final List<Leaderboard.Prize> prizes) {
    	final String leaderboardType = leaderboard.isCash() ? "CASH" : "Z";

      // For example, a cash player in place 3 gets the description "CASH: league_3".
      mPlayerRow.setContentDescription(leaderboardType + ": league_" + player.getPlace());

      // Looked up again from itemView, shadowing the field of the same name.
      ImageView customFlagImage = ViewUtils.byId(itemView, R.id.leader_custom_flag);
      mWinningsZ.setVisibility(View.VISIBLE);
      if (player.getFlagUrl() != null) {
        flagUri = Uri.parse(player.getFlagUrl());
        // Both flag views get the same image, falling back to ic_flag_unknown if loading fails.
        Picasso.with(flagImage.getContext()).load(flagUri).error(R.drawable.ic_flag_unknown).into(flagImage);
        Picasso.with(customFlagImage.getContext()).load(flagUri).error(R.drawable.ic_flag_unknown).into(customFlagImage);

      }

      if (player.getPictureUrl() != null) {
        avatarUri = Uri.parse(player.getPictureUrl());
      }

      medalDrawable = medalLogo.getContext().getResources().getDrawable(R.drawable.leaderboard_medal_color);

      float currentAmount = 0;
      // The prize list is read by place, so place 1 reads prizes[0]; a place past the end of the
      // list keeps currentAmount at 0, which leads to the no-prize text.
      if (player.getPlace() - 1 < prizes.size()) {
        currentAmount = prizes.get(player.getPlace() - 1).getAmount();
      }

      if (mTypeZ) {
        medalDrawable = medalLogo.getContext().getResources().getDrawable(R.drawable.leaderboard_medal_z);
        // The signed-in user's row passes 0 in place of the gradient colour array, as mWinnings
        // does in the highlighted branch below.
        if (isUser) {
          mWinningsZ.setGradient(0);
        }
        else {
          mWinningsZ.setGradient(mWinningsColors);
        }
        if (currentAmount != 0) {
          mWinnings.setText(mWinnings.getResources().getString(R.string.skz_tournament_z, currentAmount));
        }
        else {
          mWinnings.setText(mWinnings.getResources().getString(R.string.skz_leaderboard_not_prize));
          mWinningsZ.setVisibility(View.GONE);
        }
      } else {
        // Without any prizes the whole prize group is hidden.
        if (prizes.size() == 0) {
          mPrizeGroup.setVisibility(View.GONE);
        } else {
          mWinningsZ.setVisibility(View.GONE);
          if (currentAmount != 0) {
            // Amounts above 1, such as 25.0, use skz_tournament_cash_prize_float_to_int; amounts
            // between 0 and 1, such as 0.5, use the format the adapter chose from the
            // leaderboard's cash flag.
            if(currentAmount>1) {
              mWinnings.setText(mWinnings.getResources().getString(R.string.skz_tournament_cash_prize_float_to_int, currentAmount));
            }else {
              mWinnings.setText(mWinnings.getResources().getString(winningsFormatResource, currentAmount));
            }

          }
          else {
            mWinnings.setText(mWinnings.getResources().getString(R.string.skz_leaderboard_not_prize));
          }
        }
      }
      eventScoreLabel.setText(itemView.getContext().getString(R.string.skz_leaderboard_prize_z_fmt, player.getWinnings()));
      // Three styles: placeholders keep the default score and medal colours, the signed-in user's
      // row is highlighted with white text and a white medal, and other rows reset background and
      // name colour, which a recycled holder needs after it has shown the user's row.
      if (player instanceof PlaceholderPlayer) {
        if (!mTypeZ) {
          mWinningsZ.setVisibility(View.GONE);
        }
        eventScoreLabel.setTextColor(mEventScoreColors);
        mWinnings.setGradient(mWinningsColors);
        titleMedalCount.setTextColor(titleMedalCount.getResources().getColor(R.color.z_bottom));
      } else if (isUser) {
        itemView.setBackgroundResource(R.drawable.bg_rankings_highlight);
        mName.setTextColor(Color.WHITE);
        titleMedalCount.setTextColor(Color.WHITE);
        eventScoreLabel.setTextColor(Color.WHITE);
        mWinnings.setGradient(0);
        medalDrawable = medalLogo.getContext().getResources().getDrawable(R.drawable.leaderboard_medal_white);
      } else {
        itemView.setBackgroundColor(sItemBgColor);
        mName.setTextColor(sTextColorDark);
        eventScoreLabel.setTextColor(mEventScoreColors);
        mWinnings.setGradient(mWinningsColors);
        titleMedalCount.setTextColor(titleMedalCount.getResources().getColor(R.color.z_bottom));
      }

      medalLogo.setImageDrawable(medalDrawable);

      // Rank views are filled only while mRank is visible. Places 1 to 3 show a badge chosen by
      // image level, 4 to 99 a number on a circle background, and 100 and up plain text, shrunk to
      // 12sp from 1000 on.
      if (mRank.getVisibility() == View.VISIBLE) {
        if (player.getPlace() < 4) {
          mRankBadge.setImageLevel(player.getPlace());
          mRankBadge.setVisibility(View.VISIBLE);
          mRankText.setVisibility(View.GONE);
          mRankText.setText("");
          mRankText.setBackground(null);
        } else if (player.getPlace() < 100) {
          mRankBadge.setVisibility(View.GONE);
          mRankText.setText(String.valueOf(player.getPlace()));
          mRankText.setTextColor(isUser ? sTextColorUserRank : Color.WHITE);
          mRankText.setBackgroundResource(isUser ? R.drawable.leaderboard_user_rank : R.drawable.score_bg_stream_circle);
        } else {
          if (String.valueOf(player.getPlace()).length() >= 4) {
            mRankText.setTextSize(12f);
          }

          mRankBadge.setVisibility(View.GONE);
          mRankText.setText(String.valueOf(player.getPlace()));
          mRankText.setTextColor(isUser ? sTextColorUserRank : mRankText.getResources().getColor(R.color.leaderboard_dark));
          mRankText.setBackground(null);
        }

        if (isUser) {
          mRankText.setShadowLayer(0, 0, 0, 0);
        } else {
          // Other rows get a 2px shadow offset 1px down in partly transparent black; the user's
          // row has none.
          mRankText.setShadowLayer(2, 0f, 1f, 0x99000000);
        }

        mRankText.setVisibility(View.VISIBLE);
      }

      // Winnings are rounded up, e.g. 1234.2 becomes 1235; counts of 1000 or more are then
      // shortened to thousands with one decimal, giving 1.2k.
      medalCount = (int) Math.ceil(player.getWinnings());
      formattedMedalCount = String.valueOf(medalCount);
      postfix = "";

      if (medalCount >= kilo) {
        formattedMedalCount = formatMedalCount(medalCount);
        postfix = "k";
        // Makes showMedalTitle take the shortened branch; for counts below 1000 both branches show
        // the same plain number, so the toggled isShow does not matter there.
        isShow = true;
      }

      showMedalTitle();

      mName.setText(player.getName());
      mAvatar.setPlayerIdAndAvatar(player.getUserId(), player.getPictureUrl());
      arrowButton.setOnClickListener(triggerPopupListener);

      playerId = player.getUserId();
      updatedDate = player.getUpdatedDate();
      mPlayer = player;
    }

    /**
     * Truncates rather than rounds to one decimal: 1999 gives 1.999, cut to 1.9k, and 10000 gives
     * 10.0k; a float's string form always has a decimal point for indexOf to find.
     */
    public String formatMedalCount(int medalCount2) {
      String numStr = String.valueOf(medalCount2/(float)kilo);
      return numStr.substring(0, numStr.indexOf(".")+2) + "k";
    }

    public void showMedalTitle() {
      if (isShow) {
        titleMedalCount.setText(formattedMedalCount);
        isShow = false;
      } else {
        titleMedalCount.setText(String.valueOf(medalCount));
        isShow = true;
      }
    }

    @Override
    public void onClick(View v) {
    	alert.dismiss();

      // Navigates to the profile only for a non-empty id; the view's context must be a
      // HomeActivity or the cast throws.
      if (playerId != null && !playerId.equalsIgnoreCase("")) {
        ((HomeActivity) v.getContext()).navigateTo(ProfileFragment.newInstance(playerId));
      }
    }

    private LeaderboardPlayerHolder getSelf() {
      return this;
    }
  }
}
