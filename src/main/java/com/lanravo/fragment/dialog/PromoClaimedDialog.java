package com.lanravo.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.lanravo.R;
import com.lanravo.model.PromoCode;

/**
 * Congratulates the user on a promo code that JS has redeemed.
 */
public class PromoClaimedDialog extends DialogFragment {

    private static final String ARG_CODE = ".code";

    /**
     * Only the code is kept, in the arguments, so the dialog survives being recreated.
     */
    public static PromoClaimedDialog newInstance(PromoCode promoCode) {
        PromoClaimedDialog dialog = new PromoClaimedDialog();
        Bundle args = new Bundle();
        // A null promo code stores a null code; the message then shows an empty string in its
        // place.
        args.putString(ARG_CODE, promoCode != null ? promoCode.getCode() : null);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read from the arguments, so a recreated dialog shows the same code.
        String code = getArguments().getString(ARG_CODE);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.skz_promo_claimed_title)
                .setMessage(getString(R.string.skz_promo_claimed_message, code != null ? code : ""))
                .setPositiveButton(R.string.skz_ok, null)
                .create();
    }
}
