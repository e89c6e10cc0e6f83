/*
 * Renders one balance history row: the avatar, event, date, amount and running balance of a
 * BalanceItem, with both money labels tinted by a gradient chosen from the item's currency type.
 * The constructor chain inflates the child layout into this LinearLayout and binds the child views
 * once, so setBalanceItem can be called repeatedly on the same instance, as a recycled list row
 * would be. The static inflate helper builds the row from a layout whose root must be this class.
 */
package com.lanravo.userBalance;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.widget.FontTextView;
import com.squareup.picasso.Picasso;

public class BalanceItemView extends LinearLayout
{
    private ImageView gameAvatarImageView;
    private ImageView zLogoAmountImageView;
    private ImageView zLogoBalanceImageView;
    private TextView eventTextView;
    private TextView dateTextView;
    private FontTextView amountTextView;
    private FontTextView balanceTextView;
    private LinearLayout lLayout;

    /**
     * Inflates with attachToRoot false so the parent's layout params apply but the caller decides
     * when to add the row; the cast fails with ClassCastException if the layout's root element is
     * not a BalanceItemView.
     */
    public static BalanceItemView inflate(ViewGroup parent)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        
        return (BalanceItemView) inflater.inflate(R.layout.balance_item_view, parent, false);
    }

    public BalanceItemView(Context context)
    {
        this(context, null);
    }

    public BalanceItemView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public BalanceItemView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        
        // Attaches the child layout directly to this view (attachToRoot true), so the findViewById
        // lookups in setupChildren must come after this call or they return null.
        LayoutInflater.from(context).inflate(R.layout.balance_item_view_children, this, true);
        
        setupChildren();
    }

    private void setupChildren()
    {
        gameAvatarImageView = (ImageView) findViewById(R.id.balanceItemGameAvatar);
        zLogoAmountImageView = (ImageView) findViewById(R.id.z_logo_amount);
        zLogoBalanceImageView = (ImageView) findViewById(R.id.z_logo_balance);
        eventTextView = (TextView) findViewById(R.id.balanceItemEventLabel);
        dateTextView = (TextView) findViewById(R.id.balanceItemDateLabel);
        amountTextView = (FontTextView) findViewById(R.id.balanceItemAmountLabel);

        balanceTextView = (FontTextView) findViewById(R.id.balanceItemBalanceLabel);

        lLayout = (LinearLayout) findViewById(R.id.balanceItemLayout);
    }

    /**
     * Every field of the item is written on each call, so a reused row shows no stale text, except
     * the gradients: a type other than the three handled ones leaves whatever gradient the
     * previous item set.
     */
    public void setBalanceItem(BalanceItem item)
    {
        Picasso.with(getContext()).load(item.gameAvatarURL).into(gameAvatarImageView);
        eventTextView.setText(item.eventType);
        dateTextView.setText(item.date);
        amountTextView.setText(item.amount);
        balanceTextView.setText(item.balance);

        // A string switch throws NullPointerException when item.type is null, so callers must
        // always supply a type.
        switch (item.type) {
            case "Cash":
                amountTextView.setGradient(R.array.cash_gradient_colors);

                balanceTextView.setGradient(R.array.cash_gradient_colors);

                break;
            case "Z":
                amountTextView.setGradient(R.array.z_gradient_colors);

                balanceTextView.setGradient(R.array.z_gradient_colors);

                break;
            case "TicketZ":
                amountTextView.setGradient(R.array.ticketz_gradient_colors);

                balanceTextView.setGradient(R.array.ticketz_gradient_colors);

                break;
        }

        // The logo drawable and its visibility are chosen separately, so a TicketZ drawable can be
        // selected and then hidden when zVisible is false.
        if (item.isTicketz)
        {
            zLogoAmountImageView.setBackgroundResource(R.drawable.ticketz_plow);
            zLogoBalanceImageView.setBackgroundResource(R.drawable.ticketz_plow);
        }
        else
        {
            zLogoAmountImageView.setBackgroundResource(R.drawable.ic_z_med);
            zLogoBalanceImageView.setBackgroundResource(R.drawable.ic_z_med);
        }
        // Both branches set visibility explicitly, so a row recycled from a hidden-logo item shows
        // its logos again for an item that needs them.
        if (!item.zVisible)
        {
            zLogoAmountImageView.setVisibility(View.GONE);
            zLogoBalanceImageView.setVisibility(View.GONE);
        }
        else
        {
           zLogoAmountImageView.setVisibility(View.VISIBLE);
            zLogoBalanceImageView.setVisibility(View.VISIBLE);

        }
    }

}
