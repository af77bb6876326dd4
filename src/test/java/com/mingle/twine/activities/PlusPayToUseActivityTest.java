/*
 * Tests the pay-to-use screen, opened with a people count of 42. It covers the package cards
 * loaded for the stored pricing country, the fallback when no country is stored, the progress
 * dialog when the server is down, and where a power-account update event sends the current user.
 * setUser builds the current user from the server's JSON with some fields overridden locally,
 * without touching the server or the stored token.
 */
package com.mingle.twine.activities;

import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mingle.SeniorPeopleMingle.R;
import com.mingle.twine.AppTestCase;
import com.mingle.twine.data.AppPreferences;
import com.mingle.twine.data.CurrentUserProvider;
import com.mingle.twine.models.User;
import com.mingle.twine.models.eventbus.UserPowerAccountUpdatedEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlusPayToUseActivityTest extends AppTestCase {
    private PlusPayToUseActivity activity;

    private void open() {
        activity = start(PlusPayToUseActivity.class, PlusPayToUseActivity.newIntent(RuntimeEnvironment.getApplication(), 42));
    }

    private ViewGroup packages() {
        return activity.findViewById(R.id.layoutPackages);
    }

    private String text(int item, int viewId) {
        return ((TextView) packages().getChildAt(item).findViewById(viewId)).getText().toString();
    }

    private void setUser(int userId, String change) {
        JsonObject json = server.user(userId);
        // Each top-level key of change replaces the same key in the server user's JSON, so a
        // nested object is replaced whole rather than merged.
        new JsonParser().parse(change).getAsJsonObject().entrySet().forEach(e -> json.add(e.getKey(), e.getValue()));
        CurrentUserProvider.getInstance().setUser(new Gson().fromJson(json, User.class));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void packagesOfTheStoredCountryRender() {
        signIn(1);
        setPreference("pricing_country", "US");
        open();
        assertEquals("42", ((TextView) activity.findViewById(R.id.tvPeopleCount)).getText().toString());
        waitFor(() -> packages().getChildCount() == 3);

        assertEquals(View.GONE, packages().getChildAt(0).findViewById(R.id.tvBadge).getVisibility());
        // Cards here run 1, 3, 12 months, with the month count and its label in separate views.
        assertEquals(Arrays.asList("1", "Month", "$5.00/week", "$19.99"),
                Arrays.asList(text(0, R.id.tvMonthCount), text(0, R.id.tvMonthLabel), text(0, R.id.tvPricePerUnit), text(0, R.id.tvTotalPrice)));
        // The first card hides its savings text but keeps its space.
        assertEquals(View.INVISIBLE, packages().getChildAt(0).findViewById(R.id.tvSave).getVisibility());
        assertEquals(Arrays.asList("MOST POPULAR", "3", "Months", "$15.00/month", "$44.99", "SAVE 24%"),
                Arrays.asList(text(1, R.id.tvBadge), text(1, R.id.tvMonthCount), text(1, R.id.tvMonthLabel), text(1, R.id.tvPricePerUnit), text(1, R.id.tvTotalPrice), text(1, R.id.tvSave)));
        assertEquals(Arrays.asList("BEST DEAL", "12", "$8.00/month", "$95.99", "SAVE 59%"),
                Arrays.asList(text(2, R.id.tvBadge), text(2, R.id.tvMonthCount), text(2, R.id.tvPricePerUnit), text(2, R.id.tvTotalPrice), text(2, R.id.tvSave)));
        assertTrue(packages().getChildAt(1).isSelected());
        // The loading dialog has closed by the time the cards are shown.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        packages().getChildAt(2).performClick();
        assertTrue(packages().getChildAt(2).isSelected());
        assertFalse(packages().getChildAt(1).isSelected());
        assertPolicyLinksOpen(activity, activity.findViewById(R.id.tvPolicy));
        for (int id : new int[] {R.id.btnContinue, R.id.tvPolicy}) {
            View view = activity.findViewById(id);
            Rect shown = new Rect();
            // getGlobalVisibleRect returns false when nothing is visible, and equal heights mean
            // the view is not cut off at the top or bottom.
            assertTrue(view.getGlobalVisibleRect(shown) && shown.height() == view.getHeight());
        }

        setPreference("pricing_country", "CA");
        open();
        waitFor(() -> packages().getChildCount() == 3);
    }

    @Test
    public void countryComesFromThePowerAccountCurrencyElseNone() {
        // The power account's product id decides the country, and this one yields GB, which is
        // then cached.
        setUser(2, "{\"power_account\": {\"product_id\": \"pa_6_months_gb\"}}");
        open();
        waitFor(() -> packages().getChildCount() == 3);
        assertEquals("GB", AppPreferences.getInstance().getCachedCountry(activity));
        assertEquals("£9.99", text(2, R.id.tvTotalPrice));

        setUser(1, "{}");
        // For a user without a power account and no stored country, nothing gets cached, yet
        // dollar prices still load.
        setPreference("pricing_country", null);
        open();
        waitFor(() -> packages().getChildCount() == 3);
        assertEquals("$95.99", text(2, R.id.tvTotalPrice));
        assertNull(AppPreferences.getInstance().getCachedCountry(activity));
    }

    @Test
    public void withoutServerTheProgressClosesAndNoPackageShows() {
        signIn(1);
        server.stop();
        open();
        // Even with the server down the progress dialog must close.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, packages().getChildCount());
    }

    @Test
    public void powerAccountUpdateRoutesAPayingUser() {
        // A user who is not a power account: the event leaves the screen open and starts nothing.
        setUser(2, "{\"is_power_account\": false}");
        open();
        EventBus.getDefault().post(new UserPowerAccountUpdatedEvent());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Once the stored user 2 is signed in, the event sends the user to photo verification in
        // scammer-login mode and finishes the screen.
        signIn(2);
        EventBus.getDefault().post(new UserPowerAccountUpdatedEvent());
        Intent verify = shadowOf(activity).getNextStartedActivity();
        assertEquals(VerifyPhotoActivity.class.getName(), verify.getComponent().getClassName());
        assertEquals(VerifyPhotoActivity.Mode.SCAMMER_LOGIN, verify.getSerializableExtra(VerifyPhotoActivity.KEY_MODE));
        assertTrue(activity.isFinishing());

        setUser(2, "{\"verification_result\": {\"approved\": true}}");
        open();
        EventBus.getDefault().post(new UserPowerAccountUpdatedEvent());
        // With verification approved, the next screen is read from the application's started
        // intents and is the language selection.
        Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LanguageSelectionActivity.class.getName(), main.getComponent().getClassName());
    }
}
