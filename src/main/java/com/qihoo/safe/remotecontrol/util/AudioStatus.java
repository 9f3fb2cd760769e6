package com.qihoo.safe.remotecontrol.util;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;

import java.util.Locale;
import java.util.UUID;

/**
 * Microphone check before a call, and small helpers the call screens share.
 */
public class AudioStatus {
    private static final int STATUS_OK = 0;
    /** The microphone is held by another app. */
    private static final int STATUS_BUSY = 1;
    /** Recording is not allowed (RECORD_AUDIO denied or blocked). */
    private static final int STATUS_NOT_ALLOWED = 2;

    private static final int SAMPLE_RATE = 8000;

    /**
     * Records briefly from the microphone: a recorder that cannot be made or started, or that
     * reads no data, means recording is not allowed; one that does not reach the recording state
     * means the microphone is busy.
     */
    public static int getStatus() {
        AudioRecord record = null;
        try {
            int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            record.startRecording();
            if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                return STATUS_BUSY;
            }
            short[] buffer = new short[bufferSize];
            return record.read(buffer, 0, buffer.length) > 0 ? STATUS_OK : STATUS_NOT_ALLOWED;
        } catch (Exception e) {
            return STATUS_NOT_ALLOWED;
        } finally {
            if (record != null) {
                if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    record.stop();
                }
                record.release();
            }
        }
    }

    /**
     * An id of this device from its build properties and serial number, the same on every call;
     * it needs no permission.
     */
    public static String getUniqueId() {
        String device = Build.BOARD + Build.BRAND + Build.DEVICE + Build.HARDWARE + Build.MANUFACTURER
                + Build.MODEL + Build.PRODUCT + Build.FINGERPRINT + Build.SERIAL;
        return UUID.nameUUIDFromBytes(device.getBytes()).toString();
    }

    /**
     * Elapsed call time: "mm:ss", or "h:mm:ss" from one hour on.
     */
    public static String formatTime(int seconds) {
        if (seconds >= 3600) {
            return formatDuration(seconds).replaceFirst("^0", "");
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * "hh:mm:ss".
     */
    public static String formatDuration(int seconds) {
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
