/*
 * Makes an image button start and stop the shared Recorder on each completed tap. A down shows the
 * pressed look, with the mic image matching the recorder's current state. An up while the touch is
 * live toggles recording on a new thread, and dragging outside the bounds restores the padding and
 * drops the tap. Image changes are posted to the handler built with the listener.
 */
package com.misalor.voiceshare.view.util;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.misalor.voiceshare.R;
import com.misalor.voiceshare.Recorder;

import java.io.File;

public class RecorderButtonTouchListener implements View.OnTouchListener {
	
	private static final String TAG = RecorderButtonTouchListener.class.getSimpleName();
	
	private Recorder recorder;
	private Handler handler;
	
	private boolean touching = false;
	private int padding;
	private int maxRecordingLength;
	
	public RecorderButtonTouchListener(int padding, int maxRecordingLength, Recorder.OnRecordingEventListener recorderListener, Context ctx, File recordingsFolder){
		this.padding = padding;
		this.maxRecordingLength = maxRecordingLength;
		// Recorder is a single shared instance, so each new listener replaces its output folder,
		// context and event listener.
		recorder = Recorder.getInstance();
		recorder.setOutputFolder(recordingsFolder);
		recorder.setContext(ctx);
		recorder.setOnRecordingEventListener(recorderListener);
		handler = new Handler();
	}

	@Override
	public boolean onTouch(final View v, MotionEvent event) {
		boolean consumed = true;
		
		// Events that are not handled fall through to the default case and are not consumed.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			Log.d(TAG, "down");
			touching = true;
			if(recorder.isRecording()){
				setButtonStyle(v, 0, 255, R.drawable.rec_mic);
			}else{
				setButtonStyle(v, 0, 255, R.drawable.static_mic);
			}
			break;
			
		case MotionEvent.ACTION_UP:
			if(touching){
				Log.d(TAG, "up");
				touching = false;
				
				// The start or stop call runs off the touch-handling thread, and the choice
				// between them is made from the recorder's state at the moment that thread runs.
				new Thread(new Runnable(){
					@Override
					public void run() {
						if(recorder.isRecording()){
							stopRecording(v);
						}else{
							startRecording(v);
						}
					}
				}).start();
				break;
			}
			
		case MotionEvent.ACTION_MOVE:
			if(touching){
				if(event.getX()<0 || event.getX()>v.getWidth() || event.getY()<0 || event.getY()>v.getHeight()){
					Log.d(TAG, "move outside");
					touching = false;
					if(recorder.isRecording()){
						setButtonStyle(v, padding, 255, R.drawable.rec_mic);
					}else{
						setButtonStyle(v, padding, 255, R.drawable.static_mic);
					}
					break;
				}
			}
			
		default:
			consumed = false;
			break;
		}
		
		return consumed;
	}
	
	private void startRecording(View recordingButton){
		// An alpha of 130 out of 255 dims the button while recording.
		setButtonStyle(recordingButton, padding, 130, R.drawable.rec_mic);
		recorder.startRecording(maxRecordingLength);
	}
	
	public void stopRecording(View recordingButton){
		// The check makes a call while idle do nothing, so callers need not know the state first.
		if(recorder.isRecording()){
			setButtonStyle(recordingButton, padding, 255, R.drawable.static_mic);
			recorder.stopRecording();
		}
	}
	
	private void setButtonStyle(final View v, final int padding, final int alpha, final int imageResource){
		handler.post(new Runnable(){
			@Override
			public void run() {
				// The cast needs the view to be an ImageView; anything else throws when the posted
				// task runs.
				ImageView iv = (ImageView)v;
				iv.setPadding(padding, padding, padding, padding);
				iv.setAlpha(alpha);
				iv.setImageResource(imageResource);
				iv.invalidate();
			}
		});
	}

}
