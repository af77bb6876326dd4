/*
 * Shows one picker fragment in layoutContent, chosen by the integer type extra: 0 gender, 1
 * religion with seriousness, 2 looking-for gender, 4 distance, 5 countries, 6 ethnicity and 7
 * languages. The picker starts with the current value from the matching KEY_CURRENT_ extra. On
 * back press it reads the fragment's boolean selection array and maps each checked index onto the
 * current user's channel settings lists, or onto the supported languages. It returns those values
 * under KEY_NEW_ extras with RESULT_OK. Each selection array must be index-aligned with the list
 * it is mapped onto.
 */
package com.mingle.twine.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.transition.Slide;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.mingle.SeniorPeopleMingle.R;
import com.mingle.twine.models.AvailableItem;
import com.mingle.twine.models.ChannelSettings;
import com.mingle.twine.models.User;
import com.mingle.twine.data.CurrentUserProvider;
import com.mingle.twine.databinding.ItemsSelectionBinding;
import com.mingle.twine.utils.LanguageUtils;
import com.mingle.twine.fragments.DistanceFragment;
import com.mingle.twine.fragments.CountriesFragment;
import com.mingle.twine.fragments.EthnicityFragment;
import com.mingle.twine.fragments.GenderFragment;
import com.mingle.twine.fragments.LanguagesFragment;
import com.mingle.twine.fragments.LookingForGenderFragment;
import com.mingle.twine.fragments.ReligionFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ItemsSelectionActivity extends BaseActivity {
    /**
     * Each key is a fixed prefix plus the class name plus a suffix, so it cannot clash with extras
     * defined elsewhere. KEY_TYPE is used both ways: it is read from the launch intent and echoed
     * back in the result.
     */
    public static final String KEY_TYPE = "com.mingle.SeniorPeopleMingle" + ItemsSelectionActivity.class.getName() + "KEY_TYPE";

    /**
     * Only the presence of this extra matters; setSelectionResult checks hasExtra and never reads
     * the value.
     */
    public static final String KEY_ALLOW_SELECT_ALL = "com.mingle.SeniorPeopleMingle" + ItemsSelectionActivity.class.getName() + "KEY_ALLOW_SELECT_ALL";

    /**
     * Inputs read in onCreateContent, one per picker type; religion uses two of them.
     */
    public static final String KEY_CURRENT_GENDER = "com.mingle.SeniorPeopleMingle" + ItemsSelectionActivity.class.getName() + "KEY_CURRENT_GENDER";
    public static final String KEY_CURRENT_RELIGION = "com.mingle.SeniorPeopleMingle" + ItemsSelectionActivity.class.getName() + "KEY_CURRENT_RELIGION";
    public static final String KEY_CURRENT_RELIGION_SERIOUSNESS = "com.mingle.SeniorPeopleMingle" + ItemsSelectionActivity.class.getName() + "KEY_CURRENT_RELIGION_SERIOUSNESS";
    public static final String KEY_CURRENT_LOOKING_FOR_GENDER = "com.mingle.SeniorPeopleMingle" + ItemsSelectionActivity.class.getName() + "KEY_CURRENT_LOOKING_FOR_GENDER";
    public static final String KEY_CURRENT_LOOKING_FOR_DISTANCE = "com.mingle.SeniorPeopleMingle" + ItemsSelectionActivity.class.getName() + "KEY_CURRENT_LOOKING_FOR_DISTANCE";
    public static final String KEY_CURRENT_LOOKING_FOR_COUNTRIES = "com.mingle.SeniorPeopleMingle" + ItemsSelectionActivity.class.getName() + "KEY_CURRENT_LOOKING_FOR_COUNTRIES";
    public static final String KEY_CURRENT_ETHNICITY = "com.mingle.SeniorPeopleMingle" + ItemsSelectionActivity.class.getName() + "KEY_CURRENT_ETHNICITY";
    public static final String KEY_CURRENT_USER_SPEAK_LANGUAGES = "com.mingle.SeniorPeopleMingle" + ItemsSelectionActivity.class.getName() + "KEY_CURRENT_USER_SPEAK_LANGUAGES";

    /**
     * Outputs written by setSelectionResult; a caller should read only the keys for the type
     * echoed under KEY_TYPE.
     */
    public static final String KEY_NEW_GENDER = "com.mingle.SeniorPeopleMingle" + ItemsSelectionActivity.class.getName() + "KEY_NEW_GENDER";
    public static final String KEY_NEW_RELIGION = "com.mingle.SeniorPeopleMingle" + ItemsSelectionActivity.class.getName() + "KEY_NEW_RELIGION";
    public static final String KEY_NEW_RELIGION_SERIOUSNESS = "com.mingle.SeniorPeopleMingle" + ItemsSelectionActivity.class.getName() + "KEY_NEW_RELIGION_SERIOUSNESS";
    public static final String KEY_NEW_LOOKING_FOR_GENDER = "com.mingle.SeniorPeopleMingle" + ItemsSelectionActivity.class.getName() + "KEY_NEW_LOOKING_FOR_GENDER";
    public static final String KEY_NEW_LOOKING_FOR_DISTANCE = "com.mingle.SeniorPeopleMingle" + ItemsSelectionActivity.class.getName() + "KEY_NEW_LOOKING_FOR_DISTANCE";
    public static final String KEY_NEW_LOOKING_FOR_COUNTRIES = "com.mingle.SeniorPeopleMingle" + ItemsSelectionActivity.class.getName() + "KEY_NEW_LOOKING_FOR_COUNTRIES";
    public static final String KEY_NEW_ETHNICITY = "com.mingle.SeniorPeopleMingle" + ItemsSelectionActivity.class.getName() + "KEY_NEW_ETHNICITY";
    public static final String KEY_NEW_USER_SPEAK_LANGUAGES = "com.mingle.SeniorPeopleMingle" + ItemsSelectionActivity.class.getName() + "KEY_NEW_USER_SPEAK_LANGUAGES";

    private ItemsSelectionBinding binding;

    /**
     * Copied from the KEY_TYPE extra in onCreateContent. It stays 0 when the launch intent has no
     * extras, but in that case no fragment is shown.
     */
    private int selectedType;

    /**
     * Builds the activity result from whichever picker fragment sits in layoutContent. When no
     * fragment, user or channel settings exist, it returns before calling setResult. A branch that
     * finds nothing checked also leaves the result unset.
     */
    private void setSelectionResult() {
        Fragment selectedFragment = getSupportFragmentManager().findFragmentById(R.id.layoutContent);
        User currentUser = CurrentUserProvider.getInstance().getUser();
        if (selectedFragment == null || currentUser == null || currentUser.getChannelSettings() == null) {
            return;
        }
        Intent ret = new Intent();
        // The type goes into the intent first, but the intent is only delivered if a later branch
        // calls setResult with it.
        ret.putExtra(KEY_TYPE, selectedType);
        ChannelSettings userAvailableSettings = currentUser.getChannelSettings();
        if (selectedFragment instanceof GenderFragment) {
            boolean[] selectedItems = ((GenderFragment) selectedFragment).getSelectedItems();
            // Single choice: the first checked index wins. For example, [false, true, false]
            // returns genders.get(1).
            for (int i = 0; i < selectedItems.length; i++) {
                if (selectedItems[i] && userAvailableSettings != null) {
                    ret.putExtra(KEY_NEW_GENDER, userAvailableSettings.getGenders().get(i));
                    setResult(Activity.RESULT_OK, ret);
                    break;
                }
            }
        } else if (selectedFragment instanceof ReligionFragment) {
            // Religion and seriousness are scanned separately, and each can set RESULT_OK alone,
            // so the result may hold only one of the two keys.
            boolean[] selectedReligions = ((ReligionFragment) selectedFragment).getSelectedItems();
            for (int i = 0; i < selectedReligions.length; i++) {
                if (selectedReligions[i]) {
                    ret.putExtra(KEY_NEW_RELIGION, userAvailableSettings.getReligions().get(i).getValue());
                    setResult(Activity.RESULT_OK, ret);
                    break;
                }
            }

            boolean[] selectedSeriousnessLevels = ((ReligionFragment) selectedFragment).getSelectedSeriousnessItems();
            for (int i = 0; i < selectedSeriousnessLevels.length; i++) {
                if (selectedSeriousnessLevels[i]) {
                    ret.putExtra(KEY_NEW_RELIGION_SERIOUSNESS, userAvailableSettings.getReligionSeriousnessLevels().get(i).getValue());
                    setResult(Activity.RESULT_OK, ret);
                    break;
                }
            }
        } else if (selectedFragment instanceof LookingForGenderFragment) {
            boolean[] selectedItems = ((LookingForGenderFragment) selectedFragment).getSelectedItems();
            for (int i = 0; i < selectedItems.length; i++) {
                if (selectedItems[i] && userAvailableSettings != null) {
                    ret.putExtra(KEY_NEW_LOOKING_FOR_GENDER, userAvailableSettings.getLookingForGenders().get(i));
                    setResult(Activity.RESULT_OK, ret);
                    break;
                }
            }
        } else if (selectedFragment instanceof DistanceFragment) {
            // Example: with three distances the array has four entries, and index 3 checked yields
            // a null distance.
            boolean[] selectedItems = ((DistanceFragment) selectedFragment).getSelectedItems();
            // The last entry has no distance value of its own
            if (selectedItems[selectedItems.length - 1]) {
                ret.putExtra(KEY_NEW_LOOKING_FOR_DISTANCE, (String) null);
                setResult(Activity.RESULT_OK, ret);
            } else {
                // Stops before the last entry, so index i maps directly onto distances.get(i).
                for (int i = 0; i < selectedItems.length - 1; i++) {
                    if (selectedItems[i]) {
                        ret.putExtra(KEY_NEW_LOOKING_FOR_DISTANCE, userAvailableSettings.getDistances().get(i));
                        setResult(Activity.RESULT_OK, ret);
                        break;
                    }
                }
            }
        } else if (selectedFragment instanceof CountriesFragment) {
            boolean[] selectedItems = ((CountriesFragment) selectedFragment).getSelectedItems();
            List<String> selectedCountries = new ArrayList<>();
            // When select-all is allowed, or there is no intent, every index maps to a country and
            // there is no trailing catch-all entry. An empty array gives an empty list.
            if (getIntent() == null || getIntent().hasExtra(KEY_ALLOW_SELECT_ALL)) {
                if (selectedItems.length > 0) {
                    for (int i = 0; i < selectedItems.length; i++) {
                        if (selectedItems[i]) {
                            selectedCountries.add(userAvailableSettings.getCountries().get(i));
                        }
                    }
                }
            } else if (!selectedItems[selectedItems.length - 1]) {
                // The last entry stands for any country: checked, it returns an empty list
                for (int i = 0; i < selectedItems.length - 1; i++) {
                    if (selectedItems[i]) {
                        selectedCountries.add(userAvailableSettings.getCountries().get(i));
                    }
                }
            }
            // Countries always return RESULT_OK, even with an empty list. The list is an
            // ArrayList, which is Serializable, so the cast holds.
            ret.putExtra(KEY_NEW_LOOKING_FOR_COUNTRIES, (Serializable) selectedCountries);
            setResult(Activity.RESULT_OK, ret);
        } else if (selectedFragment instanceof EthnicityFragment) {
            boolean[] selectedItems = ((EthnicityFragment) selectedFragment).getSelectedItems();
            // Ethnicities are AvailableItem entries; only their value string is returned.
            List<AvailableItem> items = userAvailableSettings.getEthnicities();
            for (int i = 0; i < selectedItems.length; i++) {
                if (selectedItems[i]) {
                    ret.putExtra(KEY_NEW_ETHNICITY, items.get(i).getValue());
                    setResult(Activity.RESULT_OK, ret);
                    break;
                }
            }
        } else if (selectedFragment instanceof LanguagesFragment) {
            boolean[] selectedItems = ((LanguagesFragment) selectedFragment).getSelectedItems();
            // Indexes are mapped onto LanguageUtils' supported list, not onto channel settings, so
            // LanguagesFragment must list languages in that same order. Like countries, this
            // branch always sets RESULT_OK.
            String[] languages = LanguageUtils.getSupportedLanguages();
            List<String> selectedLanguages = new ArrayList<>();
            for (int i = 0; i < selectedItems.length; i++) {
                if (selectedItems[i]) {
                    selectedLanguages.add(languages[i]);
                }
            }
            ret.putExtra(KEY_NEW_USER_SPEAK_LANGUAGES, (Serializable) selectedLanguages);
            setResult(Activity.RESULT_OK, ret);
        }
    }

    /**
     * The built-in title is hidden because the title is shown in the layout's tvTitle through
     * setToolbarTitle.
     */
    private void setupToolbar() {
        setSupportActionBar(binding.toolbarLayout.toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    /**
     * Slide exists only from API 21, so older devices get the default window transition.
     */
    private void setupTransition() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Slide slide = new Slide();
            slide.setDuration(1000);
            getWindow().setEnterTransition(slide);
        }
    }

    /**
     * Each show method replaces the content of layoutContent, leaving one fragment there for
     * setSelectionResult to find. commitAllowingStateLoss avoids the exception a plain commit
     * throws after the state has been saved.
     */
    public void showEthnicityFragment(String selectedEthnicity) {
        EthnicityFragment fragment = EthnicityFragment.newInstance(selectedEthnicity);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.layoutContent, fragment).commitAllowingStateLoss();
    }

    public void showLanguagesFragment(ArrayList<String> selectedLanguages) {
        LanguagesFragment fragment = LanguagesFragment.newInstance(selectedLanguages);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.layoutContent, fragment).commitAllowingStateLoss();
    }

    public void showCountriesFragment(ArrayList<String> selectedCountries) {
        CountriesFragment fragment = CountriesFragment.newInstance(selectedCountries);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.layoutContent, fragment).commitAllowingStateLoss();
    }

    /**
     * Takes an Integer, but onCreateContent passes an int from getInt, so a missing extra arrives
     * as 0.
     */
    public void showDistanceFragment(Integer selectedDistance) {
        DistanceFragment fragment = DistanceFragment.newInstance(selectedDistance);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.layoutContent, fragment).commitAllowingStateLoss();
    }

    public void showLookingForGenderFragment(String selectedGender) {
        LookingForGenderFragment fragment = LookingForGenderFragment.newInstance(selectedGender);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.layoutContent, fragment).commitAllowingStateLoss();
    }

    public void showGenderFragment(String selectedGender) {
        GenderFragment fragment = GenderFragment.newInstance(selectedGender);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.layoutContent, fragment).commitAllowingStateLoss();
    }

    public void showReligionFragment(String selectedReligion, String selectedReligionSeriousness) {
        ReligionFragment fragment = ReligionFragment.newInstance(selectedReligion, selectedReligionSeriousness);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.layoutContent, fragment).commitAllowingStateLoss();
    }

    /**
     * Writes to the custom title view, because setupToolbar hides the action bar's own title.
     */
    public void setToolbarTitle(String title) {
        binding.toolbarLayout.tvTitle.setText(title);
    }

    @Override
    protected void onCreateContent(Bundle savedInstanceState) {
        // The binding must exist before setupToolbar reads its toolbar.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_items_selection);
        setupToolbar();
        setupTransition();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // A type value with no branch below, such as 3, leaves layoutContent empty, and back
            // press then sets no result.
            selectedType = bundle.getInt(KEY_TYPE);
            if (selectedType == 0) {
                String gender = bundle.getString(KEY_CURRENT_GENDER);
                showGenderFragment(gender);
            } else if (selectedType == 1) {
                String religion = bundle.getString(KEY_CURRENT_RELIGION);
                String serious = bundle.getString(KEY_CURRENT_RELIGION_SERIOUSNESS);
                showReligionFragment(religion, serious);
            } else if (selectedType == 2) {
                String gender = bundle.getString(KEY_CURRENT_LOOKING_FOR_GENDER);
                showLookingForGenderFragment(gender);
            } else if (selectedType == 4) {
                // getInt returns 0 when the distance extra is absent.
                int distance = bundle.getInt(KEY_CURRENT_LOOKING_FOR_DISTANCE);
                showDistanceFragment(distance);
            } else if (selectedType == 5) {
                ArrayList<String> selectedCountries = bundle.getStringArrayList(KEY_CURRENT_LOOKING_FOR_COUNTRIES);
                showCountriesFragment(selectedCountries);
            } else if (selectedType == 6) {
                String selectedEthnicity = bundle.getString(KEY_CURRENT_ETHNICITY);
                showEthnicityFragment(selectedEthnicity);
            } else if (selectedType == 7) {
                ArrayList<String> selectedLanguages = bundle.getStringArrayList(KEY_CURRENT_USER_SPEAK_LANGUAGES);
                showLanguagesFragment(selectedLanguages);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The result must be set before super finishes the activity; setting it afterwards would
        // not reach the caller.
        setSelectionResult();
        super.onBackPressed();
    }
}
