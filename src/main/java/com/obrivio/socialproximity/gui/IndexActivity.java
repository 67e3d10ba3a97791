/*
 * Splash entry screen that stores the GCM registration id in the controller, registering with GCM
 * when none is stored yet, and starts BackgroundService. It then asks the controller for a
 * session. Only when checkSession returns false does it schedule a switch to LoginActivity after
 * 2500 ms and finish itself.
 */
package com.obrivio.socialproximity.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.obrivio.socialproximity.R;
import com.obrivio.socialproximity.controller.Constants;
import com.obrivio.socialproximity.controller.Controller;
import com.obrivio.socialproximity.services.BackgroundService;

public class IndexActivity extends Activity {
	private Controller controller;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_index);

		controller = Controller.getInstance();

		// Registers the device with GCM if no registration id is stored yet
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);

		controller.setRegId(GCMRegistrar.getRegistrationId(this));

		// An empty stored id means the device has not registered yet, so registration is requested
		// with the sender id.
		if (controller.getRegId().equals("")) {
			GCMRegistrar.register(this, Constants.SENDER_ID);			
		} else
			Log.v("Social Proximity", "Already registered");

		startService(new Intent(this, BackgroundService.class));

		if (!controller.checkSession(this, HomeActivity.class)) {
			// The Handler is created on the main thread, so the runnable runs there, and finish
			// removes the splash screen from the back stack.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Intent startActivity = new Intent(IndexActivity.this, LoginActivity.class);
					IndexActivity.this.startActivity(startActivity);
					finish();
				}
			}, 2500);
		}
		
	}
}
