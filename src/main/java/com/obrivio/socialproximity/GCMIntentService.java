/*
 * Handles GCM pushes and routes them by the service extra. Chat pushes become a Message that the
 * shared Controller stores and shows. Friendship pushes become a notification that opens the
 * friend list. The error, registration and unregistration callbacks do nothing.
 */
package com.obrivio.socialproximity;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.obrivio.socialproximity.controller.Constants;
import com.obrivio.socialproximity.controller.Controller;
import com.obrivio.socialproximity.gui.FriendListActivity;
import com.obrivio.socialproximity.logic.Message;

public class GCMIntentService extends GCMBaseIntentService {
	/**
	 * Values of the service extra that onMessage switches on.
	 */
	public static final String MESSAGES_SERVICE = "MessagesService";
	public static final String LIST_SERVICE = "ListService";

	@Override
	protected void onError(Context context, String error) {
	}

	@Override
	protected void onMessage(Context context, Intent msg) {
		Controller controller = Controller.getInstance();

		// Any service value other than the two names is ignored.
		if (msg.getExtras().get(Constants.SERVICE_NAME_NAME).equals(MESSAGES_SERVICE)) {
			// The author, dest and content extras fill the Message in that order.
			// Controller.receiveMessage then adds it to the author's conversation and either
			// refreshes the open chat or posts a notification.
			Message message = new Message(msg.getExtras().getString("author"), msg.getExtras().getString("dest"), msg.getExtras().getString("content"));
			Log.i(Constants.APP_NAME, "Message received");
			controller.receiveMessage(context, message);

		} else if (msg.getExtras().get(Constants.SERVICE_NAME_NAME).equals(LIST_SERVICE)) {
			String username = msg.getExtras().getString("username");

			Intent intent = new Intent(context, FriendListActivity.class);
			// Request code 0 and the same intent give every friendship notification one shared
			// PendingIntent.
			PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);

			Notification noti = new Notification(R.drawable.ic_launcher, context.getResources().getString(R.string.friendship_received) + " " + username, System.currentTimeMillis());
			noti.setLatestEventInfo(context, context.getResources().getString(R.string.friendship_received), username, pi);

			// Controller.notify adds the vibration pattern and auto-cancel, and gives each call a
			// new id from its counter.
			controller.notify(context, noti);
		}
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
	}

	@Override
	protected void onUnregistered(Context context, String arg1) {
	}

}
