/*
 * Backs a list of saved accounts in which each row has a radio button, a name and a
 * swipe-to-reveal delete action. The selection is tracked in lastSelectedAccount and prevButton,
 * and these are shared by getView, the tap handlers and the slide handler. Every new selection is
 * reported to the handler together with the previously selected button. Deleting asks for
 * confirmation, removes the account through AccountAuthController, then notifies the handler; the
 * adapter's own list is left unchanged here.
 */
package com.lanravo.sso.LanravoAccount;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.lanravo.R;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.util.ContraUtils;

import java.util.ArrayList;

public class AccountPickerAdapter extends ArrayAdapter<LanravoAccount> {
    /**
     * If the largest slide offset during one gesture stays below this fraction, the gesture is
     * treated as a tap.
     */
    public static final float SLIDE_TO_CLICK_THRESHOLD = .3f;
    public static final float LAYOUT_OPEN_THRESHOLD = .99f;
    /**
     * Slide offsets below this fraction count as the row being closed.
     */
    public static final float LAYOUT_CLOSED_THRESHOLD = .01f;
    public static final float SLIDE_THRESHOLD = .5f;

    /**
     * Largest offset reached during the current swipe. It is reset to 0 after a slide counts as a
     * tap, or to LAYOUT_CLOSED_THRESHOLD after a real swipe.
     */
    private float maxSlide;
    private final LayoutInflater mInflater;
    private final AccountPickerAdapterHandler mActionListener;
    private final ViewBinderHelper binderHelper;
    private boolean hasSelectedDefault = false;
    private LanravoAccount lastSelectedAccount = null;
    private RadioButton prevButton = null;

    public AccountPickerAdapter(Context context, ArrayList<LanravoAccount> accounts, AccountPickerAdapterHandler listener) {
        super(context, R.layout.account_picker_cell, accounts);
        mActionListener = listener;
        mInflater = LayoutInflater.from(context);
        binderHelper = new ViewBinderHelper();
        // Opening one row's delete action closes any other open row.
        binderHelper.setOpenOnlyOne(true);
    }

    @Override public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;
        final LanravoAccount account = getItem(position);
        // Rows are recycled. The view lookups are cached once in the tag, so rebinding skips
        // findViewById.
        if (view == null) {
            view = mInflater.inflate(R.layout.account_picker_cell, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.radioButton = (RadioButton) view.findViewById(R.id.account_picker_radio_button);
            viewHolder.textView = (TextView) view.findViewById(R.id.account_picker_name);
            viewHolder.deleteView = view.findViewById(R.id.account_picker_delete_layout);
            viewHolder.swipeLayout = (SwipeRevealLayout) view.findViewById(R.id.account_picker_swipe_layout);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        //Select the first radio button by default
        if (position == 0 && !viewHolder.radioButton.isChecked() && !hasSelectedDefault) {
            hasSelectedDefault = true;
            lastSelectedAccount = account;
            viewHolder.radioButton.setChecked(true);
            mActionListener.onSelected(account, viewHolder.radioButton, prevButton);
            prevButton = viewHolder.radioButton;
        }
        //Helps to persist checked state when dragging
        viewHolder.radioButton.setChecked(account == null || account != lastSelectedAccount ? false : true);

        //If we have an account, bind it.
        if (account != null) {
            // The swipe state is keyed by userId, so an open or closed row follows its account
            // rather than the recycled view.
            binderHelper.bind(viewHolder.swipeLayout, account.getUserId());
            // The listeners are replaced on every bind so that each one captures the account now
            // shown in this row.
            viewHolder.swipeLayout.setSwipeListener(new SwipeRevealLayout.SimpleSwipeListener() {
                @Override public void onSlide(SwipeRevealLayout view, float slideOffset) {
                    super.onSlide(view, slideOffset);
                    registerSlideToClick(view, slideOffset, account);
                }
            });
            viewHolder.radioButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    onAccountClick(view, account);
                }
            });
            viewHolder.swipeLayout.findViewById(R.id.account_picker_cell_layout)
                .setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        onAccountClick(view, account);
                    }
                });
            viewHolder.textView.setText(account.getName());
            final ViewHolder holder = viewHolder;
            viewHolder.deleteView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    confirmAccountDelete(getContext(), account, holder);
                }
            });
        }
        return view;
    }

    /**
     * Tracks the peak offset while the row opens and decides when it closes. Example: offsets
     * 0.05, then 0.2, then 0.005 give a peak of 0.2, which is below 0.3, so the row counts as
     * tapped and the peak resets to 0. A peak of 0.8 closing to 0.005 counts as a swipe, and the
     * peak becomes 0.01. Closed callbacks that follow then fail the tap test because the peak
     * equals the closed threshold.
     */
    private void registerSlideToClick(SwipeRevealLayout view, float slideOffset, final LanravoAccount account) {
        if (slideOffset > LAYOUT_CLOSED_THRESHOLD && slideOffset >= maxSlide) {
            maxSlide = slideOffset;
        } else if (slideOffset < LAYOUT_CLOSED_THRESHOLD) {
            ContraUtils.log("MAX_SLIDE", "i", "" + maxSlide);
            //This is a hack to look a lot like a click without actually interfering with swipe and click.
            if (maxSlide < SLIDE_TO_CLICK_THRESHOLD && maxSlide != LAYOUT_CLOSED_THRESHOLD) {
                onAccountClick(view.findViewById(R.id.account_picker_radio_button), account);
                maxSlide = 0f;
            } else {
                maxSlide = LAYOUT_CLOSED_THRESHOLD;
            }
        }
    }

    /**
     * v is either the radio button itself or the cell layout that contains it. Re-tapping the
     * selected account only rechecks its button. A new account is passed to the handler with the
     * old button, and the checked state is not changed here.
     */
    private void onAccountClick(View v, LanravoAccount account) {
        View foundButton = v.findViewById(R.id.account_picker_radio_button);
        RadioButton radioButton = (RadioButton) (v instanceof RadioButton ? v : foundButton);
        if (lastSelectedAccount == account) {
            radioButton.setChecked(true);
            prevButton = radioButton;
        } else {
            lastSelectedAccount = account;
            mActionListener.onSelected(account, radioButton, prevButton);
            prevButton = radioButton;
        }
    }

    /**
     * Deletes by name through the shared controller, so the name match there ignores case.
     * onDeleted lets the host rebuild the list, since this adapter does not remove the item
     * itself.
     */
    private void confirmAccountDelete(final Context context, final LanravoAccount account, final ViewHolder vh) {
        new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert)
            .setTitle("Delete Account")
            .setMessage("Are you sure you want to delete this account?")
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    AccountAuthController.getInstance(context).deleteAccount(account.getName());
                    mActionListener.onDeleted();
                }
            })
            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                // Cancel does nothing, so the dialog simply closes.
                public void onClick(DialogInterface dialog, int which) {
                }
            })
            .setIcon(android.R.drawable.ic_dialog_info).show();
    }

    private class ViewHolder {
        RadioButton radioButton;
        TextView textView;
        View deleteView;
        SwipeRevealLayout swipeLayout;
    }

    /**
     * Host callbacks. In onSelected, unselectedButton is null for the first selection.
     */
    public interface AccountPickerAdapterHandler {
        void onSelected(LanravoAccount account, RadioButton selectedButton, RadioButton unselectedButton);

        void onDeleted();
    }
}
