/*
 * Activity screen that gathers search filters for nearby users (a distance slider, a from/to age
 * range, a sex radio group and three interest spinners) and hands them to the shared Controller.
 * On each resume, the slider is reset to its midpoint and the interest spinners are refilled from
 * a background request to the controller. A click on search builds a JSONObject filter in a
 * background task and sends it through controller.getConnectedUsers. A successful reply's user
 * array becomes Friend objects, which are stored on the controller before SearchResultActivity
 * starts. formatAreaSize turns the slider position into meters for both the on-screen label and
 * the filter.
 */
package com.obrivio.socialproximity.gui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.obrivio.socialproximity.R;
import com.obrivio.socialproximity.controller.Constants;
import com.obrivio.socialproximity.controller.Controller;
import com.obrivio.socialproximity.controller.Utils;
import com.obrivio.socialproximity.logic.Friend;
import com.obrivio.socialproximity.logic.Interest;
import com.obrivio.socialproximity.logic.User;
import com.obrivio.socialproximity.services.BackgroundService;

import java.text.DecimalFormat;
import java.util.AbstractMap;
import java.util.ArrayList;

import net.simonvt.numberpicker.NumberPicker;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered as the listener for the search button, the distance seekbar and both age pickers, so
 * one instance handles all their events.
 */
public class ResearchFriendActivity extends SocialProxActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, NumberPicker.OnValueChangeListener{

	/*****************************************  Constante && Attribute ********************************************************/
	//Distance Conf Param
	private final String 		AREAFILTER_NAME = "area";
	private final String 		SEXFILTER_NAME = "sex";
	private final String 		MIN_AGE_FILTER_NAME = "minAge";
	private final String 		MAX_AGE_FILTER_NAME = "maxAge";
	/**
	 * Distance in meters reached at the end of each quarter of the seekbar range; formatAreaSize
	 * interpolates linearly from 0 up to LEVEL1, then between each pair of consecutive levels.
	 */
	private final int 			LEVEL1 = 500; //[0 - 0.25]
	private final int 			LEVEL2 = 5000; //[0.25 - 0.5]
	private final int 			LEVEL3 = 100000; //[0.5 - 0.75]
	private final int 			LEVEL4 = 1000000; //[0.75 - 1.0]

	/**
	 * Compared with the "code" field of the search reply; any other code matches no case, and the
	 * search callback then does nothing.
	 */
	private final int			CODE_RESEARCH_OKAY = 0;
	private final int 			CODE_SESSION_INVALID = 1;

	/**
	 * RESULT_NAME is the key of the user array in the search reply; the INTEREST keys carry the
	 * three selected interest names in the filter.
	 */
	private final String 		RESULT_NAME = "result";
	private final String		INTEREST1_NAME = "interest1";
	private final String 		INTEREST2_NAME = "interest2";
	private final String 		INTEREST3_NAME = "interest3";

	/**
	 * One list backs all three spinner adapters; onResume rebuilds it with a placeholder entry
	 * first, followed by the interests returned by the server.
	 */
	private ArrayList<Interest> interestList;

	//filters criterias
	private SeekBar 			distance;
	private NumberPicker 		nbFrom;
	private NumberPicker 		nbTo;
	private RadioGroup 			rg;
	/**
	 * Set in onClick from the checked radio button, with 0 meaning no sex filter; if no listed
	 * button is checked, the previous value is kept.
	 */
	private int 				sexFilterValue;

	private TextView 			areaSizeDispayTv;

	//interests
	private Spinner 			interest1;
	private Spinner 			interest2;
	private Spinner 			interest3;

	private ArrayAdapter<Interest> adapter1;
	private ArrayAdapter<Interest> adapter2;
	private ArrayAdapter<Interest> adapter3;

	/*****************************************  Constructor && methods ********************************************************/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_research_friend);

		//init Controller 
		this.controller = Controller.getInstance();

		this.interestList = new ArrayList<Interest>();

		// Bind graphics elements
		Button serch_bt = (Button)findViewById(R.id.search_button);
		serch_bt.setOnClickListener(this);

		this.distance = (SeekBar) findViewById(R.id.area_size_seekbar);
		this.distance.setOnSeekBarChangeListener(this);

		this.nbFrom = (NumberPicker)findViewById(R.id.number_picker_from);
		nbFrom.setFocusable(true);
		nbFrom.setFocusableInTouchMode(true);
		// Ages can range from 13 to 100 and start at 13 to 77; onValueChange keeps the "from"
		// value no greater than the "to" value.
		nbFrom.setMinValue(13);
		nbFrom.setMaxValue(100);
		nbFrom.setValue(13);
		nbFrom.setOnValueChangedListener(this);

		this.nbTo = (NumberPicker)findViewById(R.id.number_picker_to);
		nbTo.setFocusable(true);
		nbTo.setFocusableInTouchMode(true);
		nbTo.setMinValue(13);
		nbTo.setMaxValue(100);
		nbTo.setValue(77);
		nbTo.setOnValueChangedListener(this);

		this.rg = (RadioGroup)findViewById(R.id.sex_filter_rg);

		this.areaSizeDispayTv = (TextView) findViewById(R.id.area_size_display_tv);
		// Shows the label for the layout's initial progress; onResume then moves the slider to its
		// midpoint.
		this.areaSizeDispayTv.setText(formatAreaSize(this.distance.getProgress(), this.distance.getMax()) + "m");

		this.interest1 = (Spinner) findViewById(R.id.first_interest_spinner);
		this.interest2 = (Spinner) findViewById(R.id.second_interest_spinner);
		this.interest3 = (Spinner) findViewById(R.id.third_interest_spinner);

	} /* End of onCreate method */


	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

		// Each picker pushes the other so the range stays ordered: raising "from" to 50 while "to"
		// is 40 sets "to" to 50, and lowering "to" below "from" pulls "from" down to match.
		switch (picker.getId()){
		case R.id.number_picker_from : 
			if(newVal >= this.nbTo.getValue()){
				this.nbTo.setValue(newVal);
			}
			break;
		case R.id.number_picker_to : 
			if(newVal <= this.nbFrom.getValue()){
				this.nbFrom.setValue(newVal);
			}
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getSupportMenuInflater().inflate(R.menu.main_menu, menu);
		return true;

	} /* End of onCreateOptionMenu method */


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// Returns true for every item, including ids not listed here.
		case R.id.action_log_out: //Déconnect button selected
			this.controller.disconnect(this);
			break;
		// Close starts IndexActivity, stops BackgroundService and sends the task to the background
		// rather than finishing this activity.
		case R.id.action_close: //Close button selected
			Intent myIntentIndex = new Intent(this, IndexActivity.class);
			startActivity(myIntentIndex);
			stopService(new Intent(this, BackgroundService.class));
			moveTaskToBack(true);
			break;
		case R.id.action_home_button: //Home button selected
			Intent myIntentHome = new Intent(this, HomeActivity.class);
			startActivity(myIntentHome);
			break;
		case R.id.action_home: //Home button selected
			Intent myIntentHomeMenu = new Intent(this, HomeActivity.class);
			startActivity(myIntentHomeMenu);
			break;
		}
		return true;

	}

	// Maps a seekbar position onto a distance in meters, piecewise linear over four quarters
	public int formatAreaSize(int value, int max){
		// Worked example with max 100: value 10 gives 500*10/25 = 200; value 30 gives 4500*5/25 +
		// 500 = 1400; value 50 is not below 50, so the third branch gives 5000; value 100 gives
		// 1000001. With max 0, every non-negative value falls through to the unlimited value.
		double returnValue = 0;
		double newMax = max;
		double receivedValue = value;

		if(receivedValue < 0.25* newMax){
			returnValue = (LEVEL1*receivedValue/(0.25*newMax));
		}
		else{
			if(receivedValue < 0.5*newMax){
				returnValue = (((LEVEL2 - LEVEL1)*(receivedValue - 0.25*newMax)/(0.25*newMax)) + LEVEL1);
			}else{
				if(receivedValue < 0.75*newMax){
					returnValue = (((LEVEL3 - LEVEL2)*(receivedValue - 0.5*newMax)/(0.25*newMax)) + LEVEL2);
				}else{
					if(receivedValue < newMax){
						returnValue = (((LEVEL4 - LEVEL3)*(receivedValue - 0.75*newMax)/(0.25*newMax)) + LEVEL3);
					}else{
						// Anything at or above LEVEL4 is shown as the unlimited label by
						// onProgressChanged, so this is the "no distance limit" value.
						returnValue = (LEVEL4 + 1);
					}
				}
			}
		}
		// The int cast truncates the fraction, so an interpolated 1399.8 is returned as 1399.
		return (int)returnValue;
	}


	@Override
	protected void onResume() {
		super.onResume();


		//init distance every time
		this.distance.setProgress(this.distance.getMax()/2);

		this.interestList.clear();
		// The placeholder sits at index 0, so each spinner starts on it, and its name is sent in
		// the filter when no interest is picked.
		Interest none = new Interest("", "None", "Aucun");
		if(!this.interestList.contains(none)){
			this.interestList.add(none);
		}

		AsyncTask<Void, Void, JSONObject> task = new AsyncTask<Void, Void, JSONObject>(){

			@Override
			protected JSONObject doInBackground(Void... params) {

				// If the session info has no username, the exception is swallowed and the request
				// is sent with the initial empty username.
				AbstractMap.SimpleEntry<String, JSONObject> prefs = controller.getSessionInfo(ResearchFriendActivity.this);
				String currentUsername = ""; 

				try{
					currentUsername = prefs.getValue().getString("username");
				}catch (Exception E){
				}

				return controller.getLinkedInterests(ResearchFriendActivity.this, currentUsername);
			}

			@Override
			protected void onPostExecute(JSONObject result) {
				super.onPostExecute(result);

				// Defaults to CODE_ERROR, so a null result or a reply without a code shows the
				// error toast, because the getInt call throws and is caught.
				int code = Constants.CODE_ERROR;
				try {
					code = result.getInt("code");
				} catch (Exception e) {
					Log.e("Social Proximity", "Error to retrieve code from interests request " + e.toString());
				}

				switch (code) {

				case Constants.CODE_ERROR:	// no valid response

					Toast.makeText(ResearchFriendActivity.this, getResources().getString(R.string.get_users_error), Toast.LENGTH_LONG).show();
					break;

				case Constants.CODE_REQUESTVALID: // GOOD !

					Log.i("Social Proximity", "Interest retrieve valid");

					// Recup interest list
					JSONArray interests = new JSONArray();

					// If the key is missing, the empty array is kept and the spinners offer only
					// the placeholder.
					try {
						interests = result.getJSONArray("interestList");
					} catch (Exception e) {
						Log.e("Social Proximity", "Error to retrieve interest to JSONArray" + e.toString());
					}

					// Convert jsonarray to array
					for (int i = 0; i < interests.length(); i++) {

						try {
							// An entry that fails to convert is logged and skipped; the rest are
							// still added.
							ResearchFriendActivity.this.interestList.add(new Interest(interests.getJSONObject(i)));
						} catch (Exception e) {
							Log.e("Social Proximity", "Error to convert JsonArray<Interest> to Arraylist<Interest> ");
						}
					}

					// Three adapters are built over the same list object, so all spinners show
					// identical choices.
					ResearchFriendActivity.this.adapter1 = new ArrayAdapter<Interest>(ResearchFriendActivity.this, android.R.layout.simple_spinner_item, ResearchFriendActivity.this.interestList);
					ResearchFriendActivity.this.adapter2 = new ArrayAdapter<Interest>(ResearchFriendActivity.this, android.R.layout.simple_spinner_item, ResearchFriendActivity.this.interestList);
					ResearchFriendActivity.this.adapter3 = new ArrayAdapter<Interest>(ResearchFriendActivity.this, android.R.layout.simple_spinner_item, ResearchFriendActivity.this.interestList);

					ResearchFriendActivity.this.interest1.setAdapter(ResearchFriendActivity.this.adapter1);
					ResearchFriendActivity.this.interest2.setAdapter(ResearchFriendActivity.this.adapter2);
					ResearchFriendActivity.this.interest3.setAdapter(ResearchFriendActivity.this.adapter3);

					break;

				default:
					break;
				}

			}
		};

		// Without connectivity the task never runs, and the spinners keep whatever adapters they
		// already had.
		if(Utils.hasConnectivity(this)){
			Log.i("Social Proximity", "Interests searching...");
			task.execute();
		}
		else{
			Log.i("Social Proximity", "Error to connect...");
			Toast.makeText(this, getResources().getString(R.string.no_connectivity), Toast.LENGTH_LONG).show();
		}
	}


	/*
	 * Events methods (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */

	@Override
	public void onClick(View v) {

		//Read filter values
		switch(this.rg.getCheckedRadioButtonId()){
		case R.id.male_rb:
			this.sexFilterValue = User.SEX_MALE;
			break;
		case R.id.female_rb:
			this.sexFilterValue = User.SEX_FEMALE;
			break;
		case R.id.none_rb:
			this.sexFilterValue = 0;
			break;
		}
		//Button click event
		switch(v.getId()){
		// The sex filter above is read on every click, before the button id is checked.
		case R.id.search_button:
			AsyncTask<Void, Void, JSONObject> task = new AsyncTask<Void, Void, JSONObject>(){
				ProgressDialog dialog;

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					// The indeterminate dialog blocks the screen until onPostExecute dismisses it,
					// which it does before checking the result.
					this.dialog = ProgressDialog.show(ResearchFriendActivity.this, "", getResources().getString(R.string.loading), true);
				}

				@Override
				protected JSONObject doInBackground(Void... params) {
					JSONObject filter = new JSONObject();

					// Slider, pickers and spinners are read on the background thread when the task
					// runs, not at click time; e.g. progress 50 of 100 sends area 5000.
					int formattedArea = formatAreaSize(distance.getProgress(), distance.getMax()); 

					try{
						filter.put(AREAFILTER_NAME, formattedArea);
						filter.put(SEXFILTER_NAME, sexFilterValue);
						filter.put(MIN_AGE_FILTER_NAME, nbFrom.getValue());
						filter.put(MAX_AGE_FILTER_NAME, nbTo.getValue());
						filter.put(INTEREST1_NAME, ((Interest) ResearchFriendActivity.this.interest1.getSelectedItem()).getName());
						filter.put(INTEREST2_NAME, ((Interest) ResearchFriendActivity.this.interest2.getSelectedItem()).getName());
						// Any failure while filling the filter is logged, and the possibly partial
						// filter is still sent.
						filter.put(INTEREST3_NAME, ((Interest) ResearchFriendActivity.this.interest3.getSelectedItem()).getName());
					}catch(Exception e){
						Log.e("Social Proximity", "Error to create JSONObject research : " + e.toString());
					}

					return controller.getConnectedUsers(ResearchFriendActivity.this, filter); 
				}

				@Override
				protected void onPostExecute(JSONObject result) {
					super.onPostExecute(result);
					this.dialog.dismiss();
					
					if(result != null){
						// Defaults to CODE_SESSION_INVALID, so a reply without a readable code
						// sends the user to LoginActivity.
						int code = CODE_SESSION_INVALID;
						try {
							code = result.getInt("code");
						} catch (Exception e) {
							Log.e("Social Proximity", "Error to retrieve code during research : " + e.toString());
						}
						switch (code){
						case CODE_RESEARCH_OKAY :

							JSONArray users = null;
							try {
								users = result.getJSONArray(RESULT_NAME);
							} catch (Exception e) {
								Log.e("Social Proximity", "Error to retrieve existed user : " + e.toString());
							}
							// If the reply lacks the result array, the error is only logged and no
							// screen is opened.
							if(users != null){									
								ArrayList<Friend> usersList = new ArrayList<Friend>();
								for(int i = 0; i<users.length(); i++){
									try {
										usersList.add(new Friend(users.getJSONObject(i)));
									} catch (Exception e) {
										Log.e("Social Proximity", "Error to retrieve existed user from JSONArray : " + e.toString());
									}
								}

								// The converted list is stored on the shared controller rather
								// than put in the Intent; entries that fail to convert are left
								// out.
								ResearchFriendActivity.this.controller.setConnectedUserList(usersList);
								Intent it = new Intent(ResearchFriendActivity.this, SearchResultActivity.class);
								startActivity(it);
							}
							break;
						case CODE_SESSION_INVALID :
							Toast.makeText(ResearchFriendActivity.this, getResources().getString(R.string.invalid_session), Toast.LENGTH_LONG).show();
							Intent it = new Intent(ResearchFriendActivity.this, LoginActivity.class);
							startActivity(it);
							break;
						}						
					}else{
						Toast.makeText(ResearchFriendActivity.this, getResources().getString(R.string.get_users_error), Toast.LENGTH_LONG).show();
					}						
				}
			};

			if(Utils.hasConnectivity(this)){
				task.execute();
			}
			else{
				Toast.makeText(this, getResources().getString(R.string.no_connectivity), Toast.LENGTH_LONG).show();
			}

			break;
		default :
			Log.e("Social Proximity", "No Action on this view");
			break;
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		//formate the data coming from the GUI
		int valueToDisplay = formatAreaSize(progress , seekBar.getMax()); 


		// Under 1000 shows meters; up to LEVEL4 shows kilometers with one decimal, e.g. 1400
		// becomes "1.4km"; at or above LEVEL4, such as the 1000001 from a full slider, it shows
		// the unlimited text.
		if(valueToDisplay < 1000){
			this.areaSizeDispayTv.setText(valueToDisplay + "m");
		}else if(valueToDisplay < LEVEL4){
			DecimalFormat df = new DecimalFormat("#.#");
			this.areaSizeDispayTv.setText(df.format(valueToDisplay/1000.0) + "km");
		} else{
			this.areaSizeDispayTv.setText(getResources().getString(R.string.unlimited_distance));
		}
	}

	/**
	 * Both touch-tracking callbacks are required by SeekBar.OnSeekBarChangeListener and do
	 * nothing; the label updates in onProgressChanged.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

}
