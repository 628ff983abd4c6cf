/*
 * Plays sounds through one shared instance, either as encoded media through MediaPlayer or as raw
 * 16-bit mono PCM through a static AudioTrack. Media playback runs one at a time, and completion
 * or error releases the player and calls the caller's listener. PCM tracks are released by a task
 * posted on the main looper once the clip's computed duration has passed, and a trackPlaying flag
 * shared by both PCM methods stops clips from overlapping.
 */
package com.evrivo.core;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public final class AudioPlayer {
  private Handler handler;
  private AudioManager audioManager;
  private MediaPlayer mediaPlayer;
  private AudioTrack audioTrack;
  
  private boolean trackPlaying;
  private int volume;
  private int lastHash;
  
  private Runnable releaseTask;

  /**
   * Volatile so that the double-checked locking in getInstance sees a fully constructed object.
   */
  private static volatile AudioPlayer instance = null;
  
  private AudioPlayer(Context context) {
    handler = new Handler(Looper.getMainLooper());
    audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    // The music stream volume is read once at construction. Media players play at full gain and the
    // stream volume scales their output.
    volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
  }
  
  public static AudioPlayer getInstance(Context context) {
    if (instance == null) {
      synchronized (AudioPlayer.class) {
        if (instance == null) {
          instance = new AudioPlayer(context);
        }
      }
    }

    return instance;
  }
  
  /**
   * Writes the bytes to a new file in the cache directory, marks it for deletion at VM exit, and
   * returns the descriptor of a fresh input stream on it. The stream stays open so the descriptor
   * remains usable, for example as the file argument of playMedia.
   */
  public FileDescriptor writeTempFile(Context context, byte[] data) throws IOException {
    File f = File.createTempFile("temp", "mp3", context.getCacheDir());
    f.deleteOnExit();
    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f));
    bos.write(data);
    bos.close();
    FileInputStream fis = new FileInputStream(f);
    return fis.getFD();
  } 
  
  /**
   * Acts only while the player reports that it is playing, so a prepared or paused player is left
   * alone.
   */
  public void stopMediaPlayer() {
    if (null != mediaPlayer && mediaPlayer.isPlaying()) {
      synchronized (AudioPlayer.class) {
        releasePlayer(mediaPlayer);
        mediaPlayer = null;
      }
    }
  }
  
  /**
   * @param file a FileDescriptor, a Uri or a path
   * @param listener notified when playback completes or fails
   */
  public void playMedia(Context context, Object file, final MediaPlayer.OnCompletionListener listener) throws Exception {
    if (null == file) {
      return;
    }  
    // A request that arrives while a player is playing returns without being queued. A finished
    // player is stopped and released first. stop may throw IllegalStateException if the completion
    // handler already released it, and that exception is printed and ignored.
    if (null != mediaPlayer) {
      try {
        if (mediaPlayer.isPlaying()) {
          return;
        } else {
          mediaPlayer.stop();
          mediaPlayer.release();
        }
      } catch(IllegalStateException ex) {
        ex.printStackTrace();
      }
    } 
    mediaPlayer = new MediaPlayer();
    if (null != mediaPlayer) {
      mediaPlayer.setVolume(1f, 1f);
      // The data source is picked by runtime type, and any other object is used as a path through
      // toString.
      if (file instanceof FileDescriptor) {
        mediaPlayer.setDataSource((FileDescriptor) file);
      } else if (file instanceof Uri) {
        mediaPlayer.setDataSource(context, (Uri) file);
      } else {
        mediaPlayer.setDataSource(file.toString());
      }
      mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
      mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        public void onPrepared(MediaPlayer mp) {
          mp.start();
        }
      });
      mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mp) {
          releasePlayer(mp);
          if (null != listener) {
            listener.onCompletion(mp);
          }
        }
      });
      // Errors also end in the caller's onCompletion. Returning true marks the error as handled,
      // so MediaPlayer does not make its own completion call.
      mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
        public boolean onError(MediaPlayer mp, int what, int extra) {
          releasePlayer(mp);
          if (null != listener) {
            listener.onCompletion(mp);
          }    
          return true;
        }
      });
      mediaPlayer.prepare();
    }
  }
  
  /**
   * Stops and then releases, ignoring IllegalStateException from a player in an invalid state.
   */
  protected void releasePlayer(MediaPlayer mp) {
    if (null == mp) {
      return;
    }  
    try {
      mp.stop();
      mp.release();  
    } catch(IllegalStateException ex) {
    }
  }
  
  public synchronized void playPcm(final byte[] data, final int rate) {
    // Arrays.hashCode returns 0 for a null array, so computing it before the null check does not
    // throw.
    int hashCode = Arrays.hashCode(data);
    
    if (data != null) {
      // Replays only when the clip changes. While a scheduled track plays, identical data returns
      // at once. Different data, or a last hash of zero, stops the current track, cancels its
      // pending release and runs that release immediately.
      if (trackPlaying && releaseTask != null) {
        if (lastHash == 0 || hashCode != lastHash) {
          audioTrack.stop();
          handler.removeCallbacks(releaseTask);
          releaseTask.run();
        } else {
          return;
        }
      }
      
      trackPlaying = true;
      lastHash = hashCode;
      
      // Two bytes per sample on one channel: 32000 bytes at 16000 Hz give 32000 / 32000 = 1 s,
      // which is 1000 ms.
      final long duration = (long) ((data.length / (rate * 2f)) * 1000);
      audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 
          rate, 
          AudioFormat.CHANNEL_OUT_MONO, 
          AudioFormat.ENCODING_PCM_16BIT,
          data.length,
          AudioTrack.MODE_STATIC);
      audioTrack.setStereoVolume(1f, 1f);
      audioTrack.write(data, 0, data.length);
      audioTrack.play();
      
      // Runs on the main looper after the duration and clears the flag and the task before it
      // releases audioTrack.
      releaseTask = new Runnable() {
        @Override
        public void run() {
          trackPlaying = false;
          releaseTask = null;
          audioTrack.release();
        }
      };
      handler.postDelayed(releaseTask, duration);
    }
  }
  
  public synchronized void playPcmOnce(final byte[] data, final int rate) {
    // Shares trackPlaying with playPcm, so it does nothing while a clip from either method is
    // flagged. This track is local, and playPcm cannot reach it through audioTrack or releaseTask.
    if (data != null && !trackPlaying) {
      trackPlaying = true;
      final long duration = (long) ((data.length / (rate * 2f)) * 1000);
      final AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, 
          rate, 
          AudioFormat.CHANNEL_OUT_MONO, 
          AudioFormat.ENCODING_PCM_16BIT,
          data.length,
          AudioTrack.MODE_STATIC);
      track.setStereoVolume(1f, 1f);
      track.write(data, 0, data.length);
      track.play();
      
      Handler handler = new Handler(Looper.getMainLooper());
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          trackPlaying = false;
          track.release();
        }
      }, duration);
    }
  }
  
  /**
   * isPlaying can throw on a released player, and any exception counts as not playing.
   */
  public boolean isMediaPlaying() {
    try {
      return mediaPlayer != null && mediaPlayer.isPlaying();
    } catch (final Exception ignore) {
      return false;
    }
  }
}
