/*
 * Keeps only a user id and permission sets, in memory, with no token string or expiry, unlike the
 * SDK's AccessToken.
 */
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Part of the Facebook stand-in (see FacebookSdk): who is signed in, with the permissions granted
 * and declined.
 */
public class AccessToken {
	private static AccessToken sCurrentAccessToken;

	private final String mUserId;
	private final Set<String> mPermissions;
	private final Set<String> mDeclinedPermissions;

	public AccessToken(String userId, Collection<String> permissions, Collection<String> declinedPermissions) {
		mUserId = userId;
		mPermissions = Collections.unmodifiableSet(new HashSet<String>(permissions));
		mDeclinedPermissions = Collections.unmodifiableSet(new HashSet<String>(declinedPermissions));
	}

	public static AccessToken getCurrentAccessToken() {
		return sCurrentAccessToken;
	}

	public static void setCurrentAccessToken(AccessToken accessToken) {
		sCurrentAccessToken = accessToken;
	}

	public String getUserId() {
		return mUserId;
	}

	public Set<String> getPermissions() {
		return mPermissions;
	}

	public Set<String> getDeclinedPermissions() {
		return mDeclinedPermissions;
	}

	@Override
	public String toString() {
		return "{AccessToken userId:" + mUserId + " permissions:" + mPermissions + "}";
	}
}
