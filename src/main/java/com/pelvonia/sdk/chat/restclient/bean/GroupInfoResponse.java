/*
 * Wraps one GroupInfo in the API reply, with success and errors handled by BaseApiResponse.
 */
package com.pelvonia.sdk.chat.restclient.bean;

import com.pelvonia.sdk.chat.model.GroupInfo;
import com.pelvonia.sdk.restclient.bean.BaseApiResponse;

/**
 * Answer to creating or showing a group. groupInfo is read from the group_info key and stays null
 * if that object is absent.
 */
public class GroupInfoResponse extends BaseApiResponse {

	/**
	 * Null whenever the reply carries no group object.
	 */
	private GroupInfo groupInfo;

	public GroupInfo getGroupInfo() {
		return groupInfo;
	}

	public void setGroupInfo(GroupInfo groupInfo) {
		this.groupInfo = groupInfo;
	}

}
