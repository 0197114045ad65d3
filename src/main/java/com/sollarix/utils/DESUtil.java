package com.sollarix.utils;

import android.text.TextUtils;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * DES 解密
 * <p>
 * Cipher "DES/CBC/PKCS5Padding"; the key is the UTF-8 bytes of the key text (its first 8 bytes
 * are used) and the same 8 bytes are the IV. The data is the Base64 text of the cipher bytes and
 * decrypts to UTF-8 text.
 */
public class DESUtil {

    private static final String TAG = "DESUtil";

    private static final String CIPHER_ALGORITHM = "DES/CBC/PKCS5Padding";
    private static final String CHARSET_UTF8 = "UTF-8";

    /**
     * @return the plain text, or null for empty data, a key shorter than 8 bytes, bad Base64 or
     * a failed decryption
     */
    public static String decrypt(String key, String data) {
        // An empty key or empty data returns null before any cipher work is done.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(data)) {
            return null;
        }
        try {
            // A key shorter than 8 UTF-8 bytes makes DESKeySpec or IvParameterSpec throw, and the
            // catch turns that into null.
            byte[] keyBytes = key.getBytes(CHARSET_UTF8);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(keyBytes, 0, 8));
            // Bad Base64 throws IllegalArgumentException, and wrong padding (usually a wrong key)
            // throws in doFinal; both end as null.
            byte[] plain = cipher.doFinal(Base64.decode(data, Base64.DEFAULT));
            return new String(plain, CHARSET_UTF8);
        } catch (Exception e) {
            // Failures are only logged at debug level, so callers see nothing but null.
            SDKLogger.d(TAG, "decrypt exception: " + e.getLocalizedMessage());
        }
        return null;
    }
}
