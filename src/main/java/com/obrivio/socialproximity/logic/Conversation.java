/*
 * Keeps one conversation's messages as a single list that is only ever appended to by addMessage,
 * so list order is arrival order and nothing sorts or removes entries.
 */
package com.obrivio.socialproximity.logic;

import java.util.ArrayList;

/**
 * The messages of one conversation, oldest first. getMessages returns the live list, which the chat
 * screen's adapter shows.
 */
public class Conversation {
	private ArrayList<Message> messages = new ArrayList<Message>();

	public ArrayList<Message> getMessages() {
		return messages;
	}

	public void addMessage(Message message) {
		messages.add(message);
	}
}
