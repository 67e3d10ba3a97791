/*
 * Shows one conversation with another user and sends chat, add-friend and blacklist requests about
 * that user. onCreate reads the other user from the launching intent, looks up the matching
 * ChatConversation in the shared Controller and binds its message list to a
 * ChattingMessageAdapter. Each button click builds an AsyncTask whose doInBackground calls the
 * Controller off the main thread, and whose onPostExecute turns the returned JSON "code" into a
 * toast, a list update or a move to another screen. The conversation is flagged active between
 * onResume and onPause, and getInstance exposes the screen held in the static instance.
 */
package com.obrivio.socialproximity.gui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.obrivio.socialproximity.R;
import com.obrivio.socialproximity.controller.Constants;
import com.obrivio.socialproximity.controller.Controller;
import com.obrivio.socialproximity.controller.Utils;
import com.obrivio.socialproximity.logic.ChatConversation;
import com.obrivio.socialproximity.logic.Message;
import com.obrivio.socialproximity.logic.User;

import java.util.AbstractMap;

import org.json.JSONObject;

/**
 * 
 * Activity where the user can chat with another
 * 
 */
public class ChattingActivity extends SocialProxActivity implements View.OnClickListener {
	
	/**
	 * Taken from the Controller in onCreate; its message list is the one the adapter shows, so a
	 * message added to it appears after notifyDataSetChanged.
	 */
	private ChatConversation conversation;
	private ChattingMessageAdapter adapter;
	/**
	 * Holds the chat screen most recently created or resumed for getInstance(); cleared when that
	 * screen is destroyed.
	 */
	private static ChattingActivity instance;
	private ListView messagesListView;
	private EditText messageEditText;
	/**
	 * The other participant, read from the "user" intent extra; FriendResultAdapter puts a Friend
	 * there.
	 */
	private User friend;
	/**
	 * The session's username, or an empty string if it could not be read; it becomes the author of
	 * outgoing messages and the usernameLink of friend and blacklist requests.
	 */
	private String currentUsername;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chatting);
		
		//Setup listeners
		Button bS = (Button) findViewById(R.id.send_button);
		bS.setOnClickListener(this);
		ImageButton bF = (ImageButton) findViewById(R.id.add_as_friend);
		bF.setOnClickListener(this);
		ImageButton bB = (ImageButton) findViewById(R.id.blacklisted);
		bB.setOnClickListener(this);
		
		//Setup view attributes
		messagesListView = (ListView) findViewById(R.id.message_list);
		messageEditText =  (EditText) findViewById(R.id.message_edit_text);
		controller = Controller.getInstance();
		instance = this;
		
		//Get the friend we want to chat with
		friend = (User) getIntent().getSerializableExtra("user");
		
		//Find the conversation according to the friend
		conversation = controller.getConversationByUser(friend);
		
		//Create a new message listview adapter
		adapter = new ChattingMessageAdapter(this, conversation.getMessages());
		messagesListView.setAdapter(adapter);
		
		//Gets current username
		AbstractMap.SimpleEntry<String, JSONObject> prefs = controller.getSessionInfo(this);
		// Stays empty if the session entry, its JSON or the "username" key is missing, because
		// every exception below is caught and ignored.
		currentUsername = "";
		try {
			currentUsername = prefs.getValue().getString("username");
		} catch (Exception e) {
			
		}
		
		//Avoids the keyboard to be focused as soon as we start the activity
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	public static ChattingActivity getInstance() {
		return instance;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Marks the conversation inactive while this screen is hidden; onResume sets it back.
		conversation.setIsActive(false);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		conversation.setIsActive(true);
		// Takes the static slot back, since another chat screen may have claimed it in between,
		// then redraws the list from its messages.
		instance = this;
		update();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the static only if it still points here, so destroying an older screen does not
		// drop a newer one.
		if (instance == this)
			instance = null;
	}
	
	@Override
	public void onClick(View v) {
		// A new task is built on every click because an AsyncTask can be executed only once; it
		// stays null if the clicked id matches no case.
		AsyncTask<Void, Void, JSONObject> task = null;
		switch (v.getId()) {
		case R.id.send_button :
			
			/*
			 * Task if the user wants to send a message
			 */
			final Message message = new Message(currentUsername, friend.getUsername(), messageEditText.getText().toString());
			task = new AsyncTask<Void, Void, JSONObject>() {
				@Override
				protected JSONObject doInBackground(Void... arg0) {
					Log.i("Social Proximity", "Message sending");
					// Runs on a worker thread; onPostExecute runs on the main thread, so it may
					// touch views.
					return controller.sendMessage(ChattingActivity.this, message);
				}
				
				protected void onPostExecute(JSONObject result) {
					super.onPostExecute(result);
					// -1 covers a null result or a missing "code".
					int code = Constants.CODE_ERROR;
					try {
						code = result.getInt("code");
					} catch (Exception e) {
						Log.e("Social Proximity", "Error to retrieve message code : " + e.toString());
					}
					// A code with no case here leaves the screen unchanged and shows nothing.
					switch (code) {
					case Constants.CODE_ERROR:
						Toast.makeText(ChattingActivity.this, getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
						break;
					
					/*
					 * Message sent, we add it to the conversation and hide the keyboard
					 */
					case Message.CODE_SENDED :
						// Appending only after confirmation keeps unsent text out of the history,
						// and the field is cleared only on this path, so a failed send leaves the
						// text for another try.
						conversation.addMessage(message);
						adapter.notifyDataSetChanged();
						messageEditText.setText("");
						// Selecting at the item count scrolls the list to its newest message.
						messagesListView.setSelection(messagesListView.getCount());
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);
						break;
						
					/*
					 * Invalid session
					 */
					case Message.CODE_SESSION_INVALID:
						Toast.makeText(ChattingActivity.this, getResources().getString(R.string.invalid_session), Toast.LENGTH_LONG).show();
						// Opens the login screen without finishing this one.
						Intent i = new Intent(ChattingActivity.this, LoginActivity.class);
						startActivity(i);
						break;
					
					/*
					 * Destination is no more available
					 */
					case Message.CODE_DEST_UNAVAILABLE:
						Toast.makeText(ChattingActivity.this, getResources().getString(R.string.dest_unavailable), Toast.LENGTH_LONG).show();
						break;
						
					/*
					 * Sending error
					 */
					case Message.CODE_CANT_SEND:
						Toast.makeText(ChattingActivity.this, getResources().getString(R.string.sending_error), Toast.LENGTH_LONG).show();
						break;
					
					/*
					 * User is in our blacklist
					 */
					case Message.CODE_BLACKLISTED :
						Toast.makeText(ChattingActivity.this, getResources().getString(R.string.blacklisted), Toast.LENGTH_LONG).show();
						// Drops the user from the Controller's result list before going to the
						// home screen.
						controller.getResultList().remove(friend);
						Intent it = new Intent(ChattingActivity.this, HomeActivity.class);
						startActivity(it);
						break;
					}
				}
			};
			break;
			
		/*
		 * If the user want to add the person as friend
		 * */	
		case R.id.add_as_friend :
			task = new AsyncTask<Void, Void, JSONObject>() {
				
				@Override
				protected JSONObject doInBackground(Void... arg0) {
					JSONObject info = new JSONObject();
					try {
						// The blacklist button sends ADDBLACKLINK through the same manageFriend call.
						info.put("actionCode", Constants.ADDFRIENDLINK);
						info.put("usernameLink", currentUsername);
						info.put("targetnameLink", friend.getUsername());
					} catch (Exception e) {
						Log.e("Social Proximity", "Error to add friend management info : " + e.toString());
					}
					return controller.manageFriend(ChattingActivity.this, info);
				}
				
				@Override
				protected void onPostExecute(JSONObject result) {
					// With this default a null result or a missing code shows the error toast; any
					// code other than CODE_REQUESTVALID and CODE_ERROR shows nothing.
					int code = Constants.CODE_ERROR;
					try {
						code = result.getInt("code");
					} catch (Exception e) {
						Log.e("Social Proximity", "Error to manage friend : " + e.toString());
					}
					switch (code) {
					
					/*
					 * User added as friend
					 */
					case Constants.CODE_REQUESTVALID :
						Toast.makeText(ChattingActivity.this, getResources().getString(R.string.successful_add), Toast.LENGTH_LONG).show();
						break;
						
					/*
					 * Error
					 */
					case Constants.CODE_ERROR :
						Toast.makeText(ChattingActivity.this, getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
						break;
					}
				}
			};
			break;
		
		/*
		 * If the user wants to blacklist the person
		 * */	
		case R.id.blacklisted :
			task = new AsyncTask<Void, Void, JSONObject>() {
				@Override
				protected JSONObject doInBackground(Void... arg0) {
					JSONObject info = new JSONObject();
					try {
						info.put("actionCode", Constants.ADDBLACKLINK);
						info.put("usernameLink", currentUsername);
						info.put("targetnameLink", friend.getUsername());
					} catch (Exception e) {
						Log.e("Social Proximity", "Error to add blacklist management info : " + e.toString());
					}
					return controller.manageFriend(ChattingActivity.this, info);
				}
				
				@Override
				protected void onPostExecute(JSONObject result) {
					super.onPostExecute(result);
					int code = Constants.CODE_ERROR;
					try {
						code = result.getInt("code");
					} catch (Exception e) {
						Log.e("Social Proximity", "Error to manage friend : " + e.toString());
					}
					// Only these two codes give feedback; the chat stays open after a successful
					// block.
					switch (code) {
					case Constants.CODE_REQUESTVALID :
						Toast.makeText(ChattingActivity.this, getResources().getString(R.string.successful_block), Toast.LENGTH_LONG).show();
						break;
					case Constants.CODE_ERROR :
						Toast.makeText(ChattingActivity.this, getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
						break;
					}
				}
			};
			break;
		}
		
		// Connectivity is checked on the main thread before running; with none, or with no task
		// built, only the no-connectivity toast appears.
		if (Utils.hasConnectivity(this) && task != null) {
			/*
			 * Permet d'éviter un envoi de message vide lors de l'envoi de message
			 */
			if (messageEditText.getText().toString().isEmpty() && v.getId() == R.id.send_button) {
				// The field is read again here and holds the same text already copied into the
				// message, so an empty send never reaches the Controller.
				Toast.makeText(this, getResources().getString(R.string.empty_message), Toast.LENGTH_LONG).show();
			} else {
				//Do the task
				task.execute();
			}
			
		} else {
			Toast.makeText(this, getResources().getString(R.string.no_connectivity), Toast.LENGTH_LONG).show();
		}
	}
	
	public void update() {
		// Called from onResume; has the list redraw from the adapter's message list.
		adapter.notifyDataSetChanged(); 
	}
}
