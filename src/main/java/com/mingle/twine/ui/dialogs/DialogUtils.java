package com.mingle.twine.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.mingle.SeniorPeopleMingle.R;
import com.mingle.twine.TwineApplication;

public class DialogUtils {
    /**
     * Shows the message with its icon over the current screen; the OK button calls the listener,
     * which may be null.
     */
    public static void showMessage(String message, int iconResId, DialogInterface.OnClickListener listener) {
        Activity activity = TwineApplication.getInstance().getCurrentActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity).setIcon(iconResId).setMessage(message)
                .setPositiveButton(R.string.tw_ok, listener).show();
    }
}
