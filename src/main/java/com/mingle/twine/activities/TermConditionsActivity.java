/*
 * Shows the terms of use in a web content fragment under a toolbar whose up arrow, handled by
 * BaseActivity, acts as Back.
 */
package com.mingle.twine.activities;

import android.os.Bundle;

import androidx.databinding.DataBindingUtil;

import com.mingle.SeniorPeopleMingle.R;
import com.mingle.twine.databinding.PrivacyPolicyBinding;
import com.mingle.twine.net.api.ApiConstants;
import com.mingle.twine.ui.WebContentFragment;

/**
 * The terms of use, as a web page.
 */
public class TermConditionsActivity extends BaseActivity {
    @Override
    protected void onCreateContent(Bundle savedInstanceState) {
        PrivacyPolicyBinding binding = DataBindingUtil.setContentView(this, R.layout.activity_privacy_policy);
        setSupportActionBar(binding.toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The activity label is not drawn in the toolbar.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        // Tagged with the fragment class name for later lookup; allowing state loss keeps the
        // commit from throwing if the state was already saved.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.layoutWebContent, WebContentFragment.newInstance(ApiConstants.BASE_URL + "/info/seniorpeoplemingle/terms"),
                        WebContentFragment.class.getName())
                .commitAllowingStateLoss();
    }
}
