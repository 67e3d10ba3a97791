/*
 * Holds a password, username and registration id for logging in and sends them to the server. send
 * turns the three fields into a JSON object through toJSONObject and hands it to
 * HttpService.authentication, then returns whatever reply that call gives.
 */
package com.obrivio.socialproximity.logic;

import android.content.Context;

import com.obrivio.socialproximity.services.HttpService;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationInfo {
	// CONSTS
	public static final String PASSWD_NAME = "passwd";
	public static final String USERNAME_NAME = "username";
	public static final String REGID_NAME = "regid";
	// ***
	
	private String password;
	private String username;
	private String regid;
	
	
	public AuthenticationInfo(String password, String username, String regid) {
		this.password = password;
		this.username = username;
		this.regid = regid;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
	
	public String getRegid() {
		return regid;
	}

	public void setRegid(String regid) {
		this.regid = regid;
	}
	
	@Override
	public String toString() {
		return "AuthenticationInfo [password=" + password + ", username="
				+ username + ", regid=" + regid + "]";
	}

	private JSONObject toJSONObject() throws JSONException {
		JSONObject jSonObject = new JSONObject();
		jSonObject.put(USERNAME_NAME, username);
		jSonObject.put(PASSWD_NAME, password);
		jSonObject.put(REGID_NAME, regid);
		return jSonObject;
	}
	
	/**
	 * A new HttpService is built on each call. If building the body throws JSONException, the
	 * stack trace is printed and null is returned, so callers must expect a null reply as well as
	 * whatever the service returns.
	 */
	public JSONObject send(Context context){
		HttpService httpService = new HttpService(context);
		JSONObject ret = null;
		try {
			ret = httpService.authentication(toJSONObject());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}
}
