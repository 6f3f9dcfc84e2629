/*
 * Encrypts string values with AES/GCM and keeps them in one private preferences file, with the AES
 * key generated on first use and kept in a second private preferences file. saveEncryptedValue
 * seals a value under a fresh random IV and commits it. readEncryptedValueStrict splits the stored
 * bytes back into IV and ciphertext and lets any decryption failure escape. readEncryptedValue
 * turns any such failure into the fallback. Every path that encrypts or decrypts goes through
 * key(), which is synchronized, so concurrent first callers in one process create and store a
 * single key.
 */
package kr.it7.moatalk.collector;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps values AES/GCM encrypted in private preferences, each as Base64 of a fresh 12-byte IV
 * followed by the ciphertext. The key is made once and kept in SecretStore's own preferences.
 */
final class SecretStore {
    /**
     * Values and the key live in separate preference files, so removing or clearing values never
     * touches the key.
     */
    private static final String VALUES = "moatalk_secret_values";
    private static final String KEYS = "moatalk_secret_key";
    private static final String KEY_NAME = "aes_key";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * Readers split stored bytes at this offset, so changing it makes every existing entry
     * unreadable.
     */
    private static final int IV_BYTES = 12;
    /**
     * GCM appends this 128-bit tag to the ciphertext, so sealed output is the plaintext length
     * plus 16 bytes.
     */
    private static final int TAG_BITS = 128;
    private SecretStore() {}

    /**
     * A null value throws NullPointerException at getBytes, before anything is written.
     */
    static void saveEncryptedValue(Context context, String name, String value) throws Exception {
        byte[] iv = new byte[IV_BYTES];
        // A new IV for every save is needed because reusing an IV with the same GCM key exposes
        // both messages.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key(context), new GCMParameterSpec(TAG_BITS, iv));
        byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        // For "abc": 3 UTF-8 bytes seal to 19, stored is 12 + 19 = 31 bytes, and Base64 gives 44
        // characters.
        byte[] stored = new byte[IV_BYTES + sealed.length];
        System.arraycopy(iv, 0, stored, 0, IV_BYTES);
        System.arraycopy(sealed, 0, stored, IV_BYTES, sealed.length);
        // commit writes synchronously and returns false on failure, which is turned into an
        // exception rather than ignored.
        if (!values(context).edit().putString(name, Base64.encodeToString(stored, Base64.NO_WRAP)).commit()) throw new IllegalStateException("암호화 값을 저장하지 못했습니다.");
    }

    /**
     * The fallback only when nothing is stored under name; a stored value that cannot be
     * decrypted throws.
     */
    static String readEncryptedValueStrict(Context context, String name, String fallback) throws Exception {
        String stored = values(context).getString(name, null);
        // A missing entry returns before key() runs, so reading never creates a key.
        if (stored == null) return fallback;
        byte[] bytes = Base64.decode(stored, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The IV is taken from the first 12 bytes; a wrong tag or an entry too short to hold an IV
        // throws here or at doFinal.
        cipher.init(Cipher.DECRYPT_MODE, key(context), new GCMParameterSpec(TAG_BITS, bytes, 0, IV_BYTES));
        return new String(cipher.doFinal(bytes, IV_BYTES, bytes.length - IV_BYTES), StandardCharsets.UTF_8);
    }

    static String readEncryptedValue(Context context, String name, String fallback) {
        // Any failure, including a damaged entry, gives the same fallback as an absent one, so
        // callers cannot tell the two apart.
        try { return readEncryptedValueStrict(context, name, fallback); } catch (Exception exception) { return fallback; }
    }

    /**
     * The commit result is ignored, so a failed removal goes unreported.
     */
    static void removeEncryptedValue(Context context, String name) { values(context).edit().remove(name).commit(); }

    private static SharedPreferences values(Context context) { return context.getSharedPreferences(VALUES, Context.MODE_PRIVATE); }

    private static synchronized SecretKey key(Context context) throws Exception {
        SharedPreferences keys = context.getSharedPreferences(KEYS, Context.MODE_PRIVATE);
        String encoded = keys.getString(KEY_NAME, null);
        // The stored key is decoded again on every call; it is not cached in memory.
        if (encoded != null) return new SecretKeySpec(Base64.decode(encoded, Base64.NO_WRAP), "AES");
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        SecretKey key = generator.generateKey();
        // If the key cannot be committed it is discarded and the call throws, so nothing is sealed
        // with a key that was never stored.
        if (!keys.edit().putString(KEY_NAME, Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP)).commit()) throw new IllegalStateException("암호화 키를 저장하지 못했습니다.");
        return key;
    }
}
