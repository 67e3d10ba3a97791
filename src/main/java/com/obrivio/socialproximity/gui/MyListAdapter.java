/*
 * Adapter that renders one of three user lists, chosen by listType at construction: friends,
 * blacklist or pending requests. getView inflates a fresh row per type and binds buttons whose
 * clicks call setAction. Each call passes an action code, the row user's username, the current
 * username and a Runnable that updates FriendListActivity's lists. setAction sends the request
 * through Controller.manageFriend in a background task and, on a valid reply, shows a toast and
 * runs the callback on the main thread. The current username is read once from the session info at
 * construction.
 */
package com.obrivio.socialproximity.gui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obrivio.socialproximity.R;
import com.obrivio.socialproximity.controller.Constants;
import com.obrivio.socialproximity.controller.Controller;
import com.obrivio.socialproximity.controller.Utils;
import com.obrivio.socialproximity.logic.User;

import java.util.AbstractMap;
import java.util.ArrayList;

import org.json.JSONObject;

public class MyListAdapter extends ArrayAdapter<User> {
	/**
	 * Values accepted as the constructor's listType, on which getView switches.
	 */
	public static final int FRIENDLIST = 0;
	public static final int BLACKLIST = 1;
	public static final int WAITINGLIST = 2;

	private Controller controller;
	/**
	 * Taken once in the constructor from FriendListActivity.getInstance, so every callback acts on
	 * whichever instance was current at that moment.
	 */
	private FriendListActivity listActivity;
	private Context context;
	private ArrayList<User> list;
	private int listType;
	private String currentUsername;

	public MyListAdapter(Context context, ArrayList<User> users, int listType) {
		super(context, 0, users);
		this.context = context;
		list = users;
		this.listType = listType;
		controller = Controller.getInstance();
		listActivity = FriendListActivity.getInstance();
		
		AbstractMap.SimpleEntry<String, JSONObject> prefs = controller.getSessionInfo(context);
		// Stays an empty string when the session info or its "username" key is missing, because
		// the exception is swallowed.
		currentUsername = "";

		try {
			currentUsername = prefs.getValue().getString("username");
		} catch (Exception e) {}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// Final so that each row's click listeners capture the user at that position.
		final User user = list.get(position);
		
		switch(listType) {
		case FRIENDLIST:
			// For the three known types convertView is replaced by a newly inflated row, so a
			// passed-in recycled view is not reused.
			convertView = inflater.inflate(R.layout.friend_list_layout, parent, false);

			ImageView availableIv = (ImageView) convertView.findViewById(R.id.available_iv);
			if(user.isAvailable())
				availableIv.setImageResource(R.drawable.ic_connected);
			else
				availableIv.setImageResource(R.drawable.ic_disconnected);

			ImageButton profilButton = (ImageButton) convertView.findViewById(R.id.profil_button);
			profilButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(context, UserDetailsActivity.class);
					i.putExtra("user", user);
					context.startActivity(i);
				}
			});

			ImageButton chatButton = (ImageButton) convertView.findViewById(R.id.chat_button);
			chatButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(context, ChattingActivity.class);
					i.putExtra("user", user);
					// A conversation is created in the controller before the chat opens only when
					// none exists yet for this user.
					if(controller.isNewConversation(user)) 
						controller.newConversation(user);
					context.startActivity(i);
				}
			});
			
			ImageButton delButton = (ImageButton) convertView.findViewById(R.id.del_button);
			delButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Deleting a friend sends REMOVEFRIENDLINK, and on success the user is removed
					// from the activity's friend list.
					setAction(Constants.REMOVEFRIENDLINK, context.getResources().getString(R.string.successful_remove_fl), user.getUsername(), currentUsername, new Runnable() {
						@Override
						public void run() {
							listActivity.removeFriend(user);
						}
					});
				}
			});
			break;
		case BLACKLIST:
			convertView = inflater.inflate(R.layout.black_list_layout, parent, false);

			ImageButton removeButton = (ImageButton) convertView.findViewById(R.id.remove_button);
			removeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setAction(Constants.REMOVEBLACKLINK, context.getResources().getString(R.string.successful_remove_bl), user.getUsername(), currentUsername, new Runnable() {
						@Override
						public void run() {
							listActivity.removeFromBlackList(user);
						}
					});
				}
			});
			break;
		case WAITINGLIST:
			convertView = inflater.inflate(R.layout.waiting_list_layout, parent, false);
			ImageButton addButton = (ImageButton) convertView.findViewById(R.id.add_button);
			addButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Accepting a pending request sends APPROVEFRIENDLINK, and on success
					// addFriend moves the user into the friends.
					setAction(Constants.APPROVEFRIENDLINK, context.getResources().getString(R.string.successful_approve), user.getUsername(), currentUsername, new Runnable() {
						@Override
						public void run() {
							listActivity.addFriend(user);
						}
					});
				}
			});
		
			ImageButton dButton = (ImageButton) convertView.findViewById(R.id.del_button);
			dButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Refusing uses the same REMOVEFRIENDLINK code as deleting a friend; only the
					// toast text and the callback differ.
					setAction(Constants.REMOVEFRIENDLINK, context.getResources().getString(R.string.successful_remove_wl), user.getUsername(), currentUsername, new Runnable() {
						@Override
						public void run() {
							listActivity.refusedFriendship(user);
						}
					});
				}
			});
			break;
		}

		TextView username = (TextView) convertView.findViewById(R.id.username_list);
		// Shows "firstname surname" when the user allows the real name, otherwise the username.
		if (user.showRealName())
			username.setText(user.getFirstname() + " " + user.getSurname());
		else
			username.setText(user.getUsername());
		
		// Male names are blue and female names magenta, while any other value keeps the layout's
		// default colour.
		switch(user.getSex()) {
		case User.SEX_MALE:
			username.setTextColor(Color.BLUE);
			break;
		case User.SEX_FEMALE:
			username.setTextColor(Color.MAGENTA);
			break;
		default:
			break;
		}

		return convertView;
	}

	/**
	 * Sends the action without waiting for the answer; onSuccess runs on the main thread when the
	 * server answers 0.
	 */
	private void setAction(final int action, final String toastAction, final String targetNameLink, final String usernameLink, final Runnable onSuccess) {
		AsyncTask<Void, Void, JSONObject> task = new AsyncTask<Void, Void, JSONObject>() {

			@Override
			protected JSONObject doInBackground(Void... params) {
				// If a put fails, the error is logged and the partly filled object is still sent.
				JSONObject info = new JSONObject();
				try {
					info.put("actionCode", action);
					info.put("usernameLink", usernameLink);
					info.put("targetnameLink", targetNameLink);
				} catch (Exception e) {
					Log.e("Social Proximity", "Error to create JSONObject to approve link");
				}

				return controller.manageFriend(context, info);
			}

			@Override
			protected void onPostExecute(JSONObject result) {
				super.onPostExecute(result);
				// As in login, code defaults to CODE_ERROR, so a null result or a missing "code"
				// key gives the error toast.
				int code = Constants.CODE_ERROR;

				try {
					code = result.getInt("code");
				} catch (Exception e) {
					Log.e("Social Proximity", "Error to manage friend : " + e.toString());
				}

				// Codes other than CODE_ERROR and CODE_REQUESTVALID show no toast and skip
				// onSuccess.
				switch(code) {
				case Constants.CODE_ERROR:
					Toast.makeText(context, context.getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
					break;
				case Constants.CODE_REQUESTVALID:
					Toast.makeText(context, toastAction, Toast.LENGTH_LONG).show();
					onSuccess.run();
					break;
				}

			}
		};

		// Checked before execute, so without connectivity no request is sent and onSuccess never
		// runs.
		if (Utils.hasConnectivity(context)) {
			task.execute();
		}
		else {
			Toast.makeText(context, context.getResources().getString(R.string.no_connectivity), Toast.LENGTH_LONG).show();
		}
	}
}
