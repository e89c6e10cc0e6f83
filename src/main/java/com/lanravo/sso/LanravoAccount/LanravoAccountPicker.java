/*
 * Shows a modal single-choice dialog listing the accounts stored by AccountAuthController and
 * reports the result through AccountPickerHandler.completion. The adapter's callbacks keep the
 * radio buttons in step and record the chosen account in a one-element array that the dialog's
 * buttons read later. Deleting an account dismisses the dialog and opens a fresh picker with the
 * same handler, or completes with null once no accounts remain. "Select" reports whatever
 * onSelected last stored, which is null if it never ran, while "Not Now" and cancelling report
 * null.
 */
package com.lanravo.sso.LanravoAccount;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.RadioButton;

import com.lanravo.sso.AccountAuthController;
import com.lanravo.util.ContraUtils;

import java.util.ArrayList;

/**
 * Factory class for producing a Picker view that can be used
 * to select from one of the stored LanravoAccounts
 */
public class LanravoAccountPicker {

    public interface AccountPickerHandler{
        void completion(LanravoAccount account);
    }

    public static void displayAccountPicker(final Context context, final AccountPickerHandler onFinish){
        ArrayList<LanravoAccount> accountList = AccountAuthController.getInstance(context).getLanravoAccounts();
        // Anonymous classes may only capture effectively final locals, so the selection is kept in
        // a one-element array that the callbacks can write to.
        final LanravoAccount[] lastSelectedAccount = {null};

        // Filled only after show() returns, so onDeleted depends on being called after the dialog
        // is displayed.
        final AlertDialog[] displayedDialog = {null};

        AccountPickerAdapter adapter = new AccountPickerAdapter(context,
                accountList,
                new AccountPickerAdapter.AccountPickerAdapterHandler() {
                    @Override
                    public void onSelected(LanravoAccount account, RadioButton currentButton, RadioButton lastButton) {
                        // The adapter passes in the row buttons itself, so the previous one is
                        // unchecked here to keep a single radio checked.
                        if(lastButton!=null){
                            ContraUtils.log("Account", "i", "Unselecting last currentButton: " + lastButton);
                            lastButton.setChecked(false);
                        }

                        ContraUtils.log("Account", "i", "Selecting account: " + account);
                        ContraUtils.log("Account", "i", "Selecting currentButton: " + currentButton);

                        if (currentButton != null) {
                            currentButton.setChecked(true);
                        }
                        lastSelectedAccount[0] = account;
                    }

                    @Override
                    public void onDeleted() {
                        // Dismissing first keeps the old dialog from staying under the rebuilt
                        // one.
                        displayedDialog[0].dismiss();

                        if(AccountAuthController.getInstance(context).getAccountCount()>0){
                            // The new picker reads the updated account list and reuses onFinish,
                            // so the caller still gets its answer from the replacement dialog.
                            displayAccountPicker(context, onFinish);
                        } else {
                            onFinish.completion(null);
                        }
                    }
                });

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("Use Saved Account?")
                .setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        ContraUtils.log("AP:", "i", "Selected Account" + which);
                    }
                })
                .setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ContraUtils.log("AP:", "i", "Dismissed");
                        onFinish.completion(null);
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("Select",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
                                ContraUtils.log("AP:", "i", "Tapped Okay with selected account");
                                onFinish.completion(lastSelectedAccount[0]);
                                dialog.dismiss();
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Back press or an outside tap cancels the dialog, which also completes with
                    // null.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ContraUtils.log("AP:", "i", "Canceled");
                        onFinish.completion(null);
                    }
                })
                .show();

        displayedDialog[0] = dialog;
    }
}
