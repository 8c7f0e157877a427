/*
 * Creates a group from a name, an optional picture and a members string, all sent as Retrofit
 * multipart values. The constructors turn plain inputs into TypedString and TypedFile, and execute
 * passes the four parts to createGroup.
 */
package com.pelvonia.sdk.chat.task.rest.group;

import android.text.TextUtils;

import com.pelvonia.sdk.chat.restclient.bean.GroupInfoResponse;
import com.pelvonia.sdk.chat.restclient.services.GroupServices;
import com.pelvonia.sdk.task.RestServiceTask;

import java.io.File;

import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

public final class CreateGroupTask extends RestServiceTask<GroupServices.CreateGroupRequest, GroupInfoResponse> {

    final TypedFile picture;
    final TypedString groupName;
    final TypedString apiToken;
    final TypedString members;

    public CreateGroupTask(String apiToken, String groupName, String members) {
        // Delegates with a null picture, which the main constructor keeps as null.
        this(apiToken, groupName, null, members);
    }

    public CreateGroupTask(String apiToken, String groupName, File picture, String members) {
        // The token is wrapped with no emptiness check, unlike the name and members.
        this.apiToken = new TypedString(apiToken);
        // A null or empty name or members string becomes null rather than an empty part.
        this.groupName = !TextUtils.isEmpty(groupName) ? new TypedString(groupName) : null;
        this.members = !TextUtils.isEmpty(members) ? new TypedString(members) : null ;
        this.picture = picture != null ? new TypedFile(mimeTypeOf(picture),picture) : null;
    }

    @Override
    public GroupInfoResponse execute(GroupServices.CreateGroupRequest api) {
        return api.createGroup(apiToken, groupName, picture, members);
    }
}
