/*
 * Lets the user pick the app language from LanguageUtils' supported list, shown as a ListView with
 * a check mark on the chosen row, and saves the choice when the save button is tapped. With a
 * logged-in user, the language is sent through BillingRepository.updateUser and stored locally
 * only after the server call succeeds. Without a user, it is stored locally at once.
 * onCreateContent only inflates the layout, after checking that a bundled drawable exists.
 * onPostCreate reads the started_from extra, wires the button and builds the list, so it relies on
 * the binding set up earlier.
 */
package com.mingle.twine.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.Lifecycle;

import com.mingle.SeniorPeopleMingle.R;
import com.mingle.twine.TwineApplication;
import com.mingle.twine.models.User;
import com.mingle.twine.data.BillingRepository;
import com.mingle.twine.data.CurrentUserProvider;
import com.mingle.twine.managers.SessionManager;
import com.mingle.twine.databinding.LanguageSelectionBinding;
import com.mingle.twine.utils.AppPreferences;
import com.mingle.twine.utils.DimensionUtils;
import com.mingle.twine.utils.LanguageUtils;

import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;

import io.reactivex.BackpressureStrategy;

import io.reactivex.Notification;

import org.reactivestreams.Subscription;

public class LanguageSelectionActivity extends BaseActivity implements View.OnClickListener {
    private LanguageSelectionBinding binding;

    private ArrayAdapter<String> adapter;
    /**
     * The index and language of the current choice: seeded from the current language in
     * setupLanguageList, then updated on every tap.
     */
    private int selectedIndex;
    private String selectedLanguage;
    /**
     * Set only when the launch intent has extras; isStartedFromKnown reports whether it is
     * present.
     */
    private String startedFrom;

    private void setupLanguageList() {
        String[] languages = LanguageUtils.getSupportedLanguages();
        adapter = new ArrayAdapter<String>(LanguageSelectionActivity.this,
                R.layout.tw_checkable_language_item, languages) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                LanguageItemHolder holder;
                // Recycled rows reuse the holder stored in their tag, which avoids repeated
                // findViewById calls.
                if (convertView == null) {
                    convertView = View.inflate(getContext(), R.layout.tw_checkable_language_item, null);
                    holder = new LanguageItemHolder();
                    holder.checkImage = convertView.findViewById(R.id.imgCheck);
                    holder.contentText = convertView.findViewById(R.id.tvContent);
                    convertView.setTag(holder);
                } else {
                    holder = (LanguageItemHolder) convertView.getTag();
                }

                String currentLanguage = getItem(position);
                holder.contentText.setText(LanguageUtils.getDisplayName(currentLanguage));
                // The row's look follows the ListView's checked state, not selectedIndex. Checked
                // rows show the check image at full opacity; other rows hide it and dim the text
                // to half opacity.
                boolean isItemChecked = binding.lvLanguages.isItemChecked(position);
                if (isItemChecked) {
                    holder.checkImage.setVisibility(View.VISIBLE);
                    holder.contentText.setAlpha(1);
                } else {
                    holder.checkImage.setVisibility(View.INVISIBLE);
                    holder.contentText.setAlpha(0.5f);
                }

                return convertView;
            }
        };
        binding.lvLanguages.setAdapter(adapter);
        binding.lvLanguages.setOnItemClickListener((parent, view, position, id) -> onLanguageSelected(languages, parent, view, position, id));
        selectedLanguage = LanguageUtils.getCurrentLanguage(this);
        // If the current language is not in the list, selectedIndex stays 0 and nothing is
        // pre-checked, though selectedLanguage still holds the current language.
        for (int i = 0; i < languages.length; i++) {
            if (languages[i] != null && languages[i].equals(selectedLanguage)) {
                selectedIndex = i;
                // Posted so the check and scroll run after the list has been laid out.
                binding.lvLanguages.post(this::scrollToSelectedLanguage);
                break;
            }
        }
    }

    private void onLanguageSelected(String[] languages, AdapterView<?> parent, View view, int position, long id) {
        selectedIndex = position;
        selectedLanguage = languages[position];
        // Redraws the rows so that getView picks up the checked state the ListView changed on the
        // click.
        adapter.notifyDataSetChanged();
    }

    private void scrollToSelectedLanguage() {
        binding.lvLanguages.setItemChecked(selectedIndex, true);
        // Places the chosen row 30dp below the top of the list.
        binding.lvLanguages.setSelectionFromTop(selectedIndex, DimensionUtils.dpToPx(this, 30));
    }

    @Override
    protected boolean isStartedFromKnown() {
        return startedFrom != null;
    }

    @Override
    public AppCompatDelegate getDelegate() {
        // A second failure in the retry is not caught and propagates to the caller.
        try {
            return super.getDelegate();
        } catch (Throwable e) {
            // Retry once with this activity as the window callback
            getWindow().setCallback(this);
            return super.getDelegate();
        }
    }

    @Override
    protected void onCreateContent(Bundle savedInstanceState) {
        // A missing bundled resource means the app was not installed completely
        try {
            // The early return skips setContentView, so the layout is never inflated.
            ContextCompat.getDrawable(this, R.drawable.tw_splash_screen_window_background);
        } catch (Resources.NotFoundException e) {
            Toast.makeText(this, "You should install the app from Google Play Store.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        binding = DataBindingUtil.setContentView(this, R.layout.activity_language_selection);
    }


    @Override
    public void onClick(View v) {
        if (v == binding.btnSave) {
            User currentUser = CurrentUserProvider.getInstance().getUser();
            if (currentUser != null) {
                // The user object is refreshed with the session's access token before it is sent.
                String accessToken = SessionManager.getInstance().getAccessToken(getApplicationContext());
                currentUser.setAccessToken(accessToken);
                currentUser.setLanguage(selectedLanguage);
                // doOnSubscribe shows progress and doOnEach hides it on success, error or
                // completion. AutoDispose ends the subscription at ON_DESTROY. On error only a
                // toast is shown, and nothing is saved locally.
                BillingRepository.getInstance().updateUser(currentUser.getId(), currentUser).toFlowable(BackpressureStrategy.LATEST)
                        .doOnSubscribe(subscription -> onSaveSubscribed(subscription))
                        .doOnEach(result -> onSaveFinished(result))
                        .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                        .subscribe(ret -> onSaveSuccess(ret), error -> Toast.makeText(this, R.string.tw_language_save_error, Toast.LENGTH_LONG).show());
            } else {
                // Without a logged-in user, the choice is saved and applied immediately, with no
                // server call or progress indicator.
                LanguageUtils.saveLanguage(this, selectedLanguage);
                TwineApplication.getInstance().changeLanguage(selectedLanguage);
                AppPreferences.setLanguageSelectionRequired(false);
            }
        }
    }

    private void onSaveSubscribed(Subscription subscription) throws Exception {
        showProgress(false);
    }

    private void onSaveFinished(Notification<User> result) throws Exception {
        hideProgress();
    }

    /**
     * Runs the same local save and apply steps as the no-user branch, but only after the server
     * accepted the update.
     */
    private void onSaveSuccess(User user) throws Exception {
        LanguageUtils.saveLanguage(this, selectedLanguage);
        TwineApplication.getInstance().changeLanguage(selectedLanguage);
        AppPreferences.setLanguageSelectionRequired(false);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Intent intent = getIntent();
        // getStringExtra returns null when the key is absent, leaving startedFrom null.
        if (intent.getExtras() != null) {
            startedFrom = intent.getStringExtra("started_from");
        }
        binding.btnSave.setOnClickListener(this);
        // Needs the binding created in onCreateContent, which has already run by this point.
        setupLanguageList();
    }

    /**
     * Cached child views for one list row, stored in the row's tag.
     */
    static class LanguageItemHolder {
        View checkImage;
        TextView contentText;
    }


}
