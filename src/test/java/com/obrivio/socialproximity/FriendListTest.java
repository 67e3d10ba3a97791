package com.obrivio.socialproximity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obrivio.socialproximity.gui.ChattingActivity;
import com.obrivio.socialproximity.gui.FriendListActivity;
import com.obrivio.socialproximity.gui.LoginActivity;
import com.obrivio.socialproximity.gui.UserDetailsActivity;
import com.obrivio.socialproximity.logic.User;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The friend, black and waiting lists, and a friend's details. */
public class FriendListTest extends AppTest {
	private String me, friend, blocked, asking, refused;

	/** Friendships, requests and blocks made through the app's own calls. */
	@Before
	public void lists() throws Exception {
		double longitude = uniqueLongitude();
		me = person("wanda", User.SEX_FEMALE, 30, 0, longitude);
		friend = person("xena", User.SEX_FEMALE, 31, 0, longitude);
		link(friend, 0, me);
		blocked = person("yann", User.SEX_MALE, 32, 0, longitude);
		asking = person("zack", User.SEX_MALE, 33, 0, longitude);
		link(asking, 0, me);
		refused = person("abel", User.SEX_MALE, 34, 0, longitude);
		link(refused, 0, me);
		logIn(me, "reg-" + me);
		link(me, 2, friend);
		link(me, 3, blocked);
	}

	private void link(String username, int actionCode, String target) throws Exception {
		logIn(username, "reg-" + username);
		JSONObject answer = controller.manageFriend(app, new JSONObject().put("actionCode", actionCode).put("usernameLink", username).put("targetnameLink", target));
		assertEquals(0, answer.getInt("code"));
	}

	private static ListView list(FriendListActivity screen, int id) {
		return (ListView) screen.findViewById(id);
	}

	private static View row(FriendListActivity screen, int listId, int position) {
		ListView list = list(screen, listId);
		return list.getAdapter().getView(position, null, list);
	}

	private static String name(View row) {
		return ((TextView) row.findViewById(R.id.username_list)).getText().toString();
	}

	private FriendListActivity listScreen() {
		FriendListActivity screen = Robolectric.buildActivity(FriendListActivity.class).setup().get();
		idle();
		return screen;
	}

	@Test
	public void listsShowTheServersListsAndRowsOpenProfileAndChat() throws Exception {
		FriendListActivity screen = listScreen();
		assertEquals(1, list(screen, R.id.friendlist_lv).getAdapter().getCount());
		assertEquals(1, list(screen, R.id.blacklist_lv).getAdapter().getCount());
		assertEquals(2, list(screen, R.id.waitinglist_lv).getAdapter().getCount());
		assertEquals(blocked, name(row(screen, R.id.blacklist_lv, 0)));
		View friendRow = row(screen, R.id.friendlist_lv, 0);
		assertEquals(friend, name(friendRow));
		ImageView available = (ImageView) friendRow.findViewById(R.id.available_iv);
		assertEquals(R.drawable.ic_connected, shadowOf(available.getDrawable()).getCreatedFromResId());

		friendRow.findViewById(R.id.profil_button).performClick();
		Intent details = shadowOf(app).getNextStartedActivity();
		assertEquals(UserDetailsActivity.class.getName(), details.getComponent().getClassName());
		UserDetailsActivity detailsScreen = Robolectric.buildActivity(UserDetailsActivity.class, details).setup().get();
		assertEquals(text(R.string.name) + " : Firstxena Lastxena", ((TextView) detailsScreen.findViewById(R.id.name_tv)).getText().toString());
		assertEquals(text(R.string.username) + " : " + friend, ((TextView) detailsScreen.findViewById(R.id.username_tv)).getText().toString());
		assertEquals(text(R.string.email) + " : " + friend + "@mail.test", ((TextView) detailsScreen.findViewById(R.id.email_tv)).getText().toString());
		assertEquals(text(R.string.gender_woman), ((TextView) detailsScreen.findViewById(R.id.sex_tv)).getText().toString());

		friendRow.findViewById(R.id.chat_button).performClick();
		Intent chat = shadowOf(app).getNextStartedActivity();
		assertEquals(ChattingActivity.class.getName(), chat.getComponent().getClassName());
		assertFalse(controller.isNewConversation(new User(friend)));
	}

	@Test
	public void rowButtonsSendTheirActionAndMoveTheRow() throws Exception {
		FriendListActivity screen = listScreen();
		View waiting = row(screen, R.id.waitinglist_lv, 0);
		String approved = name(waiting);
		waiting.findViewById(R.id.add_button).performClick();
		idle();
		assertEquals(text(R.string.successful_approve), toast());
		assertEquals(1, list(screen, R.id.waitinglist_lv).getAdapter().getCount());
		assertEquals(2, list(screen, R.id.friendlist_lv).getAdapter().getCount());

		row(screen, R.id.waitinglist_lv, 0).findViewById(R.id.del_button).performClick();
		idle();
		assertEquals(text(R.string.successful_remove_wl), toast());
		assertEquals(0, list(screen, R.id.waitinglist_lv).getAdapter().getCount());

		row(screen, R.id.friendlist_lv, 0).findViewById(R.id.del_button).performClick();
		idle();
		assertEquals(text(R.string.successful_remove_fl), toast());
		assertEquals(1, list(screen, R.id.friendlist_lv).getAdapter().getCount());

		row(screen, R.id.blacklist_lv, 0).findViewById(R.id.remove_button).performClick();
		idle();
		assertEquals(text(R.string.successful_remove_bl), toast());
		assertEquals(0, list(screen, R.id.blacklist_lv).getAdapter().getCount());

		JSONObject account = server.account(me);
		assertEquals(1, account.getJSONArray("friends").length());
		assertEquals(approved, account.getJSONArray("friends").getString(0));
		assertEquals(0, account.getJSONArray("waiting").length());
		assertEquals(0, account.getJSONArray("blacklist").length());
	}

	@Test
	public void onASlowNetworkARecreatedScreenLoadsItsListsAndRowButtonsDoNotWait() throws Exception {
		slowNetwork();
		// Turned while the lists are loading
		FriendListActivity screen = Robolectric.buildActivity(FriendListActivity.class).setup().recreate().get();
		answer();
		assertEquals(1, list(screen, R.id.friendlist_lv).getAdapter().getCount());
		assertEquals(2, list(screen, R.id.waitinglist_lv).getAdapter().getCount());

		slowNetwork();
		row(screen, R.id.blacklist_lv, 0).findViewById(R.id.remove_button).performClick();
		assertEquals(0, answered.get());
		answer();
		assertEquals(text(R.string.successful_remove_bl), toast());
		assertEquals(0, list(screen, R.id.blacklist_lv).getAdapter().getCount());
	}

	@Test
	public void invalidSessionLeadsToLogin() throws Exception {
		controller.initSessionId(app, "expired", controller.getSessionInfo(app).getValue());
		listScreen();
		assertEquals(text(R.string.invalid_session), toast());
		assertEquals(LoginActivity.class.getName(), nextActivity());
	}
}
