/*
 * STAND-IN for Google's GCM client library, which no package registry serves. It is not Google's
 * code: it keeps only the members this app calls. register makes a registration id on the device
 * itself and stores it, as GCM would after a round trip to Google.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.UUID;

public final class GCMRegistrar {
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/**
	 * Every device this stand-in runs on can take pushes.
	 */
	public static void checkDevice(Context context) {
	}

	/**
	 * @throws IllegalStateException when the manifest does not declare the package's C2D_MESSAGE
	 *             permission
	 */
	public static void checkManifest(Context context) {
		String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
		try {
			context.getPackageManager().getPermissionInfo(permission, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + permission);
		}
	}

	/**
	 * @return the stored registration id, or "" before register
	 */
	public static String getRegistrationId(Context context) {
		return preferences(context).getString(PROPERTY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		preferences(context).edit().putString(PROPERTY_REG_ID, "gcm-" + UUID.randomUUID()).commit();
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
