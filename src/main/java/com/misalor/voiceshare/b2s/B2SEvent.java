package com.misalor.voiceshare.b2s;

/**
 * Callback for one B2S step; success feeds B2SAction.nextAction.
 */
public interface B2SEvent {
	void onB2SEvent(boolean success);
}
