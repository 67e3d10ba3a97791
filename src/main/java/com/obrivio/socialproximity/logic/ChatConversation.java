/*
 * Pairs a conversation with one friend and an active flag, which starts false and changes only
 * through setIsActive.
 */
package com.obrivio.socialproximity.logic;

public class ChatConversation extends Conversation {
	User friend;
	boolean isActive;
	
	
	public ChatConversation(User friend) {
		this.friend = friend;
		this.isActive = false;
	}

	public User getFriend() {
		return friend;
	}
	
	public void setIsActive(boolean value){
		isActive = value;
	}
	
	public boolean isActive(){
		return isActive;
	}	
}
