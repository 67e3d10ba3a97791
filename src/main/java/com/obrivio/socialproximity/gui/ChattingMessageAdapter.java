package com.obrivio.socialproximity.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obrivio.socialproximity.R;
import com.obrivio.socialproximity.controller.Controller;
import com.obrivio.socialproximity.logic.Message;

import java.util.AbstractMap;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 
 * Listview adapter which handles the display of the messages of conversation
 * 
 */
public class ChattingMessageAdapter extends ArrayAdapter<Message> {
	
	private ArrayList<Message> messages;
	private Context context;
	private Controller controller;
	
	/**
	 * Resource id 0 is passed because getView inflates its own layouts rather than using the
	 * default one.
	 */
	public ChattingMessageAdapter(Context context, ArrayList<Message> messages) {
		super(context, 0, messages);
		this.messages = messages;
		this.context = context;
		this.controller = Controller.getInstance();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v;
		
		//Get the message
		Message m = messages.get(position);
		
		//Get current username
		AbstractMap.SimpleEntry<String, JSONObject> prefs = controller.getSessionInfo(context);
		// Read again for every row. If it cannot be read, the name is "", and only messages whose
		// author is "" get your_message_layout.
		String currentUsername = "";
		try {
			currentUsername = prefs.getValue().getString("username");
		} catch (Exception e) {
			
		}
		
		/*
		 * If the author of the message is the user, the message layout will be your_message_layout
		 * Else, it will be friend_message_layout
		 */
		if (m.getAuthor().equals(currentUsername)) {
			v = inflater.inflate(R.layout.your_message_layout, parent,false);
		} else {
			v = inflater.inflate(R.layout.friend_message_layout, parent,false);
		}
		
		/*
		 * Fill the textViews with corresponding text
		 */
		TextView messageTV = (TextView) v.findViewById(R.id.message_text);		
		messageTV.setText(m.getContent());
		
		return v;
	}
}
