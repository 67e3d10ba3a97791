/*
 * Holds a user profile that travels as JSON between the app and the server using the key constants
 * below. It can be built from a bare pseudo, from full fields or from a server object. The JSON
 * constructor and toJSONObject use the same keys, but only toJSONObject writes passwd, and every
 * constructor resets the password to an empty string. Equality is decided by username alone, and
 * ordering compares usernames ignoring case.
 */
package com.obrivio.socialproximity.logic;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class User implements Serializable, Comparable<User> {
	/**
	 * Default serial ID
	 */
	private static final long serialVersionUID = -7976589809050250424L;
	// CONSTS
	public static final String KIND = "user";
	public static final String FIRSTNAME_NAME = "firstname";
	public static final String SURNAME_NAME = "surname";
	public static final String USERNAME_NAME = "username";
	public static final String EMAIL_NAME = "email";
	public static final String BIRTH_NAME = "birth";
	public static final String SEX_NAME = "sex";
	public static final String SHOWREALNAME_NAME = "showRealName";
	public static final String AVAILABLE_NAME = "available";
	public static final String LATITUDE_NAME = "latitude";
	public static final String LONGITUDE_NAME = "longitude";
	public static final String LASTACTIVITY_NAME = "lastActivity";
	public static final String PASSWD_NAME = "passwd";
	public static final String REGID_NAME = "regid";
	
	/**
	 * Values stored in sex; the JSON constructor accepts whatever integer the server sends.
	 */
	public static final int SEX_UNKNOWN = 0;
	public static final int SEX_MALE = 1;
	public static final int SEX_FEMALE = 2;
	// ***
	
	private String firstname;
	private String surname;
	private String username;
	private String email;
	private int sex;
	private boolean showRealName;
	private String password;
	private boolean available;
		
	public User(String firstname, String surname,
			String username, String email, int sex, boolean showRealName, boolean available) {
		this.firstname = firstname;
		this.surname = surname;
		this.username = username;
		this.email = email;
		this.sex = sex;
		this.showRealName = showRealName;
		this.available = available;
		
		this.password = "";
	}
	
	public User(String pseudo){
		// Pseudo-only user: empty names and email, unknown sex, real name shown, and available.
		this("", "", pseudo, "", SEX_UNKNOWN, true, true);
	}
	
	public User(JSONObject jsonUser) {
		// Keys are read in order. The first missing or mistyped one is logged, and that field and
		// every later one keep their defaults (null, 0 or false); the password is still reset
		// below.
		try {
			firstname = jsonUser.getString(FIRSTNAME_NAME);
			surname = jsonUser.getString(SURNAME_NAME);
			username = jsonUser.getString(USERNAME_NAME);
			email = jsonUser.getString(EMAIL_NAME);
			sex = jsonUser.getInt(SEX_NAME);
			showRealName = jsonUser.getBoolean(SHOWREALNAME_NAME);
			available = jsonUser.getBoolean(AVAILABLE_NAME);
		} catch (Exception e) {
			Log.e("Social Proximity", "user by JSONObject : " + e.toString());
		}	
		this.password = "";
	}
	 
	public String getFirstname() {
		return firstname;
	}
	
	public void setPassword(String password){
		this.password = password;
	}
	
	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}
	
	public String getSurname() {
		return surname;
	}
	
	public void setSurname(String surname) {
		this.surname = surname;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
	
	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}
	
	public boolean showRealName() {
		return showRealName;
	}
	
	public void setShowRealName(boolean showRealName) {
		this.showRealName = showRealName;
	}
	
	public boolean isAvailable(){
		return available;
	}
	
	@Override
	public int hashCode() {
		// Every user hashes to 0, so users that are equal by username always share a hash code,
		// and hash-based collections decide membership through equals alone.
		return 0;
	}

	@Override
	public boolean equals(Object object) {
		boolean returnValue = false;
		if(object instanceof User){
			User user = (User) object;
			// Needs a non-null username on the other user and an exact, case-sensitive match; for
			// example, alice and Alice are not equal.
			if ((user != null) && (user.getUsername() != null) && (user.getUsername().equals(username)))
				returnValue = true;
		}
		
		Log.i("Social Proximity", "equals method call " + returnValue);
		
		return returnValue;
	}

	@Override
	public int compareTo(User another) {
		int returnValue = -1;
		if(another != null)
			returnValue = another.getUsername().compareToIgnoreCase(username);
		
		Log.i("Social Proximity", "compareTo method call " + returnValue);
		
		return returnValue;
	}
	
	/**
	 * Writes every profile field plus the password. If a put fails, the error is logged and the
	 * partly filled object is still returned.
	 */
	public JSONObject toJSONObject(){
		JSONObject jsonUser = new JSONObject();
		try {
			jsonUser.put(USERNAME_NAME, username);
			jsonUser.put(FIRSTNAME_NAME, firstname);
			jsonUser.put(SURNAME_NAME, surname);
			jsonUser.put(EMAIL_NAME, email);
			jsonUser.put(SEX_NAME, sex);
			jsonUser.put(SHOWREALNAME_NAME, showRealName);
			jsonUser.put(AVAILABLE_NAME, available);
			jsonUser.put(PASSWD_NAME, password);
		} catch(Exception e) {
			Log.e("Social Proximity", "Error to convert user to jsonObject" + e.toString());
		}
		return jsonUser;
	}

	@Override
	public String toString() {
		return "User [firstname=" + firstname + ", surname=" + surname
				+ ", username=" + username + ", email=" + email + ", sex="
				+ sex + ", showRealName=" + showRealName + "]";
	}  
}
