/*
 * Holds one saved account and can be written to and restored from a Parcel, so the field order
 * must match in both directions. The password is kept only in encrypted form. Its key comes from
 * the installing package name and the userId, so the account name is not part of the key.
 */
package com.lanravo.sso.LanravoAccount;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.lanravo.util.ContraUtils;
import com.lanravo.util.CryptoUtil;

public class LanravoAccount implements Parcelable {
    public static final Creator<LanravoAccount> CREATOR = new Creator<LanravoAccount>() {
        @Override
        public LanravoAccount createFromParcel(Parcel in) {
            return new LanravoAccount(in);
        }

        @Override
        public LanravoAccount[] newArray(int size) {
            return new LanravoAccount[size];
        }
    };
    /**
     * A single CryptoUtil is shared by all accounts for encrypting and decrypting passwords.
     */
    private static CryptoUtil crypt = new CryptoUtil();
    protected String version;
    protected String name;
    protected String password;
    protected String installingPackage;
    protected String userId;

    protected LanravoAccount(String name, String userId, Context context) {
        this.name = name;
        this.userId = userId;
        this.installingPackage = context.getPackageName();
        // Every newly created account is tagged "1", and the tag is carried through parcels.
        this.version = "1";
    }

    /**
     * The read order (name, password, package, version, userId) must mirror writeToParcel.
     */
    protected LanravoAccount(Parcel in) {
        name = in.readString();
        password = in.readString();
        installingPackage = in.readString();
        version = in.readString();
        userId = in.readString();
    }

    public int describeContents() {
        return 0;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Any decryption exception is logged and yields an empty string instead of being thrown.
     */
    protected String getPassword() {
        String pw = "";
        try {
            pw = crypt.decryptPassword(password, getSharedHashCode());
        } catch (Exception e) {
            ContraUtils.log("Accounts:", "i", "Unable to decrypt" + e);
        }
        return pw;
    }

    /**
     * If encryption throws, the previous encrypted value is kept.
     */
    protected void setPassword(String pw) {
        try {
            this.password = crypt.encryptPassword(pw, getSharedHashCode());
        } catch (Exception e) {
            ContraUtils.log("Accounts:", "i", "Unable to encrypt" + e);
        }
    }

    protected String getUserId() {
        return userId;
    }

    /**
     * Adds the two String hash codes, letting int overflow wrap, and formats the sum in decimal.
     * For example, package "a" (97) and userId "b" (98) give "195".
     */
    private String getSharedHashCode() {
        Integer sharedKey = installingPackage.hashCode() + userId.hashCode();
        return String.valueOf(sharedKey);
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(password);
        dest.writeString(installingPackage);
        dest.writeString(version);
        dest.writeString(userId);
    }

    @Override
    public String toString() {
        // The password is deliberately left out of the text.
        return "Account {name=" + name + ", userId=" + userId + ", installingPackage=" + installingPackage + "}";
    }
}
