/*
 * An AlertDialog whose whole content is a layout inflated once in the constructor. getView returns
 * that same view, so callers can find and fill its children before or after showing the dialog.
 */
package com.misalor.voiceshare.view;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

public class VoiceShareDialog extends AlertDialog {

    private View view;
    
    public VoiceShareDialog(Context context, int viewResource) {
        super(context);
        // Inflated with no parent, so the root's layout params come from the dialog window once it
        // is set as content.
        view = getLayoutInflater().inflate(viewResource, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(view);
    }
    
    public View getView() {
        return view;
    }
}
