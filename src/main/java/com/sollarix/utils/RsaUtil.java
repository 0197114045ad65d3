/*
 * Encrypts and decrypts strings with one RSA public key and PKCS#1 v1.5 padding, in chunks,
 * because one RSA operation takes only a bounded input. The key comes from the API setting
 * FFP_API_KEY, with the built-in Base64 X.509 key as the default, and both methods rebuild the key
 * and cipher on every call. Encryption returns Base64 text and decryption expects it. Both methods
 * return an empty string on any exception.
 */
package com.sollarix.utils;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * 提供了使用 公钥对 数据进行加解密
 */
public class RsaUtil {

    private static final String TAG = "RsaUtil";

    private static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCtWw49vkXpxJZBxruj1OOf31TYG//nsimXLnhMemkSRZGYRfPbYdlWLGnNCOeUS5Q/rxETTNV9WC+n52B1GY8LGfBpht0WWf62B2iLbhzw1fQMekqaV3bOh3OC0zXLS9NyogMr3mIzjwT/oJjFhprxFktycZeDSqKkIfWL2O+RCQIDAQAB";
    private static final String CIPHER_ALGORITHM = "RSA/ECB/PKCS1Padding";
    /**
     * Plaintext chunk size: a 128-byte cipher block minus the 11 bytes that PKCS#1 v1.5 padding
     * takes.
     */
    private static final int MAX_ENCRYPT_BLOCK = 117;
    private static final String ALGORITHM = "RSA";
    private static final String CHARSET_UTF8 = "UTF-8";

    /**
     * Must equal the block length the key produces, so that each doFinal in rsaDecrypt sees
     * exactly one encrypted chunk.
     */
    private static final int MAX_DECRYPT_BLOCK = 128;

    public static String rsaEncrypt(String data) {
        try {
            byte[] publicKeyBytes = Base64.decode(SDKUtils.getApiSetting("FFP_API_KEY", PUBLIC_KEY).getBytes(), Base64.NO_WRAP);
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(publicKeyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);
            RSAPublicKey key = (RSAPublicKey) keyFactory.generatePublic(x509KeySpec);
            Cipher encryptCipher = Cipher.getInstance(CIPHER_ALGORITHM);
            encryptCipher.init(Cipher.ENCRYPT_MODE, key);

            byte[] dataBytes = data.getBytes(CHARSET_UTF8);
            int inputLen = dataBytes.length;

            ByteArrayOutputStream out = new ByteArrayOutputStream();

            int offset = 0;
            int i = 0;
            byte[] cache;
            // Each chunk is encrypted by its own doFinal. For example, 300 input bytes give
            // offsets 0, 117 and 234, so chunks of 117, 117 and 66 bytes; the next offset, 351,
            // ends the loop.
            while(inputLen - offset > 0) {
                if(inputLen - offset > MAX_ENCRYPT_BLOCK) {
                    cache = encryptCipher.doFinal(dataBytes, offset, MAX_ENCRYPT_BLOCK);
                } else {
                    cache = encryptCipher.doFinal(dataBytes, offset, inputLen - offset);
                }
                out.write(cache, 0, cache.length);

                i++;
                offset = i * MAX_ENCRYPT_BLOCK;
            }
            byte[] encryptedOutput = out.toByteArray();
            // Base64 is applied once over the joined blocks, not per block. Empty input skips the
            // loop and yields an empty string.
            encryptedOutput = Base64.encode(encryptedOutput, Base64.NO_WRAP);
            out.close();

            return new String(encryptedOutput, CHARSET_UTF8);
        } catch (Exception e) {
            // Null data, a bad key setting or a cipher failure all end here and return empty, the
            // same value as for empty input.
            SDKLogger.d(TAG, "rsaEncrypt exception: " + e.getLocalizedMessage());
            e.printStackTrace();
        }

        return "";
    }

    public static String rsaDecrypt(String data) {
        try {
            byte[] publicKeyBytes = Base64.decode(SDKUtils.getApiSetting("FFP_API_KEY", PUBLIC_KEY).getBytes(), Base64.NO_WRAP);
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(publicKeyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);
            RSAPublicKey key = (RSAPublicKey) keyFactory.generatePublic(x509KeySpec);
            Cipher decryptCipher = Cipher.getInstance(CIPHER_ALGORITHM);
            decryptCipher.init(Cipher.DECRYPT_MODE, key);


            // Reverses rsaEncrypt: the Base64 text is decoded first and then cut into 128-byte
            // chunks. For example, 384 bytes give three chunks, whose plaintexts are joined in
            // order.
            byte[] dataBytes = Base64.decode(data.getBytes(CHARSET_UTF8), Base64.NO_WRAP);
            int inputLen = dataBytes.length;

            ByteArrayOutputStream out = new ByteArrayOutputStream();

            int offset = 0;
            int i = 0;
            byte[] cache;
            while(inputLen - offset > 0) {
                if(inputLen - offset > MAX_DECRYPT_BLOCK) {
                    cache = decryptCipher.doFinal(dataBytes, offset, MAX_DECRYPT_BLOCK);
                } else {
                    cache = decryptCipher.doFinal(dataBytes, offset, inputLen - offset);
                }
                out.write(cache, 0, cache.length);

                i++;
                offset = i * MAX_DECRYPT_BLOCK;
            }
            byte[] decryptedOutput = out.toByteArray();
            out.close();

            // UTF-8 decoding runs only after all chunks are joined, so a multi-byte character
            // split across two chunks is put back together.
            return new String(decryptedOutput, CHARSET_UTF8);

        } catch (Exception e) {
            SDKLogger.d(TAG, "rsaDecrypt exception: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
        return "";
    }
}
