/*
 * Models an interest that has a generic name plus English and French display names, built either
 * from arguments or from the server JSON keys name, english and french. toString picks the display
 * name from the device's default locale.
 */
package com.obrivio.socialproximity.logic;

import android.util.Log;

import java.io.Serializable;
import java.util.Locale;

import org.json.JSONObject;

public class Interest implements Serializable {
	// CONSTS
	public static final String KIND = "interest";
	public static final String INTERESTNAME_NAME = "name";
	public static final String ENGLISHNAME_NAME = "english";
	public static final String FRENCHNAME_NAME = "french";
	// ***
	
	
	private String name;
	private String englishName;
	private String frenchName;
	
	/**
	 * Default constructor from parameters
	 * 
	 * @param name Generic name of the interest
	 * @param englishName Name in English language
	 * @param frenchName Name in French language
	 */
	public Interest(String name, String englishName, String frenchName) {
		this.name = name;
		this.englishName = englishName;
		this.frenchName = frenchName;
	}
	
	/**
	 * Default constructor from JSONObject
	 * 
	 * @param object Interest
	 */
	public Interest(JSONObject object) {
		// Keys are read in order. If one is missing, the error is logged, and that name and every
		// later one stay null.
		try {
			name = object.getString(INTERESTNAME_NAME);
			englishName = object.getString(ENGLISHNAME_NAME);
			frenchName = object.getString(FRENCHNAME_NAME);
		} catch(Exception e) {
			Log.e("Social Proximity", "Error to create Interest from JSONObject");
		}
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEnglishName() {
		return englishName;
	}

	public void setEnglishName(String nameEnglish) {
		this.englishName = nameEnglish;
	}

	public String getFrenchName() {
		return frenchName;
	}

	public void setFrenchName(String nameFrench) {
		this.frenchName = nameFrench;
	}
	
	@Override
	public String toString() {
		// Example: a default language of fr returns frenchName. en, or any code that does not
		// contain fr, returns englishName, which is null if JSON parsing failed before it.
		String lang = Locale.getDefault().getLanguage();
		if(lang.contains("fr")) {
			return frenchName;
		}
		else {
			return englishName;
		}
	}
}
