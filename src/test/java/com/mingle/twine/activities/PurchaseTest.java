/*
 * Robolectric tests that drive in-app purchases on the Plus and pay-to-use screens. Each test
 * signs in a user, sets pricing preferences, opens a screen and waits for its three package views,
 * then launches a billing flow. It then ends the flow from the test through the billing client's
 * static completePurchase or deliverPurchases and checks the dialogs shown, the transactions the
 * API server recorded and the current user. Those static calls act on the client of the last
 * launched flow, so a flow must be launched before them.
 */
package com.mingle.twine.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.gson.JsonObject;
import com.mingle.SeniorPeopleMingle.R;
import com.mingle.twine.AppTestCase;
import com.mingle.twine.data.CurrentUserProvider;
import com.mingle.twine.models.User;
import com.mingle.twine.utils.CommonUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PurchaseTest extends AppTestCase {
    /**
     * Screen opened by openPlus or openPayToUse; every view helper reads it, so one of those must
     * run first.
     */
    private Activity activity;

    private ViewGroup packages() {
        return activity.findViewById(R.id.layoutPackages);
    }

    /**
     * Starts PlusActivity with the value "test" and blocks until three package views exist, so
     * later clicks hit a loaded list.
     */
    private void openPlus() {
        activity = start(PlusActivity.class, PlusActivity.createIntent(RuntimeEnvironment.getApplication(), "test"));
        waitFor(() -> packages().getChildCount() == 3);
    }

    /**
     * Same as openPlus for the pay-to-use screen, created with the value 5.
     */
    private void openPayToUse() {
        activity = start(PlusPayToUseActivity.class, PlusPayToUseActivity.newIntent(RuntimeEnvironment.getApplication(), 5));
        waitFor(() -> packages().getChildCount() == 3);
    }

    /**
     * Continue launches the store's flow for the selected package; the stand-in answers unpaid.
     */
    private void launchFlow() {
        activity.findViewById(R.id.btnContinue).performClick();
        waitFor(() -> true);
        // The billing client answers each launched flow with USER_CANCELED and no purchases, which
        // must show no dialog and post no transaction.
        assertNull(shownMessage());
        assertTrue(server.transactions().isEmpty());
    }

    /**
     * Waits for exactly one posted transaction and then for the current user to become a power
     * account, so the assertions that follow see the refreshed user.
     */
    private JsonObject verifiedTransaction() {
        waitFor(() -> server.transactions().size() == 1);
        waitFor(() -> CurrentUserProvider.getInstance().getUser().isPowerAccount());
        return server.transactions().get(0);
    }

    /**
     * The message of the latest dialog other than the loading one, or null.
     */
    private static String shownMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog extends AlertDialog, so a loading dialog is filtered out and counts as no
        // message.
        return dialog == null || dialog instanceof ProgressDialog ? null : shadowOf(dialog).getMessage().toString();
    }

    /**
     * A purchased (state 0), auto-renewing pa_3_months purchase with token "t" for the given
     * account id; acknowledged sets whether it is already acknowledged.
     */
    private static Purchase purchase(String accountId, boolean acknowledged) throws Exception {
        return new Purchase("{\"productId\": \"pa_3_months\", \"purchaseToken\": \"t\", \"purchaseState\": 0, \"autoRenewing\": true, "
                + "\"acknowledged\": " + acknowledged + ", \"obfuscatedAccountId\": \"" + accountId + "\"}", "");
    }

    @Test
    public void plusPurchaseIsVerifiedAndTheStatusRefreshed() throws Exception {
        signIn(1);
        setPreference("pricing_country", "US");
        setPreference("pricing_currency", "USD");
        openPlus();
        launchFlow();

        // completePurchase copies the last flow's SKU and account id, so this delivers an
        // unacknowledged pa_3_months subscription for user 1.
        BillingClient.completePurchase(BillingClient.BillingResponseCode.OK);

        JsonObject transaction = verifiedTransaction();
        assertEquals("pa_3_months", transaction.get("product_id").getAsString());
        assertEquals("recurring", transaction.get("purchase_type").getAsString());
        assertEquals(300, PreferenceManager.getDefaultSharedPreferences(activity).getInt("last_purchased_credits", 0));
        waitFor(() -> activity.findViewById(R.id.layoutPlusStatus).getVisibility() == View.VISIBLE);
        // The server's copy of user 1 takes its plan from the transaction's product id.
        assertEquals("pa_3_months", server.user(1).get("plan").getAsString());
    }

    @Test
    public void payToUsePurchaseOfAOneTimeProductIsVerified() throws Exception {
        signIn(1);
        setPreference("pricing_country", "GB");
        openPayToUse();
        // completePurchase below reads the last launched flow, so one of these two clicks on the
        // first package must launch it.
        packages().getChildAt(0).performClick();
        packages().getChildAt(0).performClick();
        waitFor(() -> true);
        assertTrue(server.transactions().isEmpty());

        BillingClient.completePurchase(BillingClient.BillingResponseCode.OK);

        JsonObject transaction = verifiedTransaction();
        // With GB pricing, the first package is the _gb one-month pass, posted as one_time.
        assertEquals("pa_1_month_pass_gb", transaction.get("product_id").getAsString());
        assertEquals("one_time", transaction.get("purchase_type").getAsString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void purchasesOfAnotherAccountAreSkipped() throws Exception {
        signIn(1);
        setPreference("pricing_country", "US");
        setPreference("pricing_currency", "USD");
        // The same check on both screens: a purchase carrying the hashed id of user 2 while user 1
        // is signed in must show no dialog.
        for (int screen = 0; screen < 2; screen++) {
            if (screen == 0) {
                openPlus();
            } else {
                openPayToUse();
            }
            launchFlow();
            BillingClient.deliverPurchases(BillingClient.BillingResponseCode.OK, Collections.singletonList(purchase(CommonUtils.hashUserId("2"), false)));
            waitFor(() -> true);
            assertNull(shownMessage());
        }
    }

    @Test
    public void acknowledgedRenewalOfAPowerAccountReloadsTheUser() throws Exception {
        // User 2 gets an already acknowledged purchase with its own hashed id.
        User before = signIn(2);
        setPreference("pricing_country", "US");
        openPayToUse();
        launchFlow();

        BillingClient.deliverPurchases(BillingClient.BillingResponseCode.OK, Collections.singletonList(purchase(CommonUtils.hashUserId("2"), true)));

        // Passes only once the current user object is replaced, while no transaction is posted.
        waitFor(() -> CurrentUserProvider.getInstance().getUser() != before);
        assertTrue(server.transactions().isEmpty());
    }

    @Test
    public void errorShowsItsCodeAndCancelShowsNothingBothRecorded() throws Exception {
        signIn(1);
        setPreference("pricing_country", "US");
        setPreference("pricing_currency", "USD");
        openPlus();
        launchFlow();
        // A cancel with null purchases shows nothing.
        BillingClient.deliverPurchases(BillingClient.BillingResponseCode.USER_CANCELED, null);
        waitFor(() -> true);
        assertNull(shownMessage());
        BillingClient.deliverPurchases(BillingClient.BillingResponseCode.ERROR, Collections.emptyList());
        // ERROR is 6 in BillingResponseCode, and the Plus screen shows the message without a
        // prefix.
        waitFor(() -> "The purchase failed with code 6".equals(shownMessage()));

        openPayToUse();
        // Continue is clicked without launchFlow's checks, so the ERROR below goes to this
        // screen's client, where the message gains an "Error: " prefix.
        activity.findViewById(R.id.btnContinue).performClick();
        BillingClient.deliverPurchases(BillingClient.BillingResponseCode.ERROR, null);
        waitFor(() -> "Error: The purchase failed with code 6".equals(shownMessage()));
        // The store's unpaid answer to each of the two flows is a cancel, recorded as well
        assertEquals(5, ShadowLog.getLogsForTag("FirebaseCrashlytics").size());
    }
}
