/*
 * Tests chat between two people created in twoPeople at almost the same spot, on a longitude no
 * other test uses, with cinema as a shared interest. Messages are sent from a ChattingActivity
 * opened through a search result row, and the server replacement records each push it sends.
 * deliver feeds a recorded push back into GCMIntentService as a GCM intent, so the receiving side
 * can be checked too. Since one app and one controller play both users, tests switch sides with
 * logIn, whose regId decides which push id the server holds for that user.
 */
package com.obrivio.socialproximity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import cloudserver.PushSender;

import com.google.android.gcm.GCMBaseIntentService;
import com.obrivio.socialproximity.gui.ChattingActivity;
import com.obrivio.socialproximity.gui.FriendListActivity;
import com.obrivio.socialproximity.gui.HomeActivity;
import com.obrivio.socialproximity.gui.LoginActivity;
import com.obrivio.socialproximity.logic.Friend;
import com.obrivio.socialproximity.logic.Message;
import com.obrivio.socialproximity.logic.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** Chat from a search result, and the pushes that bring messages and friend requests. */
public class ChatTest extends AppTest {
	/**
	 * Usernames of the two people.
	 */
	private String me, friend;

	@Before
	public void twoPeople() throws Exception {
		double longitude = uniqueLongitude();
		// 10 and 10.001 degrees of latitude are about 110 m apart, so each is near the other.
		friend = person("uma", User.SEX_FEMALE, 26, 10, longitude, "cinema");
		// me is set up second, so his login is the stored session when each test starts.
		me = person("victor", User.SEX_MALE, 27, 10.001, longitude, "cinema");
	}

	/** Opens the chat from the friend's row in the search results, as the row's button does. */
	private ChattingActivity chatFromResults() {
		// Wrapped in an ArrayList so the list can be changed, as blocking someone removes them
		// from the results.
		ArrayList<Friend> results = new ArrayList<Friend>(Collections.singletonList(new Friend(friend)));
		controller.setConnectedUserList(results);
		ListView list = (ListView) Robolectric.buildActivity(com.obrivio.socialproximity.gui.SearchResultActivity.class).setup().get()
				.findViewById(R.id.result_list);
		// getView builds the first row directly, since no layout pass happens here, and its chat
		// button starts ChattingActivity.
		list.getAdapter().getView(0, null, list).findViewById(R.id.chat_button).performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		return Robolectric.buildActivity(ChattingActivity.class, intent).setup().get();
	}

	private int shownMessages(ChattingActivity chat) {
		return ((ListView) chat.findViewById(R.id.message_list)).getAdapter().getCount();
	}

	private String send(ChattingActivity chat, String content) {
		type(chat, R.id.message_edit_text, content);
		click(chat, R.id.send_button);
		// Returns the latest toast so each send's answer can be compared; null if none has been
		// shown.
		return toast();
	}

	private List<PushSender.Push> pushesTo(String username) throws Exception {
		// Pushes are matched by the registration id the server stored for this user at their last
		// login.
		String regId = server.account(username).getString("regid");
		List<PushSender.Push> pushes = new ArrayList<PushSender.Push>();
		for (PushSender.Push push : server.pushSender().sent())
			if (push.registrationId.equals(regId))
				pushes.add(push);
		return pushes;
	}

	/** Hands a recorded push to the app's GCMIntentService, as GCM delivers it. */
	private void deliver(PushSender.Push push) {
		// GCMBaseIntentService takes a message as an ACTION_RECEIVE intent carrying the push data
		// as string extras.
		Intent intent = new Intent(GCMBaseIntentService.ACTION_RECEIVE);
		for (Map.Entry<String, String> entry : push.data.entrySet())
			intent.putExtra(entry.getKey(), entry.getValue());
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1).get();
		// The intent is handled on the service's own looper, so that looper is idled to run it,
		// and the main looper is idled afterwards to run what it posted.
		shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
		idle();
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void sentMessageIsShownAndPushedToTheFriend() throws Exception {
		ChattingActivity chat = chatFromResults();
		send(chat, "hello");

		assertEquals(1, shownMessages(chat));
		assertEquals("", field(chat, R.id.message_edit_text));
		List<PushSender.Push> pushes = pushesTo(friend);
		assertEquals(1, pushes.size());
		assertEquals(GCMIntentService.MESSAGES_SERVICE, pushes.get(0).data.get("service"));
		assertEquals(me, pushes.get(0).data.get("author"));
		assertEquals("hello", pushes.get(0).data.get("content"));
	}

	@Test
	public void sendAnswersEmptyMessageUnavailableUnreachableAndInvalidSession() throws Exception {
		ChattingActivity chat = chatFromResults();
		// An empty message only shows empty_message.
		assertEquals(text(R.string.empty_message), send(chat, ""));

		// Logging in as friend with an empty regId and turning availability off, then switching
		// back to me, makes friend unavailable.
		logIn(friend, "");
		controller.stayActive(app, false);
		logIn(me, "reg-" + me);
		assertEquals(text(R.string.dest_unavailable), send(chat, "are you there?"));
		// Redoing the login with the empty regId turns the answer to sending_error, the case of a
		// friend that no push can reach.
		logIn(friend, "");
		logIn(me, "reg-" + me);
		assertEquals(text(R.string.sending_error), send(chat, "are you there?"));
		// Neither refused message is shown in the chat or pushed to the friend.
		assertEquals(0, shownMessages(chat));
		assertTrue(pushesTo(friend).isEmpty());

		// An id the server never issued, so the next send is refused and the app goes back to
		// login.
		controller.initSessionId(app, "expired", controller.getSessionInfo(app).getValue());
		assertEquals(text(R.string.invalid_session), send(chat, "hello"));
		assertEquals(LoginActivity.class.getName(), nextActivity());
	}

	@Test
	public void addAsFriendAndBlockAreSentAndABlockedChatGoesHome() throws Exception {
		ChattingActivity chat = chatFromResults();
		// Adding puts me in the friend's waiting list on the server; blocking, below, then puts
		// the friend in my blacklist and removes that pending request.
		click(chat, R.id.add_as_friend);
		assertEquals(text(R.string.successful_add), toast());
		JSONObject account = server.account(friend);
		assertEquals(me, account.getJSONArray("waiting").getString(0));

		click(chat, R.id.blacklisted);
		assertEquals(text(R.string.successful_block), toast());
		assertEquals(friend, server.account(me).getJSONArray("blacklist").getString(0));
		assertEquals(0, server.account(friend).getJSONArray("waiting").length());

		// Sending to a blocked person answers blacklisted, drops them from the results and goes
		// back home.
		assertEquals(text(R.string.blacklisted), send(chat, "sorry"));
		assertFalse(controller.getResultList().contains(new Friend(friend)));
		assertEquals(HomeActivity.class.getName(), nextActivity());
	}

	@Test
	public void pushedMessagesLandInTheirConversationsWithANotificationThatOpensEachAuthorsChat() throws Exception {
		send(chatFromResults(), "hi there");
		// other sends to friend directly through the controller while his own login is the
		// session.
		String other = person("wes", User.SEX_MALE, 30, 10.002, uniqueLongitude(), "cinema");
		controller.sendMessage(app, new Message(other, friend, "Call me"));
		// Switches the session to friend, the side that receives the delivered pushes.
		logIn(friend, "reg-" + friend);
		// Pushes are stored in sending order, so index 0 is from me and index 1 from other.
		deliver(pushesTo(friend).get(0));
		deliver(pushesTo(friend).get(1));

		// Each author gets a separate conversation, looked up by username.
		List<Message> messages = controller.getConversationByUser(new Friend(me)).getMessages();
		assertEquals("hi there", messages.get(messages.size() - 1).getContent());
		assertEquals("Call me", controller.getConversationByUser(new Friend(other)).getMessages().get(0).getContent());
		// The last two notifications belong to the two deliveries, in the same order.
		List<Notification> posted = notifications().subList(notifications().size() - 2, notifications().size());
		String[] authors = { me, other };
		for (int i = 0; i < 2; i++) {
			Notification notification = posted.get(i);
			assertEquals(text(R.string.message_received) + " " + authors[i], notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
			// Sending the pending intent makes Robolectric record the activity it starts.
			notification.contentIntent.send();
			Intent opens = shadowOf(app).getNextStartedActivity();
			assertEquals(ChattingActivity.class.getName(), opens.getComponent().getClassName());
			// The chat screen gets the author as a Serializable extra named user.
			assertEquals(authors[i], ((User) opens.getSerializableExtra("user")).getUsername());
		}
	}

	@Test
	public void pushedMessageUpdatesTheOpenChatAndFriendRequestNotifies() throws Exception {
		ChattingActivity chat = chatFromResults();
		// Making ChattingActivity the top task's activity lets the app see the chat as open.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, ChattingActivity.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
		int before = notifications().size();
		logIn(friend, "reg-" + friend);
		// While logged in as friend, friend sends me a message and a friend request, which come
		// back as two pushes to me.
		controller.sendMessage(app, new Message(friend, me, "hello you"));
		controller.manageFriend(app, new JSONObject().put("actionCode", 0).put("usernameLink", friend).put("targetnameLink", me));
		// Switches back to me, the receiver.
		logIn(me, "reg-" + me);
		List<PushSender.Push> pushes = pushesTo(me);
		assertEquals(GCMIntentService.MESSAGES_SERVICE, pushes.get(0).data.get("service"));
		deliver(pushes.get(0));

		// With the chat open, the message goes into its list and no notification is posted.
		assertEquals(1, shownMessages(chat));
		assertEquals(before, notifications().size());

		assertEquals(GCMIntentService.LIST_SERVICE, pushes.get(1).data.get("service"));
		deliver(pushes.get(1));
		Notification notification = notifications().get(notifications().size() - 1);
		assertEquals(text(R.string.friendship_received), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(friend, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The friendship notification opens the friend list, but nothing starts until it is
		// tapped.
		assertEquals(FriendListActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		assertNull(nextActivity());
	}
}
