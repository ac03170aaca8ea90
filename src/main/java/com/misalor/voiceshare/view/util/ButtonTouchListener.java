/*
 * Turns raw touches on a view into a pressed look and a click. A down removes the view's padding,
 * and an up or cancel puts the configured padding back. Only an up that arrives while the touch is
 * still live calls the click listener, and dragging outside the view's bounds ends the touch
 * early, so the later up fires nothing.
 */
package com.misalor.voiceshare.view.util;

import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class ButtonTouchListener implements View.OnTouchListener {
	
	private static final String TAG = ButtonTouchListener.class.getSimpleName();
	
	private Handler handler;
	
	private boolean touching = false;
	private int padding;
	private View.OnClickListener clickListener;
	
	public ButtonTouchListener(int padding, View.OnClickListener clickListener){
		this.padding = padding;
		this.clickListener = clickListener;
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
			setButtonStyle(v, 0);
			break;
			
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if(touching){
				Log.d(TAG, "up");
				touching = false;
				setButtonStyle(v, padding);
				if(event.getAction() == MotionEvent.ACTION_UP){
					clickListener.onClick(v);
				}
				break;
			}
			
		case MotionEvent.ACTION_MOVE:
			if(touching){
				// Bounds are in the view's own coordinates, from 0 to its width and 0 to its
				// height.
				if(event.getX()<0 || event.getX()>v.getWidth() || event.getY()<0 || event.getY()>v.getHeight()){
					Log.d(TAG, "move outside");
					touching = false;
					setButtonStyle(v, padding);
					break;
				}
			}
			
		default:
			consumed = false;
			break;
		}
		
		return consumed;
	}
	
	/**
	 * Posts the padding change through the handler, which runs it on the looper of the thread that
	 * built this listener.
	 */
	private void setButtonStyle(final View v, final int padding){
		handler.post(new Runnable(){
			@Override
			public void run() {
				v.setPadding(padding, padding, padding, padding);
				v.invalidate();
			}
		});
	}

}
