/*
 * Tests the subscription screen. Package cards load from the server for a pricing region, a load
 * failure shows a retry, and a plus user sees plan status instead of packages. The plan pager
 * turns on its own, and the buttons and links open their screens. The region comes from the
 * preferences that cacheRegion writes or, when they are absent, from the user's subscription
 * currency or the server's default. Packages load asynchronously, so tests poll with waitFor until
 * the expected number of cards is on screen.
 */
package com.mingle.twine.activities;

import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mingle.SeniorPeopleMingle.R;
import com.mingle.twine.AppTestCase;
import com.mingle.twine.data.AppPreferences;
import com.mingle.twine.data.CurrentUserProvider;
import com.mingle.twine.models.User;
import com.mingle.twine.views.PageIndicatorView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlusActivityTest extends AppTestCase {
    private PlusActivity activity;

    private void open() {
        activity = start(PlusActivity.class, PlusActivity.createIntent(RuntimeEnvironment.getApplication(), "test"));
    }

    private ViewGroup packages() {
        return activity.findViewById(R.id.layoutPackages);
    }

    private void waitForPackages(int count) {
        waitFor(() -> packages().getChildCount() == count);
    }

    /**
     * Reads a text view inside the card at the given position among layoutPackages' children.
     */
    private String text(int item, int viewId) {
        return ((TextView) packages().getChildAt(item).findViewById(viewId)).getText().toString();
    }

    private void cacheRegion(String country, String currency) {
        // putString with a null value removes the key, so cacheRegion(null, null) clears the
        // cached region.
        setPreference("pricing_country", country);
        setPreference("pricing_currency", currency);
    }

    @Test
    public void packagesOfTheCachedRegionRenderFromServerAndStore() {
        signIn(1);
        cacheRegion("US", "USD");
        open();
        waitForPackages(3);

        // Cards come back as 12 months, 3 months, 1 month. For example, $95.99 over 12 months
        // shows as $8.00/month and $44.99 over 3 months as $15.00/month.
        assertEquals(Arrays.asList("BEST DEAL", "12 months", "$8.00/month", "$95.99", "SAVE 59%"),
                Arrays.asList(text(0, R.id.tvBadge), text(0, R.id.tvDuration), text(0, R.id.tvPrice), text(0, R.id.tvPackagePrice), text(0, R.id.tvSavings)));
        assertEquals(Arrays.asList("MOST POPULAR", "3 months", "$15.00/month", "$44.99", "SAVE 24%"),
                Arrays.asList(text(1, R.id.tvBadge), text(1, R.id.tvDuration), text(1, R.id.tvPrice), text(1, R.id.tvPackagePrice), text(1, R.id.tvSavings)));
        assertEquals(Arrays.asList("1 month", "$5.00/week", "$19.99"),
                Arrays.asList(text(2, R.id.tvDuration), text(2, R.id.tvPrice), text(2, R.id.tvPackagePrice)));
        // The card without a badge keeps the badge's space (INVISIBLE), while its missing savings
        // line takes no space (GONE).
        assertEquals(View.INVISIBLE, packages().getChildAt(2).findViewById(R.id.tvBadge).getVisibility());
        assertEquals(View.GONE, packages().getChildAt(2).findViewById(R.id.tvSavings).getVisibility());
        // The middle card starts selected, and clicking another card moves the selection so only
        // one card stays selected.
        assertTrue(packages().getChildAt(1).isSelected());

        packages().getChildAt(2).performClick();
        assertTrue(packages().getChildAt(2).isSelected());
        assertFalse(packages().getChildAt(1).isSelected());

        // Reopening with a different cached region must still load three cards.
        cacheRegion("CA", "CAD");
        open();
        waitForPackages(3);
    }

    @Test
    public void regionComesFromTheSubscriptionCurrencyElseTheServerDefault() {
        signIn(1);
        open();
        waitForPackages(3);
        // With no cached region the country is worked out, stored as GB, and the prices show in
        // pounds.
        assertEquals("GB", AppPreferences.getInstance().getCachedCountry(activity));
        assertEquals(Arrays.asList("BEST DEAL", "1 month", "£2.50/week", "£9.99"),
                Arrays.asList(text(0, R.id.tvBadge), text(0, R.id.tvDuration), text(0, R.id.tvPrice), text(0, R.id.tvPackagePrice)));
        assertEquals(Arrays.asList("MOST POPULAR", "£5.00/month", "£39.99"),
                Arrays.asList(text(1, R.id.tvBadge), text(1, R.id.tvPrice), text(1, R.id.tvPackagePrice)));
        Spanned comparePrice = (Spanned) ((TextView) packages().getChildAt(1).findViewById(R.id.tvPackagePrice)).getText();
        // The second card's package price carries exactly one strikethrough span, a crossed-out
        // comparison price.
        assertEquals(1, comparePrice.getSpans(0, comparePrice.length(), StrikethroughSpan.class).length);
        assertEquals("£12.99", text(2, R.id.tvPrice));

        signIn(2);
        // User 2 with the region cleared falls back to the server default, whose first card totals
        // $95.99.
        cacheRegion(null, null);
        open();
        waitFor(() -> packages().getChildCount() == 3 && text(0, R.id.tvPackagePrice).equals("$95.99"));
    }

    @Test
    public void loadErrorShowsRetryWhichLoadsAgain() {
        signIn(1);
        cacheRegion("US", "USD");
        // Stopping the server before opening makes the first load fail.
        server.stop();
        open();
        waitFor(() -> activity.findViewById(R.id.layoutError).getVisibility() == View.VISIBLE);
        assertEquals(0, packages().getChildCount());

        server.start();
        activity.findViewById(R.id.btnRetry).performClick();
        // Retry hides the error at once, before the new load finishes.
        assertEquals(View.GONE, activity.findViewById(R.id.layoutError).getVisibility());
        waitForPackages(3);
    }

    @Test
    public void planStatusShowsRenewalOrEndWithTheDate() {
        signIn(2);
        open();
        // User 2 is a plus member, so the status panel replaces the package list and no package
        // load is awaited.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutPlusStatus).getVisibility());
        assertEquals(View.GONE, packages().getVisibility());
        assertEquals("Your plan renews automatically", ((TextView) activity.findViewById(R.id.tvPlanStatus)).getText().toString());
        assertEquals("Mar 01, 2027", ((TextView) activity.findViewById(R.id.tvExpiryDate)).getText().toString());

        // Editing the server's JSON copy and setting it as the current user changes the user
        // locally only, and the screen is reopened to pick up the change.
        JsonObject oneTime = server.user(2);
        oneTime.addProperty("auto_renew", false);
        CurrentUserProvider.getInstance().setUser(new Gson().fromJson(oneTime, User.class));
        open();
        assertEquals("Your plan does not renew. It ends on:", ((TextView) activity.findViewById(R.id.tvPlanStatus)).getText().toString());

        oneTime.addProperty("is_plus", false);
        CurrentUserProvider.getInstance().setUser(new Gson().fromJson(oneTime, User.class));
        open();
        assertEquals(View.GONE, activity.findViewById(R.id.layoutPlusStatus).getVisibility());
        assertEquals(View.VISIBLE, packages().getVisibility());
    }

    @Test
    public void screenViewIsRecordedForATrackedUser() {
        signIn(1);
        open();
        // Polls until the server has recorded a screen view for user 1.
        waitFor(() -> server.screenViews().contains(1));
    }

    @Test
    public void planPagesScrollByThemselvesAndTheIndicatorTakesTheirColour() {
        open();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        PageIndicatorView indicator = activity.findViewById(R.id.pageIndicator);
        // The indicator takes the colour of the current page, as given by PlanPagerAdapter.
        assertEquals(activity.getColor(R.color.tw_plan_page_messages), indicator.getSelectedColor());
        // Advances main-looper time by three seconds without real waiting. Each step turns one
        // page, and after the third page the pager wraps back to 0.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, pager.getCurrentItem());
        assertEquals(activity.getColor(R.color.tw_plan_page_likes), indicator.getSelectedColor());
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(2, pager.getCurrentItem());
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void buttonsAndPolicyLinksOpenTheirScreens() {
        open();
        TextView policy = activity.findViewById(R.id.tvPolicy);
        assertEquals("By continuing you agree to our Terms of Use and Subscription Policy.", policy.getText().toString());
        // Tapping links and buttons records the started intents on the shadow, and each assertion
        // reads the next one in order.
        assertPolicyLinksOpen(activity, policy);

        activity.findViewById(R.id.btnFeedback).performClick();
        assertEquals(FeedbackActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.btnClose).performClick();
        assertTrue(activity.isFinishing());
    }
}
