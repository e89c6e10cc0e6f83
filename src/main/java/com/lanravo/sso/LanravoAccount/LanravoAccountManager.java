/*
 * Keeps a single in-memory account list mirrored to a hidden file under the public Documents
 * directory. The list is serialized to JSON with Gson and encrypted with the device's ANDROID_ID.
 * Every lookup first reloads from the most recently modified file. Every change writes the whole
 * list and then reloads it, which replaces the account objects with new instances. A failed read,
 * decrypt or write deletes the affected file, and a failed load leaves an empty list.
 */
package com.lanravo.sso.LanravoAccount;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Size;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.CryptoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.UUID;

public class LanravoAccountManager {
    /**
     * The singleton holds a Context, which it needs to read ANDROID_ID.
     */
    @SuppressLint("StaticFieldLeak")
    private static LanravoAccountManager instance;
    private Context mContext;
    private ArrayList<LanravoAccount> storedAccounts;
    /**
     * Gson needs the full generic type to rebuild an ArrayList of LanravoAccount rather than of
     * maps.
     */
    private static Type accountListType = new TypeToken<ArrayList<LanravoAccount>>() {}.getType();
    private static CryptoUtil crypt;
    private static final String suffix = ".txt";
    /**
     * Files are named ".cache-z<uuid>.txt". The leading dot hides them, and new files never
     * overwrite older ones.
     */
    private static final String prefix = ".cache-z";

    private LanravoAccountManager(@NonNull Context context) {
        mContext = context;
        storedAccounts = new ArrayList<>();
        try {
            crypt = new CryptoUtil();
        } catch (Exception e) {
            ContraUtils.log("Accounts", "i", "Cannot initialize crypto library: " + e);
        }
    }

    public static LanravoAccountManager getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new LanravoAccountManager(context);
        } else {
            // The latest caller's context replaces the stored one.
            instance.mContext = context;
        }
        //On every call, synch the instance account list from file
        instance.synchronizeFromFile();
        return instance;
    }

    // User methods
    public boolean renameAccount(@NonNull LanravoAccount account, @Size(min = 1L) String newName) {
        account.name = newName;
        synchronizeToFile();
        return true;
    }

    public ArrayList<LanravoAccount> getAccounts() {
        synchronizeFromFile();
        // A shallow copy: changing the returned list leaves storage alone, but its elements are
        // shared.
        return (ArrayList)storedAccounts.clone();
    }

    public boolean deleteAccount(@NonNull LanravoAccount account) {
        boolean isSuccessful;
        // Removal is by identity because equals is not overridden. An account that is not found
        // returns false, but the file is still rewritten.
        isSuccessful = storedAccounts.remove(account);
        synchronizeToFile();
        return isSuccessful;
    }

   // AccountAuthentication
    public boolean addAccount(@NonNull LanravoAccount account, @NonNull String password) {
        // findByName reloads from disk first, so the duplicate check is case-insensitive against
        // the stored state. A duplicate returns false and stores nothing.
        LanravoAccount existing = findByName(account.getName());
        if (existing == null) {
            account.setPassword(password);
            storedAccounts.add(account);
            synchronizeToFile();
            return true;
        } else {
            return false;
        }
    }

    public void setPassword(@NonNull LanravoAccount account, @NonNull String password) {
        account.setPassword(password);
        synchronizeToFile();
    }

    public String getPassword(@NonNull LanravoAccount account) {
        return account.getPassword();
    }

    public String getUserId(@NonNull LanravoAccount account) {
        return account.getUserId();
    }

    public LanravoAccount getAccountForName(@NonNull String userName) {
        return findByName(userName);
    }

    public LanravoAccount createAccount(@NonNull String userName, @NonNull String userId, @NonNull Context context) {
        return new LanravoAccount(userName, userId, context);
    }

    /**
     * Counts the list from the last load without reading the file again.
     */
    public int getAccountCount() {
        return storedAccounts.size();
    }


    /**
     * If several names match ignoring case, the last one in the list wins.
     */
    private LanravoAccount findByName(@NonNull String userName) {
        LanravoAccount account = null;
        synchronizeFromFile();
        for (LanravoAccount sa : storedAccounts) {
            if (sa.getName().toLowerCase().equals(userName.toLowerCase())) {
                account = sa;
            }
        }
        return account;
    }

    // File r/w methods


    private File getLastModifiedFile(File lanravoDirectory) {
        // Any file in the directory counts, and the newest comes first after sorting. Returns null
        // when the directory is empty or cannot be listed.
        File lastModifiedFile = null;
        File [] files = lanravoDirectory.listFiles();
        if (files != null && files.length > 0) {
            if( files.length > 1) {
                Arrays.sort( files, new Comparator<File>()
                {
                    public int compare(File f1, File f2) {
                        return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
                    } });
                // first item is most recent
            }
            lastModifiedFile = files[0];
            ContraUtils.log("Account", "i", "getLastModifiedFile: " + lastModifiedFile.lastModified());
        }
        return lastModifiedFile;
    }

    /**
     * mkdirs returns false when the directory already exists, so didCreate is usually false. With
     * no file present, an empty one is created to read from.
     */
    private File getReadableAccountsFile() {
        File directory = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOCUMENTS);
        File lanravoDirectory = new File(directory.getAbsolutePath(), ".lanravo_cache");
        boolean didCreate = lanravoDirectory.mkdirs();
        ContraUtils.log("Account", "i", "get readable file LanravoDirectory, didCreate? " + didCreate);
        File accountsFile = getLastModifiedFile(lanravoDirectory);
        if (accountsFile == null) {
            ContraUtils.log("Account", "i", "Readable file does not exist, create: " + accountsFile);
            accountsFile = createWritableFile(lanravoDirectory, null);
        }
        return accountsFile;
    }

    /**
     * A file given as lastFile has its raw contents copied into the new file, so the newest file
     * never starts empty by accident.
     */
    private File createWritableFile(File lanravoDirectory, File lastFile) {
        // create hidden files with unique names, copying over the previous file's data
        String fileName = prefix + UUID.randomUUID().toString() + suffix;
        File accountsFile = new File(lanravoDirectory.getAbsolutePath(), fileName);
        try {
            accountsFile.createNewFile();
        } catch (Exception e) {
            ContraUtils.log("Account", "i", "Unable to create new file: " + accountsFile + " exception: " + e);
        }
        if (lastFile != null) {
            String data = readFromFile(lastFile);
            if(data != null) {
                writeToFile(accountsFile, data);
            }
        }
        return accountsFile;
    }

    private File getWritableAccountsFile(boolean force) {
        File directory = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOCUMENTS);
        File lanravoDirectory = new File(directory.getAbsolutePath(), ".lanravo_cache");
        boolean didCreate = lanravoDirectory.mkdirs();
        ContraUtils.log("Account", "i", "get writable file LanravoDirectory, didCreate? " + didCreate);
        File accountsFile = getLastModifiedFile(lanravoDirectory);
        // A new file is created when the newest one is missing or not writable, or when force is
        // set.
        if (accountsFile == null || !accountsFile.canWrite() || force) {
            ContraUtils.log("Account", "i", "Unable to write, or does not exist, create: " + accountsFile);
            accountsFile = createWritableFile(lanravoDirectory, accountsFile);
        }
        return accountsFile;
    }

    // Make sure file is synched to disk
    private void synchronizeToFile() {
        Gson gson = new Gson();
        String json = gson.toJson(storedAccounts);
        File accountsFile = getWritableAccountsFile(false);
        String cypherText = null;
        try {
            cypherText =
                crypt.encryptPassword(json,
                    Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
        } catch (Exception e) {
            ContraUtils.log("Accounts", "i", "Encrypt exception:" + e);
        }
        if (cypherText != null) {
            boolean result = writeToFile(accountsFile, cypherText);
            ContraUtils.log("Accounts", "i", "attempt synchronize write:" + result);
            if (!result) {
                ContraUtils.log("Accounts", "i", "force create, and rewrite:");
                result= writeToFile(getWritableAccountsFile(true), cypherText);
                ContraUtils.log("Accounts", "i", "fall back success? " + result);
            }
        }
        synchronizeFromFile();
    }

    /**
     * Any exception while decrypting or parsing deletes the file and empties the list. That
     * includes data from a device with a different ANDROID_ID.
     */
    private void synchronizeFromFile() {
        File file = getReadableAccountsFile();
        String data = readFromFile(file);
        try {
            data = crypt.decryptPassword(data, Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
            Gson gson = new Gson();
            storedAccounts = gson.fromJson(data, accountListType);
        } catch (Exception e) {
            if (file.exists()) {
                file.delete();
            }
            storedAccounts = new ArrayList<>();
            ContraUtils.log("Accounts", "i", "Decrypt exception:" + e);
        }
    }

    private String readFromFile(File file) {
        // The buffer size comes from the file length and is filled by a single read call.
        byte[] bytes = new byte[(int) file.length()];
        try (FileInputStream fis = new FileInputStream(file)) {
            fis.read(bytes);
        } catch (Exception e) {
            // On failure the file is deleted, and the unfilled buffer is still turned into the
            // returned string.
            if (file.exists()) {
                file.delete();
            }
            ContraUtils.log("Accounts", "i", "Read exception:" + e + " for file: " + file);
        }

        return new String(bytes);
    }

    private boolean writeToFile(File file, String text) {
        boolean success = true;
        try (FileOutputStream fileOutput = new FileOutputStream(file)) {
            // The platform default charset here matches new String(bytes) in readFromFile, so the
            // text round-trips.
            fileOutput.write(text.getBytes());
        } catch (Exception e) {
            // A partly written file is removed, so it cannot be chosen as the newest file.
            if (file.exists()) {
                file.delete();
            }
            ContraUtils.log("Accounts", "i", "Write exception:" + e + " for file: " + file);
            success = false;
        }
        return success;
    }
}
