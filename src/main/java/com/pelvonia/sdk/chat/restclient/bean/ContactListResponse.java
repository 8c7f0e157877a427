/*
 * Gson target for the contact-rebuild response, holding sets of new, current and deleted friends.
 * Each getter replaces a missing set with an empty set. The array, jid and phone-number helpers
 * all go through those getters, so none of them is handed a null set. Jids and phone numbers are
 * extracted from the arrays by ContactsHelper.
 */
package com.pelvonia.sdk.chat.restclient.bean;

import com.pelvonia.sdk.chat.model.ChatMember;
import com.pelvonia.sdk.chat.utils.ContactsHelper;
import com.pelvonia.sdk.restclient.bean.BaseApiResponse;

import java.util.Collections;
import java.util.Set;

public class ContactListResponse extends BaseApiResponse {
	private Set<ChatMember> newFriends;
	private Set<ChatMember> currentFriends;
	private Set<ChatMember> deletedFriends;

	public Set<ChatMember> getNewFriends() {
		// Collections.emptySet is immutable, so adding to the result throws
		// UnsupportedOperationException when the field was null; a non-null field is returned as
		// is.
		return newFriends == null ? Collections.<ChatMember>emptySet() : newFriends;
	}

	public void setNewFriends(Set<ChatMember> newFriends) {
		this.newFriends = newFriends;
	}

	public Set<ChatMember> getCurrentFriends() {
		return currentFriends == null ? Collections.<ChatMember>emptySet() : currentFriends;
	}

	public void setCurrentFriends(Set<ChatMember> currentFriends) {
		this.currentFriends = currentFriends;
	}

	public Set<ChatMember> getDeletedFriends() {
		return deletedFriends == null ? Collections.<ChatMember>emptySet() : deletedFriends;
	}

	public ChatMember[] getDeletedFriendsAsArray(){
		return getFriendsSetAsArray(getDeletedFriends());
	}
	
	public ChatMember[] getCurrentFriendsAsArray(){
		return getFriendsSetAsArray(getCurrentFriends());
	}
	
	public ChatMember[] getNewFriendsAsArray(){
		return getFriendsSetAsArray(getNewFriends());
	}
	

	private ChatMember[] getFriendsSetAsArray(
			Set<ChatMember> chatMembersSet) {
		// Passing an array of the set's size lets toArray fill and return it directly. For
		// example, 3 members give a ChatMember[3], and an empty set gives a zero-length array.
		return chatMembersSet.toArray(new ChatMember[chatMembersSet.size()]);
	}
	
	public String[] getDeletedFriendsJids(){
		return ContactsHelper.getJids(getDeletedFriendsAsArray());
	}

	public String[] getNewFriendsJids(){
		return ContactsHelper.getJids(getNewFriendsAsArray());
	}
	
	public String[] getCurrentFriendsJids(){
		return ContactsHelper.getJids(getCurrentFriendsAsArray());
	}
	
	public String[] getDeletedFriendsPhoneNumbers(){
		return ContactsHelper.getPhoneNumbers(getDeletedFriendsAsArray());
	}

	public String[] getNewFriendsPhoneNumbers(){
		return ContactsHelper.getPhoneNumbers(getNewFriendsAsArray());
	}
	
	public String[] getCurrentPhoneNumbers(){
		return ContactsHelper.getPhoneNumbers(getCurrentFriendsAsArray());
	}
	
	public void setDeletedFriends(Set<ChatMember> deletedFriends) {
		this.deletedFriends = deletedFriends;
	}

}
