/*
 * Plays one encoded voice file at a time: startPlay reads the whole file, decodes it with
 * VoiceProcessor and streams the result as 16 kHz mono 16-bit PCM to an AudioTrack on a background
 * thread. The static audioTrack and playThread fields are shared by that thread and stopPlay. Each
 * playback thread compares the static track with its own to learn whether stopPlay or a newer
 * playback has taken over. Unity gets OnStartPlayRecordCallBack when a thread is launched and
 * OnStopPlayRecordCallBack when playback ends or is stopped.
 */
package com.pelvero.jz3d.voice;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.pelvero.jz3d.UnityMessageSender;

import java.io.File;
import java.io.FileInputStream;

/***
 * 音频播放类
 */

public class VoicePlayer {
    private static volatile boolean isPlaying;
    private static final int SAMPLE_RATE = 16000;

    private static final int TRACK_MODE = AudioTrack.MODE_STREAM;
    private static volatile AudioTrack audioTrack;
    private static volatile Thread playThread;
    private static final int STREAM_TYPE = AudioManager.STREAM_MUSIC;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

    /***
     * 开始播放
     * @param filePath 播放文件路径
     */
    public static void startPlay(final String filePath) {
        Log.e("VoicePlayer startPlay", "");
        // A thread still active, e.g. in the drain pause after its last chunk, is stopped first, so
        // the new clip is not dropped.
        if (playThread != null) {
            stopPlay();
        }

        playThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // 设置优先级
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                // This thread's own track: once stopped, the static one may belong to a newer playback.
                AudioTrack track = null;

                try {
                    int buffSize = 0;
                    byte[] buffer;
                    boolean isFirstWriteAudio = true;
                    isPlaying = true;
                    int minBufSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    // Rounds twice the minimum up to the next multiple of 800 bytes above it: a
                    // minimum of 1280 gives 2560 / 800 = 3, so (3 + 1) * 800 = 3200 bytes per
                    // write.
                    int bestSize = ((minBufSize * 2 / 800) + 1) * 800;
                    Log.e("VoicePlayer minBufSize", String.valueOf(minBufSize));
                    Log.e("VoicePlayer mBestSize", String.valueOf(bestSize));

                    // The track's own buffer is only the minimum size, while each write hands it
                    // bestSize bytes.
                    audioTrack = track = new AudioTrack(STREAM_TYPE, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AUDIO_FORMAT, minBufSize, TRACK_MODE);
                    audioTrack.setStereoVolume(1.0f, 1.0f);

                    File file = new File(filePath);
                    FileInputStream fileInputStream = new FileInputStream(file);
                    buffer = new byte[(int) file.length()];
                    fileInputStream.read(buffer, 0, (int) file.length());
                    fileInputStream.close();
                    byte[] result = VoiceProcessor.decode(20, 1, buffer);
                    int offset = 0;

                    // A clip shorter than one chunk is written in a single piece.
                    buffSize = bestSize > result.length ? result.length : bestSize;
                    while (isPlaying && audioTrack == track) {
                        // With 7000 decoded bytes and 3200-byte chunks, the first two writes cover
                        // bytes 0 to 3200 and 3200 to 6400. This branch then shortens the last
                        // write to 600 bytes and ends the loop.
                        if (buffSize + offset >= result.length) {
                            //最后一帧
                            isPlaying = false;
                            buffSize = result.length - offset;
                        }
                        int written = track.write(result, offset, buffSize);
                        if (isFirstWriteAudio) {
                            // play starts only after the first write, so the track already has
                            // data queued when output begins.
                            track.play();
                            isFirstWriteAudio = false;
                        }

                        if (AudioTrack.ERROR_INVALID_OPERATION == written) {
                            break;
                        }
                        offset += buffSize;

                    }
                    try {
                        // Gives the track time to play out what is still buffered before it is
                        // stopped and released.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // If stopPlay already released the track, this is skipped, so the stop
                    // callback is not sent twice, nor a newer playback's track released.
                    if (audioTrack == track) {
                        audioTrack.stop();
                        audioTrack.release();
                        audioTrack = null;
                        playThread = null;

                        UnityMessageSender.sendToSdk("OnStopPlayRecordCallBack");
                    }
                } catch (Throwable t) {
                    // If the failure came before the track was made, track and the static field
                    // are both null, so only isPlaying is cleared and no stop callback is sent.
                    if (audioTrack == track) {
                        isPlaying = false;
                        if (track != null) {
                            audioTrack.stop();
                            audioTrack.release();
                            audioTrack = null;
                            playThread = null;

                            UnityMessageSender.sendToSdk("OnStopPlayRecordCallBack");
                        }
                    }
                }

            }
        });

        UnityMessageSender.sendToSdk("OnStartPlayRecordCallBack", "");
        playThread.start();


    }

    /***
     * 停止播放
     */
    public static void stopPlay() {

        // Clearing the flag and nulling audioTrack each end a running loop, which checks both
        // before every write.
        isPlaying = false;
        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
            playThread.interrupt();
            playThread = null;
        }
        // Sent even when nothing was playing. startPlay also reaches this when it replaces a
        // thread, so Unity then sees a stop before the next start.
        UnityMessageSender.sendToSdk("OnStopPlayRecordCallBack");

    }

    public static boolean getIsPlaying() {
        return isPlaying;
    }
}
