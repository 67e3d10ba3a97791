/*
 * Tests BackgroundService against the server replacement. As a started foreground service it posts
 * a notification, pings so that the user shows as available, and sends each new position until it
 * is destroyed; a position arriving while one is still being sent is dropped. Positions are faked
 * through Robolectric's LocationManager shadow and read back from the account stored on the
 * server. The last test checks the crash reporting that is set up at app start.
 */
package com.obrivio.socialproximity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.obrivio.socialproximity.gui.HomeActivity;
import com.obrivio.socialproximity.logic.User;
import com.obrivio.socialproximity.services.BackgroundService;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.ReportingInteractionMode;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** The background service and the crash reports. */
public class BackgroundTest extends AppTest {

	private LocationManager locationManager() {
		return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Longitude is always 7, so the tests compare latitude only.
	 */
	private static Location at(double latitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(7);
		return location;
	}

	private boolean availableOnServer(String username) throws Exception {
		return server.account(username).getBoolean("available");
	}

	/** Waits for the pinger's thread to reach the server. */
	private void waitUntilAvailable(String username) throws Exception {
		// Polls at most 100 times with 50 ms pauses, about 5 s, then returns either way and leaves
		// the verdict to the caller's assertion.
		for (int i = 0; i < 100 && !availableOnServer(username); i++)
			Thread.sleep(50);
	}

	@Test
	public void serviceRunsInForegroundSendsPositionsAndPingsUntilStopped() throws Exception {
		String username = signUp("carla", User.SEX_FEMALE, 41);
		logIn(username, "reg-" + username);
		// Starting unavailable means the available flag checked later can only come from the
		// service's own ping.
		controller.stayActive(app, false);
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// startCommand(0, 1) calls onStartCommand with flags 0 and start id 1, the path that puts
		// the service in the foreground.
		ServiceController<BackgroundService> controller = Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1);
		BackgroundService service = controller.get();

		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals(text(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(text(R.string.notification_text), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Tapping the notification opens HomeActivity.
		assertEquals(HomeActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		waitUntilAvailable(username);
		assertTrue(availableOnServer(username));
		ScheduledFuture<?> pinger = ReflectionHelpers.getField(service, "pingerHandle");
		// The next ping is due within 30 seconds.
		assertTrue(pinger.getDelay(TimeUnit.SECONDS) <= 30);

		// The simulated position reaches the service's listener, and idle lets the request that
		// sends it finish.
		shadowOf(locationManager()).simulateLocation(at(12.5));
		idle();
		assertEquals(12.5, server.account(username).getDouble("latitude"), 1e-9);

		controller.destroy();
		assertFalse(service.isPinging());
		// Destroying cancels the scheduled ping and tells the server the user is unavailable.
		assertTrue(pinger.isCancelled());
		assertFalse(availableOnServer(username));
		// Its time is pushed past the minimum update interval, so an unchanged latitude can only
		// come from the listener being removed, not from throttling.
		Location later = at(20);
		later.setElapsedRealtimeNanos(TimeUnit.MINUTES.toNanos(4)); // past the updates' minimum time
		shadowOf(locationManager()).simulateLocation(later);
		idle();
		assertEquals(12.5, server.account(username).getDouble("latitude"), 1e-9);
	}

	@Test
	public void onePositionIsSentAtATimeAndDisabledProvidersAreTold() throws Exception {
		String username = signUp("dino", User.SEX_MALE, 41);
		logIn(username, "reg-" + username);
		// Turning off only the network provider is enough for the gps_disabled toast when the
		// service is created.
		shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		BackgroundService service = Robolectric.buildService(BackgroundService.class).create().get();
		assertEquals(text(R.string.gps_disabled), toast());

		// No position is known yet, then as the location manager calls it, twice before the first
		// update has finished.
		service.updatePosition();
		service.onLocationChanged(at(1));
		service.onLocationChanged(at(2));
		idle();
		// Only the first of the two quick updates is sent; the second arrived while the first was
		// still pending and is dropped rather than queued.
		assertEquals(1, server.account(username).getDouble("latitude"), 1e-9);
		service.onLocationChanged(at(3));
		idle();
		// Once the first update has finished, a new position is sent again.
		assertEquals(3, server.account(username).getDouble("latitude"), 1e-9);
		// This service was built outside AppTest's list, so it is destroyed here to end its
		// pinger.
		service.onDestroy();
	}

	@Test
	public void crashReportsAreSetUpSilentlyAtStart() {
		// ACRA runs in silent mode, sends reports to the configured form URI and installs its
		// ErrorReporter as the default handler for uncaught exceptions.
		assertEquals(ReportingInteractionMode.SILENT, ACRA.getConfig().mode());
		assertEquals("http://crash-reports.example/acrareport", ACRA.getConfig().formUri());
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ErrorReporter);
	}
}
