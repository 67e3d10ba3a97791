/*
 * Represents a chat message from an author to a destination username, with text content. send
 * serializes the three fields under the author, dest and content keys, posts them through
 * HttpService.sendMessage, and returns the server reply.
 */
package com.obrivio.socialproximity.logic;

import android.content.Context;

import com.obrivio.socialproximity.services.HttpService;

import org.json.JSONException;
import org.json.JSONObject;

public class Message {
	// CONSTS
	public static final int CODE_SENDED = 0;
	public static final int CODE_SESSION_INVALID = 1;
	public static final int CODE_DEST_UNAVAILABLE = 2;
	public static final int CODE_CANT_SEND = 3;
	public static final int CODE_BLACKLISTED = 4;
	
	public static final String AUTHOR_NAME = "author";
	public static final String DEST_NAME = "dest";
	public static final String CONTENT_NAME = "content";
	// ***
	
	private String author;
	private String dest;
	private String content;
	
	public Message(String author, String dest, String content) {
		this.author = author;
		this.dest = dest;
		this.content = content;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getContent() {
		return content;
	}
	
	public String getDest() {
		return dest;
	}

	public void setDest(String dest) {
		this.dest = dest;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Override
	public String toString() {
		return "Message : " + author + " - " + content;
	}
	
	/**
	 * A new HttpService is built on each call. A JSONException while building the body is printed,
	 * and null is returned instead of a reply.
	 */
	public JSONObject send(Context context){
		HttpService httpService = new HttpService(context);
		JSONObject ret = null;
		try {
			ret = httpService.sendMessage(toJSONObject());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	private JSONObject toJSONObject() throws JSONException {
		JSONObject jSonObject = new JSONObject();
		jSonObject.put(AUTHOR_NAME, author);
		jSonObject.put(DEST_NAME, dest);
		jSonObject.put(CONTENT_NAME, content);
		return jSonObject;
	}
}
