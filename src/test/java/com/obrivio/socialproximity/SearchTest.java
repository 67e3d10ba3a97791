package com.obrivio.socialproximity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.obrivio.socialproximity.gui.HomeActivity;
import com.obrivio.socialproximity.gui.IndexActivity;
import com.obrivio.socialproximity.gui.LoginActivity;
import com.obrivio.socialproximity.gui.ResearchFriendActivity;
import com.obrivio.socialproximity.gui.SearchResultActivity;
import com.obrivio.socialproximity.logic.User;
import com.obrivio.socialproximity.services.BackgroundService;

import java.util.HashMap;
import java.util.Map;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Search for people nearby and its results. */
public class SearchTest extends AppTest {

	private ResearchFriendActivity searchScreen() {
		ResearchFriendActivity screen = Robolectric.buildActivity(ResearchFriendActivity.class).setup().get();
		idle();
		return screen;
	}

	private static String label(ResearchFriendActivity screen, int progress) {
		((SeekBar) screen.findViewById(R.id.area_size_seekbar)).setProgress(progress);
		return ((TextView) screen.findViewById(R.id.area_size_display_tv)).getText().toString();
	}

	/** The result rows by the name they show. */
	private Map<String, View> resultRows() {
		assertEquals(SearchResultActivity.class.getName(), nextActivity());
		ListView list = (ListView) Robolectric.buildActivity(SearchResultActivity.class).setup().get().findViewById(R.id.result_list);
		Map<String, View> rows = new HashMap<String, View>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.put(((TextView) row.findViewById(R.id.username_list)).getText().toString(), row);
		}
		return rows;
	}

	private static String shown(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void searchListsThePeopleFoundWithMatchingAndDistance() throws Exception {
		double longitude = uniqueLongitude();
		String near = person("nina", User.SEX_FEMALE, 28, 48.8638, longitude, "music");
		String far = person("omar", User.SEX_MALE, 35, 49.0366, longitude, "music", "sport");
		User shown = new User(server.account(far));
		shown.setShowRealName(true);
		controller.updateUserInformations(app, shown.toJSONObject());
		person("quinn", User.SEX_MALE, 30, 48.8566, longitude, "sport");
		person("paul", User.SEX_MALE, 30, 48.8566, longitude, "music", "sport");

		ResearchFriendActivity screen = searchScreen();
		Spinner first = (Spinner) screen.findViewById(R.id.first_interest_spinner);
		assertEquals(3, first.getAdapter().getCount());
		assertEquals("None", first.getAdapter().getItem(0).toString());
		assertEquals("Music", first.getAdapter().getItem(1).toString());
		assertEquals("Sport", first.getAdapter().getItem(2).toString());
		assertEquals(3, ((Spinner) screen.findViewById(R.id.third_interest_spinner)).getAdapter().getCount());
		assertEquals("100km", label(screen, 75));
		first.setSelection(1);
		click(screen, R.id.search_button);

		Map<String, View> rows = resultRows();
		assertEquals(2, rows.size());
		View nearRow = rows.get(near);
		assertEquals("50%", shown(nearRow, R.id.matching_percentage_list));
		assertEquals("801m", shown(nearRow, R.id.distance_list));
		assertEquals(Color.MAGENTA, ((TextView) nearRow.findViewById(R.id.username_list)).getCurrentTextColor());
		View farRow = rows.get("Firstomar Lastomar");
		assertEquals("100%", shown(farRow, R.id.matching_percentage_list));
		assertEquals("20.02km", shown(farRow, R.id.distance_list));
		assertEquals(Color.BLUE, ((TextView) farRow.findViewById(R.id.username_list)).getCurrentTextColor());

		((RadioButton) screen.findViewById(R.id.female_rb)).setChecked(true);
		click(screen, R.id.search_button);
		assertEquals(1, resultRows().size());
	}

	@Test
	public void areaFollowsTheSeekBarInFourRangesUpToUnlimited() throws Exception {
		logIn(signUp("rita", User.SEX_FEMALE, 22), "reg-rita");
		ResearchFriendActivity screen = searchScreen();
		assertEquals("5km", ((TextView) screen.findViewById(R.id.area_size_display_tv)).getText().toString());
		assertEquals(0, screen.formatAreaSize(0, 100));
		assertEquals(200, screen.formatAreaSize(10, 100));
		assertEquals(1400, screen.formatAreaSize(30, 100));
		assertEquals(43000, screen.formatAreaSize(60, 100));
		assertEquals(640000, screen.formatAreaSize(90, 100));
		assertEquals(1000001, screen.formatAreaSize(100, 100));
		assertEquals("200m", label(screen, 10));
		assertEquals("1.4km", label(screen, 30));
		assertEquals(text(R.string.unlimited_distance), label(screen, 100));
	}

	@Test
	public void agePickersKeepFromAtMostTo() throws Exception {
		logIn(signUp("sam", User.SEX_MALE, 22), "reg-sam");
		ResearchFriendActivity screen = searchScreen();
		NumberPicker from = (NumberPicker) screen.findViewById(R.id.number_picker_from);
		NumberPicker to = (NumberPicker) screen.findViewById(R.id.number_picker_to);
		from.setValue(80);
		screen.onValueChange(from, 13, 80);
		assertEquals(80, to.getValue());
		to.setValue(20);
		screen.onValueChange(to, 80, 20);
		assertEquals(20, from.getValue());
		assertEquals(20, to.getValue());
	}

	@Test
	public void invalidSessionLeadsToLoginAndMenuLeadsAway() throws Exception {
		logIn(signUp("tom", User.SEX_MALE, 22), "reg-tom");
		ResearchFriendActivity screen = searchScreen();
		shadowOf(screen).clickMenuItem(R.id.action_home);
		assertEquals(HomeActivity.class.getName(), nextActivity());
		shadowOf(screen).clickMenuItem(R.id.action_close);
		assertEquals(IndexActivity.class.getName(), nextActivity());
		assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

		controller.initSessionId(app, "expired", controller.getSessionInfo(app).getValue());
		click(screen, R.id.search_button);
		assertEquals(text(R.string.invalid_session), toast());
		assertEquals(LoginActivity.class.getName(), nextActivity());
		shadowOf(screen).clickMenuItem(R.id.action_log_out);
		idle();
		assertEquals(LoginActivity.class.getName(), nextActivity());
		assertTrue(controller.getSessionInfo(app).getKey().isEmpty());
	}
}
