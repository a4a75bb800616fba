/*
 * Connects the game's native layer with Google Play in-app billing and a Facebook/Parse social
 * backend. Native calls reach the listener methods through ProxyBridge, once onCreateView has
 * registered this activity there, and each one forwards to IabHelper or FBParseWrapper. Replies
 * come back through callbacks, which report Start, Success or Failure to native code. Billing runs
 * setup, then an inventory and price query, then consumption, then a product list sent to native
 * code. mAsyncActive is raised while a billing request is pending and gates isCoinShopAvailable.
 * Login state lives in static fields shared by the login callbacks.
 */
package com.obritia.game.chocolate;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.game.proxy.ProxyBridge;
import com.game.proxy.ProxyListener;
import com.game.proxy.ProxyListenerActivity;
import com.obritia.game.chocolate.util.IabHelper;
import com.obritia.game.chocolate.util.IabResult;
import com.obritia.game.chocolate.util.Inventory;
import com.obritia.game.chocolate.util.Purchase;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the ProxyBridge listener for native requests and as the FBParseWrapper callback for
 * social results, so most methods below come in request and result pairs.
 */
public class AppActivity extends ProxyListenerActivity implements ProxyListener, IFBParseCallback {
    static private final String TAG = "AppActivity";

    private static final String Separation = ",";	// separator of id lists passed from native code
    /**
     * Separators placed between the key parts when the billing public key is assembled in
     * onCreate.
     */
    private static final String SPT = "/";
    private static final String SPTN = "+";
    
    /**
     * Login flags and cached game data are static, so every instance in the process shares them.
     * onLoginSucceed sets them and onMeRequestSucceed and onMeRequestFailed read them.
     */
    private static boolean isNewUser = false;
    private static boolean isClickLogin = false;
    private static JSONObject myGameData = null;
    /**
     * Created in onCreateView; every social request goes through it, so those requests depend on
     * onCreateView having run first.
     */
    private static FBParseWrapper wrapper = null;
    
   	private static final String KEY_1 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAm";
	private static final String KEY_2 = "OovsKfxskBwt5O4eGIILirmBPVpIGz";
	private static final String KEY_3 = "H7yDyEqnnAsJSALTysDM7pEvg31jg";
	private static final String KEY_4 = "KMyKdlQtkLykMt8OmFO6W0cdOIrKRr6aReryOX19ElvF2LNnZsm"
		+"zL0AGC8pcW3hDPnhcFdce7b5Gt2EnPa7hBXbDZtNl+WKEBH0A8U30J4wlPgQoItEdNbhIy/UshDW9ssyEkOW2"
		+"+MwiJ7dwFGmQi63ELgFo5dOgAY3PpPi7OfL2qWVWyD5CQhrRtdYGM0JqKYeRKNwGjWaoOl+SRkNeFQDYS9la1"
		+"BxLxqZD3p8L7ted";
	private static final String KEY_5 = "GbVbc56p1OS654ha9mYBhPcxpJN5xlOYWYDd2uBttQIDAQAB";
	/**
	 * Set to null in onDestroy; each billing listener checks for null first and drops late results
	 * after disposal.
	 */
	private IabHelper mHelper;
	/**
	 * True from the start of an inventory query or purchase until its listener finishes; while
	 * true the coin shop reports unavailable.
	 */
	private boolean mAsyncActive;
	/**
	 * Set once when billing setup fails or throws; no later path clears it, so every query after
	 * that returns early.
	 */
	private boolean mErrorSetup;
	/**
	 * Maps product id to the store's price string. It is filled only by addPrice and emptied in
	 * onDestroy.
	 */
	private HashMap<String, String> mPriceMap;
	private ArrayList<String> mProductIdentifiers;
	
	/**
	 * Dialog id handed to showDialog, which comes back as the id in onCreateDialog.
	 */
	private static final int RATE_MARKET_ID       = 1;
	private static final String MARKET_SEARCH_APP 
        = "market://details?id=com.obritia.game.chocolate";

	/**
	 * Item codes sent by native code in incrementGoods; each one picks one wrapper increment
	 * method.
	 */
	private static final int GOODS_MAGIC_WAND             = 1001;
	private static final int GOODS_HAMMER                 = 1002;
	private static final int GOODS_FREE_SWITCH		      = 1003;
	private static final int GOODS_SHUFFLER               = 1005;
	private static final int GOODS_HORIZONTAL_POWER_UP    = 1006;
	private static final int GOODS_VERTICAL_POWER_UP      = 1007;
	private static final int GOODS_WRAPPED_POWER_UP       = 1008;
	private static final int GOODS_DONUT                  = 1009;
	private static final int GOODS_PLUS_5_STEPS           = 1010;
	private static final int GOODS_COINS                  = 1011;
	private static final int GOODS_EXTRA_LIVES            = 1012;
	
	/**
	 * JSON keys and list tags exchanged with native code; FACEBOOK_ID may hold a single id or a
	 * comma-separated list.
	 */
	private static final String FACEBOOK_ID = "fbId";
	private static final String FACEBOOK_USER_NAME = "fbUserName";
	private static final String USER_ME = "fbMe";
	private static final String USER_NEW = "fbNew";
	private static final String UPDATE_SUCCESS = "updateSuccess";
	private static final String GOODS = "goods";
	private static final String GOODS_NUM = "goodsNum";
	private static final String SOLVED_LEVELS = "solvedLevels";
	private static final String REQUEST_ID = "reqId";
	private static final String PRODUCT_ID = "productId";
	private static final String PRODUCT_PRICE = "productPrice";
	private static final String IAP_ProductID = "pid";
	private static final String IAP_Level = "iap";
	private static final String TrackLevel = "trackLevel";
	private static final String TriedTimes = "triedTimes";
	
	/**
	 * Store product ids; onCreate puts these same ten into mProductIdentifiers, and the price and
	 * purchase scans repeat them one by one.
	 */
	private static final String PRODUCT_ID_5000COINS = "com.obritia.game.chocolate.5000coins";
	private static final String PRODUCT_ID_16000COINS = "com.obritia.game.chocolate.16000coins";
	private static final String PRODUCT_ID_28000COINS = "com.obritia.game.chocolate.28000coins";
	private static final String PRODUCT_ID_60000COINS = "com.obritia.game.chocolate.60000coins";
	private static final String PRODUCT_ID_125000COINS = "com.obritia.game.chocolate.125000coins";
	private static final String PRODUCT_ID_EXTRA_MOVES_WITH_HAMMER = "com.obritia.game.chocolate.extramoveswithhammer";
	private static final String PRODUCT_ID_ONE_TIME_OFFER_FIRST_PACK = "com.obritia.game.chocolate.onetimeofferfirstpack";
	private static final String PRODUCT_ID_ONE_TIME_OFFER_SECOND_PACK = "com.obritia.game.chocolate.onetimeoffersecondpack";
	private static final String PRODUCT_ID_ONE_TIME_OFFER_THIRD_PACK = "com.obritia.game.chocolate.onetimeofferthirdpack";
	private static final String PRODUCT_ID_ONE_TIME_OFFER_FOUR_GAME_ITEMS_PACK = "com.obritia.game.chocolate.onetimeofferfourgameitemspack";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Product order here is the order in which products are sent to native code in
		// queryInventoryFlowFinished.
		mProductIdentifiers = new ArrayList<String>();
		mProductIdentifiers.add(PRODUCT_ID_5000COINS);
		mProductIdentifiers.add(PRODUCT_ID_16000COINS);
		mProductIdentifiers.add(PRODUCT_ID_28000COINS);
		mProductIdentifiers.add(PRODUCT_ID_60000COINS);
		mProductIdentifiers.add(PRODUCT_ID_125000COINS);
		mProductIdentifiers.add(PRODUCT_ID_EXTRA_MOVES_WITH_HAMMER);
		mProductIdentifiers.add(PRODUCT_ID_ONE_TIME_OFFER_FIRST_PACK);
		mProductIdentifiers.add(PRODUCT_ID_ONE_TIME_OFFER_SECOND_PACK);
		mProductIdentifiers.add(PRODUCT_ID_ONE_TIME_OFFER_THIRD_PACK);
		mProductIdentifiers.add(PRODUCT_ID_ONE_TIME_OFFER_FOUR_GAME_ITEMS_PACK);
		
		mPriceMap = new HashMap<String, String>();
		
		String base64EncodedPublicKey;

        // the license key is stored in parts joined by the separators
        base64EncodedPublicKey = 
        		KEY_1 + SPT + KEY_2 + SPTN + KEY_3 + SPT + KEY_4 + SPT + KEY_5;

        // The helper is built from the assembled key. Setup runs asynchronously, and its listener
        // starts the first inventory query only on success.
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        mHelper.enableDebugLogging(false);
        Logger.d(TAG, "IAB starting setup.");
        try
        {
        	mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    Logger.d(TAG, "IAB setup finished");

                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        Logger.d(TAG, "Problem setting up In-app Billing: " + result);
                        // Marks billing as unusable, so isCoinShopAvailable and
                        // canQueryProductDetailsAgain return false from now on.
                        mErrorSetup = true;
                        return;
                    }
                    else if( mHelper != null )
                    {
                    	Logger.d(TAG, "Setup successful. Querying inventory.");
                        queryInventoryAndProdcutsDetails();
                    }
                }
            });
        }
        catch(Exception e)
        {
        	Logger.e(TAG, "Exception happens when we start setup in app billing service! e:" + e);
        	mErrorSetup = true;
        }
	}
	
	/**
	 * Shows or hides the native loading overlay around a purchase.
	 */
	private void setWaitScreen(boolean loading) {
		Logger.d(TAG, "setWaitScreen(): loading = " + loading);
    	showLoading(loading);
    }
	
	/**
	 * Reports a failed purchase to native code with result code 2.
	 */
	private void failedTransaction(IabResult result) {
		Logger.e(TAG, "failedTransaction(), Error purchasing: " + result);
	    showBuyResult(2);
	}
	
	/**
	 * Used when a purchase could not be consumed; native code gets result code 4 and the item is
	 * not granted.
	 */
	private void transactionInProgress(Purchase purchase) {
		Logger.d(TAG, "transactionInProgress(). Purchased: " + purchase.getSku());
	    showBuyResult(4);
	}
	
	/**
	 * Grants the item by sending its product id to native code; this runs only after consumption
	 * succeeds.
	 */
	private void completeTransaction(Purchase purchase) { 
		Logger.d(TAG, "completeTransaction(), Consumption successful. Purchased: " + purchase.getSku());
	    
		completeBuyProduct(purchase.getSku());
	}
	
	/**
	 * Callers reset mAsyncActive before calling this; otherwise isCoinShopAvailable would stay
	 * false and no products would be sent.
	 */
	private void queryInventoryFlowFinished() {
		Logger.d(TAG, "queryInventoryFlowFinished(), is coin shop available: " + isCoinShopAvailable());
		
		if( isCoinShopAvailable() )
		{
			// For each product id, the id and its price from mPriceMap are sent; the price may be
			// null when the store returned none for that id.
			for(int i = 0; i < mProductIdentifiers.size(); i++) 
			{
				String _id = mProductIdentifiers.get(i);
				String _price = formatPrice(_id);
				
				// pass it to the native product list
				addProductInfoToList(_id, _price);
			}
        }
		// update buy button display
		updateBuyButton();
	}
	
	/**
	 * Handles the result of queryInventoryAndProdcutsDetails: it records prices, then consumes any
	 * owned products before the shop opens.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            Logger.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                // On failure mAsyncActive is still cleared and the flow still ends, so native code
                // gets the buy-button update; with no prices stored, no products are listed.
                Logger.e(TAG, "Failed to query inventory: " + result);
                mAsyncActive = false;
                queryInventoryFlowFinished();
                return;
            }

            Logger.d(TAG, "Query inventory was successful.");
            
            // assign inventory prices
            tryAddingPrices(inventory);
            
            // collect owned purchases that still have to be consumed
            List<Purchase> purchases = new ArrayList<Purchase>();
            // Owned products left unconsumed, for example after an interrupted purchase, are
            // gathered here so they can be consumed and granted.
            tryAddingPurchases(inventory, purchases);
            
            if( purchases.size() > 0 ) {
            	// Several purchases are consumed in one batch, and mConsumeMultiFinishedListener
            	// ends the flow. With none to consume, the flow ends at once.
            	mHelper.consumeAsync(purchases, mConsumeMultiFinishedListener);
		    } else {
				Logger.d(TAG, "Inventory query finished without consuming.");
				mAsyncActive = false;
				queryInventoryFlowFinished();
		    }
        }
    };
    
    /**
     * Ends the startup consumption batch. Each purchase is granted or reported as in progress,
     * then the inventory flow finishes.
     */
    IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener =
            new IabHelper.OnConsumeMultiFinishedListener() {
        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {

            // results is read at the same index as purchases, so each purchase is paired with its
            // own consumption result.
            for (int i = 0; i < purchases.size(); i++) {
                Logger.d(TAG, "Consumption finished. Purchase: " + purchases.get(i) + ", result: " + results.get(i));

                // if we were disposed of in the meantime, quit.
                if (mHelper == null) return;

                if (results.get(i).isSuccess()) {
                    Logger.d(TAG, "Consumption successful. Provisioning.");
                    completeTransaction(purchases.get(i));
                }
                else {

                    Logger.e(TAG, "Error while consuming: " + results.get(i));
                    transactionInProgress(purchases.get(i));
                }
            }
            mAsyncActive = false;
            queryInventoryFlowFinished();
            Logger.d(TAG, "End multi-consumption flow.");
        }
    };
    
	/**
	 * True only when setup succeeded, no billing request is pending and at least one price was
	 * stored. For example, right after launchPurchase it is false until a listener clears
	 * mAsyncActive.
	 */
	public boolean isCoinShopAvailable() {
		return (! mErrorSetup) && (! mAsyncActive) && mPriceMap.size() > 0;
	}
	
	/**
	 * Like isCoinShopAvailable, but without the price check, so a query that found no prices may
	 * be retried.
	 */
	public boolean canQueryProductDetailsAgain() {
		return (! mErrorSetup) && (! mAsyncActive);
	}
	
	/**
	 * Returns the stored store price text for the id, or null when the id has no price.
	 */
	private String formatPrice(String productId) {
		return (mPriceMap == null) ? null : mPriceMap.get(productId);
	}
    
    /**
     * Looks up each known product in the inventory and stores its price text. Products that are
     * missing from the inventory are skipped.
     */
    private void tryAddingPrices(Inventory inventory) {
    	if(inventory == null) {
    		return;
    	}
    	
		if (inventory.getSkuDetails(PRODUCT_ID_5000COINS) != null) {
			String price = inventory.getSkuDetails(PRODUCT_ID_5000COINS).getPrice();
			addPrice(PRODUCT_ID_5000COINS, price);
		}
		if (inventory.getSkuDetails(PRODUCT_ID_16000COINS) != null) {
			String price = inventory.getSkuDetails(PRODUCT_ID_16000COINS).getPrice();
			addPrice(PRODUCT_ID_16000COINS, price);
		}
		if (inventory.getSkuDetails(PRODUCT_ID_28000COINS) != null) {
			String price = inventory.getSkuDetails(PRODUCT_ID_28000COINS).getPrice();
			addPrice(PRODUCT_ID_28000COINS, price);
		}
		if (inventory.getSkuDetails(PRODUCT_ID_60000COINS) != null) {
			String price = inventory.getSkuDetails(PRODUCT_ID_60000COINS).getPrice();
			addPrice(PRODUCT_ID_60000COINS, price);
		}
		if (inventory.getSkuDetails(PRODUCT_ID_125000COINS) != null) {
			String price = inventory.getSkuDetails(PRODUCT_ID_125000COINS).getPrice();
			addPrice(PRODUCT_ID_125000COINS, price);
		}
		if (inventory.getSkuDetails(PRODUCT_ID_EXTRA_MOVES_WITH_HAMMER) != null) {
			String price = inventory.getSkuDetails(PRODUCT_ID_EXTRA_MOVES_WITH_HAMMER).getPrice();
			addPrice(PRODUCT_ID_EXTRA_MOVES_WITH_HAMMER, price);
		}
		if (inventory.getSkuDetails(PRODUCT_ID_ONE_TIME_OFFER_FIRST_PACK) != null) {
			String price = inventory.getSkuDetails(PRODUCT_ID_ONE_TIME_OFFER_FIRST_PACK).getPrice();
			addPrice(PRODUCT_ID_ONE_TIME_OFFER_FIRST_PACK, price);
		}
		if (inventory.getSkuDetails(PRODUCT_ID_ONE_TIME_OFFER_SECOND_PACK) != null) {
			String price = inventory.getSkuDetails(PRODUCT_ID_ONE_TIME_OFFER_SECOND_PACK).getPrice();
			addPrice(PRODUCT_ID_ONE_TIME_OFFER_SECOND_PACK, price);
		}
		if (inventory.getSkuDetails(PRODUCT_ID_ONE_TIME_OFFER_THIRD_PACK) != null) {
			String price = inventory.getSkuDetails(PRODUCT_ID_ONE_TIME_OFFER_THIRD_PACK).getPrice();
			addPrice(PRODUCT_ID_ONE_TIME_OFFER_THIRD_PACK, price);
		}
		if (inventory.getSkuDetails(PRODUCT_ID_ONE_TIME_OFFER_FOUR_GAME_ITEMS_PACK) != null) {
			String price = inventory.getSkuDetails(PRODUCT_ID_ONE_TIME_OFFER_FOUR_GAME_ITEMS_PACK).getPrice();
			addPrice(PRODUCT_ID_ONE_TIME_OFFER_FOUR_GAME_ITEMS_PACK, price);
		}
	}
    
    /**
     * Appends each known product the inventory shows as owned to purchases. Null arguments leave
     * the list unchanged.
     */
    private void tryAddingPurchases(Inventory inventory, List<Purchase> purchases) {
    	if(inventory == null || purchases == null) {
    		return;
    	}
    	
    	Purchase p;
		if (inventory.getPurchase(PRODUCT_ID_5000COINS) != null) {
			p = inventory.getPurchase(PRODUCT_ID_5000COINS);
			if (verifyDeveloperPayload(p)) {
				purchases.add(p);
			}
		}
		if (inventory.getPurchase(PRODUCT_ID_16000COINS) != null) {
			p = inventory.getPurchase(PRODUCT_ID_16000COINS);
			if (verifyDeveloperPayload(p)) {
				purchases.add(p);
			}
		}
		if (inventory.getPurchase(PRODUCT_ID_28000COINS) != null) {
			p = inventory.getPurchase(PRODUCT_ID_28000COINS);
			if (verifyDeveloperPayload(p)) {
				purchases.add(p);
			}
		}
		if (inventory.getPurchase(PRODUCT_ID_60000COINS) != null) {
			p = inventory.getPurchase(PRODUCT_ID_60000COINS);
			if (verifyDeveloperPayload(p)) {
				purchases.add(p);
			}
		}
		if (inventory.getPurchase(PRODUCT_ID_125000COINS) != null) {
			p = inventory.getPurchase(PRODUCT_ID_125000COINS);
			if (verifyDeveloperPayload(p)) {
				purchases.add(p);
			}
		}
		if (inventory.getPurchase(PRODUCT_ID_EXTRA_MOVES_WITH_HAMMER) != null) {
			p = inventory.getPurchase(PRODUCT_ID_EXTRA_MOVES_WITH_HAMMER);
			if (verifyDeveloperPayload(p)) {
				purchases.add(p);
			}
		}
		if (inventory.getPurchase(PRODUCT_ID_ONE_TIME_OFFER_FIRST_PACK) != null) {
			p = inventory.getPurchase(PRODUCT_ID_ONE_TIME_OFFER_FIRST_PACK);
			if (verifyDeveloperPayload(p)) {
				purchases.add(p);
			}
		}
		if (inventory.getPurchase(PRODUCT_ID_ONE_TIME_OFFER_SECOND_PACK) != null) {
			p = inventory.getPurchase(PRODUCT_ID_ONE_TIME_OFFER_SECOND_PACK);
			if (verifyDeveloperPayload(p)) {
				purchases.add(p);
			}
		}
		if (inventory.getPurchase(PRODUCT_ID_ONE_TIME_OFFER_THIRD_PACK) != null) {
			p = inventory.getPurchase(PRODUCT_ID_ONE_TIME_OFFER_THIRD_PACK);
			if (verifyDeveloperPayload(p)) {
				purchases.add(p);
			}
		}
		if (inventory.getPurchase(PRODUCT_ID_ONE_TIME_OFFER_FOUR_GAME_ITEMS_PACK) != null) {
			p = inventory.getPurchase(PRODUCT_ID_ONE_TIME_OFFER_FOUR_GAME_ITEMS_PACK);
			if (verifyDeveloperPayload(p)) {
				purchases.add(p);
			}
		}
	}
    
    /**
     * Null or empty ids and prices are ignored, so a product that comes back without a price never
     * enters the map and is never counted as available.
     */
    private void addPrice(String productId, String price) {
    	if (mPriceMap != null && productId != null && !productId.equals("") && price != null && !price.equals("")) {
    		mPriceMap.put(productId, price);
    	}
    }
    
    /**
     * Handles the outcome of launchPurchase. On failure it clears the pending state and hides the
     * wait screen; on success it starts consumption and leaves both in place for
     * mConsumeFinishedListener.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
        {
            Logger.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            // Each early exit must reset mAsyncActive and the wait screen itself, because no
            // consume listener will run to do it.
            if (result.isFailure()) {
            	failedTransaction(result);
                mAsyncActive = false;
                setWaitScreen(false);
                return;
            }
            
            if (!verifyDeveloperPayload(purchase)) {
                Logger.e(TAG, "Error purchasing. Authenticity verification failed.");
                failedTransaction(result);
                mAsyncActive = false;
                setWaitScreen(false);
                return;
            }

            Logger.d(TAG, "Purchase successful.");

            if (purchase != null && verifyDeveloperPayload(purchase)) {
                Logger.d(TAG, "We have purchase. Consuming it: " + purchase);
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            }
        }
    };
    
    /**
     * Ends a single purchase: the item is granted only if consumption succeeded, and the pending
     * state and wait screen are always cleared.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Logger.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isSuccess()) {
                Logger.d(TAG, "Consumption successful. Provisioning.");
                completeTransaction(purchase);
            }
            else {
                Logger.e(TAG, "Error while consuming: " + result);
                transactionInProgress(purchase);
            }
            mAsyncActive = false;
            setWaitScreen(false);
            Logger.d(TAG, "End consumption flow.");
        }
    };

    private boolean verifyDeveloperPayload(Purchase p) {
        p.getDeveloperPayload();
        return true;
    }
    
    /**
     * Starts the asynchronous inventory query for every known product; the result is handled in
     * mGotInventoryListener.
     */
    public void queryInventoryAndProdcutsDetails() {    	
    	Logger.d(TAG, "queryInventoryAndProdcutsDetails() start");
    	
    	if(mErrorSetup)
    		return;
    	if(mHelper == null)
    		return;

	    // the result arrives in onQueryInventoryFinished()
	    List<String> additionalSkuList = new ArrayList<String>();
	    // A fresh list is passed, so the helper works on a copy and never on mProductIdentifiers
	    // itself.
	    for(int i = 0; i < mProductIdentifiers.size(); i++) {
	    	additionalSkuList.add(mProductIdentifiers.get(i));
	    }
	    // Set before the call, so the shop reads as unavailable until the listener clears the
	    // flag.
	    mAsyncActive = true;
	    // The true argument asks for product details as well, which tryAddingPrices reads to fill
	    // mPriceMap.
	    mHelper.queryInventoryAsync(true, additionalSkuList, mGotInventoryListener); 
    }
    
    /**
     * Starts the store purchase screen for one product id; null or empty ids do nothing.
     */
    private void launchPurchase(String productId) {
    	if(productId == null || productId.equals("")) {
    		return;
    	}
    	
    	// the result arrives in onIabPurchaseFinished()
	    
	    setWaitScreen(true);
	    // Stays true through purchase and consumption; only the purchase or consume listener
	    // clears it.
	    mAsyncActive = true;
	    
	    Logger.d(TAG, "Launching purchase flow for: " + productId);
	    // no developer payload is used
	    String payload = "";
	    // RC_REQUEST tags the purchase screen, and onActivityResult hands results back to the
	    // helper to match.
	    mHelper.launchPurchaseFlow(this, productId, RC_REQUEST,
	                mPurchaseFinishedListener, payload);
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// Asks for 5-6-5 RGB with no alpha, a 16-bit depth buffer and an 8-bit stencil buffer.
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        
    	System.out.println("AppActivity onCreateView");
    	ProxyBridge.getInstance().setActivity(this);
    	ProxyBridge.getInstance().setListener(this);
    	wrapper = new FBParseWrapper(this, this);
        
		ParseAnalyticsWrapper.trackAppOpened(getIntent());
    	
    	// Makes the hardware volume keys control music volume while this activity is in front.
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	Logger.d(TAG, "FBParseWrapper.isLoggedIn():" +  FBParseWrapper.isLoggedIn()); 
        
        return glSurfaceView;
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// The wake lock is held only while the activity is resumed; onPause releases it.
    	onAcquireWakeLock();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	onReleaseWakeLock();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        if (mHelper != null) mHelper.dispose();
        // Setting mHelper to null makes billing listeners that fire after disposal return without
        // acting.
        mHelper = null;
        mPriceMap.clear();
    }
 
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
    	// Pass on the activity result to the helper for handling
    	if( mHelper != null ) {
		    // Billing gets the result first. Only results it does not claim reach super and the
		    // login flow. While mHelper is null, nothing is forwarded at all.
		    if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
		        // not handled by in-app billing, so pass it on to the login flow
		        super.onActivityResult(requestCode, resultCode, data);
		        
		        wrapper.finishAuthentication(requestCode, resultCode, data);
		    }
		    else {
		        Logger.d(TAG, "onActivityResult handled by IABUtil.");
		    }
    	}
    }

    @Override
	public void onSessionInvalidError() {
    	Logger.d(TAG, "onSessionInvalidError");
    	onLogout();
	}
    
    @Override
    public void onLogin() {
    	Logger.d(TAG, "onLogin");
    	
    	ProxyBridge.runSendMessageToNative(ProxyBridge.onLogin, ProxyBridge.Start);
    	wrapper.login();
    }
    
    @Override
    public void onLogout() {
    	wrapper.logout();
       	ProxyBridge.runSendMessageToNative(ProxyBridge.onLogout, ProxyBridge.Success);	
    }
    
	@Override
	public void isLogin() {
		if (FBParseWrapper.isLoggedIn())
        {
			onLoginSucceed(false, null);
            ProxyBridge.runSendMessageToNative(ProxyBridge.LoadLocalData, ProxyBridge.Success);
        }
        else
        {
            ProxyBridge.runSendMessageToNative(ProxyBridge.isLogin, ProxyBridge.Failure);
        }
	}
    
    @Override
	public void onLoginFailed(int loginErrorCode) {
		Log.e(TAG, "onLoginFailed loginErrorCode:" + loginErrorCode);
		ProxyBridge.runSendMessageToNative(ProxyBridge.onLogin, ProxyBridge.Failure);
	}
    
    @Override
	public void onLoginSucceed(boolean newUser, JSONObject userGameData) {
    	// Cleared first so data from an earlier login is never replayed.
    	this.myGameData = null;
    	if(ProxyBridge.isConnectionAvailable()) {
	    	this.isNewUser = newUser;
	    	if(isNewUser) {
	    		this.isClickLogin = true;
	    		ProxyBridge.runSendMessageToNative(ProxyBridge.onLogin, ProxyBridge.Success);
	    		this.makeMeRequest();
	    	}
	    	else if(userGameData != null) {
	    		this.isClickLogin = true;
	    		ProxyBridge.runSendMessageToNative(ProxyBridge.onLogin, ProxyBridge.Success);
	    		this.myGameData = userGameData;
	    		this.makeMeRequest();
	    	}
	    	else {
	    		// In this branch isClickLogin is false, so a failed profile request later does not
	    		// log the user out.
	    		this.isClickLogin = false;
	    		this.makeMeRequest();
				getGameDataFromServer();
				readAllAppRequests();
	    		this.makeFriendsRequest();
	    	}
	    	ProxyBridge.runSendMessageToNative(ProxyBridge.RequestNewReadPermissions, ProxyBridge.Success);
    	}
    	else {
    		ProxyBridge.runSendMessageToNative(ProxyBridge.MeRequest, ProxyBridge.Success);
    		ProxyBridge.runSendMessageToNative(ProxyBridge.RequestNewReadPermissions, ProxyBridge.Success);
    		ProxyBridge.runSendMessageToNative(ProxyBridge.GetGameDataFromServer, ProxyBridge.Success);
    		ProxyBridge.runSendMessageToNative(ProxyBridge.GetFriendsGameProgressData, ProxyBridge.Success);
    	}
	}
	
	private void makeFriendsRequest() {
		ProxyBridge.runSendMessageToNative(ProxyBridge.GetFriendsGameProgressData, ProxyBridge.Start);
		wrapper.makeFriendsRequest();
	}

	private void makeMeRequest() {
		ProxyBridge.runSendMessageToNative(ProxyBridge.MeRequest, ProxyBridge.Start);
		wrapper.makeMeRequest();
	}
	
	@Override
	public void onSaveFacebookProfileSucceed() {
	}

	@Override
	public void onSaveFacebookProfileFailed() {
		onLogout();
	}

	/**
	 * Logs out and reports failure only when onLoginSucceed took the new-user or cached-data
	 * branch; in the other branch the failure is ignored.
	 */
	@Override
	public void onMeRequestFailed() {
		Logger.d(TAG, "onMeRequestFailed");
		if(isClickLogin) {
			onLogout();
			ProxyBridge.runSendMessageToNative(ProxyBridge.MeRequest, ProxyBridge.Failure);	
		}
	}

	@Override
	public void onMeRequestSucceed(JSONObject user) {
		try {
			if(isNewUser) {
				user.putOpt(USER_ME, USER_ME);
				if(isNewUser) {
					user.putOpt(USER_NEW, USER_NEW);
				}
				ProxyBridge.runSendJsonMessageToNative(ProxyBridge.MeRequest, ProxyBridge.Success, user);
				ProxyBridge.runSendMessageToNative(ProxyBridge.GetGameDataFromServer, ProxyBridge.Success);	
				ProxyBridge.runSendMessageToNative(ProxyBridge.LoadLocalData, ProxyBridge.Success);
				
		    	makeFriendsRequest();
			}
			else if(this.myGameData != null) {
	    		ProxyBridge.runSendMessageToNative(ProxyBridge.MeRequest, ProxyBridge.Success);
				ProxyBridge.runSendMessageToNative(ProxyBridge.GetGameDataFromServer, ProxyBridge.Start);
	    		ProxyBridge.runSendJsonMessageToNative(ProxyBridge.GetGameDataFromServer, ProxyBridge.Success, myGameData);
	    		ProxyBridge.runSendMessageToNative(ProxyBridge.LoadLocalData, ProxyBridge.Success);
	    		readAllAppRequests();
	    		makeFriendsRequest();
	    		this.myGameData = null;
	    	}
		} catch (JSONException e) {
		}
	}

	@Override
	public void onFriendsReqeustSucceed(JSONObject friendsUsers) {
		ProxyBridge.runSendJsonMessageToNative(ProxyBridge.SetFriendList, ProxyBridge.Success, friendsUsers);
	}
	
	@Override
	public void fetchUserProfilePicture(JSONObject params) {
		if(params == null || !params.has(FACEBOOK_ID)) {
			return;
		}
		
		try {
			String fbID = params.getString(FACEBOOK_ID);
			Logger.d(TAG, "fetchUserProfilePicture fbID:" + fbID);
			List<String> param = new ArrayList<String>();
			param.add(FACEBOOK_ID);
			param.add(fbID); 
			ProxyBridge.runSendMessageToNative(ProxyBridge.FetchUserProfilePicture, ProxyBridge.Start, param);
			wrapper.fetchProfilePicture(fbID, ProxyBridge.PhotoSize, ProxyBridge.PhotoSize);
		} catch (JSONException e) {
		}
	}
	
	@Override
	public void onFetchUserProfilePictureSucceed(String facebookId, Bitmap profilePicture) {
		if(profilePicture != null) {
			String picName = saveBitmap(facebookId, profilePicture);
			List<String> params = new ArrayList<String>();
			params.add(FACEBOOK_ID);
			params.add(facebookId); 
			ProxyBridge.runSendMessageToNative(ProxyBridge.FetchUserProfilePicture, picName.length() > 0 ? ProxyBridge.Success : ProxyBridge.Failure, params);
		}
		
		else {
			if(profilePicture != null) {
				profilePicture.recycle();
			}
			List<String> params = new ArrayList<String>();
			params.add(FACEBOOK_ID);
			params.add(facebookId); 
			ProxyBridge.runSendMessageToNative(ProxyBridge.FetchUserProfilePicture, ProxyBridge.Failure, params);
		}
	}
	
	@Override
	public void onFetchUserProfilePictureFailed(String facebookId) {
		Logger.d(TAG, "onFetchUserProfilePictureFailed facebookId:" + facebookId);
		List<String> params = new ArrayList<String>();
		params.add(FACEBOOK_ID);
		params.add(facebookId); 
		ProxyBridge.runSendMessageToNative(ProxyBridge.FetchUserProfilePicture, ProxyBridge.Failure, params);
	}
	
    /**
     * Writes the picture as JPEG at quality 80 to pic_<id>.jpg in the cache directory and returns
     * its path; for id "123" that is <cacheDir>/pic_123.jpg. An empty id or a write error returns
     * "".
     */
    public static String saveBitmap(String facebookId, Bitmap profilePicture) {
        String picName = "";
        if (facebookId.length() > 0 && profilePicture != null) {
            File file = new File(ProxyBridge.getInstance().getActivity().getCacheDir(), "pic_" + facebookId + ".jpg");
            picName = file.getPath();
            Logger.d(TAG, "" + file.getName());

            FileOutputStream out = null;

            try {
                out = new FileOutputStream(file);
                profilePicture.compress(Bitmap.CompressFormat.JPEG, 80, out);

                out.flush();
                out.close();
            }
            catch (FileNotFoundException ex) {
                picName = "";
                try {
                    if (out != null) {
                        out.close();
                    }
                }
                catch (IOException ioe) {
                }
            }
            catch (IOException ex) {
                picName = "";
                try {
                    if (out != null) {
                        out.close();
                    }
                }
                catch (IOException ioe) {
                }
            }
        }
        
        // The bitmap is recycled whether or not the write worked, so callers must not use it after
        // this call.
        if (profilePicture != null)
            profilePicture.recycle();
        
        return picName;
    }
    
	@Override
	public void requestNewReadPermissions() {
		Logger.d(TAG, "requestNewReadPermissions");

		ProxyBridge.runSendMessageToNative(ProxyBridge.RequestNewReadPermissions, ProxyBridge.Start);
		wrapper.requestNewReadPermissions();
	}

	@Override
	public void onFriendsRequestFailedForPermissionNotGranted() {
		Logger.d(TAG, "onFriendsRequestFailedForPermissionNotGranted()");
		
		// The counter lives in shared preferences, so it survives restarts: the first call moves
		// it from 0 to 1 and shows the prompt, and later calls skip it.
		SharedPreferences settings = getSharedPreferences("RequestPermission", MODE_PRIVATE);
		int count = settings.getInt("PERMISSION_COUNT", 0);
		
		// the authorize dialog is shown only once
		if(count < 1) {
			count++;
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("PERMISSION_COUNT", count);
			editor.commit();
			ProxyBridge.runSendMessageToNative(ProxyBridge.ShowPermission, ProxyBridge.DefaultMsgType, null);
		}
		
		
		// Both failures are reported every time, whether or not the prompt was shown.
		ProxyBridge.runSendMessageToNative(ProxyBridge.RequestNewReadPermissions, ProxyBridge.Failure, null);
		ProxyBridge.runSendMessageToNative(ProxyBridge.GetFriendsGameProgressData, ProxyBridge.Failure, null);
	}

	@Override
	public void onFriendsRequestFailedGenericError() {
		Logger.d(TAG, "onFriendsRequestFailedGenericError()");
		ProxyBridge.runSendMessageToNative(ProxyBridge.GetFriendsGameProgressData, ProxyBridge.Failure);
	}

	@Override
	public void onReRequestFriendsPermissionSucceed() {
		Logger.d(TAG, "onReRequestFriendsPermissionSucceed");
		ProxyBridge.runSendMessageToNative(ProxyBridge.ReRequestNewReadPermissions, ProxyBridge.Success);
		
		this.makeFriendsRequest();
	}
	
	@Override
	public void onReRequestFriendsPermissionCancelled() {
		Logger.d(TAG, "onReRequestFriendsPermissionCancelled");
		ProxyBridge.runSendMessageToNative(ProxyBridge.ReRequestNewReadPermissions, ProxyBridge.Failure);	
	}

	@Override
	public void onReRequestFriendsPermissionFailed() {
		Logger.d(TAG, "onReRequestFriendsPermissionFailed");
		ProxyBridge.runSendMessageToNative(ProxyBridge.ReRequestNewReadPermissions, ProxyBridge.Failure);
	}
	
	
	
	@Override
	public void inviteFriends() {
		Logger.d(TAG, "inviteFriends");
		ParseAnalyticsWrapper.trackInviteButtonClicked();
		Resources res = getResources(); 
		wrapper.inviteFriends(res.getString(R.string.invite_friends_msg), res.getString(R.string.invite_friends_title));
	}

	
	@Override
	public void askFriendsForGift(JSONObject params) {
		Logger.d(TAG, "askFriendsForGift");
		if(params == null || !params.has(FACEBOOK_ID)) {
			return;
		}
		try {
			Resources res = getResources(); 
			wrapper.askFriendsForGift(params.getString(FACEBOOK_ID).split(Separation), res.getString(R.string.ask_gift_msg), res.getString(R.string.ask_gift_title));
		} catch (JSONException e) {
			Log.e(TAG, "sendGiftsToFriends exception");
		}
	}

	@Override
	public void sendGiftsToFriends(JSONObject params) {
		Logger.d(TAG, "sendGiftsToFriends");
		if(params == null || !params.has(FACEBOOK_ID)) {
			return;
		}
		
		try {
			Resources res = getResources(); 
			wrapper.sendGiftsToFriends(params.getString(FACEBOOK_ID).split(Separation), res.getString(R.string.send_gift_msg), res.getString(R.string.send_gift_title));
		} catch (JSONException e) {
			Log.e(TAG, "sendGiftsToFriends exception");
		}
	}

	@Override
	public void onSendAppRequestSucceed() {
		Logger.d(TAG, "onSendAppRequestSucceed");
		ProxyBridge.runSendMessageToNative(ProxyBridge.SendGiftToFriends, ProxyBridge.Success);
	}

	@Override
	public void onSendAppRequestCancelled() {
		Logger.d(TAG, "onSendAppRequestCancelled");
		ProxyBridge.runSendMessageToNative(ProxyBridge.SendGiftToFriends, ProxyBridge.Failure);
	}

	@Override
	public void onSendAppRequestFailed() {
		Logger.d(TAG, "onSendAppRequestFailed");
		ProxyBridge.runSendMessageToNative(ProxyBridge.SendGiftToFriends, ProxyBridge.Failure);
	}

	@Override
	public void readAllAppRequests() {
		Logger.d(TAG, "readAllAppRequests");
		ProxyBridge.runSendMessageToNative(ProxyBridge.ReadAllAppRequests, ProxyBridge.Start);
		wrapper.readAllAppRequests();
	}

	@Override
	public void onReadAllAppRequestsSucceed(JSONObject object) {
		Logger.d(TAG, "onReadAllAppRequestsSucceed");
		ProxyBridge.runSendJsonMessageToNative(ProxyBridge.ReadAllAppRequests, ProxyBridge.Success, object);
	}

	@Override
	public void onReadAllAppRequestsFailed() {
		Logger.d(TAG, "onReadAllAppRequestsFailed");
		ProxyBridge.runSendMessageToNative(ProxyBridge.ReadAllAppRequests, ProxyBridge.Failure);
	}

	@Override
	public void deleteAllAppRequests(JSONObject params) {
		Logger.d(TAG, "deleteAllAppRequests");
		if(params == null || !params.has(FACEBOOK_ID)) {
			return;
		}
		
		String facebookList = "";
		try {
			facebookList = params.getString(FACEBOOK_ID);
			ProxyBridge.runSendMessageToNative(ProxyBridge.DeleteAllAppRequests, ProxyBridge.Start);
			wrapper.deleteAllAppRequests(facebookList.split(Separation));
		}
		catch (JSONException e) {
			Log.e(TAG, "deleteAllAppRequests exception");
			// If getString was what threw, facebookList is still empty here, so the failure goes
			// out without an id list.
			if(facebookList.length() > 0) {
				List<String> para = new ArrayList<String>();
				para.add(REQUEST_ID);
				para.add(facebookList); 
				ProxyBridge.runSendMessageToNative(ProxyBridge.DeleteAllAppRequests, ProxyBridge.Failure, para);
			}
			else {
				ProxyBridge.runSendMessageToNative(ProxyBridge.DeleteAllAppRequests, ProxyBridge.Failure);
			}
		}
	}

	@Override
	public void onDeleteAppRequestSucceed(String appRequestId) {
		Logger.d(TAG, "onDeleteAppRequestSucceed appRequestId:" + appRequestId);
		List<String> params = new ArrayList<String>();
		params.add(REQUEST_ID);
		params.add(appRequestId); 
		ProxyBridge.runSendMessageToNative(ProxyBridge.DeleteAllAppRequests, ProxyBridge.Success, params);
	}

	@Override
	public void onDeleteAppRequestFailed(String appRequestId) {
		Logger.d(TAG, "onDeleteAppRequestFailed appRequestId:" + appRequestId);
		List<String> params = new ArrayList<String>();
		params.add(REQUEST_ID);
		params.add(appRequestId); 
		ProxyBridge.runSendMessageToNative(ProxyBridge.DeleteAllAppRequests, ProxyBridge.Failure, params);
	}

	@Override
	public void appendLevelScoreListToUpdate(JSONObject params) {
		Logger.d(TAG, "appendLevelScoreListToUpdate");
		if(params == null || !params.has("ListCount") || !params.has("ListIDs")) {
			return;
		}
		
		try {
            
		    String[] list = params.getString("ListIDs").split(Separation);
		    int listCount = params.getInt("ListCount");
		    
		    if(listCount > 0) {
		    	int[] levelList = new int[listCount];
		    	int[] scoreList = new int[listCount];
		    	for(int i = 0; i < listCount; i ++) {
		    		Logger.d(TAG, "appendLevelScoreListToUpdate " + list[i]);
		    		String key = list[i];
					if(params.has(key)) {
						levelList[i] = Integer.parseInt(list[i]);
				    	scoreList[i] = params.getInt(key);
					}
		    	}
		    	
		    	wrapper.appendLevelScoreListToUpdate(levelList, scoreList);
		    }
		    
		} catch (JSONException e) {
			Log.e(TAG, "appendLevelScoreListToUpdate exception");
		}
	}

	@Override
	public void appendEstimatedSolvedLevelsToUpdate(JSONObject params) {
		Logger.d(TAG, "appendEstimatedSolvedLevelsToUpdate");
		if(params == null || !params.has(SOLVED_LEVELS)) {
			return;
		}
		
		try {
            
			int solvedLevels = params.getInt(SOLVED_LEVELS);
			wrapper.appendEstimatedSolvedLevelsToUpdate(solvedLevels);
		}
		catch (JSONException e) {
			Log.e(TAG, "appendEstimatedSolvedLevelsToUpdate exception");
		}
	}
	
	@Override
	public void incrementGoods(JSONObject params) {
		Logger.d(TAG, "incrementGoods");
		
		try {
			if(params == null || !params.has(GOODS) || !params.has(GOODS_NUM)){
				return;
			}
			
			int goodsID = params.getInt(GOODS);
			int goodsNum = params.getInt(GOODS_NUM);
			
	    	switch(goodsID) {
	    	case GOODS_MAGIC_WAND:
	    		wrapper.incrementMagicWand(goodsNum);
	    		break;
	    	case GOODS_HAMMER:
	    		wrapper.incrementHammer(goodsNum);
	    		break;
	    	case GOODS_FREE_SWITCH:
	    		wrapper.incrementFreeSwitch(goodsNum);
	    		break;
	    	case GOODS_SHUFFLER:
	    		wrapper.incrementShuffler(goodsNum);
	    		break;
	    	case GOODS_HORIZONTAL_POWER_UP:
	    		wrapper.incrementHorizontalPowerUp(goodsNum);
	    		break;
	    	case GOODS_VERTICAL_POWER_UP:
	    		wrapper.incrementVerticalPowerUp(goodsNum);
	    		break;
	    	case GOODS_WRAPPED_POWER_UP:
	    		wrapper.incrementWrappedPowerUp(goodsNum);
	    		break;
	    	case GOODS_DONUT:
	    		wrapper.incrementDonut(goodsNum);
	    		break;
	    	case GOODS_PLUS_5_STEPS:
	    		wrapper.incrementPlus5Steps(goodsNum);
	    		break;
	    	case GOODS_COINS:
	    		wrapper.incrementCoins(goodsNum);
	    		break;
	    	case GOODS_EXTRA_LIVES:
	    		wrapper.incrementExtraLives(goodsNum);
	    		break;
		    }
			
		} catch (JSONException e) {
		}
	}
	
	@Override
	public void saveChanges() {
		Logger.d(TAG, "saveChanges");
		ProxyBridge.runSendMessageToNative(ProxyBridge.SaveChanges, ProxyBridge.Start);	
		wrapper.saveChanges();		
	}
	
	@Override
	public void onSaveGameDataSucceed() {
		Logger.d(TAG, "onSaveGameDataSucceed()");
		ProxyBridge.runSendMessageToNative(ProxyBridge.SaveChanges, ProxyBridge.Success);	
	}

	@Override
	public void onSaveGameDataFailed() {
		Logger.d(TAG, "onSaveGameDataFailed()");
		ProxyBridge.runSendMessageToNative(ProxyBridge.SaveChanges, ProxyBridge.Failure);
	}
	
	
	@Override
	public void getGameDataFromServer() {
		Logger.d(TAG, "getGameDataFromServer");
		ProxyBridge.runSendMessageToNative(ProxyBridge.GetGameDataFromServer, ProxyBridge.Start);
		wrapper.getGameDataFromServer();
	}

	@Override
	public void onGetGameDataFromServerFailed() {
		Logger.d(TAG, "onGetGameDataFromServerFailed()");
		ProxyBridge.runSendMessageToNative(ProxyBridge.GetGameDataFromServer, ProxyBridge.Failure);
	}

	@Override
	public void onGetGameDataFromServerSucceed(JSONObject userGameData) {
		Logger.d(TAG, "onGetGameDataFromServerSucceed(): " + userGameData.toString());
		ProxyBridge.runSendJsonMessageToNative(ProxyBridge.GetGameDataFromServer, ProxyBridge.Success, userGameData);
	}
	
	@Override
	public void onQueryFriendsGameProgressDataSucceed(JSONObject friendsData) {
		ProxyBridge.runSendJsonMessageToNative(ProxyBridge.GetFriendsGameProgressData, ProxyBridge.Success, friendsData);
	}

	@Override
	public void onQueryFriendsGameProgressDataFailed() {
		ProxyBridge.runSendMessageToNative(ProxyBridge.GetFriendsGameProgressData, ProxyBridge.Failure);
	}

	@Override
	public  void getFriendsGameProgressData(JSONObject params) {
		if(params != null && params.has(FACEBOOK_ID)) {
		    ProxyBridge.runSendMessageToNative(ProxyBridge.GetFriendsGameProgressData, ProxyBridge.Start);
			try {
		    	String facebookIDList = params.getString(FACEBOOK_ID);
			    Logger.d(TAG, "facebookIDList:" + facebookIDList);
			    wrapper.getFriendsGameProgressData(facebookIDList.split(Separation));
			} catch (JSONException e) {
				ProxyBridge.runSendMessageToNative(ProxyBridge.GetFriendsGameProgressData, ProxyBridge.Failure);
			}
		}
	}
	
	/**
	 * Request code for the purchase screen; handleActivityResult in onActivityResult uses it to
	 * claim the result.
	 */
	static private final int RC_REQUEST = 10001;
	
	@Override
	public void onAcquireWakeLock() {
		super.acquireWakeLock(); 
	}
	
	@Override
	public void onReleaseWakeLock() {
		super.releaseWakeLock(); 
	}
	
	@Override
	public void addIAPInfo(JSONObject params) {
		try {
			if(params != null && params.has(IAP_Level) && params.has(IAP_ProductID)){
				int topLevel = params.getInt(IAP_Level);
				int productIdIndex = params.getInt(IAP_ProductID);
				Logger.d(TAG, "addIAPInfo topLevel:" + topLevel + " productIdIndex:" + productIdIndex);
				wrapper.addIAPInfo(topLevel, productIdIndex);
			}
		} catch (JSONException e) {
		}
	}
	
	@Override
	public void showReviewDialog() {
		showDialog(RATE_MARKET_ID);
	}
	
	@Override
	public void updateGame() {
		try {
	        Intent i = new Intent(Intent.ACTION_VIEW, 
	        		Uri.parse(MARKET_SEARCH_APP));	// open the store page of the game
	        startActivity(i);
		} catch (Exception e) {
        }
	}

	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog = null;

	    switch (id) {
	        case RATE_MARKET_ID:
	            AlertDialog.Builder rateBuilder = new AlertDialog.Builder(this);
	            rateBuilder.setTitle(R.string.app_name);
	            rateBuilder.setMessage(R.string.rate_msg);
	            rateBuilder.setCancelable(false);
	            rateBuilder.setPositiveButton(R.string.msg_ok, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                    try {
	                        Intent i = new Intent(Intent.ACTION_VIEW);
	                        i.setData(Uri.parse(MARKET_SEARCH_APP));
	                        startActivity(i);

	                        ProxyBridge.runSendStringMessageToNative(ProxyBridge.ShowReviewApp, ProxyBridge.Success, "");
	                    } catch (Exception e) {
	                    	// store could not be opened
	                        ProxyBridge.runSendStringMessageToNative(ProxyBridge.ShowReviewApp, ProxyBridge.Next, "");
	                    }
	                }
	            });
	            rateBuilder.setNeutralButton(R.string.msg_later, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                    ProxyBridge.runSendStringMessageToNative(ProxyBridge.ShowReviewApp, ProxyBridge.Next, "");
	                }
	            });
	            rateBuilder.setNegativeButton(R.string.msg_cancel, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                    ProxyBridge.runSendStringMessageToNative(ProxyBridge.ShowReviewApp, ProxyBridge.Failure, "");
	                }
	            });
	            dialog = rateBuilder.create();
	            break;

	        default:
	            break;
	    }

	    return dialog;
	}
	
	private void showLoading(boolean loading) {
		// The loading overlay is turned on or off by sending Success or Failure as the message
		// type.
		ProxyBridge.runSendStringMessageToNative (ProxyBridge.ShowLoading, loading ? ProxyBridge.Success : ProxyBridge.Failure, "");
	}
	
	private void showBuyResult(int type) {
		ProxyBridge.runSendStringMessageToNative (ProxyBridge.ShowBuyResult, type, "");
	}
	
	private void completeBuyProduct(String productId) {
		Logger.d(TAG, "completeBuyProduct productId:" + productId);
		ProxyBridge.runSendStringMessageToNative (ProxyBridge.CompleteBuyProduct, ProxyBridge.Success, productId);
	}
	
	private void addProductInfoToList(String _id, String _price) {
		// Sends one product and its price to native code as JSON with the productId and
		// productPrice keys.
		Logger.d(TAG, "addProductInfoToList _id: " + _id + " _price: " + _price);
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.putOpt(PRODUCT_ID,  _id);
			jsonObject.putOpt(PRODUCT_PRICE, _price);
			ProxyBridge.runSendJsonMessageToNative (ProxyBridge.AddProductInfoToList, ProxyBridge.Success, jsonObject);
		
		} catch (JSONException e) {
			Logger.e(TAG, "addProductInfoToList exception");
		}
	}
	
	/**
	 * Sent at the end of every inventory flow, even when no products were listed.
	 */
	private void updateBuyButton() {
		ProxyBridge.runSendMessageToNative (ProxyBridge.UpdateBuyButton, ProxyBridge.Success);		
	}
	
	@Override
	public void startBuyProductWithID(JSONObject params) {
		if(params != null && params.has(IAP_ProductID)){
			try {
				String productId = params.getString(IAP_ProductID);
				Logger.d(TAG, "startBuyProductWithID productId:" + productId);

				launchPurchase(productId);
			} catch (JSONException e) {
			}
		}
	}
	
	@Override
	public void C2JQueryInventoryAndProdcutsDetails() {
		queryInventoryAndProdcutsDetails();
	}
	
	@Override
	public void TrackTriedTimesForLevel(JSONObject params) {
		try {
			if(params != null && params.has(TrackLevel)){
				int level = params.getInt(TrackLevel);
				int triedTimes = params.getInt(TriedTimes);
				
				Logger.d(TAG, "TrackTriedTimesForLevel level:" + level + " triedTimes:" + triedTimes);
				ParseAnalyticsWrapper.trackTriedTimesForLevel(level, triedTimes);
			}
		} catch (JSONException e) {
		}
	}

	@Override
	public void endGame() {
		finish();
	}
	
	@Override
	public void loadAllEmail() {
		readAllAppRequests();
	}
}
