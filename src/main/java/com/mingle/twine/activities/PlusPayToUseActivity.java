/*
 * Sells subscription packages: once the billing client connects, it picks a country code, loads
 * products from BillingRepository, fetches their store details, shows up to three packages and
 * buys the one the user selects. Control passes through a chain of callbacks, from
 * onBillingClientSetupFinished through loadProducts, filterProducts, onProductsLoaded,
 * onSubsSkuDetailsLoaded and onInAppDetailsLoaded to updatePackageList, buildPackages and
 * addPackageViews. The fields skuDetailsBySku and creditProducts are filled by that chain, and are
 * read when packages are built, purchases are logged and purchases are handled. Purchases reported
 * in onPurchasesUpdated are handed to IapProcessJob. When an EventBus event reports that the
 * user's power account was updated, the user is sent to the main screen or to photo verification.
 */
package com.mingle.twine.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.StateSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.databinding.DataBindingUtil;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mingle.SeniorPeopleMingle.R;
import com.mingle.global.utils.StringUtils;
import com.mingle.twine.TwineApplication;
import com.mingle.twine.billing.BillingManager;
import com.mingle.twine.data.BillingRepository;
import com.mingle.twine.data.CurrentUserProvider;
import com.mingle.twine.databinding.PackageItemBinding;
import com.mingle.twine.databinding.PlusPayToUseBinding;
import com.mingle.twine.models.CreditProduct;
import com.mingle.twine.models.FlurryLogPurchase;
import com.mingle.twine.models.IapTransaction;
import com.mingle.twine.models.User;
import com.mingle.twine.models.eventbus.ConsumeAfterPurchaseEvent;
import com.mingle.twine.models.eventbus.UserPowerAccountUpdatedEvent;
import com.mingle.twine.models.response.VerificationResult;
import com.mingle.twine.net.jobs.IapProcessJob;
import com.mingle.twine.ui.dialogs.DialogUtils;
import com.mingle.twine.utils.AppPreferences;
import com.mingle.twine.utils.CommonUtils;
import com.mingle.twine.utils.DimensionUtils;
import com.mingle.twine.utils.LanguageUtils;
import com.mingle.twine.utils.analytics.AnalyticsTracker;
import com.mingle.twine.utils.rx.RxSchedulers;

import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PlusPayToUseActivity extends AppCompatActivity implements View.OnClickListener, BillingManager.BillingListener {
	private PlusPayToUseBinding binding;
	private final CompositeDisposable disposables = new CompositeDisposable();
	private ProgressDialog progressDialog;
	private BillingManager billingManager;
	/**
	 * Set once the billing client has connected. startPurchase logs the click but starts no
	 * purchase flow until this is true.
	 */
	private boolean billingReady;
	/**
	 * Store details keyed by product id, filled by both the SUBS and the INAPP queries; a later
	 * put for the same id replaces the earlier entry.
	 */
	private final Map<String, SkuDetails> skuDetailsBySku = new HashMap<>();
	/**
	 * Products to display, in the order filterProducts leaves them; only ever appended to, and
	 * read by buildPackages.
	 */
	private final List<CreditProduct> creditProducts = new ArrayList<>();
	/**
	 * The package view last selected. Its tag holds the product id that purchaseSelectedPackage
	 * buys, and it stays null until a package is clicked.
	 */
	private View selectedPackageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			binding = DataBindingUtil.setContentView(this, R.layout.activity_plus_pay_to_use);
			// The guard avoids registering twice, which EventBus would reject.
			if (!EventBus.getDefault().isRegistered(this)) {
				EventBus.getDefault().register(this);
			}

			AnalyticsTracker.logPlusPayScreenShown();
			TwineApplication.getInstance().setCurrentActivity(this);
			// With no extra the count shows 0; newIntent is the method that stores this extra.
			binding.tvPeopleCount.setText(String.valueOf(getIntent().getIntExtra("people_near_me_count", 0)));
			binding.btnContinue.setOnClickListener(this);
			setupPolicyText();
			initBillingManager();
		} catch (OutOfMemoryError | InflateException e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			AppPreferences.restartApp();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing the subscriptions stops late Rx results from reaching this destroyed activity,
		// and nulling billingManager makes the billing callbacks return early.
		disposables.clear();
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		if (billingManager != null) {
			billingManager.destroy();
			billingManager = null;
		}

		EventBus.getDefault().unregister(this);
	}

	public void showProgress(boolean cancelable) {
		if (isFinishing()) {
			return;
		}

		// The dialog is built once, so cancelable only takes effect on the first call; later calls
		// reuse that dialog as it is.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this, R.style.ProgressDialogTheme);
			progressDialog.setCancelable(cancelable);
		}

		progressDialog.show();
	}

	public void hideProgress() {
		if (isFinishing()) {
			return;
		}

		try {
			if (progressDialog != null) {
				// The dialog is made cancelable again before it is dismissed, so a later
				// showProgress that reuses it is no longer locked to non-cancelable.
				progressDialog.setCancelable(true);
				progressDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Consumable purchases are consumed so they can be bought again, and the rest are only
	 * acknowledged. Nothing happens when billing is not connected or the token is null.
	 */
	public void handleConsumable(String token, boolean isConsumable) {
		if (billingManager == null || !billingManager.isServiceConnected() ||
				token == null) {
			return;
		}

		if (isConsumable) {
			billingManager.consumeAsync(token);
		} else {
			billingManager.acknowledgePurchase(token);
		}
	}

	@Override
	public void applyOverrideConfiguration(Configuration overrideConfiguration) {
		// Language is only applied here on API 21 to 25; every version also gets it through
		// attachBaseContext.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
			LanguageUtils.updateConfiguration(this, overrideConfiguration);
		}
		super.applyOverrideConfiguration(overrideConfiguration);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LanguageUtils.wrapContext(newBase));
	}

	public static Intent newIntent(Context context, int peopleCount) {
		Intent intent = new Intent(context, PlusPayToUseActivity.class);
		intent.putExtra("people_near_me_count", peopleCount);
		return intent;
	}

	@Override
	public void onClick(View v) {
		if (v == binding.btnContinue) {
			purchaseSelectedPackage();
		}
	}

	private void purchaseSelectedPackage() {
		// Nothing is bought until a package has been selected; the tag holds the product id set in
		// addPackageViews.
		if (selectedPackageView == null || selectedPackageView.getTag() == null) {
			return;
		}

		String sku = selectedPackageView.getTag().toString();
		SkuDetails skuDetails = skuDetailsBySku.get(sku);
		// The id may have no store details yet, and in that case startPurchase returns without
		// doing anything.
		startPurchase(skuDetails);
	}

	private void setupPolicyText() {
		// Precondition: the string must hold two two-character placeholders starting with '%'.
		// With "A %s and %s." the loop sets privacyIndex to 9, then termIndex to 2 and stops; with
		// fewer than two '%', termIndex stays -1 and setSpan gets a negative start.
		SpannableStringBuilder spannableString = new SpannableStringBuilder(getString(R.string.tw_policy_content));
		int privacyIndex = -1;
		int termIndex = -1;
		// find the last two '%' placeholders, searching from the end
		for (int i = spannableString.length() - 1; i >= 0; i--) {
			if (privacyIndex == -1 && spannableString.charAt(i) == '%') {
				privacyIndex = i;
			} else if (spannableString.charAt(i) == '%') {
				termIndex = i;
				break;
			}
		}

		// setup term of use text
		UnderlineSpan conditionSpan = new UnderlineSpan();
		// The spans go on the single '%' character while the indices are still the original ones,
		// before any replace changes the length.
		spannableString.setSpan(conditionSpan, termIndex, termIndex + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		ClickableSpan termOfUseClickableSpan = new ClickableSpan() {
			@Override
			public void onClick(@NonNull View widget) {
				startActivity(new Intent(PlusPayToUseActivity.this, TermConditionsActivity.class));
			}
		};

		spannableString.setSpan(termOfUseClickableSpan, termIndex, termIndex + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.tw_primaryColor)),
				termIndex, termIndex + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		// setup privacy policy text
		UnderlineSpan privacyPolicySpan = new UnderlineSpan();
		spannableString.setSpan(privacyPolicySpan, privacyIndex, privacyIndex + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		ClickableSpan privacyPolicyClickableSpan = new ClickableSpan() {
			@Override
			public void onClick(@NonNull View widget) {
				startActivity(new Intent(PlusPayToUseActivity.this, PlusPolicyActivity.class));
			}
		};

		spannableString.setSpan(privacyPolicyClickableSpan, privacyIndex, privacyIndex + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.tw_primaryColor)),
				privacyIndex, privacyIndex + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		String termOfUseStr = getString(R.string.tw_policy_term);
		// Replacing the terms placeholder first leaves the earlier index valid. With a terms
		// string of length L, the privacy placeholder at 9 moves to 9 + L - 2.
		spannableString.replace(termIndex, termIndex + 2, termOfUseStr);
		String privacyPolicyStr = getString(R.string.tw_policy_privacy_title);
		// privacyIndex is shifted here because the text before it has already grown by the terms
		// replacement.
		spannableString.replace(privacyIndex + termOfUseStr.length() - 2, privacyIndex + termOfUseStr.length(), privacyPolicyStr);

		binding.tvPolicy.setMovementMethod(LinkMovementMethod.getInstance());
		binding.tvPolicy.setText(spannableString);
	}

	private void querySubscription(String sku) {
		if (billingManager == null) {
			return;
		}

		List<String> skuList = new ArrayList<>();
		skuList.add(sku);
		// The details reach onSubsDetailsLoaded, which turns their currency into a country code.
		billingManager.querySkuDetailsAsync(BillingClient.SkuType.SUBS, skuList, this::onSubsDetailsLoaded);
	}

	private void loadProducts(String countryCode) {
		// The "pa" argument is passed to the repository unchanged. The progress dialog is shown on
		// subscribe; the product list is turned into the ids to query; and on failure only the
		// progress dialog is hidden.
		disposables.add(BillingRepository.getInstance().fetchCreditProducts(countryCode, "pa")
				.doOnSubscribe(disposable -> onLoadingSubscribed(disposable))
				.map(this::filterProducts)
				.subscribe(this::onProductsLoaded, e -> onProductsLoadError(e)));
	}

	private void queryExistingPurchases() {
		if (billingManager != null && billingManager.isServiceConnected()) {
			// Replays purchases already owned or pending, so they go through onPurchasesUpdated
			// even if the app stopped before handling them.
			billingManager.queryPurchases();
			billingManager.queryPendingPurchases();
		}
	}

	private void startPurchase(SkuDetails skuDetails) {
		if (skuDetails == null) {
			return;
		}

		// The click is logged before the readiness checks, so a click that starts no purchase is
		// still counted.
		AnalyticsTracker.logPurchaseClick(skuDetails.getSku());
		if (!billingReady) {
			return;
		}

		User user = CurrentUserProvider.getInstance().getUser();
		if (billingManager == null || user == null) {
			return;
		}

		// The hashed user id is sent as the account id, and onPurchasesUpdated compares a
		// purchase's account id against this same value.
		billingManager.initiatePurchaseFlow(PlusPayToUseActivity.this,
				skuDetails, CommonUtils.hashUserId(String.valueOf(user.getId())));
	}

	private void logPurchase(Purchase purchase) {
		if (purchase == null) {
			return;
		}

		SkuDetails skuDetails = skuDetailsBySku.get(purchase.getSku());
		if (skuDetails == null) {
			return;
		}

		Map<String, String> dimensionOverrides = new HashMap<>();
		dimensionOverrides.put("type", skuDetails.getType());
		// Prices come in micros, so 9,990,000 is logged as 9.99 with a quantity of 1; the sku type
		// is added as an extra dimension.
		AnalyticsTracker.logPurchase(new FlurryLogPurchase(skuDetails.getTitle(), skuDetails.getSku(),
				1, skuDetails.getPriceAmountMicros() / 1E06,
				skuDetails.getPriceCurrencyCode(), purchase.getOrderId(), dimensionOverrides));
	}

	private void handlePurchase(Purchase purchase) {
		// A null purchase schedules the job with no transaction; onPurchasesUpdated does this for
		// an auto-renewing purchase that is already acknowledged.
		if (purchase == null) {
			IapProcessJob.schedule(null);
			return;
		}

		logPurchase(purchase);
		IapTransaction transaction = new IapTransaction();
		transaction.setPackageName(purchase.getPackageName());
		transaction.setProductId(purchase.getSku());
		transaction.setOrderId(purchase.getOrderId());
		transaction.setPurchaseToken(purchase.getPurchaseToken());

		// A purchase whose details were never loaded is logged by nothing and reaches no job;
		// logPurchase returned early for the same reason.
		SkuDetails skuDetails = skuDetailsBySku.get(purchase.getSku());
		if (skuDetails == null) {
			return;
		}

		// A subscription is sent as "recurring" and anything else as "one_time".
		String transactionType = BillingClient.SkuType.SUBS.equals(skuDetails.getType()) ?
				"recurring" : "one_time";
		DialogUtils.showMessage(getString(R.string.tw_plus_wait_verify), R.drawable.tw_in_app_transaction_icon, null);
		transaction.setPurchaseType(transactionType);
		IapProcessJob.schedule(transaction);
		// Querying again sends the current purchases back through onPurchasesUpdated.
		billingManager.queryPurchases();
	}

	private void onProductsLoaded(List<String> subs) {
		if (billingManager != null) {
			// The same ids are queried first as subscriptions; the lambda keeps the list so it can
			// be queried again as in-app products.
			billingManager.querySkuDetailsAsync(BillingClient.SkuType.SUBS, subs, (result, skuDetailsList)
					-> onSubsSkuDetailsLoaded(subs, result, skuDetailsList));
		}
	}

	private void onSubsSkuDetailsLoaded(List<String> subs, BillingResult result, List<SkuDetails> skuDetailsList) {
		if (!CollectionUtils.isEmpty(skuDetailsList)) {
			for (SkuDetails skuDetails : skuDetailsList) {
				skuDetailsBySku.put(skuDetails.getSku(), skuDetails);
			}
		}

		if (billingManager != null) {
			// Both result sets go into one map, so an id that has both kinds ends up with its
			// in-app details.
			billingManager.querySkuDetailsAsync(BillingClient.SkuType.INAPP, subs, this::onInAppDetailsLoaded);
		}
	}

	private void onInAppDetailsLoaded(BillingResult result, List<SkuDetails> skuDetails) {
		// Results can arrive after the user has left the screen; then the list is left alone.
		if (isFinishing()) {
			return;
		}

		if (!CollectionUtils.isEmpty(skuDetails)) {
			for (SkuDetails details : skuDetails) {
				skuDetailsBySku.put(details.getSku(), details);
			}
		}

		updatePackageList();
		hideProgress();
	}

	private void addPackageViews(List<PackageItem> packageItems) throws Exception {
		View.OnClickListener onPackageClickListener = v -> onPackageClicked(v);
		// Clearing first lets each rebuild replace the packages instead of adding to them.
		binding.layoutPackages.removeAllViews();
		// The colour of a selected package is the primary colour at 3% alpha: 0.03 × 255 = 7.65,
		// rounded to 8.
		int tintColor = ColorUtils.setAlphaComponent(ContextCompat.getColor(this, R.color.tw_primaryColor), Math.round(0.03f * 255));
		float cornerRadius = DimensionUtils.dpToPx(this, 8);
		for (PackageItem packageItem : packageItems) {
			PackageItemBinding packageBinding = PackageItemBinding.inflate(LayoutInflater.from(this), null, false);
			applyPackageBackground(packageBinding.viewBackground, tintColor, cornerRadius);
			if (packageItem.badgeTextRes != 0) {
				packageBinding.tvBadge.setVisibility(View.VISIBLE);
				packageBinding.tvBadge.setText(packageItem.badgeTextRes);
			} else {
				packageBinding.tvBadge.setVisibility(View.GONE);
			}

			packageBinding.tvMonthCount.setText(String.valueOf(packageItem.months));
			packageBinding.tvPricePerUnit.setText(packageItem.pricePerUnitText);
			String durationText = getResources().getQuantityString(R.plurals.tw_months_plurals, packageItem.months);
			packageBinding.tvMonthLabel.setText(StringUtils.capitalize(durationText));
			packageBinding.tvTotalPrice.setText(packageItem.totalPriceText);
			if (!TextUtils.isEmpty(packageItem.saveText)) {
				packageBinding.tvSave.setVisibility(View.VISIBLE);
				packageBinding.tvSave.setText(packageItem.saveText);
			} else {
				packageBinding.tvSave.setVisibility(View.INVISIBLE);
			}

			// The tag and the listener must be set before performClick, because the click reads
			// the tag and only reaches onPackageClicked through the listener.
			packageBinding.layoutPackage.setTag(packageItem.product.getProductId());
			packageBinding.layoutPackage.setOnClickListener(onPackageClickListener);
			if (packageItem.selected) {
				// Each view here is new, so it never equals selectedPackageView; the click
				// therefore selects the package and does not buy it.
				packageBinding.layoutPackage.performClick();
			}

			FlexboxLayout.LayoutParams layoutParams = new FlexboxLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			// A basis of 33% puts three packages side by side in the row.
			layoutParams.setFlexBasisPercent(0.33f);
			binding.layoutPackages.addView(packageBinding.getRoot(), layoutParams);
		}
	}

	private void applyPackageBackground(View backgroundView, int backgroundColorSelected, float cornerRadius) {
		StateListDrawable background = new StateListDrawable();
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(Color.WHITE);
		drawable.setShape(GradientDrawable.RECTANGLE);
		drawable.setCornerRadius(cornerRadius);

		GradientDrawable drawableSelected = new GradientDrawable();
		drawableSelected.setColor(backgroundColorSelected);
		drawableSelected.setShape(GradientDrawable.RECTANGLE);
		drawableSelected.setCornerRadius(cornerRadius);

		// A StateListDrawable uses the first state that matches, so the selected state must come
		// before the wildcard, which matches every state.
		background.addState(new int[]{android.R.attr.state_selected}, drawableSelected);
		background.addState(StateSet.WILD_CARD, drawable);
		backgroundView.setBackground(DrawableCompat.wrap(background));
	}

	private void onPackageClicked(View v) {
		// Tapping the package that is already selected buys it; tapping any other package moves
		// the selection to it.
		if (selectedPackageView != null && selectedPackageView == v) {
			purchaseSelectedPackage();
		} else {
			setPackageSelected(selectedPackageView, false);
			selectedPackageView = v;
			setPackageSelected(selectedPackageView, true);
		}
	}

	private void setPackageSelected(View packageView, boolean selected) {
		if (packageView == null) {
			return;
		}

		packageView.setSelected(selected);
		// The lookups may find nothing in the package layout, so each view is null-checked before
		// use.
		TextView tvDuration = packageView.findViewById(R.id.tvDuration);
		TextView tvPrice = packageView.findViewById(R.id.tvPrice);
		View viewBackground = packageView.findViewById(R.id.viewBackground);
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

	private void updatePackageList() {
		// The packages are built from a snapshot of creditProducts with the threading of
		// RxSchedulers.computation(). Errors from building them or adding the views are only
		// recorded in Crashlytics.
		disposables.add(Single.just(creditProducts)
				.map(this::buildPackages)
				.compose(RxSchedulers.computation())
				.subscribe(this::addPackageViews,
						e -> FirebaseCrashlytics.getInstance().recordException(e)));
	}

	private void onProductsLoadError(Throwable e) throws Exception {
		hideProgress();
	}

	private void onLoadingSubscribed(Disposable disposable) throws Exception {
		showProgress(false);
	}

	private void onCountryCodeError(Throwable e) throws Exception {
		// If no country code can be resolved, products are still loaded, with no country.
		loadProducts(null);
	}

	private void onSubsDetailsLoaded(BillingResult result, List<SkuDetails> skuList) {
		if (isFinishing()) {
			return;
		}

		// The currency of the first detail is used, and it stays empty when no details came back.
		String countryCode = "";
		if (!CollectionUtils.isEmpty(skuList) && skuList.size() >= 1) {
			SkuDetails firstSku = skuList.get(0);
			if (firstSku != null) {
				countryCode = firstSku.getPriceCurrencyCode();
			}
		}

		// The country is resolved on the scheduler from RxSchedulers.io(), because
		// resolveCountryCode reads the network country.
		disposables.add(resolveCountryCode(countryCode)
				.compose(RxSchedulers.io())
				.subscribe(this::onCountryCodeResolved,
						e -> onCountryCodeError(e)));
	}

	/**
	 * Inactive products are skipped. A product with an alternative id adds both ids to the query
	 * list, but is stored under the alternative id. Given A (no alternative) and then B
	 * (alternative A), B replaces A, and the remove before the put moves it to the end of the
	 * LinkedHashMap.
	 */
	private List<String> filterProducts(List<CreditProduct> products) throws Exception {
		List<String> subsProductIds = new ArrayList<>();
		Map<String, CreditProduct> productMap = new LinkedHashMap<>();
		for (CreditProduct product : products) {
			if (!product.isActive()) {
				continue;
			}

			subsProductIds.add(product.getProductId());
			if (!TextUtils.isEmpty(product.getAlternativeProductId())) {
				subsProductIds.add(product.getAlternativeProductId());
				productMap.remove(product.getAlternativeProductId());
				productMap.put(product.getAlternativeProductId(), product);
			} else {
				productMap.put(product.getProductId(), product);
			}
		}

		// Only the products are kept for display; the returned list holds every id to query,
		// alternatives included.
		creditProducts.addAll(productMap.values());
		return subsProductIds;
	}

	private void initBillingManager() {
		billingManager = new BillingManager(getApplication(), this);
	}

	/**
	 * Micros become units, and the price is divided by the divisor when that is above 1. For
	 * example, 29,990,000 micros split over 3 gives 9.9966, which rounds UP to 10.00; a total
	 * price (divisor 1) rounds HALF_DOWN instead.
	 */
	private String formatPrice(SkuDetails skuDetails, int divisor) {
		double price = skuDetails.getPriceAmountMicros() / 1E06;
		Currency currency = null;
		try {
			// A currency code the platform does not know falls back to USD.
			currency = Currency.getInstance(skuDetails.getPriceCurrencyCode());
		} catch (Throwable e) {
			currency = Currency.getInstance("USD");
		}

		NumberFormat nf = NumberFormat.getCurrencyInstance();
		// Prices whose whole part has more than four digits, such as 12345.67, are shown with no
		// decimals.
		nf.setMaximumFractionDigits(String.valueOf((int) price).length() > 4 ? 0 : 2);
		nf.setRoundingMode(divisor == 1 ?
				RoundingMode.HALF_DOWN : RoundingMode.UP);
		if (currency != null) {
			nf.setCurrency(currency);
		}
		return nf.format(divisor > 1 ? price / divisor : price);
	}

	@Override
	public void onConsumeFinished(String token, BillingResult result) {
		hideProgress();
	}

	/**
	 * The country code is chosen in this order: stored setting, then the currency of the user's
	 * power account product, then none. queryExistingPurchases runs on every path and does not
	 * wait for the product load.
	 */
	@Override
	public void onBillingClientSetupFinished() {
		if (billingManager == null) {
			hideProgress();
			return;
		}

		// Set before any products load, so purchases can start as soon as the package list
		// appears.
		billingReady = true;
		String userCountry = com.mingle.twine.data.AppPreferences.getInstance().getCachedCountry(this);
		if (TextUtils.isEmpty(userCountry)) {
			User user = CurrentUserProvider.getInstance().getUser();
			if (user != null && user.getPowerAccount() != null &&
					!TextUtils.isEmpty(user.getPowerAccount().getProductId())) {
				querySubscription(user.getPowerAccount().getProductId());
			} else {
				loadProducts(null);
			}
		} else {
			loadProducts(userCountry);
		}

		queryExistingPurchases();
	}

	/**
	 * A non-OK code is handled once, whether it lists purchases or not.
	 * A user cancel shows no dialog but is still recorded. Purchases tied to another account are
	 * skipped; the id is compared with the same hashUserId value passed to initiatePurchaseFlow.
	 * Purchases already acknowledged are not sent again. Only a renewing purchase by a user who
	 * already has a power account schedules the job with no transaction.
	 */
	@Override
	public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
		User user = CurrentUserProvider.getInstance().getUser();
		if (billingManager == null || user == null) {
			return;
		}

		// For a non-OK code or a null list, the loop runs once over a single null. A non-OK code
		// reaches the error branch and returns; an OK code with a null list skips the null, so
		// nothing happens.
		for (Purchase purchase : responseCode != BillingClient.BillingResponseCode.OK || purchases == null
				? Collections.<Purchase>singletonList(null) : purchases) {
			if (responseCode != BillingClient.BillingResponseCode.OK) {
				hideProgress();
				if (responseCode != BillingClient.BillingResponseCode.USER_CANCELED) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(getString(R.string.tw_error_with_colon) + getString(R.string.tw_plus_error_purchasing) + responseCode);
					builder.setNeutralButton(getString(R.string.tw_ok), null);
					builder.create().show();
				}
				FirebaseCrashlytics.getInstance().recordException(new Exception("Google billing purchase fail with error code: " + responseCode));
				return;
			}

			if (purchase == null) {
				continue;
			}

			AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
			if (accountIdentifiers != null && !TextUtils.isEmpty(accountIdentifiers.getObfuscatedAccountId()) &&
					!CommonUtils.hashUserId(String.valueOf(user.getId())).equals(accountIdentifiers.getObfuscatedAccountId())) {
				continue;
			}

			if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
				continue;
			}

			if (purchase.isAcknowledged()) {
				if (!TextUtils.isEmpty(user.getPowerAccountToken()) && user.isPowerAccount() &&
						purchase.isAutoRenewing()) {
					handlePurchase(null);
				}
				continue;
			}

			if (purchase.getPurchaseToken() != null) {
				handlePurchase(purchase);
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(UserPowerAccountUpdatedEvent event) {
		// Only a user with a power account moves on from this screen.
		User user = CurrentUserProvider.getInstance().getUser();
		if (user == null || !user.isPowerAccount()) {
			return;
		}

		VerificationResult verificationResult = user.getVerificationResult();
		// A user flagged as a scammer whose photo is not verified and whose verification is not
		// approved is sent to photo verification, and this screen closes. Every other user goes to
		// the main screen.
		if (user.isScammer() && !user.isPhotoVerified() && (verificationResult == null || !verificationResult.isApproved())) {
			startActivity(VerifyPhotoActivity.createIntent(this, VerifyPhotoActivity.Mode.SCAMMER_LOGIN));
			finish();
		} else {
			AppPreferences.openMainScreen(false);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(ConsumeAfterPurchaseEvent consumeAfterPurchaseEvent) {
		if (consumeAfterPurchaseEvent == null) {
			return;
		}

		// The event carries the token from the finished purchase, and handleConsumable chooses
		// between consume and acknowledge.
		handleConsumable(consumeAfterPurchaseEvent.token, consumeAfterPurchaseEvent.isConsumable);
	}

	private void onCountryCodeResolved(String countryCode) throws Exception {
		// Only a non-empty code is cached, so the next visit to the screen starts at loadProducts
		// with that code; an empty code still loads products.
		if (!TextUtils.isEmpty(countryCode)) {
			com.mingle.twine.data.AppPreferences.getInstance().saveCountry(PlusPayToUseActivity.this, countryCode);
		}

		loadProducts(countryCode);
	}

	/**
	 * Resolve country code
	 *
	 * @param currencyCode currency code
	 * @return code resolver observable
	 */
	private Single<String> resolveCountryCode(String currencyCode) {
		// The country derived from the currency wins over the network country. When both are
		// empty, the user's stored country code is used, or "" if there is no user.
		return Single.fromCallable(() -> {
			String code = CommonUtils.getNetworkCountry(TwineApplication.getInstance());
			String codeByCurrency = CommonUtils.getCountryForCurrency(currencyCode);
			if (TextUtils.isEmpty(codeByCurrency) && TextUtils.isEmpty(code)) {
				User user = CurrentUserProvider.getInstance().getUser();
				if (user != null) {
					codeByCurrency = user.getCountryCode();
				} else {
					codeByCurrency = "";
				}
				return codeByCurrency;
			}

			return !TextUtils.isEmpty(codeByCurrency) ? codeByCurrency : code;
		});
	}

	/**
	 * Build product package for display
	 *
	 * @param products loaded credit products
	 * @return package list
	 */
	private List<PackageItem> buildPackages(List<CreditProduct> products) {
		List<PackageItem> packageItems = new ArrayList<>();
		String bestDealProductId = "";
		String mostPopularProductId = "";
		String bestValueSubsProductId = "";
		// bestValue is a price in micros per month, and 0 means none was found; in that case no
		// save text is computed.
		long bestValue = 0;
		if (!CollectionUtils.isEmpty(products)) {
			for (CreditProduct product :
					products) {
				// The first product is given the tw_pa_best_deal badge below, and the second is
				// given tw_pa_most_popular and is selected. bestValue comes from the last
				// non-trial product after those two that has details. It is the price in micros
				// divided by its month count, under a month counting as one.
				if (TextUtils.isEmpty(bestDealProductId)) {
					bestDealProductId = product.getProductId();
				} else if (TextUtils.isEmpty(mostPopularProductId)) {
					mostPopularProductId = product.getProductId();
				} else if (!product.isOneTime()) {
					SkuDetails bestValueDetails = skuDetailsBySku.get(product.getProductId());
					if (bestValueDetails != null) {
						bestValueSubsProductId = product.getProductId();
						bestValue = bestValueDetails.getPriceAmountMicros() / Math.max(product.getDays() / 30, 1);
					}
				}
			}
		}

		// This equals min(size, 3): 5 products give 5 - 2 = 3, and 2 products give 2 - 0 = 2.
		int numDisplayPackage = products.size() - Math.max(products.size() - 3, 0);
		// The loop walks backwards, so with three products the views are added third, second (most
		// popular), then first (best deal).
		for (int i = numDisplayPackage - 1; i >= 0; i--) {
			CreditProduct product = products.get(i);
			// Whole months from days; a 7-day product gives 0 and a 90-day product gives 3.
			int duration = product.getDays() / 30;
			SkuDetails skuDetails = skuDetailsBySku.get(product.getProductId());
			int badgeTextRes = 0;
			boolean selected = false;
			if (product.getProductId().equals(mostPopularProductId)) {
				// the most popular package is highlighted and selected by default
				badgeTextRes = R.string.tw_pa_most_popular;
				selected = true;
			} else if (product.getProductId().equals(bestDealProductId)) {
				// the best deal is selected only when there is no most popular package
				selected = TextUtils.isEmpty(mostPopularProductId);
				badgeTextRes = R.string.tw_pa_best_deal;
			} else {
				// select it only if neither highlighted package exists
				selected = TextUtils.isEmpty(mostPopularProductId) && TextUtils.isEmpty(bestDealProductId);
			}

			// The template is "%s/%s": indices 0–1 hold the price, 2 holds the slash, and 3–4 hold
			// the unit. The larger price text size covers index 0, and the month text size covers
			// 2–4.
			SpannableStringBuilder pricePerUnitBuilder = new SpannableStringBuilder("%s/%s");
			String priceText = "";
			if (skuDetails != null) {
				pricePerUnitBuilder.setSpan(new AbsoluteSizeSpan(getResources()
								.getDimensionPixelSize(R.dimen.pay_package_price_text_size)),
						0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				pricePerUnitBuilder.setSpan(new AbsoluteSizeSpan(getResources()
								.getDimensionPixelSize(R.dimen.pay_package_price_month_text_size)),
						2, 4, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				// packages of at most one month are shown as a weekly price
				int priceDivisor = duration;
				if (duration <= 1) {
					priceDivisor = 4;
					// The unit is replaced before the price because the price replacement changes
					// the length, which would shift indices 3–5. For example, a 30-day product at
					// 9.99 shows as 2.50 per week: 9.99 / 4 = 2.4975, rounded up.
					pricePerUnitBuilder.replace(3, 5, getString(R.string.tw_week));
				} else {
					pricePerUnitBuilder.replace(3, 5, getString(R.string.tw_month));
				}
				pricePerUnitBuilder.replace(0, 2, formatPrice(skuDetails, priceDivisor));

				// The total price is formatted without division.
				priceText = formatPrice(skuDetails, 1);
			}

			// The save text is computed only for subscriptions with no save text, no alternative
			// id and loaded details, and never for the best-value product itself. With bestValue
			// 10,000,000 per month and a 6-month package at 48,000,000 (8,000,000 per month), the
			// save is 2,000,000 × 100 / 10,000,000 = 20.
			if (TextUtils.isEmpty(product.getSaveText()) && !product.isOneTime() &&
					TextUtils.isEmpty(product.getAlternativeProductId()) && skuDetails != null &&
					bestValueSubsProductId != null &&
					bestValue != 0 && !bestValueSubsProductId.equals(skuDetails.getSku())) {
				long packagePricePerMonth = skuDetails.getPriceAmountMicros() / Math.max(duration, 1);
				long saveAmount = bestValue - packagePricePerMonth;
				long savePercent = saveAmount * 100 / bestValue;
				// Locale.US keeps the number in ASCII digits. The text is stored on the product,
				// so a later build skips this step for it.
				product.setSaveText(String.format(Locale.US, "SAVE %d%%", savePercent));
			}
			packageItems.add(new PackageItem(product, badgeTextRes, duration,
					pricePerUnitBuilder, priceText, product.getSaveText(), selected));
		}

		return packageItems;
	}

	/**
	 * Everything one package view needs, computed in advance so addPackageViews only binds values
	 * to views.
	 */
	private static class PackageItem {
		final CreditProduct product;
		final int badgeTextRes;
		/**
		 * days / 30, which is 0 for products shorter than 30 days; this value also picks the
		 * plural of the month label.
		 */
		final int months;
		final CharSequence pricePerUnitText;
		final String totalPriceText;
		final String saveText;
		final boolean selected;

		PackageItem(CreditProduct product, int badgeTextRes, int months, CharSequence pricePerUnitText,
					String totalPriceText, String saveText, boolean selected) {
			this.product = product;
			this.badgeTextRes = badgeTextRes;
			this.months = months;
			this.pricePerUnitText = pricePerUnitText;
			this.totalPriceText = totalPriceText;
			this.saveText = saveText;
			this.selected = selected;
		}
	}
}
