package com.pelvonia.sdk.chat.utils;

import com.pelvonia.sdk.chat.model.ChatMember;

/**
 * Helpers that map an array of contacts to one of their string fields.
 */
public final class ContactsHelper {

    /**
     * Output keeps the input order and length. A null array or element throws
     * NullPointerException.
     */
    public static String[] getJids(ChatMember[] unRegContacts) {
        String[] unregNumbers=new String[unRegContacts.length];
        for (int i=0,l=unregNumbers.length;i<l;i++) {
            unregNumbers[i]=unRegContacts[i].getJid();
        }
        return unregNumbers;
    }

    /**
     * Same mapping for phone numbers; null values are copied as they are.
     */
    public static String[] getPhoneNumbers(ChatMember[] unRegContacts) {
        String[] unregNumbers=new String[unRegContacts.length];
        for (int i=0,l=unregNumbers.length;i<l;i++) {
            unregNumbers[i]=unRegContacts[i].getPhoneNumber();
        }
        return unregNumbers;
    }

}
