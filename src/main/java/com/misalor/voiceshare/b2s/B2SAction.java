package com.misalor.voiceshare.b2s;

/**
 * Steps of the B2S flow: register, then login, then upload, with ERROR on any failure.
 */
public class B2SAction {
	
	public static final int ACTION_REGISTER = 0;
	public static final int ACTION_LOGIN = 1;
	public static final int ACTION_UPLOAD = 2;
	public static final int ACTION_DONE = 3;
	public static final int ACTION_ERROR = 4;

	/**
	 * Determines the B2S next action
	 * @param action The current action
	 * @param success Result of current action
	 * @return The next action to perform
	 */
	public static int nextAction(int action, boolean success) {
    	// DONE, ERROR or any unknown action falls through and yields ACTION_REGISTER.
    	int retVal = ACTION_REGISTER;
    	switch (action) {
        case ACTION_REGISTER:
        	if (success) {
        		retVal = ACTION_LOGIN;
        	} else {
        		retVal = ACTION_ERROR;
        	}
        	break;
        case ACTION_LOGIN:
        	if (success) {
        		retVal = ACTION_UPLOAD;
        	} else {
        		retVal = ACTION_ERROR;
        	}
        	break;
        case ACTION_UPLOAD:
        	if (success) {
        		retVal = ACTION_DONE;
        	} else {
        		retVal = ACTION_ERROR;
        	}
        	break;
    	}
    	return retVal;
    }
}
