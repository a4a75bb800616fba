package com.obritia.game.chocolate.util;

/**
 * Part of the billing stand-in (see IabHelper): one product as the store lists it.
 */
public class SkuDetails {
	private final String mSku;
	private final String mPrice;

	public SkuDetails(String sku, String price) {
		mSku = sku;
		mPrice = price;
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}
}
