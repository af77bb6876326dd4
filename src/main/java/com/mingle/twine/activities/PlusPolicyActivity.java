/*
 * Shows the subscription policy page in a WebContentFragment, under a toolbar that has an up arrow
 * and no title. The page URL is built from ApiConstants.BASE_URL and the current user's language
 * preference, or from the device language when there is no user.
 */
package com.mingle.twine.activities;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.databinding.DataBindingUtil;

import com.mingle.SeniorPeopleMingle.R;
import com.mingle.twine.data.CurrentUserProvider;
import com.mingle.twine.databinding.PrivacyPolicyBinding;
import com.mingle.twine.models.User;
import com.mingle.twine.net.api.ApiConstants;
import com.mingle.twine.ui.WebContentFragment;
import com.mingle.twine.utils.LanguageUtils;

import java.util.Locale;

public class PlusPolicyActivity extends BaseActivity {
	private PrivacyPolicyBinding binding;

	private void setupToolbar() {
		setSupportActionBar(binding.toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
		}
	}

	@Override
	protected void onCreateContent(Bundle savedInstanceState) {
		binding = DataBindingUtil.setContentView(this, R.layout.activity_privacy_policy);
		setupToolbar();
		User user = CurrentUserProvider.getInstance().getUser();
		String locale = user != null ? user.getLanguagePreference() : LanguageUtils.getDeviceLanguage(this);
		String contentUrl = ApiConstants.BASE_URL + String.format(Locale.US,
				"/info/%s/subscription?device_type=android_phone&rich_package=true&language_preference=%s",
				"seniorpeoplemingle", locale);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.layoutWebContent, WebContentFragment.newInstance(contentUrl), WebContentFragment.class.getName())
				.commitAllowingStateLoss();
	}
}
