package com.obrivio.socialproximity.controller;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.obrivio.socialproximity.R;
import com.obrivio.socialproximity.gui.ChattingActivity;
import com.obrivio.socialproximity.gui.LoginActivity;
import com.obrivio.socialproximity.logic.AuthenticationInfo;
import com.obrivio.socialproximity.logic.ChatConversation;
import com.obrivio.socialproximity.logic.Friend;
import com.obrivio.socialproximity.logic.Message;
import com.obrivio.socialproximity.logic.RegistrationInfo;
import com.obrivio.socialproximity.logic.User;
import com.obrivio.socialproximity.services.HttpService;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Controller object (Singleton) which permits the transfer of data between our
 * logic and our graphical interface
 * Is plainly our control class
 */
public class Controller {

	/**
	 * Created eagerly when the class loads. All callers share the lists below, which live only in
	 * memory.
	 */
	private static final Controller controller = new Controller();
	private ArrayList<Friend> friends = new ArrayList<Friend>();
	private ArrayList<ChatConversation> alConversations = new ArrayList<ChatConversation>();
	private String regId;
	/**
	 * Incremented by notify, so each new notification gets the next id.
	 */
	private int notifId = 0;

	/**
	 * Getting the instance of this singleton
	 * 
	 * @return The instance
	 */
	public static Controller getInstance() {
		return controller;
	}

	/**
	 * Getting the array list of friends resulting from a research
	 * 
	 * @return The array lsit
	 */
	public ArrayList<Friend> getResultList() {
		return friends;
	}

	/**
	 * Setting the array list of connected user resulting from a research
	 * 
	 * @param alFriends
	 *            The array list of friends resulting from
	 */
	public void setConnectedUserList(ArrayList<Friend> alFriends) {
		// Keeps the list passed in, not a copy, so later changes made by the caller show up here.
		friends = alFriends;
	}

	/**
	 * Determines if the friend already has a conversation with the user which
	 * is characterized by an array list of messages
	 * 
	 * @param friend
	 *            The friend to search a conversation with
	 * @return True if the conversation is new and has to be created
	 */
	public boolean isNewConversation(User friend) {
		boolean isNewConversation = true;
		for (ChatConversation c : alConversations) {
			// A match depends on how the friend classes define equals.
			if (c.getFriend().equals(friend)) {
				isNewConversation = false;
				break;
			}
		}
		return isNewConversation;
	}

	/**
	 * If we don't have a conversation yet with the concerning friend, we
	 * create it
	 * 
	 * @param friend
	 *            The friend to search the conversation with
	 * @return The newly created conversation
	 */
	public ChatConversation newConversation(User friend) {
		// Does not look for an existing conversation. Call isNewConversation first, or the friend
		// ends up with two entries.
		ChatConversation cc = new ChatConversation(friend);
		alConversations.add(cc);
		return cc;
	}

	/**
	 * Getting the conversation of the specified friend (searching by its name)
	 * 
	 * @param friend
	 *            The friend to search the conversation with
	 * @return The concerning conversation
	 */
	public ChatConversation getConversationByUser(User friend) {
		Iterator<ChatConversation> it = alConversations.iterator();

		// Precondition: at least one conversation exists and one of them matches friend.
		// receiveMessage ensures this by checking isNewConversation first.
		ChatConversation conv = it.next();
		while (it.hasNext() && !conv.getFriend().equals(friend)) {
			conv = it.next();
		}

		return conv;
	}

	/**
	 * @return the alConversations
	 */
	public ArrayList<ChatConversation> getAlConversations() {
		return alConversations;
	}

	/**
	 * 
	 * @param context
	 *            Current context.
	 * @return Top application that the user is using on the phone.
	 */
	public ComponentName getTopComponent(Context context) {
		ComponentName cn = null;
		try {
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// Only the topmost task is requested. The method returns null if the list is empty or
			// the lookup throws.
			List<ActivityManager.RunningTaskInfo> tasksInfos = activityManager.getRunningTasks(1);
			if (tasksInfos != null && !tasksInfos.isEmpty()) {
				cn = tasksInfos.get(0).topActivity;
			}
		} catch (Exception e) {
			Log.e(Constants.APP_NAME, e.toString());
		}
		return cn;
	}

	/**
	 * Receive message and make notification or update of a conversation
	 * A message has been received through GCM and it has to be stored in the
	 * app. We look up the concerning friend's conversation to add the new
	 * message. The program tests if the current user has to be informed of
	 * this new message or not. If true, a notification is generated.
	 * 
	 * @param context
	 *            Current context.
	 * @param msg
	 *            The new message
	 */
	public void receiveMessage(final Context context, final Message msg) {
		// Conversations are keyed by the message author, so an incoming message lands in the chat
		// with its sender.
		Friend author = new Friend(msg.getAuthor());

		ComponentName cn = getTopComponent(context);

		ChatConversation conv = null;
		if (isNewConversation(author))
			conv = newConversation(author);
		else
			conv = getConversationByUser(author);

		conv.addMessage(msg);

		// Matches on the class name string. Renaming or moving ChattingActivity sends every
		// message down the notification branch.
		if (cn != null && cn.getClassName().equals("com.obrivio.socialproximity.gui.ChattingActivity") && conv.isActive()) {
			Runnable run = new Runnable() {
				@Override
				public void run() {
					ChattingActivity.getInstance().update();
				}
			};
			// This method can run off the main thread, as when called from the GCM service, so the
			// view update is posted to the UI thread.
			ChattingActivity.getInstance().runOnUiThread(run);
		} else {
			Intent intent = new Intent(context, ChattingActivity.class);
			// When the notification is tapped, this extra opens the chat with the author.
			intent.putExtra("user", new Friend(msg.getAuthor()));
			PendingIntent pi = PendingIntent.getActivity(context, msg.getAuthor().hashCode(), intent, 0);
			Notification noti = new Notification(R.drawable.ic_launcher, context.getResources().getString(R.string.message_received) + " " + msg.getAuthor(),
					System.currentTimeMillis());
			noti.setLatestEventInfo(context, context.getResources().getString(R.string.message_received) + " " + msg.getAuthor(), msg.getContent(), pi);

			notify(context, noti);
		}
	}

	/**
	 * Send the message.
	 * 
	 * @param context
	 *            The application context
	 * @param message
	 *            The message to send
	 * @return The response given by the server
	 */
	public JSONObject sendMessage(Context context, Message message) {

		return message.send(context);
	}

	/**
	 * Send registration information for an account creation. The information to
	 * register have already been created in a registration information bean
	 * 
	 * @param context
	 *            The application context
	 * @param infos
	 *            The information bean about registration information therefore
	 *            also the information about the user
	 * @return The account creation result
	 */
	public int register(Context context, RegistrationInfo infos) {
		return infos.send(context);
	}

	/**
	 * Send authentication information for an account connection. The
	 * information to authenticate have already been created in an
	 * authentication information bean
	 * 
	 * @param context
	 *            The application context
	 * @param infos
	 *            The information bean about authentication information
	 * @return The account connection result
	 */
	public JSONObject authentication(Context context, AuthenticationInfo infos) {
		return infos.send(context);
	}

	/**
	 * Get registration id with the API GCM
	 * 
	 * @return The registration id (String)
	 */
	public String getRegId() {
		return regId;
	}

	/**
	 * Set the registration id retrieved with the API GCM
	 * 
	 * @param regId
	 *            The registration id with the API GCM to set
	 */
	public void setRegId(String regId) {
		this.regId = regId;
	}

	/**
	 * Init session id
	 * 
	 * @param context
	 * @param sessionId
	 * @param user
	 *            The local user connected
	 */
	public void initSessionId(Context context, String sessionId, JSONObject user) {
		SharedPreferences settings = context.getSharedPreferences(Constants.PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		// The session id is written before the try, so it is saved even if a user field is
		// missing. Fields written before a failing one are kept too.
		editor.putString(Constants.SESSIONID_NAME, sessionId);
		try {
			editor.putString("username", user.getString("username"));
			editor.putString("firstname", user.getString("firstname"));
			editor.putString("surname", user.getString("surname"));
			editor.putString("email", user.getString("email"));
			editor.putInt("sex", user.getInt("sex"));
			editor.putBoolean("showRealName", user.getBoolean("showRealName"));
			// Availability is always set to true when a session is stored.
			editor.putBoolean("available", true);
		} catch (Exception e) {
			Log.e(Constants.APP_NAME, "Error to store user's data : " + e.toString());
		}

		// commit writes synchronously, so the data is stored before the method returns.
		editor.commit();

		Log.i(Constants.APP_NAME, "Session Id store");
	}

	/**
	 * Get the session id which stored locally
	 * 
	 * @param context
	 */
	public AbstractMap.SimpleEntry<String, JSONObject> getSessionInfo(Context context) {
		SharedPreferences settings = context.getSharedPreferences(Constants.PREFS_NAME, 0);
		// An empty string means no stored session. checkSession and updateLocation rely on this.
		String sessId = settings.getString("sessionid", "");
		JSONObject user = new JSONObject();
		try {
			user.put("username", settings.getString("username", ""));
			user.put("firstname", settings.getString("firstname", ""));
			user.put("surname", settings.getString("surname", ""));
			user.put("sex", settings.getInt("sex", 0));
			user.put("email", settings.getString("email", ""));
			user.put("showRealName", settings.getBoolean("showRealName", false));
			user.put("available", settings.getBoolean("available", true));
		} catch (Exception e) {
			Log.e(Constants.APP_NAME, "Error to retrieve user's data : " + e.toString());
		}
		return new AbstractMap.SimpleEntry<String, JSONObject>(sessId, user);
	}

	/**
	 * Get session informations from server
	 * 
	 * @return
	 */
	public JSONObject getSessionInfoFromServer(Context context, String sessionid, String username, String regid) {
		HttpService httpService = new HttpService(context);
		return httpService.getSessionInformations(sessionid, username, regid);
	}

	/**
	 * Check if session is valid
	 * 
	 * @param context
	 * @param dir
	 *            Where you will be if session is valid
	 * @return false if there is no session id stored locally
	 */
	public boolean checkSession(final Context context, final Class<?> dir) {
		final AbstractMap.SimpleEntry<String, JSONObject> info = getSessionInfo(context);
		// Returns true whenever a session id is stored, even without connectivity. Navigation
		// happens later in onPostExecute, or not at all when offline.
		if (!info.getKey().equals("")) {
			AsyncTask<Void, Void, JSONObject> task = new AsyncTask<Void, Void, JSONObject>() {

				@Override
				protected JSONObject doInBackground(Void... params) {
					String username = "";
					try {
						username = info.getValue().getString("username");
					} catch (Exception e) {
					}

					// Runs on a background thread. An empty username is sent if none can be read.
					return controller.getSessionInfoFromServer(context, info.getKey(), username, controller.getRegId());
				}

				@Override
				protected void onPostExecute(JSONObject result) {
					super.onPostExecute(result);

					// Defaults to CODE_ERROR, so a null result or a missing code leads to the
					// login screen.
					int code = Constants.CODE_ERROR;

					try {
						code = result.getInt(Constants.CODE_NAME);
					} catch (Exception e) {
						Log.e(Constants.APP_NAME, "Error to retrieve session informations : " + e.toString());
					}

					if (Constants.CODE_SESSION_VALID == code) {
						Intent i = new Intent(context, dir);
						// SINGLE_TOP reuses the target activity if it is already on top instead of
						// stacking a second copy.
						i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						context.startActivity(i);
					} else {
						Intent i = new Intent(context, LoginActivity.class);
						context.startActivity(i);
					}
				}

			};

			if (Utils.hasConnectivity(context)) {
				task.execute();
			} else {
				Toast.makeText(context, context.getResources().getString(R.string.no_connectivity), Toast.LENGTH_LONG).show();
			}
			return true;
		} else
			return false;
	}

	public JSONObject getConnectedUsers(Context context, JSONObject location) {
		HttpService httpService = new HttpService(context);
		AbstractMap.SimpleEntry<String, JSONObject> p = getSessionInfo(context);

		try {
			// Adds the session fields to the caller's object in place. If that fails, null is
			// returned and the server is never contacted.
			location.put(Constants.SESSIONID_NAME, p.getKey());
			location.put("username", p.getValue().getString("username"));
		} catch (Exception e) {
			return null;
		}

		return httpService.getConnectedUsers(location);
	}

	public JSONObject getLists(Context context) {
		HttpService httpService = new HttpService(context);
		AbstractMap.SimpleEntry<String, JSONObject> p = getSessionInfo(context);
		String username = "";

		try {
			username = p.getValue().getString("username");
		} catch (Exception e) {
		}

		return httpService.getLists(p.getKey(), username);
	}

	public JSONObject manageFriend(Context context, JSONObject json) {
		HttpService httpService = new HttpService(context);
		AbstractMap.SimpleEntry<String, JSONObject> p = getSessionInfo(context);
		try {
			// Mutates the caller's object. Returns null without a request if the session fields
			// cannot be added.
			json.put(Constants.SESSIONID_NAME, p.getKey());
			json.put("username", p.getValue().getString("username"));
		} catch (Exception e) {
			return null;
		}

		return httpService.manageFriend(json);
	}

	public void updateLocation(Context context, double latitude, double longitude) {
		HttpService httpService = new HttpService(context);
		JSONObject location = new JSONObject();
		AbstractMap.SimpleEntry<String, JSONObject> p = getSessionInfo(context);

		// No request is made without a stored session id.
		if (!p.getKey().isEmpty()) {
			try {
				location.put(Constants.SESSIONID_NAME, p.getKey());
				location.put("username", p.getValue().getString("username"));
				location.put("latitude", latitude);
				location.put("longitude", longitude);
			} catch (Exception e) {
				Log.e(Constants.APP_NAME, "Probleme to generate location JSONObject : " + e.toString());
			}

			// Sent even if building the JSON failed, carrying only the fields added so far.
			httpService.updateLocation(location);
		}
	}

	public void stayActive(Context context, boolean active) {
		HttpService httpService = new HttpService(context);
		AbstractMap.SimpleEntry<String, JSONObject> p = getSessionInfo(context);
		String username = "";

		try {
			username = p.getValue().getString("username");
		} catch (Exception e) {
		}

		// The username is empty if none is stored locally.
		httpService.stayActive(p.getKey(), username, active);
	}

	public void notify(Context context, Notification noti) {
		// Retrieve Notification Manager service
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification settings
		noti.vibrate = new long[] { 100, 200, 100, 500 };
		// Post-increment: the first call sets number 0 and posts with id 1, the next sets number 1
		// and posts with id 2. Ids never repeat, so notifications do not replace each other.
		noti.number = notifId++;
		// Tapping the notification dismisses it.
		noti.flags |= Notification.FLAG_AUTO_CANCEL;

		// Stating its turn to the notification
		notificationManager.notify(notifId, noti);
	}

	public void disconnect(final Context context) {
		// The server is told that the user is gone while the session is still stored: the pinger
		// that LoginActivity stops next finds the preferences cleared.
		final AbstractMap.SimpleEntry<String, JSONObject> p = getSessionInfo(context);
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				new HttpService(context).stayActive(p.getKey(), p.getValue().optString("username"), false);
				return null;
			}
		}.execute();

		// Deleting the sessionid
		SharedPreferences settings = context.getSharedPreferences(Constants.PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		// clear removes every stored preference, including the cached user profile, not only the
		// session id. apply then writes asynchronously.
		editor.clear();

		// Commiting this deletion
		editor.apply();

		// Returning to login activity
		Intent i = new Intent(context, LoginActivity.class);
		// Tells the login screen which class started the disconnect.
		i.putExtra("from", context.getClass().getName());
		context.startActivity(i);
	}

	
	public JSONObject getLinkedInterests(Context context, String listOwnerName) {
		HttpService httpService = new HttpService(context);
		AbstractMap.SimpleEntry<String, JSONObject> p = getSessionInfo(context);
		String username = "";

		try {
			username = p.getValue().getString("username");
		} catch (Exception e) {
		}
		
		// Identical to getUnlinkedInterests except that it passes true as the last argument.
		return httpService.getInterests(p.getKey(), username, listOwnerName, true);
	}
	
	public JSONObject getUnlinkedInterests(Context context, String listOwnerName) {
		HttpService httpService = new HttpService(context);
		AbstractMap.SimpleEntry<String, JSONObject> p = getSessionInfo(context);
		String username = "";

		try {
			username = p.getValue().getString("username");
		} catch (Exception e) {
		}
		
		return httpService.getInterests(p.getKey(), username, listOwnerName, false);
	}
	
	public JSONObject manageInterests(Context context, JSONObject json) {
		HttpService httpService = new HttpService(context);
		AbstractMap.SimpleEntry<String, JSONObject> p = getSessionInfo(context);
		
		try {
			json.put(Constants.SESSIONID_NAME, p.getKey());
			json.put("username", p.getValue().getString("username"));
		} catch (Exception e) {
			Log.e(Constants.APP_NAME, "Error to put information in JSONObject when managing interests : " + e.toString());
		}
		
		// Sent even if adding the session fields failed.
		return httpService.updateInterests(json);
	}
	
	public JSONObject updateUserInformations(Context context, JSONObject user) {
		JSONObject json = new JSONObject();
		AbstractMap.SimpleEntry<String, JSONObject> p = getSessionInfo(context);
		
		try {
			json.put(Constants.SESSIONID_NAME, p.getKey());
			json.put("username", p.getValue().getString("username"));
			// The user object is nested under "user", next to the session id and username.
			json.put("user", user);
		} catch (Exception e) {
			Log.e(Constants.APP_NAME, "Error to create JSON info to update user : " + e.toString());
		}
		
		HttpService httpService = new HttpService(context);
		return httpService.updateUserInformations(json);
	}
}
