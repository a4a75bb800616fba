package com.obritia.game.chocolate.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the in-app billing helper and the Google Play store behind it. The store lists
 * nothing until listProduct is called, and it answers every purchase unpaid: only markPaid, a
 * test's own call, makes a product paid and owned. Listeners are called on the main looper.
 */
public class IabHelper {
	public static final String PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	private static final Map<String, String> sListedPrices = new HashMap<String, String>();
	private static final Set<String> sOwnedSkus = new HashSet<String>();

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDisposed = false;
	private int mRequestCode = -1;
	private String mPurchasingSku;
	private String mPurchasingPayload;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	/**
	 * The key is kept as given; the stand-in store signs nothing, so nothing checks against it.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
	}

	/** Only for tests: the store lists nothing, and nothing is owned. */
	public static void emptyStore() {
		sListedPrices.clear();
		sOwnedSkus.clear();
	}

	/** The store lists sku at price from now on. */
	public static void listProduct(String sku, String price) {
		sListedPrices.put(sku, price);
	}

	/** Only for tests: the person has paid for sku, which is owned until consumed. */
	public static void markPaid(String sku) {
		sOwnedSkus.add(sku);
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		final Inventory inventory = new Inventory();
		if (querySkuDetails && moreSkus != null) {
			for (String sku : moreSkus) {
				if (sListedPrices.containsKey(sku)) {
					inventory.addSkuDetails(new SkuDetails(sku, sListedPrices.get(sku)));
				}
			}
		}
		for (String sku : sOwnedSkus) {
			inventory.addPurchase(new Purchase(sku, ""));
		}
		post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refreshed."),
						inventory);
			}
		});
	}

	/** Opens the store's purchase screen; its answer comes back through handleActivityResult. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		mRequestCode = requestCode;
		mPurchasingSku = sku;
		mPurchasingPayload = extraData;
		mPurchaseListener = listener;
		Intent intent = new Intent(PURCHASE_SCREEN);
		intent.putExtra("sku", sku);
		intent.putExtra("developerPayload", extraData);
		act.startActivityForResult(intent, requestCode);
	}

	/**
	 * Takes the purchase screen's answer alone. The purchase succeeds only when the screen answers
	 * OK for a product that has been paid for.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (mDisposed || requestCode != mRequestCode) {
			return false;
		}
		mRequestCode = -1;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		if (resultCode != Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(
					new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
		} else if (!sOwnedSkus.contains(mPurchasingSku)) {
			listener.onIabPurchaseFinished(
					new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Payment not completed."), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
					new Purchase(mPurchasingSku, mPurchasingPayload));
		}
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		final IabResult result = consume(purchase);
		post(new Runnable() {
			public void run() {
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
		final List<IabResult> results = new ArrayList<IabResult>();
		for (Purchase purchase : purchases) {
			results.add(consume(purchase));
		}
		post(new Runnable() {
			public void run() {
				listener.onConsumeMultiFinished(purchases, results);
			}
		});
	}

	public void dispose() {
		mDisposed = true;
		mPurchaseListener = null;
		mHandler.removeCallbacksAndMessages(null);
	}

	private IabResult consume(Purchase purchase) {
		if (sOwnedSkus.remove(purchase.getSku())) {
			return new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
		}
		return new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku());
	}

	private void post(Runnable r) {
		if (!mDisposed) {
			mHandler.post(r);
		}
	}
}
