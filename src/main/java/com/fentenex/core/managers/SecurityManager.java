/*
 * Encrypts and decrypts strings with AES through one lazily created instance. Its constructor sets
 * up three ciphers once from a built-in passphrase. The passphrase is hashed with SHA-256 into a
 * 32-byte key, and the CBC writer and reader share one IV taken from a constant string. encrypt
 * turns UTF-8 text into NO_WRAP Base64 of the cipher output, and decrypt reverses those steps.
 * Both go through the synchronized convert, which runs doFinal on the shared cipher and wraps any
 * failure in the nested unchecked SecurityException.
 */
package com.fentenex.core.managers;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurityManager {
    private final String TAG = "SecurityManager";

    private static SecurityManager instance;

    /**
     * Used by writer and reader; the padding makes their output a whole number of 16-byte AES
     * blocks.
     */
    private final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private final String KEY_TRANSFORMATION = "AES/ECB/PKCS5Padding";
    private final String SECRET_KEY_HASH_TRANSFORMATION = "SHA-256";
    private final String CHARSET = "UTF-8";

    /**
     * The ciphers are created once and reused; doFinal returns each one to its initialised state,
     * so every call starts from the same key and IV.
     */
    private Cipher writer;
    private Cipher reader;
    private Cipher keyWriter;

    public static SecurityManager getInstance() {
        if (instance == null) {
            instance = new SecurityManager();
        }

        return instance;
    }

    /**
     * SecurityException here is the nested unchecked class, so getInstance can pass a setup
     * failure to its caller without declaring it.
     */
    private SecurityManager() throws SecurityException {
        try {
            writer = Cipher.getInstance(TRANSFORMATION);
            reader = Cipher.getInstance(TRANSFORMATION);
            keyWriter = Cipher.getInstance(KEY_TRANSFORMATION);
            // initCiphers has to run after the three getInstance calls because getIv reads the
            // block size from writer.
            initCiphers("PLACEHOLDER_SECRET_KEY");
        } catch (GeneralSecurityException e) {
            throw new SecurityException(e);
        }
        catch (UnsupportedEncodingException e){
            throw new SecurityException(e);
        }
    }

    protected void initCiphers(String secretKey) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
        IvParameterSpec ivParameterSpec = getIv();
        SecretKeySpec key = getSecretKey(secretKey);
        writer.init(Cipher.ENCRYPT_MODE, key, ivParameterSpec);
        reader.init(Cipher.DECRYPT_MODE, key, ivParameterSpec);
        keyWriter.init(Cipher.ENCRYPT_MODE, key);
    }

    /**
     * For AES the block size is 16, so the IV is the first 16 bytes of the constant in the
     * platform default charset; a string shorter than the block size would make arraycopy throw.
     */
    protected IvParameterSpec getIv() {
        byte[] iv = new byte[writer.getBlockSize()];
        // Fixed IV: the first block-size bytes of a constant string
        System.arraycopy("PLACEHOLDER_IV_VALUE_000000000000000".getBytes(), 0, iv, 0, writer.getBlockSize());
        return new IvParameterSpec(iv);
    }

    protected SecretKeySpec getSecretKey(String key) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        byte[] keyBytes = createKeyBytes(key);
        return new SecretKeySpec(keyBytes, TRANSFORMATION);
    }

    protected byte[] createKeyBytes(String key) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(SECRET_KEY_HASH_TRANSFORMATION);
        md.reset();
        // SHA-256 gives 32 bytes for a passphrase of any length, which makes a 256-bit AES key.
        byte[] keyBytes = md.digest(key.getBytes(CHARSET));
        return keyBytes;
    }

    public String encrypt(String value) throws SecurityException {
        // Null or empty input returns null, not an empty string.
        if (TextUtils.isEmpty(value)) {
            Log.w(TAG, "tried to encrypt with value null or empty");
            return null;
        }
        try {
            // Example: a 13-byte UTF-8 value pads to one 16-byte block, which Base64 writes as 24
            // characters.
            byte[] bs = convert(writer, value.getBytes("UTF-8"));

            if (bs == null) {
                Log.e(TAG, "encrypt convert returned null, so we return null");
                return null;
            }

            // NO_WRAP leaves out line breaks, which matches the flag decrypt uses when decoding.
            return Base64.encodeToString(bs, Base64.NO_WRAP);
        }
        catch(UnsupportedEncodingException e){
            throw new SecurityException(e);
        }
    }

    public String decrypt(String securedEncodedValue) {
        if (TextUtils.isEmpty(securedEncodedValue)) {
            Log.w(TAG, "tried to decrypt with securedEncodedValue null or empty");
            // Returns the input itself, so null stays null and an empty string stays empty.
            return securedEncodedValue;

        }
        // Malformed Base64 makes Android's decoder throw IllegalArgumentException, and nothing
        // here catches it.
        byte[] encryptedVal = Base64.decode(securedEncodedValue, Base64.NO_WRAP);
        // A wrong key or altered bytes normally fail the padding check inside doFinal and reach
        // the caller as the nested SecurityException; an empty decoded array returns null.
        byte[] valueToDecrypt = convert(reader, encryptedVal);

        if (valueToDecrypt == null) {
            Log.e(TAG, "decrypt convert returned null, so we return null");
            return null;
        }

        try {
            return new String(valueToDecrypt, CHARSET);
        }
        catch(UnsupportedEncodingException e) {
            throw new SecurityException(e);
        }
    }

    /**
     * Synchronized on the singleton so that two threads never use a shared Cipher at the same
     * time; any doFinal failure is rethrown unchecked.
     */
    private synchronized byte[] convert(Cipher cipher, byte[] bs) throws SecurityException {
        if (bs == null || bs.length == 0) {
            Log.w(TAG, "tried to convert with bs =  " + (bs == null ? "null" : bs));
            return null;
        }

        try {
            return cipher.doFinal(bs);
        } catch (Exception e) {
            throw new SecurityException(e);
        }
    }

    /**
     * Unchecked; inside this class its name hides java.lang.SecurityException, so the throws
     * clauses above refer to this nested type.
     */
    public static class SecurityException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public SecurityException(Throwable throwable) {
            super(throwable);
        }
    }
}
