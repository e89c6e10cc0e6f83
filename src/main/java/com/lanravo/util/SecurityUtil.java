package com.lanravo.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that the JavaScript bundle shipped in the assets is the one its publisher signed. The
 * signature sits beside the bundle as an asset of the same name with SIGNATURE_SUFFIX, holding the
 * Base64 SHA256withRSA signature of the bundle's bytes, made with the private key matching
 * BUNDLE_PUBLIC_KEY. Any missing piece fails the check.
 */
public class SecurityUtil {

    private static final String TAG = "SecurityUtil";

    static final String SIGNATURE_SUFFIX = ".sig";
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    /**
     * The bundle signer's RSA public key, X.509 encoded, in Base64. No signing key is part of this
     * checkout, so it is empty and every bundle fails the check.
     */
    private static final String BUNDLE_PUBLIC_KEY = "";

    /**
     * @return true only when the bundle and its signature are present and the signature matches
     */
    public static boolean verifySignature(Context context, String bundleAssetName) {
        AssetManager assets = context.getAssets();
        try {
            // Read first, so a bundle without a signature asset fails with an IOException. For
            // "bundle.js" the asset read is "bundle.js.sig".
            byte[] signature = Base64.decode(readAsset(assets, bundleAssetName + SIGNATURE_SUFFIX),
                    Base64.DEFAULT);

            if (BUNDLE_PUBLIC_KEY.isEmpty()) {
                ContraUtils.log(TAG, "e", "No public key to verify " + bundleAssetName);
                return false;
            }
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(BUNDLE_PUBLIC_KEY, Base64.DEFAULT)));

            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(publicKey);
            // The bundle is hashed as it streams, so it is never held whole in memory.
            InputStream bundle = assets.open(bundleAssetName);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = bundle.read(buffer)) != -1) {
                    verifier.update(buffer, 0, read);
                }
            } finally {
                bundle.close();
            }
            // The signature must cover every byte of the bundle; any change, even appended bytes,
            // fails.
            boolean verified = verifier.verify(signature);
            ContraUtils.log(TAG, verified ? "d" : "e", "Signature of " + bundleAssetName
                    + (verified ? " verified" : " does not match"));
            return verified;
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            // A missing asset, a malformed key or signature: the bundle is not verified.
            ContraUtils.log(TAG, "e", e, "Could not verify " + bundleAssetName);
            return false;
        }
    }

    /**
     * Reads the whole asset into memory. That suits the small signature file, not the bundle.
     */
    private static byte[] readAsset(AssetManager assets, String name) throws IOException {
        InputStream in = assets.open(name);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
