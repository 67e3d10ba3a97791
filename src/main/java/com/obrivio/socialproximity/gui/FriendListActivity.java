/*
 * Shows the friend list, blacklist and waiting list in three tabs and reloads them from the
 * Controller when the screen resumes. onResume starts an AsyncTask that shows a progress dialog,
 * fetches all three lists in doInBackground and, on a valid reply, converts each JSON array to
 * Users and binds it to a new MyListAdapter. The isLaunched flag keeps a second resume from
 * starting another load while one runs. The public add and remove methods edit those loaded lists
 * in place and redraw their adapters, and getInstance exposes the screen last created.
 */
package com.obrivio.socialproximity.gui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.Toast;

import com.obrivio.socialproximity.R;
import com.obrivio.socialproximity.controller.Constants;
import com.obrivio.socialproximity.controller.Controller;
import com.obrivio.socialproximity.controller.Utils;
import com.obrivio.socialproximity.logic.User;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendListActivity extends SocialProxActivity {

	/**
	 * Set in onCreate and never cleared here, so it keeps the last created screen.
	 */
	private static FriendListActivity instance;
	
	private ListView friendList_lv;
	private ListView blackList_lv;
	private ListView waitingList_lv;
	private MyListAdapter friendList_adapter;
	private MyListAdapter blackList_adapter;
	private MyListAdapter waitingList_adapter;
	/**
	 * Created only by a CODE_REQUESTVALID load; the methods at the end of the class edit these
	 * lists and need such a load to have finished first.
	 */
	private ArrayList<User> friendList_al;
	private ArrayList<User> blackList_al;
	private ArrayList<User> waitingList_al;
	/**
	 * Guard against this screen starting a second load while one is running. It is set in
	 * onPreExecute and cleared at the end of onPostExecute. Without connectivity it is never set.
	 */
	private boolean isLaunched = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_list);
		
		//Setup attributes
		controller = Controller.getInstance();
		instance = this;
		
		//Setup tabs
		TabHost tabs = (TabHost) findViewById(R.id.tabhost);
		// setup must run before tabs are added when the TabHost is found by id rather than hosted
		// by a TabActivity.
		tabs.setup();
		TabHost.TabSpec spec = tabs.newTabSpec("tag1");
		spec.setContent(R.id.friendlist_lv);
		spec.setIndicator(getResources().getString(R.string.friendlist));
		tabs.addTab(spec);
		spec = tabs.newTabSpec("tag2");
		spec.setContent(R.id.blacklist_lv);
		spec.setIndicator(getResources().getString(R.string.blacklist));
		tabs.addTab(spec);
		spec = tabs.newTabSpec("tag3");
		spec.setContent(R.id.waitinglist_lv);
		spec.setIndicator(getResources().getString(R.string.waitinglist));
		tabs.addTab(spec);
		tabs.setCurrentTab(0);
		
		blackList_lv = (ListView) findViewById(R.id.blacklist_lv);
		friendList_lv = (ListView) findViewById(R.id.friendlist_lv);
		waitingList_lv = (ListView) findViewById(R.id.waitinglist_lv);
	}
	
	public static FriendListActivity getInstance() {
		return instance;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (!isLaunched) {
			// A new task is built on each resume because an AsyncTask can be executed only once.
			AsyncTask<Void, Void, JSONObject> task = new AsyncTask<Void, Void, JSONObject>() {
				ProgressDialog dialog;
				
				@Override
				protected void onPreExecute() {
					isLaunched = true;
					// Indeterminate, with an empty title; it is dismissed first thing in
					// onPostExecute.
					dialog = ProgressDialog.show(FriendListActivity.this, "", getResources().getString(R.string.loading), true);
				}
				
				@Override
				protected JSONObject doInBackground(Void... arg0) {
					// Runs on a worker thread; the result is read on the main thread below.
					return controller.getLists(FriendListActivity.this);
				}
				
				@Override
				protected void onPostExecute(JSONObject result) {
					dialog.dismiss();
					// A null result or a missing "code" also counts as CODE_ERROR and shows the
					// error toast.
					int code = Constants.CODE_ERROR;
					try {
						code = result.getInt("code");
					} catch (Exception e) {
						Log.e("Social Proximity", "Error to retrieve code of friendlist : " + e.toString());
					}
					switch (code) {
					case Constants.CODE_SESSION_INVALID:
						Toast.makeText(FriendListActivity.this, getResources().getString(R.string.invalid_session), Toast.LENGTH_LONG).show();
						Intent i = new Intent(FriendListActivity.this, LoginActivity.class);
						// Opens login without finishing this screen.
						startActivity(i);
						break;
					case Constants.CODE_REQUESTVALID:
						JSONArray fl = new JSONArray();
						JSONArray bl = new JSONArray();
						JSONArray wl = new JSONArray();
						// A missing key skips the ones after it: with no "blackList" key,
						// friendList is parsed but blackList and waitingList stay empty arrays.
						try {
							fl = result.getJSONArray("friendList");
							bl = result.getJSONArray("blackList");
							wl = result.getJSONArray("waitingList");
						} catch (Exception e) {
							Log.e("Social Proximity", "Error to retrieve friend/black list");
						}
						// Each load replaces the lists and adapters with new ones, so edits made
						// through the methods below hold only until the next successful load.
						friendList_al = toArrayList(fl);
						blackList_al = toArrayList(bl);
						waitingList_al = toArrayList(wl);
						friendList_adapter = new MyListAdapter(FriendListActivity.this, friendList_al, MyListAdapter.FRIENDLIST);
						blackList_adapter = new MyListAdapter(FriendListActivity.this, blackList_al, MyListAdapter.BLACKLIST);
						waitingList_adapter = new MyListAdapter(FriendListActivity.this, waitingList_al, MyListAdapter.WAITINGLIST);
						friendList_lv.setAdapter(friendList_adapter);
						blackList_lv.setAdapter(blackList_adapter);
						waitingList_lv.setAdapter(waitingList_adapter);
						break;
					case Constants.CODE_ERROR:
						Toast.makeText(FriendListActivity.this, getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
						break;
					}
					// Cleared on every path, error ones included, so the next resume can load
					// again.
					isLaunched = false;
				}
			};
			
			if (Utils.hasConnectivity(this)) {
				task.execute();
			} else {
				Toast.makeText(this, getResources().getString(R.string.no_connectivity),
						Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Skips and logs any entry that cannot be read as a User; an empty array gives an empty list.
	 */
	private ArrayList<User> toArrayList(JSONArray list) {
		ArrayList<User> temp = new ArrayList<User>();
		for (int i = 0; i < list.length(); i++) {
			try {
				temp.add(new User(list.getJSONObject(i)));
			} catch (Exception e) {
				Log.e("Social Proximity", "Error to convert JsonArray to Arraylist");
			}
		}
		return temp;
	}
	
	/**
	 * remove and contains in these methods find entries through User's equals.
	 */
	public void removeFriend(User user) {
		friendList_al.remove(user);
		friendList_adapter.notifyDataSetChanged();
	}
	
	public void addFriend(User user) {
		// Moves the user from the waiting list to the friends; the contains check keeps a repeated
		// call from adding a duplicate.
		waitingList_al.remove(user);
		if (!friendList_al.contains(user))
			friendList_al.add(user);
		friendList_adapter.notifyDataSetChanged();
		waitingList_adapter.notifyDataSetChanged();
	}
	
	public void removeFromBlackList(User user) {
		blackList_al.remove(user);
		blackList_adapter.notifyDataSetChanged();
	}
	
	/**
	 * Drops a declined request from the waiting list and redraws that tab.
	 */
	public void refusedFriendship(User user) {
		waitingList_al.remove(user);
		waitingList_adapter.notifyDataSetChanged();
	}
}
