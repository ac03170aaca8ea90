package com.b2a;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.provider.Settings;

/** Basic Service class. Services of the application have to extend this class. */
abstract public class BaseService {

    private Context ctx; //TODO: public setter?
    private String userId;
    private String deviceId;

    protected Context getContext() {
        return ctx;
    }

    public String getUserId() {
        return userId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /** 
     * Sets the parent context, retrieves user ID and device ID,
     * then calls <code>afterInitialize()</code>.
     * @param ctx The parent context.
     */
    public void initialize(Context ctx) {
        this.ctx = ctx;
        // Both IDs are cleared first so that a repeated initialize never keeps values from an
        // earlier context.
        userId = null;
        deviceId = null;
	//TODO: In case of multiple Google accounts
        Account[] accounts = AccountManager.get(ctx).getAccounts();
        for (Account acc : accounts) {
            //TODO: correct email check
            if (acc.type.equals("com.google")) {
                userId = acc.name;
                break;
            }
	}
        // ANDROID_ID is read even when no Google account was found, so deviceId does not depend on
        // userId.
        deviceId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);

	//Add the possibility to run code after the initialize method,
	//which is helpful if a service depends on the initialization of another
	//one (e.g. the shops depend on the user/device info)
	this.afterInitialize();
    }

    /**
     * Called by the <code>initialize(context)</code> method after the basic initialization is finished,
     * so the subclasses should implement this method to add further initialization logic to it.
     */
    abstract protected void afterInitialize();
}
