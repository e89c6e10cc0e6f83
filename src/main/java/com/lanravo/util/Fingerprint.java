/*
 * Builds an identifier for the installed APK from two parts: the CRC of its classes.dex entry and
 * a hash of the signing certificate's public key from META-INF/CERT.RSA. fingerprint opens the
 * package's APK as a zip and gets both strings from checksum and certificate. It then joins them,
 * hashes the result with SHA1 and prefixes HEADER. checksum and certificate fall back to an empty
 * string on any failure, so only a missing package or an unreadable zip makes fingerprint return
 * null.
 */
package com.lanravo.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Fingerprint {
    private static final String HEADER = "$android$v0$";

    public static String fingerprint(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);

            ZipFile zipFile = new ZipFile(packageInfo.applicationInfo.publicSourceDir);
            String crc32 = checksum(zipFile);
            String signature = certificate(zipFile);
            // The CRC part is decimal and the certificate part is hex, so the hashed input looks
            // like "123456" followed by 40 hex digits.
            return HEADER + SHA1((crc32 + signature).getBytes());
        } catch (PackageManager.NameNotFoundException e) {
        } catch (IOException e) {
        }

        return null;
    }

    private static String checksum(ZipFile zipFile) {
        try {
            // A missing classes.dex entry makes getEntry return null, and the resulting exception
            // is caught below.
            return String.valueOf(zipFile.getEntry("classes.dex").getCrc());
        } catch (Exception e) {
            System.out.println("Could not open file at: " + zipFile);
            // Don't print the stack trace.
        }
        return "";
    }

    private static String certificate(ZipFile zipFile) {
        String hash;
        InputStream in = null;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            ZipEntry cert = zipFile.getEntry("META-INF/CERT.RSA");
            in = zipFile.getInputStream(cert);
            X509Certificate c = (X509Certificate) cf.generateCertificate(in);
            byte[] pk = c.getPublicKey().getEncoded();
            // The key is digested once here and again inside SHA1, so this part is the hex SHA1 of
            // the SHA1 digest of the encoded key.
            hash = SHA1(MessageDigest.getInstance("SHA1").digest(pk));
        } catch (Exception e) {
            ContraUtils.log("Fingerprint", "e", e, "Could not get certificate");
            hash = "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    ContraUtils.log("Fingerprint", "e", ex, "Could not close stream");
                }
            }
        }
        return hash;
    }

    private static String SHA1(byte[] input) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            md.update(input);
            byte[] output = md.digest();

            String hash = "";
            for (int i = 0; i < output.length; i++) {
                // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1,
                // leaving two zero-padded digits per byte. Byte 0x0A becomes 266, then "10a", then
                // "0a", so a 20-byte digest gives 40 characters.
                hash += Integer.toString((output[i] & 0xff) + 0x100, 16).substring(1);
            }
            return hash;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
