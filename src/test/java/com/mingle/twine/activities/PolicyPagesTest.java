/*
 * Tests that the policy screens show an up arrow and load their page in a WebContentFragment
 * placed in layoutWebContent, by checking the URL the WebView last loaded. The plus-policy URL
 * ends with the signed-in user's language, or the device's language when nobody is signed in.
 */
package com.mingle.twine.activities;

import android.content.Intent;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.mingle.SeniorPeopleMingle.R;
import com.mingle.twine.AppTestCase;
import com.mingle.twine.ui.WebContentFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PolicyPagesTest extends AppTestCase {
    private String loadedUrl(Class<? extends AppCompatActivity> screen) {
        AppCompatActivity activity = start(screen, new Intent());
        // The up arrow is shown only when DISPLAY_HOME_AS_UP is among the action bar's display
        // options.
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // The fragment is looked up using its class name as the tag.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(WebContentFragment.class.getName());
        assertEquals(R.id.layoutWebContent, fragment.getId());
        return shadowOf((WebView) fragment.getView()).getLastLoadedUrl();
    }

    @Test
    public void plusPolicyPageIsInTheUsersLanguageElseTheDevices() {
        String path = "http://127.0.0.1:18765/info/seniorpeoplemingle/subscription?device_type=android_phone&rich_package=true&language_preference=";
        assertEquals(path + "en", loadedUrl(PlusPolicyActivity.class));
        // After signing in as user 2, the language parameter changes from en to fr.
        signIn(2);
        assertEquals(path + "fr", loadedUrl(PlusPolicyActivity.class));
    }

    @Test
    public void privacyAndTermsPagesLoadTheirUrls() {
        signIn(2);
        assertEquals("https://app.example/privacy?language_preference=fr", loadedUrl(PrivacyPolicyActivity.class));
        assertEquals("http://127.0.0.1:18765/info/seniorpeoplemingle/terms", loadedUrl(TermConditionsActivity.class));
    }
}
