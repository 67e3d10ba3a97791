/*
 * Extends User with a distance and a matching percentage that arrive in the same server JSON as
 * the user fields. The JSON constructor lets User parse the shared keys first and then reads
 * distance and matching. A missing or mistyped key is logged and leaves its value at the default.
 */
package com.obrivio.socialproximity.logic;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class Friend extends User implements Serializable {
	// CONSTS
	public static final String DISTANCE_NAME = "distance";
	public static final String MATCHING_NAME = "matching";
	/**
	 * Default serial ID
	 */
	private static final long serialVersionUID = 906499266968708912L;
	// ***
	
	private double distance;
	private int matchingPercent;
	
	
	public Friend(String firstname, String surname, String username, String email, int sex, boolean showRealName, double distance, int matchingPercent, boolean available) {
		super(firstname, surname, username, email, sex, showRealName, available);
		
		this.distance = distance;
		this.matchingPercent = matchingPercent;
	}
	
	public Friend(String pseudo){
		// Pseudo-only friend: empty names and email, unknown sex, real name shown, available,
		// distance 0.0 and matching 0.
		this("", "", pseudo, "", SEX_UNKNOWN, true, 0.0, 0, true);
	}
	
	public Friend(JSONObject object) {
		super(object);
		
		try {
			// If reading distance fails, matching is never read and stays 0.
			distance = object.getDouble(DISTANCE_NAME);
			matchingPercent = object.getInt(MATCHING_NAME);	
		} catch (Exception e) {
			Log.e("Social Proximity", "user by JSONObject : " + e.toString());
		}
	}
	 
	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public int getMatchingPercent() {
		return matchingPercent;
	}

	public void setMatchingPercent(int matchingPercent) {
		this.matchingPercent = matchingPercent;
	}
}
