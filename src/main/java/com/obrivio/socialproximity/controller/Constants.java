/*
 * Shared names and codes: the string keys name preference entries, intent extras and JSON fields.
 * The int values are server result codes and link actions.
 */
package com.obrivio.socialproximity.controller;

public class Constants {
	public static final String PREFS_NAME = "SocialProxPreferences";
	public static final String APP_NAME = "Social Proximity";
	public static final String PACKAGE_NAME = "com.obrivio.socialproximity";
	/**
	 * The key of the GCM extra that GCMIntentService switches on.
	 */
	public static final String SERVICE_NAME_NAME = "service";
	public static final String ACTIONCODE_NAME = "actionCode";
	public static final String CODE_NAME = "code";
	public static final String USERNAMELINK_NAME = "usernameLink";
	public static final String TARGETNAMELINK_NAME = "targetnameLink";
	public static final String TARGETNAMESLINK_NAME = "targetnamesLink";
	public static final String LISTOWNERNAME_NAME = "listOwnerName";
	public static final String ARELINKEDINTEREST_NAME = "areLinked";
	public static final String INTERESTLIST_NAME = "interestList";
	public static final String FRIENDLIST_NAME = "friendList";
	public static final String WAITINGLIST_NAME = "waitingList";
	public static final String BLACKLIST_NAME = "blackList";
	/**
	 * Used both as the preference key and as the JSON field for the stored session id.
	 */
	public static final String SESSIONID_NAME = "sessionid";

	/**
	 * checkSession falls back to this when no code can be read from the server reply.
	 */
	public static final int CODE_ERROR = -1;
	public static final int CODE_LOGIN_OKAY = 0;
	public static final int CODE_WRONG_PASSWORD = 1;
	public static final int CODE_WRONG_USERNAME = 2;
	/**
	 * Shares 0 with CODE_LOGIN_OKAY, so a code only has meaning next to the request it answers.
	 */
	public static final int CODE_REQUESTVALID = 0;
	public static final int CODE_SESSION_VALID = 4;
	public static final int CODE_SESSION_INVALID = -2;

	public static final int ADDFRIENDLINK = 0;
	public static final int REMOVEFRIENDLINK = 1;
	public static final int APPROVEFRIENDLINK = 2;
	public static final int ADDBLACKLINK = 3;
	public static final int REMOVEBLACKLINK = 4;
	/**
	 * Interest actions reuse 0 and 1 from the friend actions, so a value is only read together
	 * with the list it targets.
	 */
	public static final int ADDINTERESTLINK = 0;
	public static final int REMOVEINTERESTLINK = 1;

	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
}
