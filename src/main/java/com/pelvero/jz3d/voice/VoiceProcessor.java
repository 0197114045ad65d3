package com.pelvero.jz3d.voice;

/**
 * Binding of the native voice codec library "ilbc" (loaded by VoiceManager): 16 kHz 16-bit mono
 * PCM coded frame by frame; mode is the frame length in ms (20 or 30).
 */
public class VoiceProcessor {
    /**
     * Codes whole frames of little-endian PCM; a trailing partial frame is dropped.
     */
    public static native byte[] encode(int mode, byte[] pcm);

    /**
     * Gives back the PCM of data made by encode with the same mode; enhance asks the decoder to
     * smooth its output where the codec can.
     */
    public static native byte[] decode(int mode, int enhance, byte[] data);
}
