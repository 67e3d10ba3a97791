/*
 * End-to-end tests of sign up, log in, session check, home, close and log out under Robolectric.
 * Each test fills a screen's fields, clicks through click (which idles the main looper so finished
 * requests reach the screen), then checks the latest toast, the next started activity and the
 * account stored on the server replacement. signUpScreen and logInScreen build a fresh activity
 * for every attempt, so attempts in one test share no field state. Usernames come from unique, so
 * tests never collide on the shared server.
 */
package com.obrivio.socialproximity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.DatePicker;
import android.widget.RadioButton;

import com.obrivio.socialproximity.controller.Utils;
import com.obrivio.socialproximity.gui.CloseActivity;
import com.obrivio.socialproximity.gui.FriendListActivity;
import com.obrivio.socialproximity.gui.HomeActivity;
import com.obrivio.socialproximity.gui.IndexActivity;
import com.obrivio.socialproximity.gui.LoginActivity;
import com.obrivio.socialproximity.gui.ResearchFriendActivity;
import com.obrivio.socialproximity.gui.SettingsActivity;
import com.obrivio.socialproximity.gui.SignUpActivity;
import com.obrivio.socialproximity.logic.AuthenticationInfo;
import com.obrivio.socialproximity.services.BackgroundService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProgressDialog;

/** Sign up, log in, session check, home, close and log out. */
public class AccountTest extends AppTest {

	/**
	 * Fixes first name, surname, female gender and a birth date (the date picker's month is
	 * zero-based, so 4 is the fifth month), leaves the four tested fields to the caller, then
	 * presses sign up.
	 */
	private SignUpActivity signUpScreen(String username, String passwd, String confPasswd, String email) {
		SignUpActivity screen = Robolectric.buildActivity(SignUpActivity.class).setup().get();
		type(screen, R.id.firstname_et, "Ann");
		type(screen, R.id.surname_et, "Smith");
		type(screen, R.id.pseudo_et, username);
		type(screen, R.id.email_et, email);
		type(screen, R.id.password_et, passwd);
		type(screen, R.id.conf_password_et, confPasswd);
		((RadioButton) screen.findViewById(R.id.gender_female)).setChecked(true);
		((DatePicker) screen.findViewById(R.id.day_dp)).updateDate(1990, 4, 17);
		click(screen, R.id.button_signup);
		return screen;
	}

	@Test
	public void signUpCreatesTheAccountAndReturnsToLogin() throws Exception {
		String username = unique("ann");
		signUpScreen(username, "pw", "pw", username + "@mail.test");

		assertEquals(text(R.string.registration_succes), toast());
		assertEquals(LoginActivity.class.getName(), nextActivity());
		// The female radio button reaches the server as sex 2.
		assertEquals(2, server.account(username).getInt("sex"));
		// Logging in with the MD5 of the same password shows that the stored hash matches what the
		// app sends; code 0 is success, as in AppTest.signUp.
		JSONObject answer = controller.authentication(app, new AuthenticationInfo(Utils.toMD5("pw"), username, ""));
		assertEquals(0, answer.getInt("code"));
	}

	@Test
	public void signUpRefusesTakenUsernameAndSendsNothingOnBadInput() throws Exception {
		// signUp has already registered this name, so registering it again from the screen must
		// fail and start nothing.
		signUpScreen(signUp("taken", 1, 30), "pw", "pw", "taken@mail.test");
		assertEquals(text(R.string.registration_failed), toast());
		assertNull(nextActivity());

		String username = unique("fresh");
		// The following attempts all use a name that is never registered, so the null account at
		// the end shows that none of the bad inputs reached the server.
		signUpScreen(username, "", "", username + "@mail.test");
		assertEquals(text(R.string.empty_field), toast());
		SignUpActivity screen = signUpScreen(username, "pw", "other", username + "@mail.test");
		assertEquals(text(R.string.different_passwd), toast());
		assertEquals("", field(screen, R.id.password_et));
		assertEquals("", field(screen, R.id.conf_password_et));
		signUpScreen(username, "pw", "pw", "not-an-address");
		assertEquals(text(R.string.invalide_email), toast());
		assertNull(server.account(username));
	}

	private LoginActivity logInScreen(String username, String passwd) {
		LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Lets the login screen's startup work finish before the fields are typed.
		idle();
		type(screen, R.id.edit_username, username);
		type(screen, R.id.edit_passwd, passwd);
		click(screen, R.id.button_ok);
		return screen;
	}

	@Test
	public void logInStoresTheSessionOpensHomeAndSendsThePosition() throws Exception {
		String username = signUp("carl", 1, 25);
		// The latitude and longitude checked below come from this last known position.
		BackgroundService service = backgroundService(true, 48.85, 2.35);
		logInScreen(username, PASSWORD);

		assertEquals(HomeActivity.class.getName(), nextActivity());
		// Key holds the session id given to initSessionId and value holds the user object.
		assertFalse(controller.getSessionInfo(app).getKey().isEmpty());
		assertEquals(username, controller.getSessionInfo(app).getValue().getString("username"));
		JSONObject account = server.account(username);
		assertEquals(48.85, account.getDouble("latitude"), 1e-9);
		assertEquals(2.35, account.getDouble("longitude"), 1e-9);
		assertTrue(account.getBoolean("available"));
		assertTrue(service.isPinging());
	}

	@Test
	public void logInAnswersWrongPasswordUnknownUserEmptyFieldAndGpsOff() throws Exception {
		String username = signUp("dora", 2, 25);
		backgroundService(true, 48.85, 2.35);
		// A wrong password keeps the username and clears only the password; an unknown user,
		// below, clears both.
		LoginActivity screen = logInScreen(username, "wrong");
		assertEquals(text(R.string.wrong_passwd), toast());
		assertEquals(username, field(screen, R.id.edit_username));
		assertEquals("", field(screen, R.id.edit_passwd));

		screen = logInScreen(unique("nobody"), PASSWORD);
		assertEquals(text(R.string.wrong_username), toast());
		assertEquals("", field(screen, R.id.edit_username));
		assertEquals("", field(screen, R.id.edit_passwd));

		logInScreen(username, "");
		assertEquals(text(R.string.empty_field), toast());

		// Only GPS is switched off while the other providers stay on from backgroundService, and
		// that alone stops the login.
		shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		logInScreen(username, PASSWORD);
		assertEquals(text(R.string.gps_disabled), toast());
		assertNull(nextActivity());
	}

	@Test
	public void storedSessionIsCheckedWithTheServer() throws Exception {
		String username = signUp("eve", 2, 40);
		// Stores the session directly, bypassing the login screen, so IndexActivity finds it at
		// start.
		logIn(username, "reg-eve");
		Robolectric.buildActivity(IndexActivity.class).setup();
		idle();
		assertEquals(HomeActivity.class.getName(), nextActivity());

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		idle();
		// The session check on home start relaunches HomeActivity with FLAG_ACTIVITY_SINGLE_TOP,
		// so a home already on top gets the intent instead of a second copy being stacked.
		Intent again = shadowOf(app).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), again.getComponent().getClassName());
		assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);

		// Swaps in an id the server never issued while keeping the same user, so the next check
		// with the server fails.
		controller.initSessionId(app, "expired", controller.getSessionInfo(app).getValue());
		home.onBackPressed();
		idle();
		assertEquals(LoginActivity.class.getName(), nextActivity());
		// A fresh start with the stale session also ends at login.
		Robolectric.buildActivity(IndexActivity.class).setup();
		idle();
		assertEquals(LoginActivity.class.getName(), nextActivity());
	}

	@Test
	public void homeButtonsAndMenuOpenTheirScreens() throws Exception {
		logIn(signUp("finn", 1, 20), "reg-finn");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		idle();
		// Consumes home's own relaunch intent, so the following checks see only the intents the
		// buttons start.
		nextActivity();

		click(home, R.id.button_find_friend);
		assertEquals(ResearchFriendActivity.class.getName(), nextActivity());
		click(home, R.id.button_friend_list);
		assertEquals(FriendListActivity.class.getName(), nextActivity());
		click(home, R.id.button_event_chat);
		// This button starts nothing and only shows a toast.
		assertEquals(text(R.string.comingsoon), toast());
		click(home, R.id.button_profil);
		assertEquals(SettingsActivity.class.getName(), nextActivity());
		assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());
		shadowOf(home).clickMenuItem(R.id.action_close);
		assertEquals(CloseActivity.class.getName(), nextActivity());
	}

	@Test
	public void closeYesStopsTheServiceAndNoGoesBack() {
		Robolectric.buildActivity(CloseActivity.class).setup();
		// Confirming the close dialog returns to IndexActivity and stops BackgroundService.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(IndexActivity.class.getName(), nextActivity());
		assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

		CloseActivity close = Robolectric.buildActivity(CloseActivity.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Declining only finishes CloseActivity and starts nothing.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(close.isFinishing());
		assertNull(nextActivity());
	}

	@Test
	public void logOutClearsTheSessionStopsThePingerAndTellsTheServer() throws Exception {
		String username = signUp("gina", 2, 33);
		BackgroundService service = backgroundService(true, 45.76, 4.83);
		logInScreen(username, PASSWORD);
		// Builds home from the intent the login actually started, keeping whatever extras it
		// carries.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		idle();
		// Consumes home's relaunch intent so the next one read is the logout's.
		nextActivity();

		shadowOf(home).clickMenuItem(R.id.action_log_out);
		idle();
		Intent toLogin = shadowOf(app).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
		assertEquals(HomeActivity.class.getName(), toLogin.getStringExtra("from"));
		assertEquals("", controller.getSessionInfo(app).getKey());
		// The pinger stops and the server marks the user unavailable only once the login screen
		// runs with that intent, so it is built and idled before the last two checks.
		Robolectric.buildActivity(LoginActivity.class, toLogin).setup();
		idle();
		assertFalse(service.isPinging());
		assertFalse(server.account(username).getBoolean("available"));
	}
}
