/*
 * Checks the in-app billing path: the product query at start and on message 3007, the purchase
 * screen opened by 2005, and the consuming of paid purchases, with IabHelper's list and pay
 * helpers setting up the store. Each 2000 reply carries one product, and 2001 10 comes last.
 */
package com.obritia.game.chocolate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.game.cpp.NativeGame;
import com.game.proxy.ProxyBridge;
import com.obritia.game.chocolate.util.IabHelper;

import java.util.List;

import org.junit.Test;

public class ShopTest extends AppTestBase {
	private static final String COINS = "com.obritia.game.chocolate.5000coins";
	private static final String PRODUCT_5000 = "2000 10 {\"productId\":\"" + COINS + "\",\"productPrice\":\"$0.99\"}";

	@Test
	public void startQueriesTheListedProducts() throws Exception {
		// With COINS listed, a restart gives eleven replies: ten 2000 products, COINS first with
		// its price, an unlisted product without one at index 9, and 2001 last.
		IabHelper.listProduct(COINS, "$0.99");
		game = NativeGame.start();
		List<String> out = game.out();
		assertEquals(11, out.size());
		assertEquals(PRODUCT_5000, out.get(0));
		assertEquals("2000 10 {\"productId\":\"com.obritia.game.chocolate.onetimeofferfourgameitemspack\"}", out.get(9));
		assertEquals("2001 10", out.get(10));
	}

	@Test
	public void coinShopQueriesAgainWhileUnavailable() {
		// This is true while no product is listed, and false once the 3007 query has found a
		// price.
		assertTrue(ProxyBridge.validateProductIdentifiers());
		game.settle();
		assertOut("2001 10");

		IabHelper.listProduct(COINS, "$0.99");
		game.send(3007, 0);
		List<String> out = game.out();
		assertEquals(list(PRODUCT_5000, "2001 10"), list(out.get(0), out.get(10)));
		assertFalse(ProxyBridge.validateProductIdentifiers());
	}

	@Test
	public void buyingWithoutPayingFails() {
		// Cancelling, or answering OK without payment, both give 2003 2 and then 2004 11.
		game.send(2005, 0, "pid", COINS);
		assertOut("2004 10");
		Intent purchase = game.screen();
		assertEquals(IabHelper.PURCHASE_SCREEN, purchase.getAction());
		assertEquals(COINS, purchase.getStringExtra("sku"));
		game.answer(Activity.RESULT_CANCELED);
		assertOut("2003 2", "2004 11");

		game.send(2005, 0, "pid", COINS);
		game.answer(Activity.RESULT_OK);
		assertOut("2004 10", "2003 2", "2004 11");
	}

	@Test
	public void paidPurchaseIsConsumed() {
		game.send(2005, 0, "pid", COINS);
		// Once paid, the purchase is consumed, and 2002 10 names the sku.
		IabHelper.markPaid(COINS);
		game.answer(Activity.RESULT_OK);
		assertOut("2004 10", "2002 10 " + COINS, "2004 11");
	}

	@Test
	public void ownedPurchaseFoundByTheQueryIsConsumed() {
		// A paid purchase found by the query is consumed once, so the second query only ends.
		IabHelper.markPaid(COINS);
		game.send(3007, 0);
		assertOut("2002 10 " + COINS, "2001 10");
		game.send(3007, 0);
		assertOut("2001 10");
	}
}
