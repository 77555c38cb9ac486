// Stand-in for the HBRecorder screen recorder (not served by the registries). The screen is a
// device, so this records no pixels: it keeps the settings, creates the output file when recording
// starts, reports start, complete and error through the listener, and stops by itself at
// maxDuration. Only the members that EMScreenRecorder calls are here.
package com.hbisoft.hbrecorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stores each setting and creates the output file when recording starts, but captures no frames,
 * so the file stays empty where HBRecorder writes a screen recording into it.
 */
public class HBRecorder {
    public static final int SETTINGS_ERROR = 38;

    private final Context context;
    private final HBRecorderListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable maxDurationReached = this::stopScreenRecording;
    private boolean audioEnabled = true;
    private String outputPath;
    private String fileName;
    /**
     * The audio bitrate, sampling rate, HD flag, video encoder and maxFileSize are stored and
     * never read, while HBRecorder applies them to its encoders and stops at the file size limit.
     */
    private int audioBitrate;
    private int audioSamplingRate;
    private boolean hdVideo = true;
    private long maxFileSize;
    private int maxDuration;
    private String videoEncoder = "DEFAULT";
    private String filePath;
    private boolean busy;

    public HBRecorder(Context context, HBRecorderListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public void isAudioEnabled(boolean enabled) {
        audioEnabled = enabled;
    }

    public void setOutputPath(String path) {
        outputPath = path;
    }

    public void setFileName(String name) {
        fileName = name;
    }

    public void setAudioBitrate(int bitrate) {
        audioBitrate = bitrate;
    }

    public void setAudioSamplingRate(int samplingRate) {
        audioSamplingRate = samplingRate;
    }

    public void recordHDVideo(boolean hd) {
        hdVideo = hd;
    }

    public void setMaxFileSize(long bytes) {
        maxFileSize = bytes;
    }

    /** In seconds; 0 records until stopScreenRecording. */
    public void setMaxDuration(int seconds) {
        maxDuration = seconds;
    }

    public void setVideoEncoder(String encoder) {
        videoEncoder = encoder;
    }

    public void startScreenRecording(Intent data, int resultCode) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.HBRecorderOnError(SETTINGS_ERROR, "screen capture was not granted");
            return;
        }
        File folder = outputPath != null ? new File(outputPath)
                : context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        String name = fileName != null ? fileName
                : new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(new Date());
        File file = new File(folder, name + ".mp4");
        try {
            folder.mkdirs();
            if (!file.exists() && !file.createNewFile()) {
                throw new IOException("cannot create " + file);
            }
        } catch (IOException | SecurityException e) {
            listener.HBRecorderOnError(SETTINGS_ERROR, e.getMessage());
            return;
        }
        filePath = file.getAbsolutePath();
        busy = true;
        listener.HBRecorderOnStart();
        if (maxDuration > 0) {
            handler.postDelayed(maxDurationReached, maxDuration * 1000L);
        }
    }

    public void stopScreenRecording() {
        if (!busy) {
            return;
        }
        busy = false;
        handler.removeCallbacks(maxDurationReached);
        listener.HBRecorderOnComplete();
    }

    public boolean isBusyRecording() {
        return busy;
    }

    public String getFilePath() {
        return filePath;
    }
}
