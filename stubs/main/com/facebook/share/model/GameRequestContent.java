/*
 * Holds only the message, a single to string, title, action type, object id and filters, without
 * the SDK's data, suggestions and recipient list.
 */
package com.facebook.share.model;

/**
 * Part of the Facebook stand-in (see com.facebook.FacebookSdk): what a game request says and to
 * whom.
 */
public final class GameRequestContent {
	public enum ActionType {
		SEND, ASKFOR
	}

	public enum Filters {
		APP_USERS, APP_NON_USERS
	}

	private final String mMessage;
	private final String mTo;
	private final String mTitle;
	private final ActionType mActionType;
	private final String mObjectId;
	private final Filters mFilters;

	private GameRequestContent(Builder builder) {
		mMessage = builder.mMessage;
		mTo = builder.mTo;
		mTitle = builder.mTitle;
		mActionType = builder.mActionType;
		mObjectId = builder.mObjectId;
		mFilters = builder.mFilters;
	}

	public String getMessage() {
		return mMessage;
	}

	public String getTo() {
		return mTo;
	}

	public String getTitle() {
		return mTitle;
	}

	public ActionType getActionType() {
		return mActionType;
	}

	public String getObjectId() {
		return mObjectId;
	}

	public Filters getFilters() {
		return mFilters;
	}

	public static class Builder {
		private String mMessage;
		private String mTo;
		private String mTitle;
		private ActionType mActionType;
		private String mObjectId;
		private Filters mFilters;

		public Builder setMessage(String message) {
			mMessage = message;
			return this;
		}

		public Builder setTo(String to) {
			mTo = to;
			return this;
		}

		public Builder setTitle(String title) {
			mTitle = title;
			return this;
		}

		public Builder setActionType(ActionType actionType) {
			mActionType = actionType;
			return this;
		}

		public Builder setObjectId(String objectId) {
			mObjectId = objectId;
			return this;
		}

		public Builder setFilters(Filters filters) {
			mFilters = filters;
			return this;
		}

		public GameRequestContent build() {
			return new GameRequestContent(this);
		}
	}
}
