/*
 * Static helpers that map a ChatMember array to a same-length String array of jids or of phone
 * numbers.
 */
package com.pelvonia.sdk.chat.utils;

import com.pelvonia.sdk.chat.model.ChatMember;

public final class ContactsHelper {

    public static String[] getJids(ChatMember[] contacts) {
        String[] jids=new String[contacts.length];
        // Index i of the result comes from contacts[i]; an empty input gives an empty array.
        for (int i=0,l=jids.length;i<l;i++) {
            jids[i]=contacts[i].getJid();
        }
        return jids;
    }

    public static String[] getPhoneNumbers(ChatMember[] contacts) {
        String[] phoneNumbers=new String[contacts.length];
        for (int i=0,l=phoneNumbers.length;i<l;i++) {
            phoneNumbers[i]=contacts[i].getPhoneNumber();
        }
        return phoneNumbers;
    }

}
