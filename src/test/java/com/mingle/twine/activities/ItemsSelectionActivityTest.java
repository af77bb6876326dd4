/*
 * Tests the selection screen chosen by the KEY_TYPE extra, where a type shows one or two lists and
 * going back returns the chosen values as result extras. A test opens the screen with a type and
 * the current values as extras, taps rows by position, then presses back and reads the result code
 * and intent. The helpers find each list by its order inside the first child of layoutContent, so
 * they depend on that layout shape.
 */
package com.mingle.twine.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.mingle.SeniorPeopleMingle.R;
import com.mingle.twine.AppTestCase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ItemsSelectionActivityTest extends AppTestCase {
    private ItemsSelectionActivity activity;

    private void open(int type, Intent extras) {
        // putExtra returns the same intent, so the type is added to the caller's extras before
        // launch.
        activity = start(ItemsSelectionActivity.class, extras.putExtra(ItemsSelectionActivity.KEY_TYPE, type));
    }

    private ListView list(int index) {
        ViewGroup content = activity.findViewById(R.id.layoutContent);
        // Index 0 is the first list. Type 1 also has a second list at index 1, which the religion
        // test uses for seriousness.
        return (ListView) ((ViewGroup) content.getChildAt(0)).getChildAt(index);
    }

    private void tap(int list, int... positions) {
        for (int position : positions) {
            // Passes the position as the row id too and gives no row view, so only the list's
            // click and check handling runs.
            list(list).performItemClick(null, position, position);
        }
    }

    private Intent back(int expectedResult) {
        // Going back is what delivers the result here, so the result code and intent are read
        // after it.
        activity.onBackPressed();
        assertEquals(expectedResult, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    private static void tapUpArrow(Activity screen, int toolbarId) {
        Toolbar toolbar = screen.findViewById(toolbarId);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The up arrow is the toolbar's navigation ImageButton, but any other ImageButton
            // child would be clicked as well.
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
    }

    @Test
    public void upArrowActsAsBack() {
        signIn(1);
        open(0, new Intent().putExtra(ItemsSelectionActivity.KEY_CURRENT_GENDER, "female"));
        // Female is current and sits at row 1, so tapping row 0 picks male, which the up arrow
        // must then return just as back does.
        tap(0, 0);
        tapUpArrow(activity, R.id.toolbarLayout);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("male", shadowOf(activity).getResultIntent().getStringExtra(ItemsSelectionActivity.KEY_NEW_GENDER));

        // The same up-arrow handling is checked on a second screen whose toolbar has a different
        // id.
        Activity policy = start(PlusPolicyActivity.class, new Intent());
        tapUpArrow(policy, R.id.toolbar);
        assertTrue(policy.isFinishing());
    }

    @Test
    public void genderChoiceIsReturnedOnBack() {
        signIn(1);
        open(0, new Intent().putExtra(ItemsSelectionActivity.KEY_CURRENT_GENDER, "female"));
        ListView genders = list(0);
        assertEquals("Gender", ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(2, genders.getCount());
        assertEquals("male", genders.getItemAtPosition(0));
        // The current value checks its row on open: female is row 1 of male, female.
        assertTrue(genders.isItemChecked(1));

        tap(0, 0);

        Intent result = back(Activity.RESULT_OK);
        assertEquals(0, result.getIntExtra(ItemsSelectionActivity.KEY_TYPE, -1));
        assertEquals("male", result.getStringExtra(ItemsSelectionActivity.KEY_NEW_GENDER));
    }

    @Test
    public void singleChoiceTypesReturnTheCheckedValue() {
        signIn(1);
        open(2, new Intent());
        tap(0, 2);
        // Row 2 of type 2's list returns the stored key both, not the label shown in the row.
        assertEquals("both", back(Activity.RESULT_OK).getStringExtra(ItemsSelectionActivity.KEY_NEW_LOOKING_FOR_GENDER));

        open(6, new Intent().putExtra(ItemsSelectionActivity.KEY_CURRENT_ETHNICITY, "black"));
        // Rows show labels such as Black while the result carries the lower-case key, so tapping
        // row 2 returns white.
        assertEquals("Black", list(0).getItemAtPosition(1));
        assertTrue(list(0).isItemChecked(1));
        tap(0, 2);
        assertEquals("white", back(Activity.RESULT_OK).getStringExtra(ItemsSelectionActivity.KEY_NEW_ETHNICITY));
    }

    @Test
    public void religionAndSeriousnessAreReadEachOnItsOwn() {
        signIn(1);
        open(1, new Intent().putExtra(ItemsSelectionActivity.KEY_CURRENT_RELIGION, "jewish"));
        assertTrue(list(0).isItemChecked(1));
        // -1 means no row is checked: no current seriousness was passed, so the second list starts
        // empty.
        assertEquals(-1, list(1).getCheckedItemPosition());
        tap(1, 1);
        Intent result = back(Activity.RESULT_OK);
        // Religion comes back as its current value even though only the seriousness list was
        // tapped.
        assertEquals("jewish", result.getStringExtra(ItemsSelectionActivity.KEY_NEW_RELIGION));
        assertEquals("very_important", result.getStringExtra(ItemsSelectionActivity.KEY_NEW_RELIGION_SERIOUSNESS));
    }

    @Test
    public void distanceReturnsTheValueOrNullForTheLastEntry() {
        signIn(1);
        open(4, new Intent().putExtra(ItemsSelectionActivity.KEY_CURRENT_LOOKING_FOR_DISTANCE, 50));
        // The rows are three distances plus a final no-distance entry, and a current value of 50
        // checks row 1.
        assertEquals(4, list(0).getCount());
        assertEquals("100 km", list(0).getItemAtPosition(2));
        assertEquals("No distance", list(0).getItemAtPosition(3));
        assertTrue(list(0).isItemChecked(1));
        tap(0, 2);
        assertEquals(100, back(Activity.RESULT_OK).getSerializableExtra(ItemsSelectionActivity.KEY_NEW_LOOKING_FOR_DISTANCE));

        open(4, new Intent());
        // With no current distance the last row is checked, and going back returns the key with a
        // null value rather than leaving it out.
        assertTrue(list(0).isItemChecked(3));
        Intent result = back(Activity.RESULT_OK);
        assertTrue(result.hasExtra(ItemsSelectionActivity.KEY_NEW_LOOKING_FOR_DISTANCE));
        assertNull(result.getStringExtra(ItemsSelectionActivity.KEY_NEW_LOOKING_FOR_DISTANCE));
    }

    @Test
    public void countriesAreReturnedWithAndWithoutSelectAll() {
        signIn(1);
        Intent current = new Intent().putStringArrayListExtra(ItemsSelectionActivity.KEY_CURRENT_LOOKING_FOR_COUNTRIES, new ArrayList<>(Arrays.asList("GB")));
        open(5, current);
        assertEquals("United Kingdom", list(0).getItemAtPosition(1));
        assertEquals("Any country", list(0).getItemAtPosition(3));
        tap(0, 2);
        // The countries list allows several choices: GB was current and tapping row 2 adds CA,
        // giving GB, CA. Tapping row 3, Any country, then empties the list.
        assertEquals(Arrays.asList("GB", "CA"), back(Activity.RESULT_OK).getSerializableExtra(ItemsSelectionActivity.KEY_NEW_LOOKING_FOR_COUNTRIES));
        tap(0, 3);
        assertEquals(new ArrayList<>(), back(Activity.RESULT_OK).getSerializableExtra(ItemsSelectionActivity.KEY_NEW_LOOKING_FOR_COUNTRIES));

        open(5, new Intent(current).putExtra(ItemsSelectionActivity.KEY_ALLOW_SELECT_ALL, true));
        // With select-all allowed, rows 0 and 2 are added to the current GB, and the result
        // follows row order (US, GB, CA), not the order of choosing.
        tap(0, 0, 2);
        assertEquals(Arrays.asList("US", "GB", "CA"), back(Activity.RESULT_OK).getSerializableExtra(ItemsSelectionActivity.KEY_NEW_LOOKING_FOR_COUNTRIES));

        open(5, new Intent());
        // No current countries and no taps still return an empty list, not a missing extra.
        assertEquals(new ArrayList<>(), back(Activity.RESULT_OK).getSerializableExtra(ItemsSelectionActivity.KEY_NEW_LOOKING_FOR_COUNTRIES));
    }

    @Test
    public void spokenLanguagesAreReturnedAsCodes() {
        signIn(1);
        open(7, new Intent().putStringArrayListExtra(ItemsSelectionActivity.KEY_CURRENT_USER_SPEAK_LANGUAGES, new ArrayList<>(Arrays.asList("en"))));
        assertEquals("Español", list(0).getItemAtPosition(1));
        tap(0, 2);
        assertEquals(Arrays.asList("en", "fr"), back(Activity.RESULT_OK).getSerializableExtra(ItemsSelectionActivity.KEY_NEW_USER_SPEAK_LANGUAGES));
    }

    @Test
    public void withoutUserOrSettingsOrKnownTypeNothingIsReturned() {
        // With no signed-in user the screen returns a cancelled result.
        open(0, new Intent());
        back(Activity.RESULT_CANCELED);

        signIn(2);
        // User 2 is signed in but still gets a cancelled result, which the test name ties to
        // missing settings.
        open(0, new Intent());
        back(Activity.RESULT_CANCELED);

        signIn(1);
        open(3, new Intent());
        // Type 3 is not handled: the content area stays empty and no fragment is added.
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.layoutContent)).getChildCount());
        assertFalse(activity.getSupportFragmentManager().getFragments().size() > 0);
        back(Activity.RESULT_CANCELED);
    }
}
