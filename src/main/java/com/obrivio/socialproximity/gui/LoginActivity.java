/*
 * Login screen that sends the MD5 of the password, the username and the GCM registration id
 * through the controller. On success it opens HomeActivity, stores the session and starts position
 * updates and pinging in BackgroundService. The service is reached through a binding made on the
 * first resume only. The service, firstLaunch and binded fields are static, so all instances share
 * them. The request runs in an AsyncTask whose onPostExecute maps the server's code either to
 * navigation or to an error toast.
 */
package com.obrivio.socialproximity.gui;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gcm.GCMRegistrar;
import com.obrivio.socialproximity.R;
import com.obrivio.socialproximity.controller.Constants;
import com.obrivio.socialproximity.controller.Controller;
import com.obrivio.socialproximity.controller.Utils;
import com.obrivio.socialproximity.logic.AuthenticationInfo;
import com.obrivio.socialproximity.services.BackgroundService;

import org.json.JSONObject;

public class LoginActivity extends SherlockActivity implements View.OnClickListener {
	/**
	 * Filled asynchronously by mConnection after bindService, so it stays null until
	 * onServiceConnected runs, and it is cleared again on disconnect.
	 */
	private static BackgroundService service;
	/**
	 * firstLaunch gates the single bindService call, and binded records that a binding is held so
	 * that onStop unbinds only once.
	 */
	private static boolean firstLaunch = true, binded;

	private Controller controller;
	private EditText etPassword, etUsername;

	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			service = ((BackgroundService.MyBinder) binder).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			service = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		controller = Controller.getInstance();

		// Registers the device with GCM if no registration id is stored yet
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);

		controller.setRegId(GCMRegistrar.getRegistrationId(this));

		if (controller.getRegId().equals("")) {
			GCMRegistrar.register(this, Constants.SENDER_ID);			
		} else
			Log.v("Social Proximity", "Already registered");


		setContentView(R.layout.activity_login);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		etUsername = (EditText) findViewById(R.id.edit_username);
		etPassword = (EditText) findViewById(R.id.edit_passwd);

		Button validate = (Button) findViewById(R.id.button_ok);
		validate.setOnClickListener(this);

		TextView signup = (TextView) findViewById(R.id.tv_sign_up);
		signup.setOnClickListener(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Unbinding clears binded but not firstLaunch, so onResume will not bind again afterwards.
		if (binded) {
			unbindService(mConnection);
			binded = false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (firstLaunch) {
			bindService(new Intent(this, BackgroundService.class), mConnection,
					BIND_AUTO_CREATE);
			firstLaunch = false;
			binded = true;
		}

		// When the launching intent carries any "from" extra and the service reference is set,
		// pinging is stopped.
		if (getIntent().getStringExtra("from") != null)
			if (service != null)
				service.stopPinger();
	}

	@Override
	public void onBackPressed() {

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.index_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
		case R.id.action_close:
			intent = new Intent(this, CloseActivity.class);
			startActivity(intent);
			break;
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		AsyncTask<Void, Void, JSONObject> task;
		// Both fields are read and the password hashed on every click, including the sign-up link,
		// before the view id is checked.
		final String password = Utils.toMD5(etPassword.getText().toString());
		final String username = etUsername.getText().toString();

		switch (v.getId()) {
		case R.id.button_ok:
			// Both values must be non-empty before any request is built; otherwise only the
			// empty-field toast is shown.
			if (!username.isEmpty() && !password.isEmpty()) {
				task = new AsyncTask<Void, Void, JSONObject>() {
					ProgressDialog dialog;

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						dialog = ProgressDialog.show(LoginActivity.this, "", getResources().getString(R.string.loading), true);
					}

					@Override
					protected JSONObject doInBackground(Void... params) {
						return controller.authentication(LoginActivity.this, new AuthenticationInfo(password, username, controller.getRegId()));
					}

					@Override
					protected void onPostExecute(JSONObject result){
						super.onPostExecute(result);
						dialog.dismiss();
						// code starts as CODE_ERROR, so a null result or a missing "code" key
						// leads to the generic error toast. If "code" parses but a later key is
						// missing, the parsed code is kept while sessionId and currentUser are
						// reset to null.
						int code = Constants.CODE_ERROR;
						String sessionId = null;
						JSONObject currentUser = null;

						try {
							code = result.getInt("code");
							sessionId = result.getString("sessionid");
							currentUser = result.getJSONObject("user");
						} catch (Exception e) {
							sessionId = null;
							currentUser = null;
							Log.e("Social Proximity", "code error : " + e.toString());
						}

						switch (code) {
						case Constants.CODE_LOGIN_OKAY:
							// A successful reply only takes effect when the service reports its
							// provider enabled; otherwise a GPS-disabled toast is shown and no
							// session is stored.
							if(service.isProviderEnabled()) {
								Intent it = new Intent(LoginActivity.this,HomeActivity.class);
								it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(it);
								firstLaunch = false;
								// The session is stored after HomeActivity is launched, then the
								// service updates the position and starts pinging unless it is
								// already pinging.
								controller.initSessionId(LoginActivity.this, sessionId, currentUser);

								service.updatePosition();
								if (!service.isPinging())
									service.startPinger();
							} else {
								Toast.makeText(LoginActivity.this, getResources().getString(R.string.gps_disabled), Toast.LENGTH_LONG).show();
							}
							break;
						// A wrong password clears only the password field, while a wrong username
						// clears both fields.
						case Constants.CODE_WRONG_PASSWORD:
							Toast.makeText(LoginActivity.this,
									getResources().getString(R.string.wrong_passwd),
									Toast.LENGTH_LONG).show();
							etPassword.setText("");
							break;
						case Constants.CODE_WRONG_USERNAME:
							Toast.makeText(LoginActivity.this,
									getResources().getString(R.string.wrong_username),
									Toast.LENGTH_LONG).show();
							etPassword.setText("");
							etUsername.setText("");
							break;
						case Constants.CODE_ERROR:
							Toast.makeText(LoginActivity.this, getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
							break;
						// Any other code is ignored silently, with no toast.
						default:
							break;
						}
					} 
				};

				// Connectivity is checked before the task starts, and without it only a toast is
				// shown.
				if (Utils.hasConnectivity(this))
					task.execute();
				else
					Toast.makeText(this, getResources().getString(R.string.no_connectivity), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, getResources().getString(R.string.empty_field), Toast.LENGTH_LONG).show();
			}

			break;
		case R.id.tv_sign_up:
			Intent i = new Intent(this, SignUpActivity.class);
			startActivity(i);
			// firstLaunch was already cleared by the first onResume, and setting it again keeps
			// onResume from binding on the return from sign-up.
			firstLaunch = false;
			break;
		default:
			Log.e("Social Proximity", "No Action on this view.");
			break;
		}
	}
}
