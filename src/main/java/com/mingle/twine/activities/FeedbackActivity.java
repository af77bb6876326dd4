/*
 * Fills the feedback screen with a single text view built in code that shows the feedback title
 * string; no layout resource is inflated.
 */
package com.mingle.twine.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.mingle.SeniorPeopleMingle.R;

/**
 * Where the user is asked for feedback.
 */
public class FeedbackActivity extends BaseActivity {
    @Override
    protected void onCreateContent(Bundle savedInstanceState) {
        TextView content = new TextView(this);
        content.setText(R.string.tw_feedback_title);
        setContentView(content);
    }
}
