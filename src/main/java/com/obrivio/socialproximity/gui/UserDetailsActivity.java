/*
 * Shows a read-only profile of the User passed in the serializable intent extra "user": full name,
 * username, email and a localized label for sex.
 */
package com.obrivio.socialproximity.gui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obrivio.socialproximity.R;
import com.obrivio.socialproximity.logic.User;

/**
 * UI for see details of friend
 */
public class UserDetailsActivity extends SocialProxActivity implements View.OnClickListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		User friend = (User) getIntent().getSerializableExtra("user");
		setContentView(R.layout.activity_user_details_display_name);
		// Set name, username, email and sex
		TextView name = (TextView) findViewById(R.id.name_tv);
		name.setText(getResources().getString(R.string.name)+" : " +
				friend.getFirstname() + " " + friend.getSurname());
		TextView username = (TextView) findViewById(R.id.username_tv);
		username.setText(getResources().getString(R.string.username)+" : " + friend.getUsername());
		TextView email = (TextView) findViewById(R.id.email_tv);
		email.setText(getResources().getString(R.string.email)+" : " + friend.getEmail());
		TextView sex = (TextView) findViewById(R.id.sex_tv);
		// A sex code other than the three known ones leaves the field with its layout text.
		switch(friend.getSex()){
		case User.SEX_UNKNOWN :
			sex.setText(getResources().getString(R.string.gender_unknown));
			break;
			
		case User.SEX_MALE:
			sex.setText(getResources().getString(R.string.gender_man));
			break;
			
		case User.SEX_FEMALE:
			sex.setText(getResources().getString(R.string.gender_woman));
			break;
		}
	}
	
	@Override
	public void onClick(View v){
	}
}
