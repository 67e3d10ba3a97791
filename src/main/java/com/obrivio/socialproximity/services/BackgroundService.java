/*
 * Runs in the foreground to keep the user's position and presence current on the server through
 * the Controller singleton. onCreate registers for location fixes on the best provider and starts
 * a scheduler that calls stayActive(true) every 30 seconds; onDestroy unregisters and cancels it,
 * sending stayActive(false) once. Each fix, or a call to updatePosition, is pushed to the server
 * by an UpdateTask off the main thread. The isUpdating flag drops new fixes while one update is in
 * flight. Clients that bind get the service instance through MyBinder.
 */
package com.obrivio.socialproximity.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.obrivio.socialproximity.R;
import com.obrivio.socialproximity.controller.Controller;
import com.obrivio.socialproximity.gui.HomeActivity;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class BackgroundService extends Service implements LocationListener {
	private static final int TIME_UPDATE = 180000; // 3 min in ms
	private static final int DISTANCE_UPDATE = 50; // 50 m
	private static final int DELAY_PING = 30; // 30 s
	/**
	 * Id passed to startForeground for the ongoing notification.
	 */
	private static final int NOTIFICATION_ID = 8888;
	
	private LocationManager locationManager;
	private Controller controller;
	private String provider;
	
	private final IBinder myBinder = new MyBinder();
	
	private boolean isPinging;	
	private boolean isUpdating = false;
	/**
	 * A single thread, so pings never run in parallel with each other.
	 */
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	ScheduledFuture<?> pingerHandle;
	
	@Override
	public IBinder onBind(Intent intent) {
		return myBinder;
	}
	
	public class MyBinder extends Binder {
		public BackgroundService getService() {
			return BackgroundService.this;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("Social Proximity", "Location Service onStart");
		
		Intent i = new Intent(this, HomeActivity.class);
		// Tapping the notification opens HomeActivity.
		PendingIntent pi = PendingIntent.getActivity(this, 0, i, 0);
		
		Notification notification = new NotificationCompat.Builder(this)
			.setContentTitle(getResources().getString(R.string.app_name))
			.setContentIntent(pi)
			.setContentText(getResources().getString(R.string.notification_text))
			.setAutoCancel(false)
			.setSmallIcon(R.drawable.ic_launcher)
			.build();
		
		// Shows the ongoing notification and marks the service as foreground, which makes the
		// system far less likely to stop it.
		startForeground(NOTIFICATION_ID, notification);
		
		// START_STICKY asks the system to recreate the service after killing it; the intent
		// argument is not read here.
		return START_STICKY;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		this.controller = Controller.getInstance();
		
		// Request update location
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Only warns the user; location updates are still requested below even when a provider is
		// off.
		if (!isProviderEnabled())
			Toast.makeText(this, getResources().getString(R.string.gps_disabled), Toast.LENGTH_LONG).show();
		
		Criteria criteria = new Criteria();
		// With empty criteria and enabledOnly set to false, the chosen provider may be one that is
		// currently disabled.
		provider = locationManager.getBestProvider(criteria, false);
		locationManager.requestLocationUpdates(provider, TIME_UPDATE, DISTANCE_UPDATE, this);
		
		startPinger();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		locationManager.removeUpdates(this);
		stopPinger();
		
		Log.e("Social Proximity", "SERVICE DESTROY");
	}


	@Override
	public void onLocationChanged(Location location) {
		// Fixes that arrive while an UpdateTask is still running are dropped, not queued.
		if (!isUpdating)
			new UpdateTask().execute(location);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
	
	/**
	 * 
	 * @return true if the GPS and network location providers are enabled. Else false
	 */
	public boolean isProviderEnabled() {
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
				locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}
	
	/**
	 * Save position with the last known location of the provider, if it knows one
	 */
	public void updatePosition() {
		Location location = locationManager.getLastKnownLocation(provider);
		// Also skipped while an earlier update is still in flight.
		if (!isUpdating && location != null)
			new UpdateTask().execute(location);
	}

	/**
	 * Class use to update our position
	 */
	private class UpdateTask extends AsyncTask<Location, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// onPreExecute, onPostExecute and the location callbacks registered in onCreate all
			// run on the main thread, so the flag is only read and written there.
			isUpdating = true;
		}

		@Override
		protected Void doInBackground(Location... params) {
			// Runs on a worker thread; only the first location passed in is used.
			controller.updateLocation(BackgroundService.this, params[0].getLatitude(), params[0].getLongitude());
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			isUpdating = false;
		}
	}
	
	/**
	 * Function to send information to server to say that
	 * we are still availables.
	 */
	public void startPinger() {
		isPinging = true;
		
		final Runnable pinger = new Runnable() {
			@Override
			public void run() {
				Controller.getInstance().stayActive(BackgroundService.this, true);
			}
		};
		
		// An initial delay of 0 means the first ping runs at once, then every DELAY_PING seconds
		// after that.
		pingerHandle = scheduler.scheduleAtFixedRate(pinger, 0, DELAY_PING, TimeUnit.SECONDS);
  
		Log.i("Social Proximity", "ping request sended");
  }
	
	public void stopPinger() {
		isPinging = false;
		
		// stayActive(false) goes through an AsyncTask so that the call is made off the main
		// thread.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... arg0) {
				Controller.getInstance().stayActive(BackgroundService.this, false);
				return null;
			}
		}.execute();
		
		// cancel(true) stops future pings and interrupts one that is in progress.
		pingerHandle.cancel(true);
	}
  
  public boolean isPinging() {
		return isPinging;
	}	
}
