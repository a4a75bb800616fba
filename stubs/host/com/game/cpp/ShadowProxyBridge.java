package com.game.cpp;

import com.game.proxy.ProxyBridge;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the C++ game's receiving end: a Robolectric shadow of the native
 * ProxyBridge.sendMessageToNative that records each message as "what type" or "what type data".
 */
@Implements(ProxyBridge.class)
public class ShadowProxyBridge {
	public static final List<String> messages = new ArrayList<String>();

	@Implementation
	protected static void sendMessageToNative(int what, int type, String data) {
		messages.add(what + " " + type + (data == null || data.isEmpty() ? "" : " " + data));
	}
}
