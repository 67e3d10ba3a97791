package com.obrivio.socialproximity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import cloudserver.CloudServer;

import com.obrivio.socialproximity.controller.Controller;
import com.obrivio.socialproximity.controller.Utils;
import com.obrivio.socialproximity.gui.FriendListActivity;
import com.obrivio.socialproximity.gui.HomeActivity;
import com.obrivio.socialproximity.gui.LoginActivity;
import com.obrivio.socialproximity.logic.AuthenticationInfo;
import com.obrivio.socialproximity.logic.RegistrationInfo;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app under Robolectric against the cloud server replacement, started once on a free
 * port, with the app's URL setting pointing at it. Each test starts as a fresh process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static final String PASSWORD = "secret";
	protected static CloudServer server;
	private static int users;

	protected Application app;
	protected Controller controller = Controller.getInstance();

	@Before
	public void startApp() throws Exception {
		if (server == null) {
			server = CloudServer.start(0);
			System.setProperty("socialproximity.cloudAppUrl", "http://127.0.0.1:" + server.port() + "/");
		}
		app = RuntimeEnvironment.getApplication();
		// AsyncTasks run their background part at once; their onPostExecute waits for idle().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ReflectionHelpers.setStaticField(LoginActivity.class, "firstLaunch", true);
		ReflectionHelpers.setStaticField(LoginActivity.class, "binded", false);
		ReflectionHelpers.setStaticField(LoginActivity.class, "service", null);
		ReflectionHelpers.setStaticField(HomeActivity.class, "firstLaunch", false);
		ReflectionHelpers.setStaticField(FriendListActivity.class, "isLaunched", false);
		controller.getAlConversations().clear();
		controller.setRegId("");
	}

	/** Signs up a new user of that sex and age through the app's own registration call. */
	protected String signUp(String name, int sex, int age) {
		String username = name + (++users);
		Calendar birth = Calendar.getInstance();
		birth.add(Calendar.YEAR, -age);
		birth.add(Calendar.DAY_OF_YEAR, -1);
		int code = controller.register(app, new RegistrationInfo("First" + name, "Last" + name, username, username + "@mail.test",
				Utils.toMD5(PASSWORD), birth.getTime(), sex));
		if (code != 0)
			throw new AssertionError("sign up answered " + code);
		return username;
	}

	/** Logs the user in through the app's own calls and stores the session, as LoginActivity does. */
	protected void logIn(String username, String regId) throws Exception {
		controller.setRegId(regId);
		JSONObject answer = controller.authentication(app, new AuthenticationInfo(Utils.toMD5(PASSWORD), username, regId));
		controller.initSessionId(app, answer.getString("sessionid"), answer.getJSONObject("user"));
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected String toast() {
		return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
	}

	protected String text(int id) {
		return app.getString(id);
	}

	/** The class name of the next activity the app started, or null. */
	protected String nextActivity() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}
}
