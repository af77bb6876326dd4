/*
 * Shows the privacy policy web page in a WebContentFragment, under a toolbar with an up arrow and
 * no title. The page language comes from the user's preference or, when there is no user, from the
 * device language.
 */
package com.mingle.twine.activities;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.databinding.DataBindingUtil;

import com.mingle.SeniorPeopleMingle.R;
import com.mingle.twine.data.CurrentUserProvider;
import com.mingle.twine.databinding.PrivacyPolicyBinding;
import com.mingle.twine.models.User;
import com.mingle.twine.ui.WebContentFragment;
import com.mingle.twine.utils.LanguageUtils;

import java.util.Locale;

public class PrivacyPolicyActivity extends BaseActivity {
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
		// The language goes into the query string through a Locale.US format, and the transaction
		// may commit after the state has been saved.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.layoutWebContent,
						WebContentFragment.newInstance(String.format(Locale.US,
								"https://app.example/privacy?language_preference=%s",
								locale)), WebContentFragment.class.getName())
				.commitAllowingStateLoss();
	}
}
