/*
 * Base of the Robolectric tests. Before each test, startApp starts the server replacement once per
 * JVM, makes AsyncTasks run their background part at once, and resets the static fields of
 * LoginActivity and HomeActivity and the state of the singleton controller, all of which would
 * otherwise carry over between tests. The helpers create users through the app's own controller
 * calls, fake the location service and the bound service, type into and click on screens, and read
 * back toasts and started activities. slowNetwork and answer hold requests back so that tests can
 * look at a screen while its request is pending.
 */
package com.obrivio.socialproximity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;

import cloudserver.CloudServer;

import com.obrivio.socialproximity.controller.Controller;
import com.obrivio.socialproximity.controller.Utils;
import com.obrivio.socialproximity.gui.HomeActivity;
import com.obrivio.socialproximity.gui.LoginActivity;
import com.obrivio.socialproximity.logic.AuthenticationInfo;
import com.obrivio.socialproximity.logic.RegistrationInfo;
import com.obrivio.socialproximity.services.BackgroundService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app under Robolectric against the cloud server replacement, started once on a free
 * port, with the app's URL setting pointing at it. Each test starts as a fresh process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Every helper-made user has this password; its MD5 is what gets registered and sent at login.
	 */
	protected static final String PASSWORD = "secret";
	/**
	 * Static, so a single server is shared by all test classes in the JVM and keeps the accounts
	 * of earlier tests.
	 */
	protected static CloudServer server;
	/**
	 * Counter behind unique, shared by every name across the run.
	 */
	private static int users;

	private final List<ServiceController<BackgroundService>> services = new ArrayList<ServiceController<BackgroundService>>();
	protected Application app;
	/**
	 * Controller is a singleton, so anything it holds survives a test unless startApp clears it.
	 */
	protected Controller controller = Controller.getInstance();

	@Before
	public void startApp() throws Exception {
		if (server == null) {
			// Port 0 lets the system pick a free port, which is then read back with port().
			server = CloudServer.start(0);
			// Set together with the server, so the URL always names the port actually in use.
			System.setProperty("socialproximity.cloudAppUrl", "http://127.0.0.1:" + server.port() + "/");
		}
		app = RuntimeEnvironment.getApplication();
		// AsyncTasks run their background part at once; their onPostExecute waits for idle().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Static fields outlive a test, so each one the screens keep is set back to its start
		// value.
		ReflectionHelpers.setStaticField(LoginActivity.class, "firstLaunch", true);
		ReflectionHelpers.setStaticField(LoginActivity.class, "binded", false);
		ReflectionHelpers.setStaticField(LoginActivity.class, "service", null);
		ReflectionHelpers.setStaticField(HomeActivity.class, "sessionChecked", false);
		// Conversations and the push registration id also live in the singleton controller, so
		// they are cleared here too.
		controller.getAlConversations().clear();
		controller.setRegId("");
	}

	protected static String unique(String name) {
		// Example: unique("ann") then unique("carl") give ann1 and carl2, because one count serves
		// all names.
		return name + (++users);
	}

	/** Stops the services a test started, so that no pinger of theirs outlives it. */
	@After
	public void stopServices() {
		for (ServiceController<BackgroundService> service : services)
			service.destroy();
	}

	/** Signs up a new user of that sex and age through the app's own registration call. */
	protected String signUp(String name, int sex, int age) {
		String username = unique(name);
		Calendar birth = Calendar.getInstance();
		birth.add(Calendar.YEAR, -age);
		// The extra day puts the birthday already in the past, so a count of full years gives
		// exactly age.
		birth.add(Calendar.DAY_OF_YEAR, -1);
		int code = controller.register(app, new RegistrationInfo("First" + name, "Last" + name, username, username + "@mail.test",
				Utils.toMD5(PASSWORD), birth.getTime(), sex));
		// 0 is the success code; any other answer fails the test at once, not later on.
		if (code != 0)
			throw new AssertionError("sign up answered " + code);
		return username;
	}

	private static int places;

	/** A longitude that no other test puts people at, so that a search finds only its own people. */
	protected static double uniqueLongitude() {
		// Example: the first call gives -168 and the second -166; 2 degrees apart, the values stay
		// within -180 to 180 for the first 175 calls.
		return -170 + 2 * (++places);
	}

	/** A user with a position, interests and availability, all set through the app's own calls. */
	protected String person(String name, int sex, int age, double latitude, double longitude, String... interests) throws Exception {
		String username = signUp(name, sex, age);
		// The login gives the session that the following calls need, and "reg-" plus the username
		// gives each person a distinct push id.
		logIn(username, "reg-" + username);
		controller.updateLocation(app, latitude, longitude);
		// The interests travel as a JSON array under targetnamesLink.
		controller.manageInterests(app, new JSONObject().put("actionCode", 0).put("targetnamesLink", new JSONArray(Arrays.asList(interests))));
		controller.stayActive(app, true);
		return username;
	}

	/** Logs the user in through the app's own calls and stores the session, as LoginActivity does. */
	protected void logIn(String username, String regId) throws Exception {
		controller.setRegId(regId);
		JSONObject answer = controller.authentication(app, new AuthenticationInfo(Utils.toMD5(PASSWORD), username, regId));
		// A refused login has no sessionid, so getString throws and fails the test.
		controller.initSessionId(app, answer.getString("sessionid"), answer.getJSONObject("user"));
	}

	/**
	 * Plays the host's part for LoginActivity: a real BackgroundService whose binder Android hands
	 * over on bindService, with the location providers on or off and a last known position.
	 */
	protected BackgroundService backgroundService(boolean providersOn, double latitude, double longitude) {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Every provider gets the same state and position, so it does not matter which one the app
		// asks.
		for (String provider : lm.getAllProviders()) {
			shadowOf(lm).setProviderEnabled(provider, providersOn);
			Location location = new Location(provider);
			location.setLatitude(latitude);
			location.setLongitude(longitude);
			shadowOf(lm).setLastKnownLocation(provider, location);
		}
		// Only created, never started; it is kept in the list so that stopServices destroys it
		// after the test.
		ServiceController<BackgroundService> started = Robolectric.buildService(BackgroundService.class).create();
		services.add(started);
		BackgroundService service = started.get();
		// Robolectric hands this binder to any bindService call that names BackgroundService, so
		// the login screen talks to this very instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundService.class), service.onBind(null));
		return service;
	}

	private final List<Thread> slowCalls = new ArrayList<Thread>();
	private CountDownLatch serverAnswers;
	/** How many background parts have stopped waiting for the server's answer. */
	protected final AtomicInteger answered = new AtomicInteger();

	/**
	 * From now on each AsyncTask's background part waits on its own thread until answer() is
	 * called, or 5 s have passed, as on a slow network.
	 */
	protected void slowNetwork() {
		// Each call makes a fresh latch captured by the executor below, so tasks queued later do
		// not wait on one that has already been released.
		CountDownLatch latch = serverAnswers = new CountDownLatch(1);
		answered.set(0);
		ShadowPausedAsyncTask.overrideExecutor(call -> {
			Thread thread = new Thread(() -> {
				try {
					// await returns on countDown or after 5 seconds, so a test that never calls
					// answer does not hang; the background part runs in both cases.
					latch.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				// Counted before the call runs, so a test can tell how many held requests have
				// been let go.
				answered.incrementAndGet();
				call.run();
			});
			slowCalls.add(thread);
			thread.start();
		});
	}

	/** The server answers the calls that wait, later ones run at once, and the screens see it. */
	protected void answer() throws InterruptedException {
		serverAnswers.countDown();
		// Joining every held thread first makes sure each request has reached the server and
		// posted its result before idle hands the results to the screens.
		for (Thread thread : slowCalls)
			thread.join();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		idle();
	}

	protected static void idle() {
		// Runs every task now due on the main looper, where posted results and UI callbacks wait.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected String toast() {
		CharSequence text = ShadowToast.getTextOfLatestToast();
		// Null when no toast has been shown yet.
		return text == null ? null : text.toString();
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected static String field(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Lets whatever the click posted, including finished requests, reach the screen before the
		// caller checks it.
		idle();
	}

	protected String text(int id) {
		return app.getString(id);
	}

	/** The class name of the next activity the app started, or null. */
	protected String nextActivity() {
		// Each call removes one intent from the queue of started activities, so it also drains
		// that intent for later calls.
		Intent intent = shadowOf(app).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}
}
