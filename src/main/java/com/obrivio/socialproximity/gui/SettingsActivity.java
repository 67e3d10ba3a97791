/*
 * Lets the signed-in user edit their profile and the interests linked to it. onCreate wires the
 * views and starts with empty lists. onResume builds a User from the stored session JSON, fills
 * the form, and fetches linked and unlinked interests in background tasks that refill the two
 * spinners when they arrive. Spinner picks are copied into addingInterestsAl and
 * deletingInterestsAl by position, and the add and delete buttons send those lists through
 * setAction, which fetches both interest lists again on success. The modify button copies the form
 * into currentUser, sends its JSON, and on success rewrites the session under the same key.
 */
package com.obrivio.socialproximity.gui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.obrivio.socialproximity.R;
import com.obrivio.socialproximity.controller.Constants;
import com.obrivio.socialproximity.controller.Controller;
import com.obrivio.socialproximity.controller.Utils;
import com.obrivio.socialproximity.logic.Interest;
import com.obrivio.socialproximity.logic.MultipleChoiceSpinner;
import com.obrivio.socialproximity.logic.User;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Classe for settings user interface with english and french version.
 */
public class SettingsActivity extends SocialProxActivity implements MultipleChoiceSpinner.MultiSpinnerListener, View.OnClickListener{
	
	/**
	 * Rebuilt from the session JSON on every onResume; onClick edits it in place, then its JSON is
	 * sent to the server and, on success, written back to the session.
	 */
	private User currentUser;
	private EditText mailEt;
	private EditText passwdEt;
	private EditText confPasswdEt;
	private RadioGroup sexRg;
	private RadioButton maleRb;
	private RadioButton femaleRb;
	private RadioButton unknownRb;
	private RadioButton nameShowRb;
	private RadioButton nameDontShowRb;
	private MultipleChoiceSpinner addingInterest;
	private MultipleChoiceSpinner deletingInterest;
	/**
	 * Element i matches item i of the deleting spinner, because toStringList keeps list order;
	 * onItemsSelected relies on that match.
	 */
	private ArrayList<Interest> linkedInterests;
	/**
	 * Element i matches item i of the adding spinner, for the same reason, and onItemsSelected
	 * reads it by that position.
	 */
	private ArrayList<Interest> unLinkedInterests;
	/**
	 * Filled by onItemsSelected and sent by setAction with the adding action.
	 */
	private ArrayList<Interest> addingInterestsAl;
	private ArrayList<Interest> deletingInterestsAl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);	
		// Get instance of controller
		controller = Controller.getInstance();
		// Init ArrayLists
		addingInterestsAl = new ArrayList<Interest>();
		deletingInterestsAl = new ArrayList<Interest>();
		// Shown until the user's interests arrive from the server
		linkedInterests = new ArrayList<Interest>();
		unLinkedInterests = new ArrayList<Interest>();
		// Init View
		addingInterest = (MultipleChoiceSpinner) findViewById(R.id.adding_interest_spinner);
		deletingInterest = (MultipleChoiceSpinner) findViewById(R.id.deleting_interest_spinner);
		mailEt = (EditText) findViewById(R.id.email_et);
		passwdEt = (EditText) findViewById(R.id.password_et);
		confPasswdEt = (EditText) findViewById(R.id.conf_password_et);
		Button addButton = (Button) findViewById(R.id.adding_button);
		addButton.setOnClickListener(this);
		Button deletingButton = (Button) findViewById(R.id.deleting_button);
		deletingButton.setOnClickListener(this);
		Button modifyButton = (Button) findViewById(R.id.modifyButton);
		modifyButton.setOnClickListener(this);
		sexRg = (RadioGroup) findViewById(R.id.radio_group_gender);
		maleRb = (RadioButton) findViewById(R.id.gender_male);
		femaleRb = (RadioButton) findViewById(R.id.gender_female);
		unknownRb = (RadioButton) findViewById(R.id.gender_dont_show);
		nameShowRb = (RadioButton) findViewById(R.id.name_show);
		nameDontShowRb = (RadioButton) findViewById(R.id.name_dont_show);
	}
	
	/**
	 * Runs each time the screen comes back, so the form and both interest lists are reloaded from
	 * the session and the server every time.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Getting information of user
		AbstractMap.SimpleEntry<String, JSONObject> prefs = controller.getSessionInfo(this);
		
		try{
			// The entry's value holds the user as JSON; its key is passed back unchanged to
			// initSessionId after a successful update.
			currentUser = new User(prefs.getValue());
		}catch(Exception e){
			Log.e("Social Proximity","Error to set informations from preferences : "+e.toString());
		}
		
		// Set view with user informations
		switch(currentUser.getSex()){
		case User.SEX_UNKNOWN : 
			unknownRb.setChecked(true);
			break;
			
		case User.SEX_MALE :
			maleRb.setChecked(true);
			break;
			
		case User.SEX_FEMALE :
			femaleRb.setChecked(true);
			break;
		}
		if(currentUser.showRealName()){
			nameShowRb.setChecked(true);
		}else{
			nameDontShowRb.setChecked(true);
		}
		mailEt.setText(currentUser.getEmail());
		
		// Get user's interests
		if(Utils.hasConnectivity(this)){
			// Both calls return at once; the spinners set below start from the lists held now, and
			// each task replaces its spinner's items when it finishes.
			getInterests(true);
			getInterests(false);
		}else{
    		Log.i("Social Proximity","Error to connect...");
			Toast.makeText(SettingsActivity.this,getResources().
					getString(R.string.no_connectivity),
					Toast.LENGTH_LONG).show();
			// Empty ArrayList
			linkedInterests = new ArrayList<Interest>();
			unLinkedInterests = new ArrayList<Interest>();
		}
		// Get String array
		ArrayList<String> unLinkedInt = toStringList(unLinkedInterests);
		ArrayList<String> linkedInt = toStringList(linkedInterests);
		// And set to spinners
		addingInterest.setItems(unLinkedInt, "", this);
		deletingInterest.setItems(linkedInt, "", this);
	}
	
	@Override
	public void onItemsSelected(boolean[] selected, int id) {
		// id tells which spinner fired, and selected[i] refers to element i of the list that
		// spinner was built from. Example: with three unlinked interests and selected = {false,
		// true, true}, addingInterestsAl ends up holding elements 1 and 2.
		switch (id){
		case R.id.adding_interest_spinner :
			// The list holds what is picked now, not what was picked before.
			addingInterestsAl.clear();
			for (int i = 0; i < selected.length; i++){
				if(selected[i]){
					// Add interests selected to adding ArrayList
					addingInterestsAl.add(unLinkedInterests.get(i));
				}
			}
			break;
			
		case R.id.deleting_interest_spinner :
			deletingInterestsAl.clear();
			for (int i = 0; i < selected.length; i++){
				if(selected[i]){
					// Add interests selected to deleting ArrayList
					deletingInterestsAl.add(linkedInterests.get(i));
				}
			}
			break;
		}	
	}
	
	@Override
	public void onClick(View v){
		switch (v.getId()){
		case R.id.modifyButton :
			// Get value of view in addings to User object
			int sex;
			// With no button checked the id is -1, which falls through to default, so sex becomes
			// SEX_UNKNOWN.
			switch (sexRg.getCheckedRadioButtonId()){
			case R.id.gender_male :
				sex = User.SEX_MALE;
				break;
			
			case R.id.gender_female :
				sex = User.SEX_FEMALE;
				break;
			
			case R.id.gender_dont_show :	
			default :
				sex = User.SEX_UNKNOWN;
				break;
			}
			currentUser.setSex(sex);
			// If not empty AND valid
			if(!mailEt.getText().toString().isEmpty()){
				if(Utils.validateEmail(mailEt.getText().toString())){
						// Set new mail in user info to change
						currentUser.setEmail(mailEt.getText().toString());
					
				}
			}
			if(nameShowRb.isChecked()){
				currentUser.setShowRealName(true);
			}else{
				currentUser.setShowRealName(false);
			}
			
			// Initialize treatment thread
			AsyncTask<Void,Void,JSONObject> task = new AsyncTask<Void,Void,JSONObject>(){
				// Dialog to show during loading
				private Dialog dialog;
				
				@Override
				protected void onPreExecute(){
					super.onPreExecute();
					dialog = ProgressDialog.show(SettingsActivity.this, "",
							SettingsActivity.this.getResources().getString(R.string.loading),
							true);
				}

				@Override
				protected JSONObject doInBackground(Void... params) {
					// Send new user's informations
					return controller.updateUserInformations(SettingsActivity.this,
							currentUser.toJSONObject());
				}

				@Override
				protected void onPostExecute(JSONObject result) {
					super.onPostExecute(result);
					int code = Constants.CODE_ERROR;
					try{
						// A null result or a missing code keeps CODE_ERROR, so the error toast is
						// shown.
						code = result.getInt("code");
					}catch(Exception e){
						Log.e("Social Proximity","Error to manage friend : "+e.toString());
					}
					switch(code){
					case Constants.CODE_ERROR:
						Toast.makeText(SettingsActivity.this,
								getResources().getString(R.string.error),
								Toast.LENGTH_LONG).show();
						break;
						
					case Constants.CODE_REQUESTVALID :
						Toast.makeText(SettingsActivity.this,
								getResources().getString(R.string.update),
								Toast.LENGTH_LONG).show();
						// The session is rewritten under its existing key with the edited user, so
						// later getSessionInfo calls return the new values.
						AbstractMap.SimpleEntry<String, JSONObject> prefs = controller.getSessionInfo(SettingsActivity.this);
						controller.initSessionId(SettingsActivity.this,
								prefs.getKey(), currentUser.toJSONObject());
						break;
					}
					
					// The password fields are cleared whatever the outcome, including codes other
					// than the two handled above.
					passwdEt.setText("");
					confPasswdEt.setText("");
					dialog.dismiss();
				}
			};
			
			// Get value of password field
			if(passwdEt.getText().toString().equals(confPasswdEt.getText().toString())){
				if(!passwdEt.getText().toString().isEmpty()){
					// Change user password 
					this.currentUser.setPassword(Utils.toMD5(passwdEt.getText().toString()));
				}
				if(Utils.hasConnectivity(this)){
					Log.e("Social Proximity","Task calling");
					task.execute();
				}else{
					Log.e("Social Proximity","No Task calling");
					Toast.makeText(SettingsActivity.this,getResources().
							getString(R.string.no_connectivity),
							Toast.LENGTH_LONG).show();
				}
			}else{
				// Nothing is sent on a mismatch, but sex, email and the name choice have already
				// changed currentUser in memory; the next onResume rebuilds it from the session.
				Toast.makeText(SettingsActivity.this,getResources().
						getString(R.string.different_passwd),
						Toast.LENGTH_LONG).show();
			}
			
			break;
		
		case R.id.adding_button :
			// Sends whatever was last picked in the adding spinner; an empty list goes out as an
			// empty array.
			setAction(Constants.ADDINTERESTLINK, addingInterestsAl);
			break;
		
		case R.id.deleting_button :	
			setAction(Constants.REMOVEINTERESTLINK, deletingInterestsAl);
		}
	}
	
	/**
	 * Gets linked or unlinked interests of the user without waiting, and shows them in their
	 * spinner when they arrive
	 */
	public void getInterests(final boolean isLinked){
		// Initialize thread for getting linked or unlinked interests of user
		AsyncTask<Void,Void,JSONObject> task = new AsyncTask<Void,Void,JSONObject>(){
			
			@Override
			protected JSONObject doInBackground(Void... params) {
				// Runs off the main thread and uses the username of the currentUser built in
				// onResume.
				return isLinked ? 
						controller.getLinkedInterests(SettingsActivity.this, currentUser.getUsername()) :
						controller.getUnlinkedInterests(SettingsActivity.this, currentUser.getUsername());
			}
			
			@Override
			protected void onPostExecute(JSONObject result) {
				int code = Constants.CODE_ERROR;
				try{
					code = result.getInt("code");
				}catch(Exception e){
					Log.e("Social Proximity","Error to manage friend : "+e.toString());
				}
				// After starting HomeActivity the code below still runs: toList returns an empty
				// list and the matching spinner is emptied.
				if(code == Constants.CODE_ERROR){
					Intent i = new Intent(SettingsActivity.this,HomeActivity.class);
					SettingsActivity.this.startActivity(i);
					Toast.makeText(SettingsActivity.this,
							getResources().getString(R.string.error),
							Toast.LENGTH_LONG).show();
				}
				if(isLinked){
					linkedInterests = toList(result);
					deletingInterest.setItems(toStringList(linkedInterests), "", SettingsActivity.this);
				}else{
					unLinkedInterests = toList(result);
					addingInterest.setItems(toStringList(unLinkedInterests), "", SettingsActivity.this);
				}
			}
		};
		
		// Call thread
		task.execute();
	}
	
	/**
	 * Returns an empty list for an error or unreadable code, after a toast, and for any other
	 * unhandled code without one. With a valid code, each entry of interestList becomes an
	 * Interest; entries that fail to convert are logged and skipped, so the list can be shorter
	 * than the array.
	 */
	public ArrayList<Interest> toList(JSONObject result){
		ArrayList<Interest> interestsAl = new ArrayList<Interest>();
		int code = Constants.CODE_ERROR;
		try{
			code = result.getInt("code");
		}catch(Exception e){
			Log.e("Social Proximity","Error to retrieve code from interests request "+e.toString());
		}
		switch (code) {
		case Constants.CODE_ERROR:
			Toast.makeText(SettingsActivity.this,
					getResources().getString(R.string.get_users_error),
					Toast.LENGTH_LONG).show();
			break;
			
		case Constants.CODE_REQUESTVALID :
			JSONArray interests = new JSONArray();
			try{
				interests = result.getJSONArray("interestList");
			}catch(Exception e){
				Log.e("Social Proximity","Error to retrieve interest to JSONArray"+e.toString());
			}
			for(int i=0;i<interests.length();i++){
				try{
					interestsAl.add(new Interest(interests.getJSONObject(i)));
				}catch(Exception e){
					Log.e("Social Proximity","Error to convert JsonArray<Interest> to " +
							"Arraylist<Interest> ");
				}
			}
			break;
		}
		return interestsAl;
	}
	
	/**
	 * Method for generate string list to show in spinner
	 * @param interests
	 * @return ArrayList<String>
	 */
	public ArrayList<String> toStringList(ArrayList<Interest> interests){
		ArrayList<String> returnValue = new ArrayList<String>();
		// Any default language whose code contains "fr" gets French names, and every other
		// language gets English. Output order follows the input, which the position matching in
		// onItemsSelected needs.
		if (Locale.getDefault().getLanguage().contains("fr")){
			for(Interest interest : interests){
				returnValue.add(interest.getFrenchName());
			}
		}else{
			for(Interest interest : interests){
				returnValue.add(interest.getEnglishName());
			}
		}
		return returnValue;
	}
	
	/**
	 * Method for add (ADDINTERESTLINK) or remove (REMOVEINTERESTLINK) interests in user's interest list
	 * @param action
	 * @param inters
	 */
	public void setAction(final int action, final ArrayList<Interest> inters){
		// Initialize thread
		AsyncTask<Void, Void, JSONObject> task = new AsyncTask<Void, Void, JSONObject>(){
			// Created in onPreExecute and dismissed at the end of onPostExecute for every result
			// code.
			private Dialog dialog;
			
			@Override
			protected void onPreExecute(){
				super.onPreExecute();
				dialog = ProgressDialog.show(SettingsActivity.this,"",
						SettingsActivity.this.getResources().getString(R.string.loading),
						true);
			}
			
			@Override
			protected JSONObject doInBackground(Void... params) {
				// Initialize informations
				JSONObject info = new JSONObject();
				// The server receives the names from getName, not the French or English names
				// shown in the spinners.
				JSONArray interestsJSONArray = new JSONArray();
				for(Interest inter : inters){
					interestsJSONArray.put(inter.getName());
				}
				try{
					info.put("actionCode", action);
					info.put("targetnamesLink", interestsJSONArray);
				}catch(Exception e){
					Log.e("Social Proximity","Error to set update informations : "+e.toString());
				}
				return controller.manageInterests(SettingsActivity.this, info);
			}
			
			@Override
			protected void onPostExecute(JSONObject result){
				int code = Constants.CODE_ERROR;
				try{
					code = result.getInt("code");
				}catch(Exception e){
					Log.e("Social Proximity","Error to manage friend : "+e.toString());
				}
				switch(code){
				case Constants.CODE_ERROR:
					Toast.makeText(SettingsActivity.this,
							getResources().getString(R.string.error),
							Toast.LENGTH_LONG).show();
					break;
					
				case Constants.CODE_REQUESTVALID :
					Toast.makeText(SettingsActivity.this,
							getResources().getString(R.string.update),
							Toast.LENGTH_LONG).show();
					// Get user's interests
					getInterests(true);
					getInterests(false);
					// Get String array
					ArrayList<String> unLinkedInt = toStringList(unLinkedInterests);
					ArrayList<String> linkedInt = toStringList(linkedInterests);
					// And set to spinners
					addingInterest.setItems(unLinkedInt, "", SettingsActivity.this);
					deletingInterest.setItems(linkedInt, "", SettingsActivity.this);
					break;
				}
				dialog.dismiss();
			}
		};
		
		// Calling thread if connectivity
		if(Utils.hasConnectivity(this)){
			task.execute();
		}else{
			Toast.makeText(SettingsActivity.this,getResources().
					getString(R.string.no_connectivity),
					Toast.LENGTH_LONG).show();
		}
	}
}
