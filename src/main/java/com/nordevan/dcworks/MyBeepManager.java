/*
 * Plays a short beep from a raw resource at low volume and vibrates the device. Each call to
 * playBeepSound builds a new MediaPlayer, which releases itself when playback completes or fails.
 * The constructor points the activity's volume keys at the music stream and keeps only the
 * application context.
 */
package com.nordevan.dcworks;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.util.Log;

import com.google.zxing.client.android.BeepManager;

import java.io.IOException;

public class MyBeepManager {
  /**
   * Uses the simple name of ZXing's BeepManager, so log lines appear under that tag.
   */
  private static final String TAG = BeepManager.class.getSimpleName();
  /**
   * The value is a 0 to 1 scale applied to both channels, so the beep plays at one tenth of the
   * current stream volume.
   */
  private static final float BEEP_VOLUME = 0.10f;
  /**
   * Vibration length in milliseconds.
   */
  private static final long VIBRATE_DURATION = 200L;

  private final Context context;

  public MyBeepManager(Activity activity) {
    activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // Keeps the application context, so the activity is not held after it is gone.
    context = activity.getApplicationContext();
  }

  /**
   * Plays the beep sound and vibrates the device.
   */
  public void beep() {
      playBeepSound();
      // The vibration still runs when playBeepSound failed and returned null.
      Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
      if (vibrator != null) {
          vibrator.vibrate(VIBRATE_DURATION);
      }
  }

  /**
   * Plays the barcode beep sound and returns the media player.
   *
   * @return MediaPlayer - player used to play the beep sound
   */
  public MediaPlayer playBeepSound() {

    // create new one each time
    MediaPlayer _mediaPlayer = new MediaPlayer();
    _mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
    // Frees the player after playback completes, so each beep's player is released by itself.
    _mediaPlayer.setOnCompletionListener(mp -> {
      mp.stop();
      mp.reset();
      mp.release();
    });
    _mediaPlayer.setOnErrorListener((mp, what, extra) -> {
      Log.w(TAG, "Failed to beep " + what + ", " + extra);
      mp.stop();
      mp.reset();
      mp.release();
      // Returning true marks the error as handled, so MediaPlayer does not also call the
      // completion listener and release the player a second time.
      return true; // we handled the error
    });
    try {
      AssetFileDescriptor file = context.getResources().openRawResourceFd(R.raw.beep);
      try {
        _mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file
          .getLength());
      } finally {
        // The descriptor is closed in finally, whether or not setDataSource throws.
        file.close();
      }
      _mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
      // prepare is synchronous, so loading happens on the calling thread before start.
      _mediaPlayer.prepare();
      _mediaPlayer.start();
    } catch (IOException ioe) {
      Log.w(TAG, ioe);
      _mediaPlayer.reset();
      _mediaPlayer.release();
      // Returns null on an IOException. A player that was returned may already be released once
      // playback ends, so callers should not reuse it.
      _mediaPlayer = null;
    }

    return _mediaPlayer;
  }
}
