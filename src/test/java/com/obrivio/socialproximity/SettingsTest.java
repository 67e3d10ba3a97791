package com.obrivio.socialproximity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListAdapter;
import android.widget.RadioButton;

import com.obrivio.socialproximity.controller.Utils;
import com.obrivio.socialproximity.gui.SettingsActivity;
import com.obrivio.socialproximity.logic.AuthenticationInfo;
import com.obrivio.socialproximity.logic.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The profile and the interests. */
public class SettingsTest extends AppTest {
	private String me;
	private SettingsActivity screen;

	@Before
	public void settingsScreen() throws Exception {
		me = person("bella", User.SEX_MALE, 30, 0, uniqueLongitude(), "music", "sport");
		screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		idle();
	}

	/** Opens the spinner's list, picks the items at the given positions and closes it. */
	private List<String> pick(int spinnerId, int... positions) {
		screen.findViewById(spinnerId).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		List<String> items = new ArrayList<String>();
		ListAdapter adapter = dialog.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			adapter.getView(i, null, dialog.getListView()); // drawn, with the boxes already picked
			items.add(adapter.getItem(i).toString());
		}
		for (int position : positions)
			shadowOf(dialog).clickOnItem(position);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return items;
	}

	@Test
	public void profileIsShownAndModifiedWithANewPassword() throws Exception {
		assertTrue(((RadioButton) screen.findViewById(R.id.gender_male)).isChecked());
		assertTrue(((RadioButton) screen.findViewById(R.id.name_dont_show)).isChecked());
		assertEquals(me + "@mail.test", field(screen, R.id.email_et));

		((RadioButton) screen.findViewById(R.id.gender_female)).setChecked(true);
		((RadioButton) screen.findViewById(R.id.name_show)).setChecked(true);
		type(screen, R.id.email_et, "new@mail.test");
		type(screen, R.id.password_et, "changed");
		type(screen, R.id.conf_password_et, "changed");
		click(screen, R.id.modifyButton);

		assertEquals(text(R.string.update), toast());
		JSONObject account = server.account(me);
		assertEquals(User.SEX_FEMALE, account.getInt("sex"));
		assertEquals("new@mail.test", account.getString("email"));
		assertTrue(account.getBoolean("showRealName"));
		assertEquals(0, controller.authentication(app, new AuthenticationInfo(Utils.toMD5("changed"), me, "")).getInt("code"));
		assertEquals("new@mail.test", controller.getSessionInfo(app).getValue().getString("email"));
		assertEquals(User.SEX_FEMALE, controller.getSessionInfo(app).getValue().getInt("sex"));
		assertEquals("", field(screen, R.id.password_et));
	}

	@Test
	public void differentPasswordsOrABadAddressChangeNothing() throws Exception {
		type(screen, R.id.password_et, "one");
		type(screen, R.id.conf_password_et, "two");
		click(screen, R.id.modifyButton);
		assertEquals(text(R.string.different_passwd), toast());
		assertEquals(0, controller.authentication(app, new AuthenticationInfo(Utils.toMD5(PASSWORD), me, "")).getInt("code"));

		type(screen, R.id.password_et, "");
		type(screen, R.id.conf_password_et, "");
		type(screen, R.id.email_et, "not-an-address");
		click(screen, R.id.modifyButton);
		assertEquals(text(R.string.update), toast());
		assertEquals(me + "@mail.test", server.account(me).getString("email"));
		assertEquals(0, controller.authentication(app, new AuthenticationInfo(Utils.toMD5(PASSWORD), me, "")).getInt("code"));
	}

	@Test
	public void interestsAreAddedAndRemovedAndBothListsReloaded() throws Exception {
		List<String> lacking = pick(R.id.adding_interest_spinner, 0, 1, 2);
		assertEquals("[Cinema, Reading, Travel, Cooking]", lacking.toString());
		pick(R.id.adding_interest_spinner, 1);
		click(screen, R.id.adding_button);
		assertEquals(text(R.string.update), toast());
		assertEquals(new JSONArray("[\"music\",\"sport\",\"cinema\",\"travel\"]").toString(), server.account(me).getJSONArray("interests").toString());
		assertEquals("[Reading, Cooking]", pick(R.id.adding_interest_spinner).toString());

		List<String> having = pick(R.id.deleting_interest_spinner, 0);
		assertEquals("[Music, Sport, Cinema, Travel]", having.toString());
		click(screen, R.id.deleting_button);
		assertFalse(server.account(me).getJSONArray("interests").toString().contains("music"));

		// Both spinners come back with nothing picked, so a second delete removes nothing.
		assertEquals("Music", pick(R.id.adding_interest_spinner, 0).get(0));
		click(screen, R.id.adding_button);
		click(screen, R.id.deleting_button);
		assertEquals(new JSONArray("[\"sport\",\"cinema\",\"travel\",\"music\"]").toString(), server.account(me).getJSONArray("interests").toString());
		assertEquals("[Music, Sport, Cinema, Travel]", pick(R.id.deleting_interest_spinner).toString());
	}

	@Test
	public void onASlowNetworkTheScreenOpensAtOnceAndFillsItsSpinnersWhenTheServerAnswers() throws Exception {
		slowNetwork();
		screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals(0, answered.get());
		answer();
		assertEquals("[Music, Sport]", pick(R.id.deleting_interest_spinner).toString());
	}
}
