/*
 * Wraps a password in two rounds of AES and can unwrap it again. Each encrypt round prepends the
 * salt, encrypts the default-charset bytes with AES/ECB/PKCS7Padding from the "BC" provider, and
 * Base64-encodes the result, which then feeds the next round. decryptPassword undoes the rounds in
 * reverse order. Both methods build their key from the same embedded Base64 constant, so a value
 * round-trips only when key, salt and round count all match.
 */
package com.lanravo.util;

import android.util.Base64;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {

    /**
     * Number of salt-and-encrypt rounds. Both methods read it, so changing it makes earlier
     * outputs decrypt to the wrong text.
     */
    private static final int SALTING_ITERATION = 2;

    public String encryptPassword(String password, String salt) throws NoSuchPaddingException, NoSuchAlgorithmException, CertificateException, InvalidKeyException, UnrecoverableEntryException, IOException, KeyStoreException, NoSuchProviderException, InvalidAlgorithmParameterException, BadPaddingException, IllegalBlockSizeException {
        byte[] bytePublicKey = Base64.decode("hqRQCwYMnYgzsCd40P+HIA==", Base64.DEFAULT);
        SecretKey key = new SecretKeySpec(bytePublicKey, "AES");
        Cipher instance = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
        instance.init(Cipher.ENCRYPT_MODE, key);
        String encryptedString = password;
        // Example with password "pw" and salt "s": round one encrypts "spw" to Base64 text X, then
        // round two encrypts "s" followed by X, and that Base64 text is returned.
        for (int i = 0; i < SALTING_ITERATION; i++) {
            encryptedString = salt + encryptedString;
            byte[] encryptedBytes = instance.doFinal(encryptedString.getBytes());
            // Base64.DEFAULT wraps long output and appends a newline, so both the intermediate and
            // the returned text contain line breaks. The decoder in decryptPassword accepts them.
            encryptedString = Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
        }
        return encryptedString;
    }

    public String decryptPassword(String password, String salt) throws NoSuchPaddingException, NoSuchAlgorithmException, CertificateException, InvalidKeyException, UnrecoverableEntryException, IOException, KeyStoreException, NoSuchProviderException, InvalidAlgorithmParameterException, BadPaddingException, IllegalBlockSizeException {
        byte[] bytePublicKey = Base64.decode("hqRQCwYMnYgzsCd40P+HIA==", Base64.DEFAULT);
        SecretKey key = new SecretKeySpec(bytePublicKey, "AES");
        Cipher instance = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
        instance.init(Cipher.DECRYPT_MODE, key);
        String toDecrypt = password;
        byte[] decryptedBytes;
        String decryptedString = "";
        for (int i = 0; i < SALTING_ITERATION; i++) {
            decryptedBytes = Base64.decode(toDecrypt.getBytes(), Base64.DEFAULT);
            byte[] encryptedBytes = instance.doFinal(decryptedBytes);
            decryptedString = new String(encryptedBytes);
            // Strips as many leading characters as the salt has, assuming the decrypted text
            // starts with the salt. For salt "s", the first round yields "s" plus X and keeps X;
            // the second yields "spw" and keeps "pw".
            decryptedString = decryptedString.substring(salt.length());
            toDecrypt = decryptedString;
        }
        return decryptedString;
    }
}
