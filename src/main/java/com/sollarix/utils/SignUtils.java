/*
 * Reads a string stored under a fixed ID in the APK Signing Block of the app's own installed APK,
 * and computes an MD5 fingerprint of the app's first signing certificate. getSignatureInfo finds
 * the ZIP end-of-central-directory record by counting back from the end of the file. It follows
 * that record's central-directory offset back to the signing block and walks the block's ID-value
 * pairs. readReserveData reverses the bytes of each field, so little-endian ZIP fields can be read
 * with ByteBuffer's default big-endian order. getPackageSign keeps its result in keyMD5 across
 * calls and also logs the certificate's public-key modulus through parsePublicKey.
 */
package com.sollarix.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

public class SignUtils {

    /**
     * ZIP end-of-central-directory signature as an int, compared after the bytes read from the
     * file have been reversed.
     */
    private final static int CENTRAL_DIRECTORY_END_SIGN = 0x06054b50;
    /**
     * ID of the signing-block pair whose value getSignatureInfo returns.
     */
    private final static int CHANNEL_KV_ID = 0x00010101;
    private final static String SIGNATURE_MAGIC_NUMBER = "APK Sig Block 42";
    /**
     * Cache for getPackageSign; it stays empty until a fingerprint is computed, so a failed lookup
     * is tried again on the next call.
     */
    private static String keyMD5 = "";

    public static String getSignatureInfo(Context context) throws Exception {
        String apkFilePath = context.getApplicationInfo().sourceDir;
        ZipFile apkZipFile = new ZipFile(apkFilePath);
        String zipComment = apkZipFile.getComment();
        // The comment length is counted in bytes because the offset arithmetic below is in bytes;
        // the 22-byte end record sits directly before the comment, so with no comment it starts 22
        // bytes before the end of the file.
        int commentLength = zipComment == null || TextUtils.isEmpty(zipComment) ? 0 : zipComment.getBytes().length;
        apkZipFile.close();
        File apkFile = new File(apkFilePath);
        long fileLength = apkFile.length();
        // 检查ZIP中央目录结束标志位
        byte[] bytes = readReserveData(apkFile, fileLength - commentLength - 22, 4);
        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
        int centralDirectoryEndSign = byteBuffer.getInt();
        if (centralDirectoryEndSign != CENTRAL_DIRECTORY_END_SIGN) {
            throw new Exception("zip中央目录结束标记错误!");
        }
        // 获取中央目录偏移量
        long offsetCRStart = ByteBuffer.wrap(readReserveData(apkFile, fileLength - commentLength - 22 + 16, 4)).getInt();
        // 读取魔数字段，检查是否为V2签名版本
        long magicLength = offsetCRStart - 16;
        // The signing block ends with a 16-byte magic placed directly before the central
        // directory, whose offset was read from byte 16 of the end record.
        byte[] magicData = readDataByOffset(apkFile, magicLength, 16);
        String magicStr = new String(magicData, StandardCharsets.UTF_8);
        if (!TextUtils.equals(magicStr, SIGNATURE_MAGIC_NUMBER)) {
            throw new Exception("非V2签名版本，无参数写入!");
        }
        // This is the offset of the trailing 8-byte size field that comes before the magic; for
        // example, with the central directory at 10000 it reads bytes 9976 to 9983.
        long blockSize = offsetCRStart - 24;
        long sizeOfBlock = ByteBuffer.wrap(readReserveData(apkFile, blockSize, 8)).getLong(); // 读取 8字节数据块长度
        // The stored size counts everything after the leading size field, so that leading copy
        // starts at blockSize - sizeOfBlock + 16; both copies must agree.
        long sizeOfBlock1 = ByteBuffer.wrap(readReserveData(apkFile, blockSize - sizeOfBlock + 16, 8)).getLong(); // 读取数据块的前8字节
        if (sizeOfBlock != sizeOfBlock1) throw new Exception("签名块大小不一致, 读取信息错误!");
        // Pairs begin right after the leading 8-byte size field.
        long nameValueOffset = blockSize - sizeOfBlock + 24;
        // At most five pairs are checked; each pair is an 8-byte length, then a 4-byte ID and
        // length - 4 value bytes, so the next pair starts 8 + length further on, e.g. a pair of
        // length 100 moves the offset by 108.
        for (int i = 0; i < 5; i++) {
            byte[] lengthBytes = readReserveData(apkFile, nameValueOffset, 8);
            long length = ByteBuffer.wrap(lengthBytes).getLong();
            byte[] idBytes = readReserveData(apkFile, nameValueOffset + 8, 4);
            int id = ByteBuffer.wrap(idBytes).getInt();
            if (id == CHANNEL_KV_ID) {
                // The value is the pair length minus its 4-byte ID.
                byte[] infoBytes = readDataByOffset(apkFile, nameValueOffset + 12, (int) (length - 4));
                return new String(infoBytes, StandardCharsets.UTF_8);
            }
            nameValueOffset += 8;
            nameValueOffset += length;
            // Reaching the trailing size field means no pairs are left.
            if (nameValueOffset >= blockSize) {
                break;
            }
        }
       // Null when the ID is not found among the pairs checked.
       return null;
    }

    /**
     * Opens a fresh stream on each call and reads length bytes starting offset bytes into the
     * file.
     */
    private static byte[] readDataByOffset(File apkFile, long offset, int length) throws Exception {
        InputStream inputStream = new FileInputStream(apkFile);
        inputStream.skip(offset);
        byte[] data = new byte[length];
        inputStream.read(data, 0, length);
        inputStream.close();
        return data;
    }

    /**
     * Reverses the bytes read, turning a little-endian field into the big-endian order ByteBuffer
     * reads by default.
     */
    private static byte[] readReserveData(File apkFile, long offset, int length) throws Exception {
        byte[] data = readDataByOffset(apkFile, offset, length);
        reserveByteArray(data);
        return data;
    }

    /**
     * Swaps bytes in place from both ends; with an odd length the middle byte stays where it is.
     */
    private static void reserveByteArray(byte[] bytes) {
        int length = bytes.length;
        for (int i = 0; i < length / 2; i++) {
            byte temp = bytes[i];
            bytes[i] = bytes[length - 1 - i];
            bytes[length - 1 - i] = temp;
        }
    }

    /**
     * Returns the cached value if there is one; otherwise it returns "" when no signatures exist,
     * or keyMD5 unchanged when an exception is caught. Only the first signer is used.
     */
    public static String getPackageSign(Context context) {
        if (!TextUtils.isEmpty(keyMD5)) {
            return keyMD5;
        }
        Signature[] signs = null;
        PackageManager pm = context.getPackageManager();
        String packName = context.getApplicationContext().getPackageName();
        try {
            // Above API 28 the signer list comes from SigningInfo, which replaces the older
            // GET_SIGNATURES field.
            if (Build.VERSION.SDK_INT > 28) {
                SigningInfo apkContentsSigners = pm.getPackageInfo(packName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
                signs = apkContentsSigners.getApkContentsSigners();
            } else {
                signs = pm.getPackageInfo(packName, PackageManager.GET_SIGNATURES).signatures;
            }
            if ((signs == null) || (signs.length == 0)) {
                return "";
            }
            SDKLogger.d("SignUtils", "keystore PublicKey: " + parsePublicKey(signs[0].toByteArray()));
            keyMD5 = getFingerPrint(signs[0].toByteArray(), "MD5");
            SDKLogger.d("SignUtils", "keystore MD5: " + keyMD5);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return keyMD5;
    }

    /**
     * Produces lowercase hex with two characters per byte, padding single digits, e.g. byte 0x0A
     * becomes "0a"; an MD5 digest gives 32 characters.
     */
    private static String getFingerPrint(byte[] certificateBytes, String algorithm) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(algorithm);
        md.reset();
        md.update(certificateBytes);
        byte[] digest = md.digest();

        StringBuilder hexString = new StringBuilder();
        int index;
        for (byte aDigest : digest) {
            index = aDigest & 0xff;
            if (Integer.toHexString(index).length() == 1) {
                hexString.append("0").append(Integer.toHexString(index));
            } else {
                hexString.append(Integer.toHexString(index));
            }
        }
        return hexString.toString();
    }

    /**
     * Removes whitespace and commas from the key's toString text and lowercases it, then keeps
     * what lies between "modulus" and "publicexponent"; the +8 skips the 7-letter word and the one
     * character after it.
     */
    private static String parsePublicKey(byte[] certificateBytes) {
        String publicKey = "";
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(certificateBytes);
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) certFactory.generateCertificate(in);
            publicKey = subString(cert.getPublicKey().toString()).replace(",", "").toLowerCase();
            //返回公钥信息
            publicKey = publicKey.substring(publicKey.indexOf("modulus") + 8, publicKey.indexOf("publicexponent"));
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        return publicKey;
    }

    public static String subString(String str) {
        // Because \s also covers tab, carriage return and newline, the effect is to remove every
        // whitespace character.
        final String regEx = "\\s*|\t|\r|\n"; //表示空格,回车,换行等
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        return m.replaceAll("");
    }

}
