/*
 * Bridges the Cocos2d-x native layer and Android Java code in both directions through one lazily
 * created singleton. Native calls to sendMessageFromNative turn their data into a JSONObject and
 * post it to mProxyHandler. The message ID goes in what and the type in arg1, and handleMessage
 * forwards each known ID to the static ProxyListener. Java code replies through the
 * runSend*ToNative chain, which turns the JSON into a string and queues the native call on the GL
 * view's render thread. getInstance must run before native messages arrive, and setListener and
 * setActivity before the code that reads them.
 */
package com.game.proxy;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obritia.game.chocolate.AppActivity;
import com.obritia.game.chocolate.Logger;
import com.obritia.game.chocolate.ParseAnalyticsWrapper;

import java.util.List;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONException;
import org.json.JSONObject;

public class ProxyBridge {
	/**
	 * Type value for messages that need no particular type; of all the handler's cases, only
	 * TrackSignedIn reads arg1.
	 */
	public static final int DefaultMsgType = 0;
	/**
	 * Start android facebook sdk proxy message id
	 * 1 facebook login
	 * 2 facebook logout
	 * 3 facebook get user info
	 * 4 facebook get friend list
	 * 5 send lives to friends
	 * 6 acquire wake lock
	 * 8 release wake lock
	 */
	public static final int onLogin = 1;
	public static final int onLogout = 2;
	public static final int getUserInfo = 3;
	public static final int getFriendList = 4;
	public static final int sendLive = 5;
	public static final int acquireWakeLock = 6;
	public static final int releaseWakeLock = 8;

	/**
	 * Start, Success, Failure and Next are values for the type argument (arg1), not message IDs;
	 * TrackSignedIn compares arg1 with Success.
	 */
	public static final int Start = 9;
	public static final int Success = 10;
	public static final int Failure = 11;
	public static final int Next = 12;

	public static final int QuitGame = 10;
	/**
	 * End android facebook sdk proxy message id
	 */

	/**
	 * Start C++ call java proxy message id between 100 - 200
	 */
	public static final int isLogin = 101;
	/**
	 * Native code sends IDs 101 to 126, but only some have a case in mProxyHandler; the rest fall
	 * into the switch's default branch and do nothing.
	 */
	public static final int MeRequest = 103;
	public static final int SetFriendList = 104;
	public static final int InviteFriends = 106;
	public static final int InviteFriendsWithoutLogin = 107;
	public static final int SendGiftToFriends = 108;
	
	public static final int AskFriendsForGift = 109;
	public static final int ReadAllAppRequests = 110;
	public static final int DeleteAllAppRequests = 111;
	public static final int GetFriendsGameProgressData = 112;
	public static final int FetchUserProfilePicture = 113;
	public static final int PhotoSize = 85;
	public static final int FinishAuthentication = 114;
	
	public static final int RequestNewReadPermissions = 115;
	public static final int GetGameDataFromServer = 116;

	public static final int AppendLevelScoreListToUpdate = 117;
	public static final int AppendEstimatedSolvedLevelsToUpdate = 118;
	public static final int IncrementGoods = 119;
	public static final int SaveChanges = 120;
	public static final int ShowReviewApp = 121;
	public static final int ReRequestNewReadPermissions = 122;
	public static final int UpdateGame = 123;
	public static final int RemoveLoading = 124;
	public static final int ShowPermission = 125;
	public static final int LoadLocalData = 126;

	/**
	 * End C++ call java proxy message id between 100 - 200
	 */

	private static final int ADD_IAP_INFO = 1006;
	/**
	 * Of the IDs from 2000 up, mProxyHandler dispatches only StartBuyProductWithID, TrackSignedIn,
	 * TrackTriedTimesForLevel and EndGame.
	 */
	public static final int AddProductInfoToList = 2000;
	public static final int UpdateBuyButton = 2001;
	public static final int CompleteBuyProduct = 2002;
	public static final int ShowBuyResult = 2003;
	public static final int ShowLoading = 2004;
	public static final int StartBuyProductWithID = 2005;
	public static final int TrackSignedIn = 2006;
	public static final int TrackTriedTimesForLevel = 2007;
	public static final int EndGame = 2008;

	public static final int GoBack = 10000;

	/**
	 * Start Email Proxy
	 */
	private static final int LoadAllEmail = 3000;

	/** Load queryInventory and querySkuDetails, if needed */
	public static final int C2JQueryInventoryAndProdcutsDetails = 3007;

	/**
	 * mListener: An object which implements the proxy listener interface which
	 * mainly holds the real implementation to handle callbacks
	 */
	private static ProxyListener mListener;

	/**
	 * mActivity: Any java component who wants to do callback should hold the
	 * activity object by instantiating it
	 */
	private static Cocos2dxActivity mActivity;

	/**
	 * Set by getInstance; until then sendMessageFromNative drops every message, because the
	 * handler belongs to this instance.
	 */
	private static ProxyBridge mInstance;

	/**
	 * The first call also creates mProxyHandler with the no-argument Handler constructor, which
	 * binds it to that thread's Looper, so listener callbacks run on whichever thread made the
	 * first call.
	 */
	public static ProxyBridge getInstance() {
		if (mInstance == null) {
			mInstance = new ProxyBridge();
		}
		return mInstance;
	}

	/**
	 * Kept in a static field and shared by every caller; getCachePath, isConnectionAvailable and
	 * validateProductIdentifiers fall back to a default result while it is null.
	 */
	public void setActivity(Cocos2dxActivity activity) {
		mActivity = activity;
	}

	public Activity getActivity() {
		return mActivity;
	}

	public void setListener(ProxyListener listener) {
		mListener = listener;
	}

	public static String getCachePath() {
		if (mActivity != null) {
			return mActivity.getCacheDir().getPath();
		}
		return "";
	}

	/**
	 * True only when the default locale's language is zh and its lowercased country is tw; zh with
	 * cn or any other country gives false.
	 */
	public static boolean isTradictionalChinese() {
		boolean result = false;
		Locale locale = Locale.getDefault();
		String language = locale.getLanguage();
		String country = locale.getCountry().toLowerCase();
		if ("zh".equals(language)) {
			if (!"cn".equals(country) && "tw".equals(country)) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Returns false when no activity is set. Otherwise it posts
	 * C2JQueryInventoryAndProdcutsDetails with an empty JSON payload when the coin shop is
	 * unavailable and another query is allowed, returning true exactly when it makes that post.
	 * The stored activity must be an AppActivity, or the cast throws ClassCastException.
	 */
	public static boolean validateProductIdentifiers() {
		boolean result = false;
		if (mActivity != null) {
			AppActivity activity = (AppActivity) mActivity;
			if (!activity.isCoinShopAvailable()) {
				if (activity.canQueryProductDetailsAgain()) {
					result = true;
					JSONObject jsonMsg = new JSONObject();
					ProxyBridge.sendMessageFromNative(
							ProxyBridge.C2JQueryInventoryAndProdcutsDetails,
							ProxyBridge.DefaultMsgType, jsonMsg);
				}
			} 
		}
		return result;
	}

	/**
	 * False when no activity is set or there is no active network; otherwise it returns the active
	 * network's isAvailable flag.
	 */
	public static boolean isConnectionAvailable() {
		if (mActivity != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) mActivity
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				return mNetworkInfo.isAvailable();
			}
		}
		return false;
	}

	/**
	 * Reads a flat array in which each even index is a key and the next index its value. For
	 * {"level","5","score"} the loop runs only for i = 1, giving {"level":"5"}, so an unpaired
	 * trailing key is dropped. A null array gives an empty object, and a JSONException returns
	 * false without posting.
	 */
	public static boolean sendMessageFromNative(int what, int type,
			String[] data) {
		
		JSONObject jsonData = new JSONObject();
		try {
			if (null != data) {
				final int nDataCnt = data.length;
				for (int i = 1; i < nDataCnt; i += 2) {
					jsonData.put(data[i - 1], data[i]);
				}
			}

			return sendMessageFromNative(what, type, jsonData);

		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Posts to mProxyHandler and returns before any listener method runs; handleMessage is called
	 * later on the handler's thread. Returns false only when getInstance has not been called yet.
	 */
	public static boolean sendMessageFromNative(int what, int type,
			JSONObject jsonData) {
		boolean result = false;

		if (mInstance == null) {
			Log.e("ProxyBridge",
					"sendMessageFromNative failed, mInstance not initialized");
		} else {
			mInstance.mProxyHandler.sendMessage(mInstance.mProxyHandler
					.obtainMessage(what, type, 0, jsonData));
			result = true;
		}
		return result;
	}

	/**
	 * Implemented in the native library; in the code shown it is called only from the Runnable
	 * queued by runSendStringMessageToNative.
	 */
	private static native void sendMessageToNative(int what, int type,
			String data);

	/**
	 * Sends no payload: the null JSON reaches the native side as an empty string.
	 */
	public static boolean runSendMessageToNative(int what, int type) {
		return runSendJsonMessageToNative(what, type, null);
	}

	/**
	 * Builds the JSON like the String[] overload of sendMessageFromNative: even indices are keys,
	 * odd indices their values, and an unpaired last key is ignored.
	 */
	public static boolean runSendMessageToNative(int what, int type,
			List<String> data) {
		JSONObject jsonData = new JSONObject();

		try {
			if (null != data) {
				final int nDataCnt = data.size();
				for (int i = 1; i < nDataCnt; i += 2) {
					jsonData.put(data.get(i - 1), data.get(i));
				}
			}
		} catch (JSONException e) {
			Log.e("ProxyBridge", "runSendMessageToNative json exception");
			return false;
		}

		return runSendJsonMessageToNative(what, type, jsonData);
	}

	public static boolean runSendJsonMessageToNative(final int what,
			final int type, final JSONObject data) {
		String strData = data != null ? data.toString() : "";
		return runSendStringMessageToNative(what, type, strData);
	}

	/**
	 * Returns true as soon as the event is queued, not when native code has handled it. The log
	 * line is printed only when BuildConfig.DEBUG is true.
	 */
	public static boolean runSendStringMessageToNative(final int what,
			final int type, final String jsonMessage) {
		Logger.d("ProxyBridge", "java ==> c++ runSendStringMessageToNative what:" + what
				+ " type:" + type + "json msg:" + jsonMessage);
		// queueEvent runs the Runnable later on the GL surface's render thread, so native code
		// receives the message asynchronously.
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {

			@Override
			public void run() {
				sendMessageToNative(what, type, jsonMessage);
			}
		});

		return true;
	}

	/**
	 * Dispatches posted messages by ID. Every case except TrackSignedIn needs mListener and is
	 * skipped without notice while it is null.
	 */
	private Handler mProxyHandler = new Handler() {

		public void handleMessage(Message msg) {

			// obj is the JSONObject built in sendMessageFromNative. It is passed on to listener
			// methods that take a parameter and ignored by the other cases.
			final JSONObject jsonData = (JSONObject) msg.obj;
			Logger.d("AppActivity", "c++ ==> java mProxyHandler msg:" + msg.toString());

			switch (msg.what) {
			case acquireWakeLock:
				if (mListener != null)
					mListener.onAcquireWakeLock();
				break;
			case releaseWakeLock:
				if (mListener != null)
					mListener.onReleaseWakeLock();
				break;
			case onLogin:
				if (mListener != null)
					mListener.onLogin();
				break;
			case onLogout:
				if (mListener != null)
					mListener.onLogout();
				break;
			case isLogin:
				if (mListener != null)
					mListener.isLogin();
				break;
			case InviteFriends:
				if (mListener != null)
					mListener.inviteFriends();
				break;
			case SendGiftToFriends:
				if (mListener != null)
					mListener.sendGiftsToFriends(jsonData);
				break;
			case AskFriendsForGift:
				if (mListener != null)
					mListener.askFriendsForGift(jsonData);
				break;
			case ReadAllAppRequests:
				if (mListener != null)
					mListener.readAllAppRequests();
				break;
			case DeleteAllAppRequests:
				if (mListener != null)
					mListener.deleteAllAppRequests(jsonData);
				break;
			case GetFriendsGameProgressData:
				if (mListener != null)
					mListener.getFriendsGameProgressData(jsonData);
				break;
			case FetchUserProfilePicture:
				if (mListener != null)
					mListener.fetchUserProfilePicture(jsonData);
				break;
			case RequestNewReadPermissions:
				if (mListener != null)
					mListener.requestNewReadPermissions();
				break;
			case GetGameDataFromServer:
				if (mListener != null)
					mListener.getGameDataFromServer();
				break;
			case AppendLevelScoreListToUpdate:
				if (mListener != null)
					mListener.appendLevelScoreListToUpdate(jsonData);
				break;
			case AppendEstimatedSolvedLevelsToUpdate:
				if (mListener != null)
					mListener.appendEstimatedSolvedLevelsToUpdate(jsonData);
				break;
			case IncrementGoods:
				if (mListener != null)
					mListener.incrementGoods(jsonData);
				break;
			case SaveChanges:
				if (mListener != null)
					mListener.saveChanges();
				break;
			case ShowReviewApp:
				if (mListener != null)
					mListener.showReviewDialog();
				break;
			case UpdateGame:
				if (mListener != null)
					mListener.updateGame();
				break;
			case ADD_IAP_INFO:
				if (mListener != null)
					mListener.addIAPInfo(jsonData);
				break;
			case StartBuyProductWithID:
				if (mListener != null)
					mListener.startBuyProductWithID(jsonData);
				break;
			// arg1 holds the type given to sendMessageFromNative: Success tracks a signed-in event,
			// any other value an unsigned one. This case does not need mListener.
			case TrackSignedIn:
				if (msg.arg1 == Success) {
					ParseAnalyticsWrapper.trackSignedIn();
				} else {
					ParseAnalyticsWrapper.trackUnsignedIn();
				}
				break;
			case TrackTriedTimesForLevel:
				if (mListener != null)
					mListener.TrackTriedTimesForLevel(jsonData);
				break;
			case EndGame:
				if (mListener != null)
					mListener.endGame();
				break;
			case LoadAllEmail:
				if (mListener != null)
					mListener.loadAllEmail();
				break;
			case C2JQueryInventoryAndProdcutsDetails:
				if (mListener != null)
					mListener.C2JQueryInventoryAndProdcutsDetails();
				break;
			// IDs without a case, such as MeRequest or SetFriendList, end here with no effect.
			default:
				break;
			}
		}
	};
}
