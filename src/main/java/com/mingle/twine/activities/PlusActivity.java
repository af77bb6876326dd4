/*
 * Shows the Plus plan purchase screen: a paging banner that advances on its own, a grid of priced
 * packages, and the Google Play Billing purchase flow. Once the BillingManager reports that setup
 * is finished, refreshProducts resolves a region and fetches credit products from
 * BillingRepository. It then queries subscription and in-app SKU details into skuDetailsById, and
 * builds and renders PackageItem cards from them. Tapping the selected card again, or Continue,
 * launches a purchase tagged with the hashed user id. onPurchasesUpdated accepts only purchases
 * that carry that id: it stores credits, logs analytics, schedules server verification and
 * consumes the purchase. The plan status block is refreshed from the current user after creation
 * and on user events.
 */
package com.mingle.twine.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.UnderlineSpan;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mingle.SeniorPeopleMingle.R;
import com.mingle.global.utils.date.DateTimeUtils;
import com.mingle.twine.TwineApplication;
import com.mingle.twine.billing.BillingManager;
import com.mingle.twine.data.AppPreferences;
import com.mingle.twine.data.BillingRepository;
import com.mingle.twine.data.CurrentUserProvider;
import com.mingle.twine.databinding.ActivityPlusBinding;
import com.mingle.twine.databinding.ItemPackageBinding;
import com.mingle.twine.models.CreditProduct;
import com.mingle.twine.models.FlurryLogPurchase;
import com.mingle.twine.models.IapTransaction;
import com.mingle.twine.models.ScreenViewTracking;
import com.mingle.twine.models.User;
import com.mingle.twine.models.eventbus.DiscountRewardEvent;
import com.mingle.twine.models.eventbus.UserPowerAccountUpdatedEvent;
import com.mingle.twine.models.eventbus.UserReloadedEvent;
import com.mingle.twine.net.jobs.IapProcessJob;
import com.mingle.twine.utils.CommonUtils;
import com.mingle.twine.utils.DimensionUtils;
import com.mingle.twine.utils.analytics.AnalyticsTracker;
import com.mingle.twine.utils.rx.RxSchedulers;
import com.mingle.twine.views.adapters.PlanPagerAdapter;
import com.mingle.twine.ui.dialogs.DialogUtils;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;

import io.reactivex.Single;
import io.reactivex.disposables.Disposable;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves both as the click listener for the fixed buttons and as the BillingListener for the
 * BillingManager it creates. Billing callbacks therefore arrive here, and several of them check
 * that billingManager is still set, which onDestroy clears.
 */
public class PlusActivity extends BaseActivity implements View.OnClickListener, BillingManager.BillingListener {

    /**
     * Tracking name read from the intent extra in onPostCreate; it stays null when the extra is
     * absent. It is passed to each analytics call made on this screen.
     */
    protected String screenName;

    private ActivityPlusBinding binding;
    private BillingManager billingManager;
    /**
     * Details for both subscription and in-app SKUs, keyed by SKU id. Cleared on each
     * refreshProducts. Read for prices, for launching a purchase and for matching returned
     * purchases.
     */
    private final Map<String, SkuDetails> skuDetailsById = new HashMap<>();
    /**
     * Products kept by filterProducts, in the order buildPackageItems uses to assign badges and
     * the base price. Cleared on each refresh before a new fetch appends to it.
     */
    private final List<CreditProduct> creditProducts = new ArrayList<>();
    /**
     * Set only once billing setup has finished; until then launchPurchase returns early.
     */
    private boolean billingReady;
    /**
     * The card currently highlighted. Its tag holds the product id that purchaseSelected looks up.
     */
    private View selectedView;
    /**
     * Main-thread handler for the banner auto-scroll. The same Runnable instance is kept so that
     * removeCallbacks can cancel a pending step.
     */
    private final Handler handler = new Handler();
    private final Runnable autoScrollTask = this::advanceAutoScroll;

    /**
     * Last step of the SKU query chain, called after onSubsSkuDetails. It adds the in-app details
     * to the map and renders the packages. It is skipped while the activity is finishing, so no
     * views are built for a closing screen.
     */
    private void onInappSkuDetails(@NonNull BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        if (isFinishing()) return;
        if (!CollectionUtils.isEmpty(skuDetailsList)) {
            for (SkuDetails details : skuDetailsList) {
                skuDetailsById.put(details.getSku(), details);
            }
        }
        loadPackages();
        hideProgress();
    }

    /**
     * A tap on the card that is already selected buys it. Any other tap moves the highlight: it
     * clears the previous view (null is allowed) and marks the new one. renderPackages also routes
     * here through performClick for the preselected card.
     */
    private void onPackageClicked(View view) {
        if (selectedView != null && selectedView == view) {
            purchaseSelected();
        } else {
            setPackageSelected(selectedView, false);
            selectedView = view;
            setPackageSelected(selectedView, true);
        }
    }

    /**
     * Stores the subscription details, then queries the same id list as in-app items. This way
     * both kinds are in skuDetailsById before packages are built. The list holds both product and
     * alternative ids from filterProducts.
     */
    private void onSubsSkuDetails(List<String> subSkuList, @NonNull BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        if (!CollectionUtils.isEmpty(skuDetailsList)) {
            for (SkuDetails details : skuDetailsList) {
                skuDetailsById.put(details.getSku(), details);
            }
        }
        if (billingManager != null) {
            billingManager.querySkuDetailsAsync(BillingClient.SkuType.INAPP, subSkuList, this::onInappSkuDetails);
        }
    }

    /**
     * Rebuilds the package grid from scratch. An empty or null list shows the error layout
     * instead.
     */
    private void renderPackages(List<PackageItem> packageItems) throws Exception {
        View.OnClickListener packageClickListener = this::onPackageClicked;
        binding.layoutPackages.removeAllViews();
        if (!CollectionUtils.isEmpty(packageItems)) {
            // The selected-state fill is the primary colour at 3% opacity: 0.03 * 255 = 7.65,
            // which rounds to alpha 8.
            int backgroundSelectedColor = ColorUtils.setAlphaComponent(ContextCompat.getColor(this, R.color.tw_primaryColor), Math.round(0.03f * 255));
            float radiusInPx = DimensionUtils.dpToPx(this, 8);
            for (PackageItem packageItem : packageItems) {
                // Runs once per item, but only the first call matters: progress is hidden as soon
                // as any package is about to show.
                hideProgress();
                ItemPackageBinding packageBinding = ItemPackageBinding.inflate(LayoutInflater.from(this), null, false);
                // Each card gets its own drawables, so selection state is tracked per view.
                setRoundedBackground(packageBinding.viewBackground, backgroundSelectedColor, radiusInPx);

                // A badge id of zero means no badge. INVISIBLE keeps the badge's space so that
                // cards stay aligned.
                if (packageItem.badgeResId != 0) {
                    packageBinding.tvBadge.setVisibility(View.VISIBLE);
                    packageBinding.tvBadge.setText(packageItem.badgeResId);
                } else {
                    packageBinding.tvBadge.setVisibility(View.INVISIBLE);
                }
                packageBinding.tvDuration.setText(packageItem.duration);

                if (!TextUtils.isEmpty(packageItem.savingsText)) {
                    packageBinding.tvSavings.setVisibility(View.VISIBLE);
                    packageBinding.tvSavings.setText(packageItem.savingsText);
                } else {
                    packageBinding.tvSavings.setVisibility(View.GONE);
                }
                packageBinding.tvPrice.setText(packageItem.pricePerDuration);
                packageBinding.tvPackagePrice.setText(packageItem.price);

                if (!TextUtils.isEmpty(packageItem.savingsText)) {
                    packageBinding.tvSavings.setVisibility(View.VISIBLE);
                    packageBinding.tvSavings.setText(packageItem.savingsText);
                } else {
                    packageBinding.tvSavings.setVisibility(View.GONE);
                }

                // The tag carries the product id, which purchaseSelected uses as the key into
                // skuDetailsById.
                packageBinding.layoutPackage.setTag(packageItem.product.getProductId());
                packageBinding.layoutPackage.setOnClickListener(packageClickListener);
                // This must come after setOnClickListener, because performClick only triggers a
                // listener that is already attached.
                if (packageItem.selected) {
                    packageBinding.layoutPackage.performClick();
                }
                FlexboxLayout.LayoutParams layoutParams = new FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // A flex basis of 50% puts two cards in each row.
                layoutParams.setFlexBasisPercent(0.5f);
                binding.layoutPackages.addView(packageBinding.getRoot(), layoutParams);
            }
        } else {
            binding.layoutError.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches products for the region with the fixed "pa" type; null leaves the region choice to
     * the repository. Active ones are kept through filterProducts, and the resulting id list
     * starts the SKU query chain. The subscription is disposed on ON_DESTROY; errors show the
     * retry layout.
     */
    private void loadCreditProducts(@Nullable String region) {
        BillingRepository.getInstance().fetchCreditProducts(region, "pa")
                .doOnSubscribe(disposable -> onCreditsLoading(disposable))
                .map(creditProducts -> filterProducts(creditProducts))
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(subSkuList -> querySubscriptions(subSkuList), e -> onLoadError(e));
    }

    /**
     * Queries a single subscription SKU only to learn the store currency. onSubscriptionDetails
     * turns that currency into a region.
     */
    private void loadSubscription(@NonNull String subSku) {
        if (billingManager != null) {
            List<String> skuList = new ArrayList<>();
            skuList.add(subSku);
            billingManager.querySkuDetailsAsync(BillingClient.SkuType.SUBS, skuList, (billingResult, skuDetailsList) -> onSubscriptionDetails(billingResult, skuDetailsList));
        }
    }

    /**
     * Runs on the io scheduler the caller applies. It saves the raw currency, the currency's
     * country and the network country before choosing the region.
     */
    private Single<String> fetchRegion(final String selectedCurrencyCode) {
        return Single.fromCallable(() -> {
            String networkCountry = CommonUtils.getNetworkCountry(TwineApplication.getInstance());
            final String currencyCountry = CommonUtils.getCountryForCurrency(selectedCurrencyCode);
            AppPreferences.getInstance().saveRegionInfo(TwineApplication.getInstance(), selectedCurrencyCode, currencyCountry, networkCountry);
            String region;
            // The region comes from the currency's country when that is non-empty, otherwise from
            // the network country. Only when both are empty does it fall back to the user's
            // country, or to "" without a user.
            if (TextUtils.isEmpty(currencyCountry) && TextUtils.isEmpty(networkCountry)) {
                User user = CurrentUserProvider.getInstance().getUser();
                region = user != null ? user.getCountryCode() : "";
            } else {
                region = !TextUtils.isEmpty(currencyCountry) ? currencyCountry : networkCountry;
            }
            return region;
        });
    }

    /**
     * Logs only when details for the purchased SKU are known. The price is micros divided by
     * 1,000,000, so 4,990,000 micros is logged as 4.99, with a quantity of 1.
     */
    private void logPurchase(Purchase inAppPurchase) {
        if (inAppPurchase != null) {
            SkuDetails skuDetails = skuDetailsById.get(inAppPurchase.getSku());

            if (skuDetails != null) {
                Map<String, String> requestParams = new HashMap<>();
                requestParams.put("type", skuDetails.getType());

                FlurryLogPurchase log = new FlurryLogPurchase(skuDetails.getTitle(), skuDetails.getSku(), 1,
                        1.0 * skuDetails.getPriceAmountMicros() / 1_000_000, skuDetails.getPriceCurrencyCode(),
                        inAppPurchase.getOrderId(), requestParams);

                AnalyticsTracker.logPurchase(log);
                AnalyticsTracker.logPurchaseSku(screenName, skuDetails.getSku());
            }
        }
    }

    /**
     * Stores the credit count of the product whose id matches the SKU, ignoring case. Any failure
     * here is swallowed, so logging and verification in onPurchasesUpdated still run.
     */
    private void grantCredits(@NonNull Purchase purchase) {
        try {
            CreditProduct product = findCreditProduct(purchase.getSku());
            if (product != null) {
                AppPreferences.getInstance().saveLastPurchasedCredits(TwineApplication.getInstance(), product.getCredits());
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * First query of the chain: subscription details for every id from filterProducts. The
     * callback keeps the list for the in-app query that follows.
     */
    private void querySubscriptions(List<String> subscriptionsSkuList) {
        if (billingManager != null) {
            billingManager.querySkuDetailsAsync(BillingClient.SkuType.SUBS, subscriptionsSkuList, (billingResult, skuDetailsList) -> onSubsSkuDetails(subscriptionsSkuList, billingResult, skuDetailsList));
        }
    }

    /**
     * Schedules the next banner step 3 seconds from now.
     */
    private void startAutoScroll() {
        scheduleAutoScroll(0);
    }

    /**
     * Removing the pending task first keeps at most one step queued. The delay is the given time
     * plus 3,000 ms, so after a drag ends the wait is 2,000 + 3,000 = 5,000 ms.
     */
    private void scheduleAutoScroll(long delayMillis) {
        handler.removeCallbacks(autoScrollTask);
        handler.postDelayed(autoScrollTask, delayMillis + 3_000L);
    }

    /**
     * onClick dispatches all four buttons by comparing view identity.
     */
    private void bindClickListeners() {
        binding.btnClose.setOnClickListener(this);
        binding.btnContinue.setOnClickListener(this);
        binding.btnFeedback.setOnClickListener(this);
        binding.btnRetry.setOnClickListener(this);
    }

    /**
     * Applies the selection state to the card and to its background, whose StateListDrawable
     * switches on state_selected, and recolours the duration and price text. A null view is
     * ignored, which covers the very first selection.
     */
    private void setPackageSelected(View v, boolean selected) {
        if (v != null) {
            v.setSelected(selected);
            TextView tvDuration = v.findViewById(R.id.tvDuration);
            TextView tvPrice = v.findViewById(R.id.tvPrice);
            View viewBackground = v.findViewById(R.id.viewBackground);
            int textColor = ContextCompat.getColor(this, selected ? R.color.package_selected_text_color : R.color.package_unselected_text_color);

            if (tvPrice != null) {
                tvPrice.setTextColor(textColor);
            }
            if (tvDuration != null) {
                tvDuration.setTextColor(textColor);
            }
            if (viewBackground != null) {
                viewBackground.setSelected(selected);
            }
        }
    }

    /**
     * Shows a waiting message, builds the transaction from the purchase fields, and schedules
     * IapProcessJob to verify it outside this screen.
     */
    private void startPurchaseVerification(String subType, String packageName, String productId, String purchaseToken, String orderId) {
        DialogUtils.showMessage(getString(R.string.tw_plus_wait_verify), R.drawable.tw_in_app_transaction_icon, null);
        IapTransaction iapTransaction = new IapTransaction();
        iapTransaction.setPackageName(packageName);
        iapTransaction.setProductId(productId);
        iapTransaction.setOrderId(orderId);
        iapTransaction.setPurchaseType(subType);
        iapTransaction.setPurchaseToken(purchaseToken);
        hideProgress();
        IapProcessJob.schedule(iapTransaction);
    }

    /**
     * One-button dialog; the neutral button only dismisses it.
     */
    private void showErrorDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setNeutralButton(getString(R.string.tw_ok), null);
        builder.create().show();
    }

    /**
     * Builds a two-state background. The selected state uses the tinted fill and every other state
     * (WILD_CARD) uses plain white; both share the corner radius. The selected entry has to be
     * added first, because a StateListDrawable uses the first entry whose state matches.
     */
    private void setRoundedBackground(View viewBackground, @ColorInt int selectedBgColor, float cornerRadiusInPx) {
        StateListDrawable stateListDrawable = new StateListDrawable();

        GradientDrawable unselectedBg = new GradientDrawable();
        unselectedBg.setColor(Color.WHITE);
        unselectedBg.setShape(GradientDrawable.RECTANGLE);
        unselectedBg.setCornerRadius(cornerRadiusInPx);


        GradientDrawable selectBg = new GradientDrawable();
        selectBg.setColor(selectedBgColor);
        selectBg.setShape(GradientDrawable.RECTANGLE);
        selectBg.setCornerRadius(cornerRadiusInPx);

        stateListDrawable.addState(new int[]{android.R.attr.state_selected}, selectBg);
        stateListDrawable.addState(StateSet.WILD_CARD, unselectedBg);
        viewBackground.setBackground(DrawableCompat.wrap(stateListDrawable));
    }

    /**
     * Builds items from the current creditProducts through RxSchedulers.computation() and renders
     * them in the subscriber. The work is disposed on ON_DESTROY, and errors are only printed.
     */
    private void loadPackages() {
        Single.just(creditProducts)
                .map(credits -> buildPackageItems(credits))
                .compose(RxSchedulers.computation())
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(packageItems -> renderPackages(packageItems), Throwable::printStackTrace);
    }

    /**
     * Turns the policy string into two tappable links. The string must contain two placeholders,
     * each two characters long and starting with '%'.
     */
    private void setupPolicyText() {
        SpannableStringBuilder policyContent = new SpannableStringBuilder(getString(R.string.tw_policy_content));

        int termStartPos = -1;
        int privacyStartPos = -1;
        int pos = policyContent.length() - 1;

        // the last '%' placeholder is the privacy link, the one before it the terms link
        while (pos >= 0) {
            if (privacyStartPos == -1 && policyContent.charAt(pos) == '%') {
                privacyStartPos = pos;
            } else if (policyContent.charAt(pos) == '%') {
                termStartPos = pos;
                break;
            }
            pos--;
        }

        // Each span is attached to the '%' character before its placeholder is replaced with text.
        UnderlineSpan termSpan = new UnderlineSpan();
        policyContent.setSpan(termSpan, termStartPos, termStartPos + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        ClickableSpan termClickListener = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                startActivity(new Intent(PlusActivity.this, TermConditionsActivity.class));
            }
        };
        policyContent.setSpan(termClickListener, termStartPos, termStartPos + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        policyContent.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.tw_primaryColor)), termStartPos, termStartPos + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        UnderlineSpan privacySpan = new UnderlineSpan();
        policyContent.setSpan(privacySpan, privacyStartPos, privacyStartPos + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        ClickableSpan privacyClickListener = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                startActivity(new Intent(PlusActivity.this, PlusPolicyActivity.class));
            }
        };
        policyContent.setSpan(privacyClickListener, privacyStartPos, privacyStartPos + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        policyContent.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.tw_primaryColor)), privacyStartPos, privacyStartPos + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        String term = getString(R.string.tw_policy_term);
        // The terms placeholder comes first, so replacing it shifts the privacy placeholder by
        // term.length() - 2. For example, with a 16-character terms title, a privacy '%' at 40 now
        // starts at 40 + 16 - 2 = 54, and 54..56 is the range replaced next.
        policyContent.replace(termStartPos, termStartPos + 2, term);

        String privacy = getString(R.string.tw_policy_privacy_title);
        policyContent.replace(privacyStartPos + term.length() - 2, privacyStartPos + term.length(), privacy);

        // The ClickableSpans only receive taps when LinkMovementMethod is set.
        binding.tvPolicy.setMovementMethod(LinkMovementMethod.getInstance());
        binding.tvPolicy.setText(policyContent);
    }

    /**
     * Makes no change unless there is a user with a plan and the binding is set. Non-Plus users
     * see the packages and Continue; Plus users see the status and expiry date instead.
     */
    private void refreshPlusStatus() {
        User currentUser = CurrentUserProvider.getInstance().getUser();
        if (currentUser != null && currentUser.getPlan() != null && binding != null) {
            if (!currentUser.isPlus()) {
                binding.layoutPlusStatus.setVisibility(View.GONE);
                binding.layoutPackages.setVisibility(View.VISIBLE);
                binding.btnContinue.setVisibility(View.VISIBLE);
            } else {
                binding.layoutPlusStatus.setVisibility(View.VISIBLE);
                binding.layoutPackages.setVisibility(View.GONE);
                binding.btnContinue.setVisibility(View.GONE);
                binding.tvPlanStatus.setSelected(true);
                if (currentUser.isAutoRenew()) {
                    binding.tvPlanStatus.setText(R.string.tw_plus_auto_renew);
                } else {
                    binding.tvPlanStatus.setText(R.string.tw_plus_inapp_expired);
                }
                // When the expiry date fails to parse, the expiry text is left unchanged.
                Date expiredDate = DateTimeUtils.parseDate(currentUser.getPlusExpiryDate(), "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
                if (expiredDate != null) {
                    binding.tvExpiryDate.setText(DateTimeUtils.formatDate(expiredDate, "MMM dd, yyyy"));
                }
            }
        }
    }

    /**
     * Starts a product load. If both a cached country and a cached currency exist, it goes
     * straight to loadCreditProducts. Otherwise the user's subscription SKU, if any, is queried to
     * learn the currency and region. With neither, products are fetched without a region.
     */
    private void refreshProducts() {
        skuDetailsById.clear();
        creditProducts.clear();
        String lastTimeCountry = AppPreferences.getInstance().getCachedCountry(this);
        String lastTimeCurrency = AppPreferences.getInstance().getCachedCurrency(this);
        if (!TextUtils.isEmpty(lastTimeCountry) && !TextUtils.isEmpty(lastTimeCurrency)) {
            loadCreditProducts(lastTimeCountry);
        } else {
            User currentUser = CurrentUserProvider.getInstance().getUser();
            if (currentUser != null && currentUser.getSubscriptionInfo() != null && !TextUtils.isEmpty(currentUser.getSubscriptionInfo().getProductId())) {
                loadSubscription(currentUser.getSubscriptionInfo().getProductId());
            } else {
                loadCreditProducts(null);
            }
        }
    }

    /**
     * Marks the first product as best deal and the second as most popular. Among later recurring
     * products with loaded details, the last one sets the base monthly price used for savings. The
     * second loop builds one item for each product whose details were loaded and skips the rest.
     * It also writes save text back onto the product objects.
     */
    private List<PackageItem> buildPackageItems(List<CreditProduct> creditProducts) {
        String mostPopularSku = "", bestDealSku = "";
        String compareSku = "";
        long baseDurationPriceMicros = 0;
        List<PackageItem> packageItems = new ArrayList<>();
        if (!CollectionUtils.isEmpty(creditProducts)) {
            for (CreditProduct product : creditProducts) {
                if (TextUtils.isEmpty(bestDealSku)) {
                    bestDealSku = product.getProductId();
                } else if (TextUtils.isEmpty(mostPopularSku)) {
                    mostPopularSku = product.getProductId();
                } else if (!product.isOneTime()) {
                    SkuDetails productDetails = skuDetailsById.get(product.getProductId());
                    if (productDetails != null) {
                        compareSku = product.getProductId();
                        // This is the base price per month, used for the savings percentages.
                        // getDays() / 30 is integer division; a product under 30 days counts as
                        // one month. For example, 30,000,000 micros over 90 days gives
                        // 30,000,000 / 3 = 10,000,000 per month.
                        baseDurationPriceMicros = productDetails.getPriceAmountMicros()
                                / Math.max(product.getDays() / 30, 1);
                    }
                }
            }
        }

        for (CreditProduct product : creditProducts) {
            SkuDetails productDetails = skuDetailsById.get(product.getProductId());
            if (productDetails != null) {
                // The most popular card is preselected. The best deal card is preselected only
                // when there is no second product.
                boolean selected = false;
                int durationInMonths = product.getDays() / 30;
                int badgeResourceId = 0;
                if (product.getProductId().equals(mostPopularSku)) {
                    badgeResourceId = R.string.tw_pa_most_popular;
                    selected = true;
                } else if (product.getProductId().equals(bestDealSku)) {
                    badgeResourceId = R.string.tw_pa_best_deal;
                    selected = TextUtils.isEmpty(mostPopularSku);
                } else if (TextUtils.isEmpty(mostPopularSku) && TextUtils.isEmpty(bestDealSku)) {
                    selected = true;
                }

                // One-time products show the full price alone. Recurring products show a price per
                // unit, with the unit part in a smaller size.
                SpannableStringBuilder pricePerMonthText;
                if (product.isOneTime()) {
                    pricePerMonthText = new SpannableStringBuilder("%s");
                    pricePerMonthText.setSpan(new AbsoluteSizeSpan(getResources()
                            .getDimensionPixelSize(R.dimen.package_price_per_duration_text_size)), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    pricePerMonthText.replace(0, 2, formatPrice(productDetails, 1));
                } else {
                    pricePerMonthText = new SpannableStringBuilder("%s/%s");
                    pricePerMonthText.setSpan(new AbsoluteSizeSpan(getResources()
                            .getDimensionPixelSize(R.dimen.package_price_per_duration_text_size)), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    pricePerMonthText.setSpan(new AbsoluteSizeSpan(getResources()
                            .getDimensionPixelSize(R.dimen.package_price_per_duration_text_size) -
                            getResources().getDimensionPixelSize(R.dimen.tw_text_size_2)), 2, 4, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                    int priceDivisor = 4; // shown per week: the price split over four weeks
                    // Plans of one month or less (under 60 days) are priced per week, dividing by
                    // 4: 9.99 becomes 2.4975, rounded up to 2.50 a week. Longer plans divide by
                    // months: 60.00 over 12 gives 5.00 a month.
                    if (durationInMonths <= 1) {
                        // The unit placeholder at 3..5 is replaced before the price at 0..2, so
                        // the earlier offsets stay valid.
                        pricePerMonthText.replace(3, 5, getString(R.string.tw_week));
                    } else {
                        pricePerMonthText.replace(3, 5, getString(R.string.tw_month));
                        priceDivisor = durationInMonths;
                    }
                    pricePerMonthText.replace(0, 2, formatPrice(productDetails, priceDivisor));
                }

                CharSequence packagePrice;
                // With an alternative id, the struck-through price comes from the alternative SKU.
                // An alternative without loaded details yields empty text from formatPrice.
                if (!TextUtils.isEmpty(product.getAlternativeProductId())) {
                    SpannableStringBuilder spannable = new SpannableStringBuilder(formatPrice(skuDetailsById.get(product.getAlternativeProductId()), 1));
                    spannable.setSpan(new StrikethroughSpan(), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    packagePrice = spannable;
                } else {
                    packagePrice = formatPrice(productDetails, 1);
                }

                // Save text from the server takes priority. Computed savings are never added for
                // one-time products, products with an alternative, the comparison product itself
                // or a zero base price.
                if (TextUtils.isEmpty(product.getSaveText()) && !product.isOneTime()) {
                    if (TextUtils.isEmpty(product.getAlternativeProductId()) && compareSku != null && baseDurationPriceMicros != 0 && !compareSku.equals(productDetails.getSku())) {
                        // Under a month counts as one month here. Savings are given relative to
                        // the base monthly price. For example, with a base of 10,000,000 micros
                        // and a 12-month price of 60,000,000 (5,000,000 a month), the result is
                        // (10,000,000 - 5,000,000) * 100 / 10,000,000 = 50, which shows as "SAVE
                        // 50%". A product cheaper per month than the base yields a negative
                        // number.
                        long currentPriceMicrosPerMonth = productDetails.getPriceAmountMicros() / Math.max(durationInMonths, 1);
                        long percentSaved = (baseDurationPriceMicros - currentPriceMicrosPerMonth) * 100L / baseDurationPriceMicros;
                        product.setSaveText(String.format(Locale.US, "SAVE %d%%", percentSaved));
                    }
                }
                // getDays() / 30 truncates. For example, 45 days shows as "1" month.
                String duration = String.format(Locale.US, "%d %s", durationInMonths, getResources().getQuantityString(R.plurals.tw_months_plurals, durationInMonths));
                // The save text is read after the update above, so computed savings are included.
                packageItems.add(new PackageItem(product, badgeResourceId, pricePerMonthText, packagePrice, product.getSaveText(), selected, duration));
            }
        }
        return packageItems;
    }

    /**
     * Reads the product id from the selected card's tag. launchPurchase ignores an id that has no
     * loaded details.
     */
    private void purchaseSelected() {
        if (selectedView != null && selectedView.getTag() != null) {
            launchPurchase(skuDetailsById.get(selectedView.getTag().toString()));
        }
    }

    /**
     * Matches product ids ignoring case; returns null when nothing matches or the list is empty.
     */
    private CreditProduct findCreditProduct(@NonNull String tag) {
        if (!CollectionUtils.isEmpty(creditProducts)) {
            for (CreditProduct product : creditProducts) {
                if (product != null && product.getProductId() != null && product.getProductId().equalsIgnoreCase(tag)) {
                    return product;
                }
            }
        }
        return null;
    }

    /**
     * Returns "" for null details. The currency falls back to USD when the code can't be resolved.
     * Grouping and symbol placement follow the device's default locale.
     */
    private String formatPrice(SkuDetails skuDetails, int divisor) {
        if (skuDetails == null) return "";
        double price = 1.0 * skuDetails.getPriceAmountMicros() / 1_000_000;
        Currency currency;
        try {
            currency = Currency.getInstance(skuDetails.getPriceCurrencyCode());
        } catch (Throwable t) {
            currency = Currency.getInstance("USD");
        }
        NumberFormat nf = NumberFormat.getCurrencyInstance();
        nf.setMaximumFractionDigits(String.valueOf((int) price).length() > 4 ? 0 : 2); // amounts of five or more integer digits are shown without decimals
        // Whole prices round half down and divided prices round up. The digit count comes from the
        // undivided price, so 25,000.00 over 12 months is 2,083.33, which rounds up to 2,084 with
        // no decimals.
        nf.setRoundingMode(divisor == 1 ? RoundingMode.HALF_DOWN : RoundingMode.UP);
        if (currency != null) {
            nf.setCurrency(currency);
        }
        return nf.format(divisor > 1 ? price / divisor : price);
    }

    /**
     * Same as createIntentWithDiscount with the flag set to false.
     */
    public static Intent createIntent(Context context, String tracking) {
        return createIntentWithDiscount(context, tracking, false);
    }

    /**
     * The tracking extra becomes screenName in onPostCreate. The flag is stored under
     * "apply_discount".
     */
    public static Intent createIntentWithDiscount(Context context, String tracking, boolean fromNotification) {
        Intent intent = new Intent(context, PlusActivity.class);
        intent.putExtra("FLURRY_TRACKING_SCREEN_NAME", tracking);
        intent.putExtra("apply_discount", fromNotification);
        return intent;
    }

    /**
     * Progress stays visible until setup fails or packages render. onBillingClientSetupFinished
     * continues the flow.
     */
    private void initBilling() {
        showProgress(false);
        billingManager = new BillingManager(getApplication(), this);
    }

    /**
     * Keeps every page alive and colours the indicator to match the current page. A drag cancels
     * auto-scroll, and returning to idle reschedules it after 5 seconds.
     */
    private void setupPager() {
        PlanPagerAdapter pagerAdapter = new PlanPagerAdapter(this);
        binding.viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
        binding.viewPager.setAdapter(pagerAdapter);
        binding.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                PlanPagerAdapter.PlanPage planPage = pagerAdapter.getPage(position);
                if (planPage != null) {
                    binding.pageIndicator.setSelectedColor(planPage.getColor());
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Only the dragging and idle states change the schedule; settling leaves any
                // pending step alone.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    handler.removeCallbacks(autoScrollTask);
                } else if (state == ViewPager.SCROLL_STATE_IDLE) {
                    scheduleAutoScroll(2_000L);
                }
            }
        });
        // Colours the indicator for the first page, since onPageSelected does not fire for the
        // initial page.
        PlanPagerAdapter.PlanPage planPage = pagerAdapter.getPage(0);
        if (planPage != null) {
            binding.pageIndicator.setSelectedColor(planPage.getColor());
        }
    }

    /**
     * Shows progress as soon as the product fetch is subscribed.
     */
    private void onCreditsLoading(Disposable disposable) throws Exception {
        showProgress(false);
    }

    /**
     * Keeps active products only. The returned list holds each product id plus any alternative id,
     * for the SKU queries. The map is keyed by the alternative id when there is one, otherwise by
     * the product id. Removing before putting moves a repeated key to the end, so a later product
     * with the same alternative replaces the earlier one and goes last. The kept products are
     * appended to the creditProducts field.
     */
    private List<String> filterProducts(List<CreditProduct> creditProducts) throws Exception {
        List<String> subSkuList = new ArrayList<>();
        Map<String, CreditProduct> creditProductMap = new LinkedHashMap<>();
        for (CreditProduct creditProduct : creditProducts) {
            if (creditProduct.isActive()) {
                subSkuList.add(creditProduct.getProductId());
                if (!TextUtils.isEmpty(creditProduct.getAlternativeProductId())) {
                    subSkuList.add(creditProduct.getAlternativeProductId());
                    creditProductMap.remove(creditProduct.getAlternativeProductId());
                    creditProductMap.put(creditProduct.getAlternativeProductId(), creditProduct);
                } else {
                    creditProductMap.put(creditProduct.getProductId(), creditProduct);
                }
            }
        }
        this.creditProducts.addAll(creditProductMap.values());
        return subSkuList;
    }

    /**
     * Shows the error layout; Retry hides it and reloads.
     */
    private void onLoadError(Throwable e) throws Exception {
        hideProgress();
        binding.layoutError.setVisibility(View.VISIBLE);
    }

    /**
     * Uses the currency of the first returned detail, or "" when none came back, to resolve a
     * region before loading products. Skipped while the activity is finishing.
     */
    private void onSubscriptionDetails(@NonNull BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        if (isFinishing()) return;
        String currencyCode = "";
        if (!CollectionUtils.isEmpty(skuDetailsList) && skuDetailsList.size() >= 1) {
            SkuDetails details = skuDetailsList.get(0);
            if (details != null) {
                currencyCode = details.getPriceCurrencyCode();
            }
        }
        // Resolved on io; if this fails, products are loaded without a region.
        fetchRegion(currencyCode)
                .compose(RxSchedulers.io())
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(country -> onRegionResolved(country), e -> onRegionError(e));

    }

    /**
     * Wraps back to the first page: with 3 pages, item 2 goes to 0. It reschedules itself, so it
     * keeps running until removed in onStop or by a drag.
     */
    private void advanceAutoScroll() {
        if (binding != null && binding.viewPager.getAdapter() != null) {
            binding.viewPager.setCurrentItem((binding.viewPager.getCurrentItem() + 1) % binding.viewPager.getAdapter().getCount());
            startAutoScroll();
        }
    }

    /**
     * An empty region is not cached, but it is still passed on.
     */
    private void onRegionResolved(String country) throws Exception {
        if (!TextUtils.isEmpty(country)) {
            AppPreferences.getInstance().saveCountry(this, country);
        }
        loadCreditProducts(country);
    }

    private void onRegionError(Throwable e) throws Exception {
        loadCreditProducts(null);
    }

    /**
     * Public entry point for a purchase. The hashed user id goes into the flow so that
     * onPurchasesUpdated can match the account id that comes back.
     */
    public void launchPurchase(SkuDetails details) {
        // This does nothing until onBillingClientSetupFinished has run or while no details are loaded for the
        // SKU.
        if (!billingReady || details == null) return;
        AnalyticsTracker.logPlanSelected(screenName, details.getSku());
        User currentUser = CurrentUserProvider.getInstance().getUser();
        if (billingManager != null && currentUser != null) {
            String obfuscatedId = CommonUtils.hashUserId(String.valueOf(currentUser.getId()));
            billingManager.initiatePurchaseFlow(this, details, obfuscatedId);
        }
    }

    /**
     * Only hides progress; no message is shown here.
     */
    @Override
    public void onPurchaseError(String sku, BillingResult billingResult) {
        hideProgress();
    }

    /**
     * Continues only while billingManager is set. On success it enables purchases and loads
     * products.
     */
    @Override
    public void onBillingClientSetupFinished() {
        if (billingManager == null) {
            hideProgress();
        } else {
            billingReady = true;
            refreshProducts();
        }
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchaseList) {
        // Ignored once the manager has been destroyed, or when there is no current user.
        User currentUser = CurrentUserProvider.getInstance().getUser();
        if (billingManager == null || currentUser == null) {
            return;
        }
        // A non-OK response is handled once, whether it lists purchases or not. For an OK
        // response, a purchase is processed only when its account id matches the hashed id of the
        // current user. Purchases without an account id are skipped.
        for (Purchase purchase : responseCode != BillingClient.BillingResponseCode.OK ? Collections.<Purchase>singletonList(null)
                : purchaseList != null ? purchaseList : Collections.<Purchase>emptyList()) {
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
                if (accountIdentifiers != null && !TextUtils.isEmpty(accountIdentifiers.getObfuscatedAccountId())) {
                    String expectedAccountId = CommonUtils.hashUserId(String.valueOf(currentUser.getId()));
                    String actualAccountId = accountIdentifiers.getObfuscatedAccountId();
                    if (expectedAccountId.equals(actualAccountId)) {
                        grantCredits(purchase);
                        logPurchase(purchase);
                        SkuDetails skuDetails = skuDetailsById.get(purchase.getSku());
                        if (skuDetails != null) {
                            // Subscription details map to "recurring"; anything else maps to
                            // "one_time".
                            String subType = BillingClient.SkuType.SUBS.equals(skuDetails.getType()) ? "recurring" : "one_time";
                            startPurchaseVerification(subType, purchase.getPackageName(), purchase.getSku(), purchase.getPurchaseToken(), purchase.getOrderId());
                            // Consumption follows verification scheduling and only happens when
                            // details for the SKU are known.
                            billingManager.consumePurchase();
                        }
                    }
                }
            } else {
                hideProgress();
                // A user cancel only hides progress. Other codes show the error message with the
                // code appended.
                if (responseCode != BillingClient.BillingResponseCode.USER_CANCELED) {
                    showErrorDialog(getString(R.string.tw_plus_error_purchasing) + responseCode);
                }
                // Every non-OK code, cancel included, is recorded to Crashlytics.
                Exception e = new Exception("Google billing purchase fail with error code: " + responseCode);
                FirebaseCrashlytics.getInstance().recordException(e);
                return;
            }
        }
    }

    /**
     * Order matters: listeners and the pager need the binding, and initBilling starts the async
     * setup whose callback later fills the package grid.
     */
    @Override
    protected void onCreateContent(Bundle savedInstance) {
        binding = DataBindingUtil.setContentView(this, R.layout.activity_plus);
        bindClickListeners();
        setupPager();
        initBilling();
        setupPolicyText();
        binding.tvThankYou.setText(getString(R.string.tw_pa_bought_thank, getString(R.string.tw_app_name)));
    }

    /**
     * Buttons are matched by identity against the binding.
     */
    @Override
    public void onClick(View view) {
        if (view == binding.btnClose) {
            finish();
        } else if (view == binding.btnContinue) {
            purchaseSelected();
        } else if (view == binding.btnFeedback) {
            hideProgress();
            startActivity(new Intent(PlusActivity.this, FeedbackActivity.class));
        } else if (view == binding.btnRetry) {
            binding.layoutError.setVisibility(View.GONE);
            refreshProducts();
        }
    }

    /**
     * Destroys the manager and sets it to null, so later callbacks that check billingManager stop
     * early.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (billingManager != null) {
            billingManager.destroy();
            billingManager = null;
        }
    }

    /**
     * Refreshes the status block on the main thread after the user is reloaded.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(UserReloadedEvent event) {
        refreshPlusStatus();
    }

    /**
     * Reads the tracking name, logs the screen view, and records it on the server when the user's
     * screen-view tracking is enabled, then shows the current plan status.
     */
    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            screenName = bundle.getString("FLURRY_TRACKING_SCREEN_NAME");
        }
        AnalyticsTracker.logScreenView(screenName);

        User currentUser = CurrentUserProvider.getInstance().getUser();
        if (currentUser != null) {
            ScreenViewTracking screenViewTracking = currentUser.getScreenViewTracking();
            if (screenViewTracking != null && screenViewTracking.isEnabled()) {
                BillingRepository.getInstance().recordScreenView(currentUser.getId());
            }
        }
        refreshPlusStatus();
    }

    /**
     * Auto-scroll runs only while the screen is visible: it starts here and is removed in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        startAutoScroll();
    }

    @Override
    protected void onStop() {
        super.onStop();
        handler.removeCallbacks(autoScrollTask);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(UserPowerAccountUpdatedEvent event) {
        refreshPlusStatus();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DiscountRewardEvent event) {
        refreshPlusStatus();
    }

    /**
     * Display data for one package card. buildPackageItems creates it and renderPackages consumes
     * it; selected marks the card to preselect through performClick.
     */
    private static class PackageItem {
        final CreditProduct product;
        final int badgeResId;
        final CharSequence pricePerDuration;
        final CharSequence price;
        final String savingsText;
        final boolean selected;
        final String duration;

        PackageItem(CreditProduct product, @StringRes int badgeResId, CharSequence pricePerDuration, CharSequence price, String savingsText, boolean selected, String duration) {
            this.product = product;
            this.badgeResId = badgeResId;
            this.pricePerDuration = pricePerDuration;
            this.price = price;
            this.savingsText = savingsText;
            this.selected = selected;
            this.duration = duration;
        }
    }
}
