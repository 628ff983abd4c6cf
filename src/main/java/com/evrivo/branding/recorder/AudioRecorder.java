/*
 * Records microphone audio into a cache directory as <id>.m4a and plays those files back through
 * the shared AudioPlayer. Only one MediaRecorder exists at a time: starting while one is active
 * returns false. Each recording is stopped after 30 seconds by a task posted on the handler, which
 * first tells the listener the record is saved. startRecordMedia tries MPEG-4/AAC settings and, if
 * that throws, cleans up and retries with the platform default format and encoder. releaseAll
 * cancels the timer, stops recording, deletes every cached file and stops playback.
 */
package com.evrivo.branding.recorder;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.core.AudioPlayer;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioRecorder {
    private MediaRecorder recorder = null;
    private AudioPlayer player = null;
    private AutoStopTask pendingStop;
    private RecordListener listener;
    private File cacheDir;
    /**
     * Created with no Looper argument, so it posts to the thread that constructed this recorder;
     * that thread must have a Looper for the auto-stop task to run.
     */
    private Handler handler = new Handler();

    /**
     * Leaves sample rate, bit rate and channels null, so startRecording skips those setters and
     * the platform defaults apply.
     */
    private RecordSettings fallbackSettings = new RecordSettings(MediaRecorder.OutputFormat.DEFAULT, MediaRecorder.AudioEncoder.DEFAULT);

    public AudioRecorder(RecordListener listener) {
        this.listener = listener;
        String cachePath = LaunchApplication.getInstance().getCacheDir().getAbsolutePath() + "/record_cache";
        cacheDir = new File(cachePath);
        cacheDir.mkdirs();
        player = AudioPlayer.getInstance(LaunchApplication.getInstance());
    }

    private boolean startRecording(String id, RecordSettings settings) throws IOException {

        // A non-null recorder means a recording is in progress; the call then returns false and
        // the current recording is left untouched.
        if (recorder == null) {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);

            if (settings.sampleRate != null) {
                recorder.setAudioSamplingRate(settings.sampleRate);
            }
            if (settings.bitRate != null) {
                recorder.setAudioEncodingBitRate(settings.bitRate);
            }
            if (settings.channels != null) {
                recorder.setAudioChannels(settings.channels);
            }

            // MediaRecorder requires the audio source before the output format and the encoder
            // after it, all before prepare, so these setters must stay in this order.
            recorder.setOutputFormat(settings.outputFormat);
            recorder.setAudioEncoder(settings.encoder);

            // For id "note1" the file is <cache>/record_cache/note1.m4a; the same name is used
            // even when the fallback format is chosen.
            recorder.setOutputFile(recordFile(id).getAbsolutePath());
            recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    Log.e("shdd", hashCode() + "| onError() called with: mr = [" + mr + "], what = [" + what + "], extra = [" + extra + "]");
                }
            });
            // prepare can throw IOException; by then the recorder field is already set, which is
            // why the caller's retry path clears it first.
            recorder.prepare();
            recorder.start();
            // Removes the timer of any earlier recording so a stale task cannot stop this one
            // before its own 30 seconds are up.
            cancelAutoStop();
            // recording is stopped automatically after 30 seconds
            handler.postDelayed(pendingStop = new AutoStopTask(id), 30000);
        } else {
            return false;
        }
        return true;
    }

    private File recordFile(String id) {
        return new File(cacheDir, id + ".m4a");
    }

    private RecordSettings defaultSettings() {
        // 44100 Hz sampling, 96000 bit/s, one channel, MPEG-4 container with AAC encoding.
        return new RecordSettings(44100, 96000, 1, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.AudioEncoder.AAC);
    }
    private class AutoStopTask implements Runnable {
        private String recordId;

        public AutoStopTask(String recordId) {
            super();
            this.recordId = recordId;
        }

        @Override
        public void run() {
            onRecordFinished(recordId);
        }
    }

    /**
     * The listener is told the record is saved before stopRecording runs, so the file is finalized
     * only after the callback returns.
     */
    private void onRecordFinished(String id) {
        if (listener != null) {
            listener.onRecordSaved(id);
        }
        stopRecording();
    }

    /**
     * Returns null when the file cannot be opened; that null is passed on to playMedia.
     */
    private FileDescriptor openDescriptor(String id) {
        File file = recordFile(id);
        FileDescriptor descriptor = null;
        try {
            descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).getFileDescriptor();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return descriptor;
    }

    /**
     * Only the most recently posted task is removed, since pendingStop holds just that one.
     */
    private void cancelAutoStop() {
        if (pendingStop != null) {
            handler.removeCallbacks(pendingStop);
        }
    }

    /**
     * Deletes every file in the cache directory, including recordings made under other ids.
     */
    private void clearCache() {
        File[] files = cacheDir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    public void releaseAll() {
        cancelAutoStop();
        stopRecording();
        clearCache();
        stopPlayback();
    }

    public boolean startRecordMedia(final String id) {
        boolean started = false;
        try {
            // If the default settings fail anywhere in setup, the fallback attempt starts from a
            // cleared recorder, no timer and an emptied cache.
            started = startRecording(id, defaultSettings());
        } catch (Exception e) {
            Log.e("shdd", hashCode() + "| startRecordMedia() catch section [1]id = [" + id + "]");
            e.printStackTrace();
            try {
                // Needed because a recorder assigned before the failure would make startRecording
                // return false; stopping a recorder that never started throws
                // IllegalStateException, and that path also sets the field to null.
                stopRecording();
                cancelAutoStop();
                clearCache();
                started = startRecording(id, fallbackSettings);
            } catch (Exception e1) {
                Log.e("shdd", hashCode() + "| startRecordMedia() catch section [2]id = [" + id + "]");
                e1.printStackTrace();
            }
        }
        return started;
    }


    /**
     * Synchronized so the auto-stop task and explicit calls do not stop and release the same
     * recorder twice.
     */
    synchronized public void stopRecording() {
        try {
            if (recorder != null) {
                recorder.stop();
                recorder.release();
                recorder = null;
                cancelAutoStop();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            recorder = null;
        }
    }

    public boolean playRecord(final String id) {
        boolean started = false;
        try {
            // Playback starts only when nothing is playing; otherwise false is returned and the
            // request is ignored.
            if (!player.isMediaPlaying()) {
                player.playMedia(LaunchApplication.getInstance(), openDescriptor(id), new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer arg0) {
                        if (listener != null) {
                            listener.onPlaybackFinished(id);
                        }
                    }
                });
                started = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return started;
    }

    public void stopPlayback() {
        try {
            // An IllegalStateException from a player that is not in a stoppable state is logged
            // and ignored, so releaseAll always reaches its end.
            player.stopMediaPlayer();
        } catch (IllegalStateException e) {
            Log.w("shdd", "MediaPlayer IllegalStateException: " + e);
        }
    }

    /**
     * Null Integer fields mean "leave the recorder default"; format and encoder are always
     * applied.
     */
    private static class RecordSettings {

        public final Integer sampleRate;
        public final Integer bitRate;
        public final Integer channels;
        public int outputFormat;
        public int encoder;

        public RecordSettings(int format, int encoder) {
            sampleRate = null;
            bitRate = null;
            channels = null;
            outputFormat = format;
            this.encoder = encoder;

        }

        public RecordSettings(Integer sampleRate, Integer bitRate, Integer channels, int format, int encoder) {
            super();
            this.sampleRate = sampleRate;
            this.bitRate = bitRate;
            this.channels = channels;
            outputFormat = format;
            this.encoder = encoder;

        }
    }

    public interface RecordListener {

        public void onRecordSaved(String id);
        public void onPlaybackFinished(String id);
    }

}
