/*
 * Retrofit declarations for group endpoints under /v1/group. Leave, add member and show are
 * form-encoded posts keyed by the group jid. Create is multipart, so that a picture file can be
 * sent alongside the name and the members.
 */
package com.pelvonia.sdk.chat.restclient.services;

import com.pelvonia.sdk.chat.restclient.bean.GroupInfoResponse;
import com.pelvonia.sdk.restclient.bean.BaseApiResponse;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

public class GroupServices {
    private static final String GROUPS_PATH = "/v1/group";


    public interface LeaveGroupRequest {
        @FormUrlEncoded
        @POST(GROUPS_PATH + "/leave")
        BaseApiResponse leaveGroup(
                @Field("api_token") String apiToken,
                @Field("jid") String groupJid);
    }


    /**
     * Adds one member per call; the member's jid is sent as the member field and the group's jid
     * as jid.
     */
    public interface AddMemberRequest {
        @FormUrlEncoded
        @POST(GROUPS_PATH + "/add_member")
        BaseApiResponse addMember(
                @Field("api_token") String apiToken,
                @Field("jid") String groupJid,
                @Field("member") String memberJid);
    }


    public interface ShowGroupRequest {
        @FormUrlEncoded
        @POST(GROUPS_PATH + "/show")
        GroupInfoResponse showGroup(
                @Field("api_token") String apiToken,
                @Field("jid") String groupJid);
    }


    /**
     * Every part is a typed object because each multipart part needs its own MIME type. All member
     * jids travel together as one text part, built by the caller.
     */
    public interface CreateGroupRequest {
        @Multipart
        @POST(GROUPS_PATH + "/create")
        GroupInfoResponse createGroup(
                @Part("api_token") TypedString apiToken,
                @Part("name") TypedString name,
                @Part("picture") TypedFile picture,
                @Part("members") TypedString membersJids);
    }
}
