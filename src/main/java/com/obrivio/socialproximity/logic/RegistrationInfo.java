/*
 * Holds the fields of a new account. send builds the JSON body with toJSONObject and posts it
 * through HttpService.registration, returning that call's integer answer as is. Every field is set
 * once in the constructor; birth must not be null, since its time is read when the body is built.
 */
package com.obrivio.socialproximity.logic;

import android.content.Context;

import com.obrivio.socialproximity.controller.Constants;
import com.obrivio.socialproximity.services.HttpService;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields of a new account, sent to the server in one registration request under the User key
 * names. The password is already an MD5 digest.
 */
public class RegistrationInfo {
	private String firstname;
	private String surname;
	private String username;
	private String email;
	private String password;
	private Date birth;
	private int sex;

	public RegistrationInfo(String firstname, String surname, String username, String email, String password, Date birth, int sex) {
		this.firstname = firstname;
		this.surname = surname;
		this.username = username;
		this.email = email;
		this.password = password;
		this.birth = birth;
		this.sex = sex;
	}

	/**
	 * The birth date travels as milliseconds since the epoch.
	 */
	private JSONObject toJSONObject() throws JSONException {
		JSONObject jSonObject = new JSONObject();
		jSonObject.put(User.FIRSTNAME_NAME, firstname);
		jSonObject.put(User.SURNAME_NAME, surname);
		jSonObject.put(User.USERNAME_NAME, username);
		jSonObject.put(User.EMAIL_NAME, email);
		jSonObject.put(User.PASSWD_NAME, password);
		// getTime gives a long count of milliseconds, so a Date 1000 ms after the epoch is sent as
		// 1000.
		jSonObject.put(User.BIRTH_NAME, birth.getTime());
		jSonObject.put(User.SEX_NAME, sex);
		return jSonObject;
	}

	/**
	 * @return the server's code, or -1 when there is no answer or the JSON cannot be built
	 */
	public int send(Context context) {
		try {
			// The JSON is built before registration is called, so when building fails no request
			// is sent at all.
			return new HttpService(context).registration(toJSONObject());
		} catch (JSONException e) {
			e.printStackTrace();
			// The stack trace goes to standard error and the caller only sees the error code.
			return Constants.CODE_ERROR;
		}
	}
}
