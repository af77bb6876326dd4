/*
 * Tests the language list, where choosing a row and pressing save applies the language. With
 * nobody signed in it applies at once, while for a signed-in user it applies only after the server
 * accepts it. Each test reads back the app's current language, the resources' locale, the server's
 * stored language_preference and the language_selection_required preference.
 */
package com.mingle.twine.activities;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.mingle.SeniorPeopleMingle.R;
import com.mingle.twine.AppTestCase;
import com.mingle.twine.managers.SessionManager;
import com.mingle.twine.utils.LanguageUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LanguageSelectionActivityTest extends AppTestCase {
    private LanguageSelectionActivity activity;
    private ListView list;

    private void open() {
        activity = start(LanguageSelectionActivity.class, new Intent());
        list = activity.findViewById(R.id.lvLanguages);
    }

    private void choose(String language) {
        // Rows follow the order of getSupportedLanguages, so a code's index there is its row
        // position.
        int position = Arrays.asList(LanguageUtils.getSupportedLanguages()).indexOf(language);
        // A real row view is passed so the adapter's click handling sees that row, and save then
        // confirms the choice.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        activity.findViewById(R.id.btnSave).performClick();
    }

    private String rowText(int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tvContent)).getText().toString();
    }

    private boolean selectionRequired() {
        // Reads with a default of true, so an unset flag counts as still required.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("language_selection_required", true);
    }

    @Test
    public void withoutUserListsLanguagesAndAppliesTheChoiceLocally() {
        open();
        assertEquals(6, list.getCount());
        assertEquals("English", rowText(0));
        assertEquals("Français", rowText(2));
        assertTrue(list.isItemChecked(0));

        choose("fr");

        assertTrue(list.isItemChecked(2));
        assertFalse(list.isItemChecked(0));
        assertEquals("fr", LanguageUtils.getCurrentLanguage(activity));
        assertEquals("fr", RuntimeEnvironment.getApplication().getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertFalse(selectionRequired());
        // Without a user nothing is sent, so the server's copy keeps en.
        assertEquals("en", server.user(1).get("language_preference").getAsString());
    }

    @Test
    public void signedInUserSavesTheLanguageOnTheServerFirst() {
        signIn(1);
        open();
        choose("de");

        // The save goes through the server, so the test polls until the response has applied de.
        waitFor(() -> "de".equals(LanguageUtils.getCurrentLanguage(activity)));
        assertEquals("de", server.user(1).get("language_preference").getAsString());
        assertFalse(selectionRequired());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void refusedSaveDismissesLoadingAndAppliesNothing() {
        signIn(1);
        // The stored token is replaced after sign-in so that the server refuses the save.
        setPreference(SessionManager.KEY_ACCESS_TOKEN, "wrong-token");
        open();
        choose("de");

        // The loading dialog closing marks the point where the refused response has been handled.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("en", LanguageUtils.getCurrentLanguage(activity));
        assertEquals("en", server.user(1).get("language_preference").getAsString());
        assertTrue(selectionRequired());
    }
}
