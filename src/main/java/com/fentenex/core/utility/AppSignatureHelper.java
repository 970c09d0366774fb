package com.fentenex.core.utility;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Computes the app hash that an SMS must end with for the SMS Retriever API to hand it to this
 * app: the SHA-256 of the package name, a space and the signing certificate's hex text, cut to its
 * first 9 bytes, in base64, 11 characters long.
 */
public class AppSignatureHelper {

    private static final String TAG = AppSignatureHelper.class.getSimpleName();
    private static final int NUM_HASHED_BYTES = 9;
    private static final int NUM_BASE64_CHAR = 11;

    private final Context mContext;

    public AppSignatureHelper(Context context) {
        mContext = context;
    }

    /**
     * Returns one hash for each certificate the installed app is signed with.
     */
    public ArrayList<String> getAppSignatures() {
        ArrayList<String> appCodes = new ArrayList<>();
        try {
            String packageName = mContext.getPackageName();
            Signature[] signatures = mContext.getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            if (signatures != null) {
                for (Signature signature : signatures) {
                    appCodes.add(hash(packageName, signature.toCharsString()));
                }
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            Log.e(TAG, "Unable to find the app hash", e);
        }
        return appCodes;
    }

    private static String hash(String packageName, String signature) throws NoSuchAlgorithmException {
        String appInfo = packageName + " " + signature;
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        byte[] hashSignature = Arrays.copyOfRange(messageDigest.digest(appInfo.getBytes(StandardCharsets.UTF_8)), 0, NUM_HASHED_BYTES);
        return Base64.encodeToString(hashSignature, Base64.NO_PADDING | Base64.NO_WRAP).substring(0, NUM_BASE64_CHAR);
    }
}
