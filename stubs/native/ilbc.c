/*
 * Stand-in for the native voice codec library "ilbc" (an iLBC speech codec binding) that
 * com.pelvero.jz3d.voice.VoiceProcessor declares. It codes 16 kHz 16-bit little-endian mono PCM
 * frame by frame with G.711 mu-law (one byte per sample) instead of iLBC: mode is the frame
 * length in ms (30, else 20), encode drops a trailing partial frame, decode inverts encode.
 * The decoder's enhance flag has nothing to do for mu-law and is ignored.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#define SAMPLE_RATE 16000
#define BIAS 0x84
#define CLIP 32635

static int frame_samples(jint mode)
{
    return SAMPLE_RATE / 1000 * (mode == 30 ? 30 : 20);
}

static uint8_t mulaw_encode(int16_t pcm)
{
    int sample = pcm;
    int sign = (sample >> 8) & 0x80;
    if (sign)
        sample = -sample;
    if (sample > CLIP)
        sample = CLIP;
    sample += BIAS;
    int exponent = 7;
    for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1)
        exponent--;
    int mantissa = (sample >> (exponent + 3)) & 0x0F;
    return (uint8_t) ~(sign | (exponent << 4) | mantissa);
}

static int16_t mulaw_decode(uint8_t code)
{
    code = ~code;
    int sign = code & 0x80;
    int exponent = (code >> 4) & 0x07;
    int mantissa = code & 0x0F;
    int sample = (((mantissa << 3) + BIAS) << exponent) - BIAS;
    return (int16_t) (sign ? -sample : sample);
}

JNIEXPORT jbyteArray JNICALL
Java_com_pelvero_jz3d_voice_VoiceProcessor_encode(JNIEnv *env, jclass cls, jint mode, jbyteArray pcm)
{
    jsize len = (*env)->GetArrayLength(env, pcm);
    int frame = frame_samples(mode);
    int samples = len / 2 / frame * frame;
    jbyteArray out = (*env)->NewByteArray(env, samples);
    if (out == NULL || samples == 0)
        return out;
    jbyte *in = (*env)->GetByteArrayElements(env, pcm, NULL);
    uint8_t *code = malloc(samples);
    for (int i = 0; i < samples; i++) {
        int16_t s = (int16_t) ((uint8_t) in[2 * i] | ((uint8_t) in[2 * i + 1] << 8));
        code[i] = mulaw_encode(s);
    }
    (*env)->ReleaseByteArrayElements(env, pcm, in, JNI_ABORT);
    (*env)->SetByteArrayRegion(env, out, 0, samples, (const jbyte *) code);
    free(code);
    return out;
}

JNIEXPORT jbyteArray JNICALL
Java_com_pelvero_jz3d_voice_VoiceProcessor_decode(JNIEnv *env, jclass cls, jint mode, jint enhance, jbyteArray data)
{
    jsize len = (*env)->GetArrayLength(env, data);
    int frame = frame_samples(mode);
    int samples = len / frame * frame;
    jbyteArray out = (*env)->NewByteArray(env, samples * 2);
    if (out == NULL || samples == 0)
        return out;
    jbyte *in = (*env)->GetByteArrayElements(env, data, NULL);
    uint8_t *pcm = malloc(samples * 2);
    for (int i = 0; i < samples; i++) {
        int16_t s = mulaw_decode((uint8_t) in[i]);
        pcm[2 * i] = (uint8_t) (s & 0xFF);
        pcm[2 * i + 1] = (uint8_t) ((s >> 8) & 0xFF);
    }
    (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
    (*env)->SetByteArrayRegion(env, out, 0, samples * 2, (const jbyte *) pcm);
    free(pcm);
    return out;
}
