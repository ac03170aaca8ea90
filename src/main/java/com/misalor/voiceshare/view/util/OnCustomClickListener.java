package com.misalor.voiceshare.view.util;

import android.view.View;

/**
 * On custom click listener.
 */
public interface OnCustomClickListener {
	/**
	 * Called instead of onClick method of normal buttons.
	 * @param view
	 */
	public void onCustomClick(View view);
	
}
