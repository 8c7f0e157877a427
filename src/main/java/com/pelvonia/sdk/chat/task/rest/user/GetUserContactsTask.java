/*
 * Wraps a contacts request as a RestServiceTask: the token, the phone-number string and a
 * full-list flag are captured once and handed, in that order, to rebuildContacts when execute
 * runs, and its ContactListResponse is returned unchanged.
 */
package com.pelvonia.sdk.chat.task.rest.user;

import com.pelvonia.sdk.chat.restclient.bean.ContactListResponse;
import com.pelvonia.sdk.chat.restclient.services.UserServices;
import com.pelvonia.sdk.task.RestServiceTask;

public final class GetUserContactsTask extends RestServiceTask<UserServices.ContactsRequest, ContactListResponse> {
    final String apiToken;
    /**
     * Held as one String; any splitting or format rules are left to rebuildContacts.
     */
    final String phoneNumbers;
    final boolean fullList;

    // ----------------------------------------------------------------------------------
    // CONSTRUCTORS
    // ----------------------------------------------------------------------------------

    public GetUserContactsTask(String apiToken, String phoneNumbers) {
        // The two-argument form sets fullList to false.
        this(apiToken, phoneNumbers, false);
    }

    public GetUserContactsTask(String apiToken, String phoneNumbers, boolean fullList) {
        this.apiToken = apiToken;
        this.phoneNumbers = phoneNumbers;
        this.fullList = fullList;
    }

    // ----------------------------------------------------------------------------------
    // ABSTRACT METHODS IMPLEMENTATION
    // ----------------------------------------------------------------------------------

    @Override
    public ContactListResponse execute(UserServices.ContactsRequest request) {
        return request.rebuildContacts(apiToken, phoneNumbers, fullList);
    }
}
