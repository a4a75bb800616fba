package com.parse;

/**
 * Part of the Parse stand-in (see Parse): a failed request; its message ends with its error code.
 */
public class ParseException extends Exception {
	public static final int OTHER_CAUSE = -1;
	public static final int OBJECT_NOT_FOUND = 101;

	public ParseException(int code, String message) {
		super(message + " (code " + code + ")");
	}
}
