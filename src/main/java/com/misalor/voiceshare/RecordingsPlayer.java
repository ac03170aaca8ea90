/*
 * Plays one saved recording at a time through a single shared MediaPlayer, finding the file by
 * name in the recordings folder. playRecording releases any earlier player before creating a new
 * one. stopPlaying, natural completion and each failure path report back through the one
 * registered OnPlayerListener. The playing flag and the mediaPlayer field are the state these
 * methods keep in step.
 */
package com.misalor.voiceshare;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.misalor.voiceshare.domain.Recording;
import com.misalor.voiceshare.view.util.UIHelper;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.HashMap;

public class RecordingsPlayer implements MediaPlayer.OnCompletionListener {

	private static final String TAG = RecordingsPlayer.class.getSimpleName();
	private Context ctx;
	private File recordingsFolder;
	private MediaPlayer mediaPlayer;
	/**
	 * The Context from the first getInstance call is kept for good; later calls return this
	 * instance and ignore their argument.
	 */
	private static RecordingsPlayer instance;
	
	/**
	 * Only one listener is held; setting another replaces it, and null silences all callbacks.
	 */
	private OnPlayerListener playerListener;
	private boolean playing = false;
	
	public interface OnPlayerListener {	
		public void onPlayingFinished();
		public void onPlayingStarted();
	}
	
	private RecordingsPlayer(Context ctx) {
		this.ctx = ctx;
		recordingsFolder = UIHelper.getRecordingsFolder(ctx);
	}
	
	public static synchronized RecordingsPlayer getInstance(Context ctx) {
		if (instance == null) {
			instance = new RecordingsPlayer(ctx);
		}
		return instance;
	}
	
	public void setOnPlayerListener(OnPlayerListener l) {
		this.playerListener = l;
	}
	
	public boolean isPlaying() {
		return playing;
	}
	
	public void playRecording( Recording rec ) {
		if (recordingsFolder != null && recordingsFolder.exists()) {
			final File f = new File(recordingsFolder, rec.getFileName());
			if (f.exists()) {
				// Replacing a recording that is still playing sends no onPlayingFinished for the
				// old one, since stopPlayer releases it silently.
				playing = true;
				Log.e(TAG, "Playing file " + f.getName());
				stopPlayer();
				mediaPlayer = MediaPlayer.create(ctx, Uri.fromFile(f));
				// create gives null for a file it cannot play: nothing plays, and listeners are
				// released as for a missing file.
				if (mediaPlayer == null) {
					playing = false;
					if (playerListener != null) playerListener.onPlayingFinished();
					return;
				}
				mediaPlayer.setOnCompletionListener(this);
				mediaPlayer.start();
				if (playerListener != null) playerListener.onPlayingStarted();
			} else {
				Toast.makeText(ctx, "Could not find file", Toast.LENGTH_SHORT).show();
				if (playerListener != null) playerListener.onPlayingFinished();
				final String fn = f.getAbsolutePath();
				FlurryAgent.onEvent(ctx.getString(R.string.flurry_event_file_unavailable), new HashMap<String, String>() {
					private static final long serialVersionUID = 1L;
					{
						put(ctx.getString(R.string.flurry_event_file_unavailable_file), fn);
					}
				});
			}
		} else {
			Toast.makeText(ctx, R.string.no_sd_card_playback, Toast.LENGTH_SHORT).show();
			if (playerListener != null) playerListener.onPlayingFinished();
		}
	}
	
	public void stopPlaying() {
		// Does nothing when idle, so a second call, or one after completion, sends no extra
		// onPlayingFinished.
		if (playing) {
			playing = false;
			stopPlayer();
			if (playerListener != null) playerListener.onPlayingFinished();
		}
	}
	
	private void stopPlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.e(TAG, "Releasing MediaPlayer");
		// A completion from a player that was already replaced is only released, with no listener
		// call, so it cannot end the current playback.
		if (mp == mediaPlayer) {
			playing = false;
			stopPlayer();
			if (playerListener != null) playerListener.onPlayingFinished();
		} else {
			mp.release();
		}
	}
}
