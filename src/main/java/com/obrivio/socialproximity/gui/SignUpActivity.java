/*
 * Collects registration data from the form and checks it in order: no empty field, matching
 * passwords, a valid email, then connectivity. Only when all checks pass does a background task
 * send a RegistrationInfo through Controller.register. The integer it returns picks the outcome:
 * success shows a toast and opens LoginActivity, an existing username shows a failure toast, and
 * other codes are only logged.
 */
package com.obrivio.socialproximity.gui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.obrivio.socialproximity.R;
import com.obrivio.socialproximity.controller.Controller;
import com.obrivio.socialproximity.controller.Utils;
import com.obrivio.socialproximity.logic.RegistrationInfo;
import com.obrivio.socialproximity.logic.User;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class SignUpActivity extends SherlockActivity implements View.OnClickListener {

	/**
	 * These codes are matched against the integer returned by Controller.register in
	 * onPostExecute.
	 */
	private final int CODE_REGISTRATION_OKAY = 0;
	private final int CODE_USERNAME_EXISTING = 1;
	private final int CODE_PROBLEM_PERSISTING = 2;

	private EditText et_firstname;
	private EditText et_surname;
	private EditText et_username;
	private EditText et_email;
	private EditText et_passwd;
	private EditText et_confPasswd;
	private DatePicker dp;
	private RadioGroup rg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup);

		// Initializing EditView and Button
		dp = (DatePicker) findViewById(R.id.day_dp);
		et_firstname = (EditText) findViewById(R.id.firstname_et);
		et_surname = (EditText) findViewById(R.id.surname_et);
		et_username = (EditText) findViewById(R.id.pseudo_et);
		et_email = (EditText) findViewById(R.id.email_et);
		et_passwd = (EditText) findViewById(R.id.password_et);
		et_confPasswd = (EditText) findViewById(R.id.conf_password_et);
		rg = (RadioGroup) findViewById(R.id.radio_group_gender);

		Button sign_up = (Button) findViewById(R.id.button_signup);
		sign_up.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Getting information from the field
		final String firstname = et_firstname.getText().toString();
		final String surname = et_surname.getText().toString();
		final String username = et_username.getText().toString();
		final String email = et_email.getText().toString();
		final String passwd = et_passwd.getText().toString();
		String conf_passwd = et_confPasswd.getText().toString();
		// Setting date to UTC
		Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		calendar.set(dp.getYear(), dp.getMonth(), dp.getDayOfMonth(), 0, 0, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		final Date date = calendar.getTime();

		int sex;
		// With no button checked the id is -1, which falls through to default and gives
		// SEX_UNKNOWN.
		switch (rg.getCheckedRadioButtonId()) {
		case R.id.gender_male:
			sex = User.SEX_MALE;
			break;

		case R.id.gender_female:
			sex = User.SEX_FEMALE;
			break;

		case R.id.gender_dont_show:
		default:
			sex = User.SEX_UNKNOWN;
			break;
		}
		switch (v.getId()) {
		case R.id.button_signup:
			final int selectedSex = sex;
			AsyncTask<Void, Void, Integer> th = new AsyncTask<Void, Void, Integer>() {
				ProgressDialog dialog;
				
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					dialog = ProgressDialog.show(SignUpActivity.this, "",
							SignUpActivity.this.getResources().getString(R.string.loading),
							true);
				}

				@Override
				protected Integer doInBackground(Void... params) {
					// Only the Utils.toMD5 hash of the password goes into RegistrationInfo.
					return Controller.getInstance().register(SignUpActivity.this,
							new RegistrationInfo(firstname, surname, username,
									email, Utils.toMD5(passwd), date, selectedSex));
				}

				@Override
				protected void onPostExecute(Integer result) {
					super.onPostExecute(result);
					// The dialog is dismissed before the result is handled, whatever the code.
					dialog.dismiss();
					switch(result){
					case CODE_REGISTRATION_OKAY :
						Toast.makeText(SignUpActivity.this,
								SignUpActivity.this.getResources().getString(R.string.registration_succes),
								Toast.LENGTH_LONG).show();
						Intent i = new Intent(SignUpActivity.this, LoginActivity.class);
						SignUpActivity.this.startActivity(i);
						break;
						
					// This code is only logged, so the user sees no message and stays on the form.
					case CODE_PROBLEM_PERSISTING:
						Log.e("Social Proximity", "Registration problem persisting");
						break;
							
					case CODE_USERNAME_EXISTING:
						Toast.makeText(SignUpActivity.this,
								SignUpActivity.this.getResources().getString(R.string.registration_failed),
								Toast.LENGTH_LONG).show();
						break;
						
					default : 
						Log.e("Social Proximity", "Error during registration" + result);
						break;
					}						
				}
				
				
				} ;
			// Testing non null field
			if (firstname.isEmpty() || surname.isEmpty() || username.isEmpty()
					|| email.isEmpty() || passwd.isEmpty()
					|| conf_passwd.isEmpty()) {
				Toast.makeText(SignUpActivity.this,
						getResources().getString(R.string.empty_field),
						Toast.LENGTH_LONG).show();
			} else {
				// If same password
				if (passwd.equals(conf_passwd)) {
					// Check email
					if (Utils.validateEmail(email)) {
						if (Utils.hasConnectivity(this)) {
							// Calling thread
							th.execute();
						} else {
							Toast.makeText(SignUpActivity.this,
									getResources().getString(R.string.no_connectivity),
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(SignUpActivity.this,
								getResources().getString(R.string.invalide_email),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(SignUpActivity.this,
							getResources().getString(R.string.different_passwd),
							Toast.LENGTH_LONG).show();
					// Only a password mismatch clears the password fields; every other failure
					// keeps what was typed.
					et_passwd.setText("");
					et_confPasswd.setText("");
				}
			}
			break;

		}
	}

}
