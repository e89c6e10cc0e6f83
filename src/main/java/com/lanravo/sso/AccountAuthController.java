/*
 * Single shared entry point for saving and reading accounts. Each call looks up the account by
 * name through LanravoAccountManager and delegates the storage work to it. Name matching is
 * case-insensitive throughout. Only the context from the first getInstance call is kept, and it is
 * passed to the manager and to newly created accounts.
 */
package com.lanravo.sso;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanravo.model.User;
import com.lanravo.sso.LanravoAccount.LanravoAccount;
import com.lanravo.sso.LanravoAccount.LanravoAccountManager;
import com.lanravo.util.ContraUtils;

import java.util.ArrayList;

public class AccountAuthController {
    private static AccountAuthController mInstance;
    private LanravoAccountManager mAccountManager;
    private Context mContext;


    private AccountAuthController(Context context) {
        // The instance is new at this point, so the field is still null and the given context is
        // always stored.
        if (mContext == null) {
            mContext = context;
        }
        mAccountManager = LanravoAccountManager.getInstance(mContext);
    }

    /**
     * Later calls return the existing instance and ignore their context argument.
     */
    public static AccountAuthController getInstance(@NonNull Context context) {
        if (mInstance == null) {
            mInstance = new AccountAuthController(context);
        }
        return mInstance;
    }

    /**
     * Creates the account when no stored name matches, otherwise only replaces the password. For
     * example, an existing "Sam" followed by a call for "sam" updates Sam's password instead of
     * adding a second account. Exceptions while storing a new account are logged, not rethrown.
     */
    public void addAccount(User user, String inputPassword) {
        LanravoAccount account = mAccountManager.getAccountForName(user.getUsername());
        if (account == null) {
            ContraUtils.log("Account", "i", "addAccount:no account found, create: " + user.getUsername());
            account = mAccountManager.createAccount(user.getUsername(), user.getId(), mContext);
            try {
                mAccountManager.addAccount(account, inputPassword);
            } catch (Exception e) {
                ContraUtils.log(getClass().getSimpleName(), "e", "Failed to encrypt user password");
            }
        } else {
            ContraUtils.log("Account", "i", "addAccount: account found, update password: " + user.getUsername());
            mAccountManager.setPassword(account, inputPassword);
        }
    }

    /**
     * The name must match a stored account, because the lookup yields null when none does and that
     * null is passed straight on.
     */
    public String getUserCredential(String userName) {
        LanravoAccount account = mAccountManager.getAccountForName(userName);
        return mAccountManager.getPassword(account);
    }

    /**
     * Like the other name-based methods, this relies on the account already existing. The manager
     * writes the new encrypted password to disk immediately.
     */
    public void updateAccountPassword(String userName, String credential) {
        LanravoAccount account = mAccountManager.getAccountForName(userName);
        mAccountManager.setPassword(account, credential);
    }

    public void deleteAccount(String userName) {
        LanravoAccount account = mAccountManager.getAccountForName(userName);
        mAccountManager.deleteAccount(account);
    }

    public void updateUserName(String oldName, String newName) {
        LanravoAccount account = mAccountManager.getAccountForName(oldName);
        mAccountManager.renameAccount(account, newName);
    }

    public ArrayList<LanravoAccount> getLanravoAccounts() {
        return mAccountManager.getAccounts();
    }

    public int getAccountCount() {
        return mAccountManager.getAccountCount();
    }

    /**
     * Reads the accounts fresh from storage and compares names ignoring case. For example, "Alex"
     * validates against a stored "alex".
     */
    public boolean isAccountValid(String accountName) {
        ArrayList<LanravoAccount> accounts = getLanravoAccounts();
        for (LanravoAccount account : accounts) {
            if (account.getName().toLowerCase().equals(accountName.toLowerCase())) {
                ContraUtils.log("Account", "i", "Account is valid: " + account.getName());
                return true;
            }
        }
        ContraUtils.log("Account", "i", "Account is not valid: " + accountName);
        return false;
    }
}
