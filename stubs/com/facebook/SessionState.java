// Stand-in for the Facebook SDK's session states (com.facebook). This stand-in only ever reports
// OPENED, CLOSED_LOGIN_FAILED and CLOSED; OPENING is the state while the login activity is out.
// CREATED_TOKEN_LOADED and OPENED_TOKEN_UPDATED exist because callers switch on them.
package com.facebook;

/**
 * The SDK also has CREATED, which this enum lacks.
 */
public enum SessionState {
	OPENING,
	OPENED,
	CREATED_TOKEN_LOADED,
	OPENED_TOKEN_UPDATED,
	CLOSED_LOGIN_FAILED,
	CLOSED
}
