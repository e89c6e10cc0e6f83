/*
 * Feeds a RecyclerView of account menu tiles from a list of pairs. Each pair's first value is the
 * string resource shown as the label, and it also keys the badge count; the second is the icon's
 * drawable resource. Badge counts live in a map keyed by that label resource: they are reset to
 * zero whenever the list is set or swapped, and changed through updateBadgeCount. Binding styles
 * each tile from the current ThemeStyleManager values, then fills the badge, icon and label. Bound
 * holders are remembered by position so getHolderForItem can find the view for a menu entry.
 */
package com.lanravo.fragment.MyAccountFragment;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanravo.R;
import com.lanravo.fragment.MenuDrawerFragment;
import com.lanravo.util.AutoResizeTextView;
import com.lanravo.util.LanravoStyleManager;
import com.lanravo.util.themeStyleManager.ThemeStyleManager;
import com.lanravo.widget.FontTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountMenuRecyclerAdapter extends RecyclerView.Adapter<AccountMenuRecyclerAdapter.ViewHolder> {

    /**
     * Each pair is (label string resource, icon drawable resource); the label resource also
     * identifies the item for badge counts and holder lookup.
     */
    private List<Pair<Integer, Integer>> itemList;
    private Map<Integer, Integer> badgeCounts;
    /**
     * Indexed by adapter position; holds the first holder bound at each position, with null for
     * positions padded in but not yet bound.
     */
    private final ArrayList<AccountMenuRecyclerAdapter.ViewHolder> itemViewHolders;
    private Context context;

    public AccountMenuRecyclerAdapter(Context context, List<Pair<Integer, Integer>> itemList) {
        this.context = context;
        this.itemList = itemList;
        this.badgeCounts = new HashMap<>();
        // Seeds every item with a zero count, so a bind before any updateBadgeCount shows no
        // badge.
        for (Pair<Integer, Integer> item : itemList) {
            badgeCounts.put(item.first, 0);
        }
        itemViewHolders = new ArrayList<>();
    }

    @Override
    public AccountMenuRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(context).inflate(R.layout.account_menu_listitem, parent, false);
        AccountMenuRecyclerAdapter.ViewHolder viewHolder = new AccountMenuRecyclerAdapter.ViewHolder(itemView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(AccountMenuRecyclerAdapter.ViewHolder holder, int i) {
        // Pads with nulls so that set(i) is in range; binding position 3 while the list is empty
        // adds four nulls first.
        while (itemViewHolders.size() <= i) {
            itemViewHolders.add(null);
        }
        // Only the first holder bound at a position is recorded; later binds at the same position
        // leave the stored holder unchanged.
        if (itemViewHolders.get(i) == null) {
            itemViewHolders.set(i, holder);
        }
        Pair<Integer, Integer> item = itemList.get(i);

        LinearLayout itemViewBackground = holder.itemViewBackground;
        LinearLayout btnBackground = holder.btnBackground;
        ImageView itemImage = holder.itemImage;
        FontTextView itemText = holder.itemText;
        FrameLayout itemBadge = holder.itemBadge;
        AutoResizeTextView itemBadgeText = holder.itemBadgeText;

        setItemViewTheme(itemViewBackground, btnBackground, itemImage, itemText, itemBadge, itemBadgeText, badgeCounts.get(item.first));

        itemImage.setImageResource(item.second);
        itemText.setText(item.first);
    }

    private void setItemViewTheme(LinearLayout itemViewBackground, LinearLayout btnBackground, ImageView itemImage, FontTextView itemText, FrameLayout itemBadge, AutoResizeTextView itemBadgeText, int badgeCount) {
        // The tile background is the theme's primary colour with the tertiary opacity applied.
        // Both gradient stops use that colour, so the fill is flat, with 10px rounded corners.
        int color = ThemeStyleManager.getViewPrimaryColor(context);
        color = LanravoStyleManager.applyOpacityToHexColor(color, ThemeStyleManager.getOpacityTertiary(context));
        int[] colors = new int[]{color, color};

        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        gd.setCornerRadius(10f);
        itemViewBackground.setBackground(gd);

        btnBackground.setBackground(ThemeStyleManager.getBtnGradientTwo(context));

        Typeface fontSecondary = ThemeStyleManager.getFontSecondary(context);
        itemText.setTypeface(fontSecondary);
        itemBadgeText.setTypeface(fontSecondary);

        int btnTextColorTwo = ThemeStyleManager.getBtnTextColorTwo(context);
        itemText.setTextColor(btnTextColorTwo);
        itemBadgeText.setTextColor(btnTextColorTwo);
        itemImage.setColorFilter(btnTextColorTwo);
        String displayNumber = String.valueOf(badgeCount);
        if (displayNumber.equals("null")) {
            displayNumber = "0";
        }

        // A count above MenuDrawerFragment.MAX_BADGE_COUNT shows that class's overflow string; any
        // other count shows its digits as they are.
        itemBadgeText.setText(Integer.parseInt(displayNumber) > MenuDrawerFragment.MAX_BADGE_COUNT ? MenuDrawerFragment.BADGE_OVERFLOW_STRING : displayNumber);

        // Holders are reused, so the badge is hidden first and a tile rebound with a zero count
        // loses any earlier badge. A visible badge also switches the label to wrap its content
        // width.
        itemBadge.setVisibility(View.GONE);
        if (badgeCount > 0) {
            itemBadge.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams layoutParams = itemText.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            itemText.setLayoutParams(layoutParams);
        }
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    /**
     * Replaces the list and discards all badge counts, so counts set earlier must be applied again
     * after a swap.
     */
    void swapCampaignsData(List<Pair<Integer, Integer>> newItemList) {
        itemList = newItemList;
        badgeCounts = new HashMap<>();
        for (Pair<Integer, Integer> item : itemList) {
            badgeCounts.put(item.first, 0);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the holder recorded at the first position whose label resource equals itemNumber, or
     * null when no item matches. The result is also null for a position that was padded in but not
     * yet bound.
     */
    public AccountMenuRecyclerAdapter.ViewHolder getHolderForItem(int itemNumber) {
        for (int i = 0; i < itemList.size(); i++) {
            if (itemList.get(i).first == itemNumber) {
                return itemViewHolders.get(i);
            }
        }
        return null;
    }

    /**
     * Only stores the count; the tile shows it the next time that position is bound.
     */
    public void updateBadgeCount(int itemId, int amount) {
        this.badgeCounts.put(itemId, amount);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        final LinearLayout itemViewBackground;
        final LinearLayout btnBackground;
        final ImageView itemImage;
        final FontTextView itemText;
        final FrameLayout itemBadge;
        final AutoResizeTextView itemBadgeText;

        ViewHolder(View itemView) {
            super(itemView);
            // The inflated root itself is the tile background; the other views are looked up by id
            // inside it.
            itemViewBackground = (LinearLayout) itemView;
            btnBackground = (LinearLayout) itemView.findViewById(R.id.account_item_background_container);
            itemImage = (ImageView) itemView.findViewById(R.id.account_menu_button_image);
            itemText = (FontTextView) itemView.findViewById(R.id.account_menu_button_text);
            itemBadge = (FrameLayout) itemView.findViewById(R.id.account_menu_badge);
            itemBadgeText = (AutoResizeTextView) itemView.findViewById(R.id.account_menu_badge_text);
        }
    }
}
