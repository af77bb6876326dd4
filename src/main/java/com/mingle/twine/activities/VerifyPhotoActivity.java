/*
 * Shows the verify-photo title as a single text view; onCreateContent does not read the mode
 * extra.
 */
package com.mingle.twine.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.mingle.SeniorPeopleMingle.R;

/**
 * Asks the user to verify a profile photo.
 */
public class VerifyPhotoActivity extends BaseActivity {
    public static final String KEY_MODE = "mode";

    public enum Mode {
        SCAMMER_LOGIN
    }

    public static Intent createIntent(Context context, Mode mode) {
        // The enum travels as a Serializable extra under KEY_MODE, so a reader uses
        // getSerializableExtra and casts to Mode.
        return new Intent(context, VerifyPhotoActivity.class).putExtra(KEY_MODE, mode);
    }

    @Override
    protected void onCreateContent(Bundle savedInstanceState) {
        TextView content = new TextView(this);
        content.setText(R.string.tw_verify_photo_title);
        setContentView(content);
    }
}
