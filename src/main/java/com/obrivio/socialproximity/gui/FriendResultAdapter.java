package com.obrivio.socialproximity.gui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obrivio.socialproximity.R;
import com.obrivio.socialproximity.controller.Controller;
import com.obrivio.socialproximity.logic.Friend;
import com.obrivio.socialproximity.logic.User;

import java.util.ArrayList;

/**
 * 
 * Listview adapter which handles the display of the results
 * 
 */
public class FriendResultAdapter extends ArrayAdapter<Friend> {
	
	private ArrayList<Friend> friends;
	private Context context;
	private Controller controller;
	
	/**
	 * Resource id 0 is passed because getView inflates user_list_layout itself.
	 */
	public FriendResultAdapter(Context context, ArrayList<Friend> friends) {
		super(context, 0, friends);
		this.friends = friends;
		this.context = context;
		this.controller = Controller.getInstance();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		
		//The layout used is the user_list_layout
		final View v = inflater.inflate(R.layout.user_list_layout, parent, false);
		
		//Get the friend
		final Friend u = friends.get(position);
		
		// Any exception while filling the row is logged, and the partly filled row is still
		// returned.
		try {
			//Get the TextViews
			TextView usernameTV = (TextView) v.findViewById(R.id.username_list);
			TextView matchingPercent = (TextView) v.findViewById(R.id.matching_percentage_list);
			TextView distanceTV = (TextView) v.findViewById(R.id.distance_list);
			
			/*
			 * If the user wants to display the real name in the default settings
			 */
			if (u.showRealName()) {
				usernameTV.setText(u.getFirstname() + " " + u.getSurname());
			} else {
				usernameTV.setText(u.getUsername());
			}
			
			/*
			 * Chooses the color of the username according to the sex
			 */
			switch (u.getSex()) {
			case User.SEX_MALE :
				usernameTV.setTextColor(Color.BLUE);
				break;
			case User.SEX_FEMALE :
				usernameTV.setTextColor(Color.MAGENTA);
				break;
			}
			
			// adds the value of the matching percent to default string and sets it to the view
			matchingPercent.setText(u.getMatchingPercent() + "%");
			
			/*
			 * Formats the distance string according to the amount of meters
			 * 
			 * If there's more than 1000m, display kilometers
			 * Else, just display the value
			 */
			if (u.getDistance() > 1000) {
				double distanceKm = u.getDistance() / 1000;
				distanceTV.setText(String.format("%.2fkm", distanceKm));
			} else {
				 distanceTV.setText(String.format("%.0fm", u.getDistance()));
			}
			
			/*
			 * Sets up the chat button which redirects the user to the chat activity
			 */
			ImageButton chatButton = (ImageButton) v.findViewById(R.id.chat_button);
			chatButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(context, ChattingActivity.class);
					// The key "user" must match what ChattingActivity reads with
					// getSerializableExtra.
					i.putExtra("user", u);
					
					/*
					 * Instances a new ChatConversation if we start to chat with someone
					 */
					if (controller.isNewConversation(u)) {
						controller.newConversation(u);
					}
					context.startActivity(i);
				}
			});
		} catch (Exception e) {
			Log.e("Social Proximity", "FriendResulAdapter Error : " + e.toString());
		}
		
		return v;
	}
}
