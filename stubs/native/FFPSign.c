/*
 * Stand-in for the native library "FFPSign" that com.sollarix.utils.SecTool loads (the real one
 * cannot be had here). SecTool.toEncode(Context, String data) returns the signature the report
 * request carries as "sec": the MD5 digest (RFC 1321) of the UTF-8 bytes of data, as 32
 * lowercase hex characters. The Context is not used.
 *
 * A server verifies it the same way in Java:
 *   byte[] d = MessageDigest.getInstance("MD5").digest(data.getBytes(StandardCharsets.UTF_8));
 *   then each byte as String.format("%02x", b), compared with "sec".
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

static const uint32_t K[64] = {
    0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee, 0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501,
    0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be, 0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821,
    0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa, 0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8,
    0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed, 0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a,
    0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c, 0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70,
    0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05, 0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665,
    0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039, 0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1,
    0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1, 0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391
};

static const int S[64] = {
    7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22,
    5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20,
    4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23,
    6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21
};

static void md5_block(uint32_t h[4], const unsigned char *p) {
    uint32_t m[16], a = h[0], b = h[1], c = h[2], d = h[3];
    for (int i = 0; i < 16; i++) {
        m[i] = (uint32_t) p[i * 4] | ((uint32_t) p[i * 4 + 1] << 8)
             | ((uint32_t) p[i * 4 + 2] << 16) | ((uint32_t) p[i * 4 + 3] << 24);
    }
    for (int i = 0; i < 64; i++) {
        uint32_t f;
        int g;
        if (i < 16) {
            f = (b & c) | (~b & d);
            g = i;
        } else if (i < 32) {
            f = (d & b) | (~d & c);
            g = (5 * i + 1) % 16;
        } else if (i < 48) {
            f = b ^ c ^ d;
            g = (3 * i + 5) % 16;
        } else {
            f = c ^ (b | ~d);
            g = (7 * i) % 16;
        }
        uint32_t t = a + f + K[i] + m[g];
        a = d;
        d = c;
        c = b;
        b = b + ((t << S[i]) | (t >> (32 - S[i])));
    }
    h[0] += a;
    h[1] += b;
    h[2] += c;
    h[3] += d;
}

/* Writes the 32 lowercase hex characters and a NUL into out. */
static void md5_hex(const unsigned char *data, size_t len, char out[33]) {
    uint32_t h[4] = {0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476};
    unsigned char tail[128];
    size_t full = len - len % 64;
    for (size_t off = 0; off < full; off += 64) {
        md5_block(h, data + off);
    }
    /* Last bytes, 0x80, zeros, then the bit length little-endian: one or two blocks. */
    size_t rest = len - full;
    size_t tail_len = rest < 56 ? 64 : 128;
    memset(tail, 0, sizeof(tail));
    memcpy(tail, data + full, rest);
    tail[rest] = 0x80;
    uint64_t bits = (uint64_t) len * 8;
    for (int i = 0; i < 8; i++) {
        tail[tail_len - 8 + i] = (unsigned char) (bits >> (8 * i));
    }
    for (size_t off = 0; off < tail_len; off += 64) {
        md5_block(h, tail + off);
    }
    static const char hex[] = "0123456789abcdef";
    for (int i = 0; i < 16; i++) {
        unsigned char byte = (unsigned char) (h[i / 4] >> (8 * (i % 4)));
        out[i * 2] = hex[byte >> 4];
        out[i * 2 + 1] = hex[byte & 0x0f];
    }
    out[32] = '\0';
}

JNIEXPORT jstring JNICALL
Java_com_sollarix_utils_SecTool_toEncode(JNIEnv *env, jobject thiz, jobject context, jstring data) {
    (void) thiz;
    (void) context;
    if (data == NULL) {
        return NULL;
    }
    /* data.getBytes("UTF-8"), so the digest is over standard UTF-8, as in Java. */
    jclass stringClass = (*env)->GetObjectClass(env, data);
    jmethodID getBytes = (*env)->GetMethodID(env, stringClass, "getBytes", "(Ljava/lang/String;)[B");
    jstring charset = (*env)->NewStringUTF(env, "UTF-8");
    jbyteArray bytes = (jbyteArray) (*env)->CallObjectMethod(env, data, getBytes, charset);
    if ((*env)->ExceptionCheck(env) || bytes == NULL) {
        return NULL;
    }
    jsize len = (*env)->GetArrayLength(env, bytes);
    jbyte *raw = (*env)->GetByteArrayElements(env, bytes, NULL);
    if (raw == NULL) {
        return NULL;
    }
    char out[33];
    md5_hex((const unsigned char *) raw, (size_t) len, out);
    (*env)->ReleaseByteArrayElements(env, bytes, raw, JNI_ABORT);
    return (*env)->NewStringUTF(env, out);
}
