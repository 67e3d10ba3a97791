/*
 * Home screen that routes its four image buttons and its action-bar menu to other screens through
 * the shared Controller singleton. onCreate registers this activity as the click listener for
 * every button, so onClick dispatches by view id. The static sessionChecked flag limits the
 * onResume session check to the first resume while the class stays loaded. The back key repeats
 * that check every time, and logging out is left entirely to the controller.
 */
package com.obrivio.socialproximity.gui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.obrivio.socialproximity.R;
import com.obrivio.socialproximity.controller.Controller;

public class HomeActivity extends SherlockActivity implements View.OnClickListener {
	private Controller controller;
	/**
	 * Static, so it survives recreation of the activity; once set to true it stays true, because
	 * nothing here resets it.
	 */
	private static boolean sessionChecked = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		controller = Controller.getInstance();
		
		ImageButton bt_find_friend = (ImageButton) findViewById(R.id.button_find_friend);
		bt_find_friend.setOnClickListener(this);

		ImageButton bt_friend_list = (ImageButton) findViewById(R.id.button_friend_list);
		bt_friend_list.setOnClickListener(this);
		
		ImageButton bt_event_chat = (ImageButton) findViewById(R.id.button_event_chat);
		bt_event_chat.setOnClickListener(this);
		
		ImageButton bt_profil = (ImageButton) findViewById(R.id.button_profil);
		bt_profil.setOnClickListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Only the first resume asks the controller to check the session, and later resumes skip
		// it, including returns from child screens.
		if(!sessionChecked) {
			controller.checkSession(this, HomeActivity.class);
			sessionChecked = true;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.home_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;

		// Both action_close_button and action_close open CloseActivity, and every item, even an
		// unknown id, is reported as handled by returning true.
		switch (item.getItemId()) {
		case R.id.action_close_button:
			intent = new Intent(this, CloseActivity.class);
			startActivity(intent);
			break;
		case R.id.action_log_out:
			controller.disconnect(this);
			break;
		case R.id.action_close:
			intent = new Intent(this, CloseActivity.class);
			startActivity(intent);
			break;
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.button_find_friend:
			Intent i = new Intent(this, ResearchFriendActivity.class);
			startActivity(i);
			break;
			
		case R.id.button_friend_list:
			i = new Intent(this, FriendListActivity.class);
			startActivity(i);
			break;
			
		// The event chat button only shows a coming-soon toast and opens nothing.
		case R.id.button_event_chat:
			Toast.makeText(this, this.getResources().getString(R.string.comingsoon), Toast.LENGTH_SHORT).show();
			break;
			
		case R.id.button_profil:
			// The loading dialog is shown in onPreExecute and dismissed in onPostExecute, both on
			// the UI thread, around the startActivity call made in doInBackground.
			new AsyncTask<Void, Void, Void>() {
				ProgressDialog dialog;
				Intent i = new Intent(HomeActivity.this, SettingsActivity.class);
				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					dialog.dismiss();
				}
				
				@Override
				protected Void doInBackground(Void... params) {
					startActivity(i);
					return null;
				}

				@Override
				protected void onPreExecute() {
					dialog = ProgressDialog.show(HomeActivity.this, "", getResources().getString(R.string.loading), true);
				}
			}.execute();
			break;

		// Any other clicked view is only logged.
		default:
			Log.e("Social Proximity", "No action on this view");
			break;
		}

	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed is not called, so the back key never closes this screen by the
		// default path and runs the controller's session check with HomeActivity as the target
		// instead.
		controller.checkSession(this, HomeActivity.class);
	}

}
