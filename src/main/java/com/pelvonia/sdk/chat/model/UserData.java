/*
 * Carries a user's account, device and sync data as a mutable bean. Values arrive either through
 * setters on an empty instance or through the nested Builder, whose build() hands its fields to
 * the private all-arguments constructor. Builder.buildFromPreferences first reads the stored jid
 * from SecurePreferences and returns null when it is empty. Otherwise it loads every field from
 * named keys, parses the calling code as an int and then calls build().
 */
package com.pelvonia.sdk.chat.model;

import android.text.TextUtils;

import com.pelvonia.sdk.chat.utils.preferences.SecurePreferences;

public class UserData {
    /**
     * These values are held as opaque strings; nothing in this class parses them.
     */
    private String jid, password, apiToken, name, avatarPicture, avatarIcon, registrationId, custom, applicationVersion;
    private String lastEventSync, phoneNumber;
    /**
     * Held as an int, but kept as a string in preferences and parsed on load.
     */
    private int callingCode;

    /**
     * Leaves every string null and callingCode 0; the fields are then filled through the setters.
     */
    public UserData() {
    }

    /**
     * Parameter order must match the call in Builder.build(). Here applicationVersion comes before
     * lastEventSync, the reverse of the field declarations, and swapping two String arguments
     * would compile yet mix the values.
     */
    private UserData(String jid, String password, String apiToken, String name, String avatarPicture, String avatarIcon, String registrationId, String applicationVersion, String lastEventSync, String phoneNumber, int callingCode, String custom) {
        this.jid = jid;
        this.password = password;
        this.apiToken = apiToken;
        this.name = name;
        this.avatarPicture = avatarPicture;
        this.avatarIcon = avatarIcon;
        this.registrationId = registrationId;
        this.lastEventSync = lastEventSync;
        this.applicationVersion = applicationVersion;
        this.phoneNumber = phoneNumber;
        this.callingCode = callingCode;
        this.custom = custom;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatarPicture() {
        return avatarPicture;
    }

    public void setAvatarPicture(String avatarPicture) {
        this.avatarPicture = avatarPicture;
    }

    public String getAvatarIcon() {
        return avatarIcon;
    }

    public void setAvatarIcon(String avatarIcon) {
        this.avatarIcon = avatarIcon;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getApiToken() {
        return apiToken;
    }

    public void setApiToken(String apiToken) {
        this.apiToken = apiToken;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }

    public String getLastEventSync() {
        return lastEventSync;
    }

    public void setLastEventSync(String lastEventSync) {
        this.lastEventSync = lastEventSync;
    }

    public String getApplicationVersion() {
        return applicationVersion;
    }

    public void setApplicationVersion(String applicationVersion) {
        this.applicationVersion = applicationVersion;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public int getCallingCode() {
        return callingCode;
    }

    public void setCallingCode(int callingCode) {
        this.callingCode = callingCode;
    }

    public String getCustom() {
        return custom;
    }

    public void setCustom(String custom) {
        this.custom = custom;
    }

    /**
     * Each setter returns the same Builder so calls chain; unset strings stay null and callingCode
     * stays 0 when build() runs.
     */
    public static final class Builder {

        private String jid, password, apiToken, name, avatarPicture, avatarIcon, registrationId, custom, applicationVersion;
        private String lastEventSync, phoneNumber;
        private int callingCode;

        public Builder jid(String jid) {
            this.jid = jid;
            return this;
        }

        public Builder password(String password) {
            this.password = password;
            return this;
        }

        public Builder apiToken(String apiToken) {
            this.apiToken = apiToken;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder avatarPicture(String avatarPicture) {
            this.avatarPicture = avatarPicture;
            return this;
        }

        public Builder avatarIcon(String avatarIcon) {
            this.avatarIcon = avatarIcon;
            return this;
        }

        public Builder registrationId(String registrationId) {
            this.registrationId = registrationId;
            return this;
        }

        public Builder applicationVersion(String applicationVersion) {
            this.applicationVersion = applicationVersion;
            return this;
        }

        public Builder lastEventSync(String lastEventSync) {
            this.lastEventSync = lastEventSync;
            return this;
        }

        public Builder phoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
            return this;
        }

        public Builder callingCode(int callingCode) {
            this.callingCode = callingCode;
            return this;
        }

        /**
         * Replaces the builder's fields with stored values, so anything set earlier through the
         * chained methods is discarded. It is also the only place in the builder that sets custom.
         */
        public UserData buildFromPreferences(SecurePreferences sharedPreferences) {
            jid = sharedPreferences.getString("userJit");
            // TextUtils.isEmpty treats both null and "" as empty, so a missing jid yields null and
            // no other key is read; callers must check for null.
            if (TextUtils.isEmpty(jid)) {
                return null;
            }
            password = sharedPreferences.getString("userPassword");
            apiToken = sharedPreferences.getString("userToken");
            name = sharedPreferences.getString("userName");
            avatarPicture = sharedPreferences.getString("userPicture");
            registrationId = sharedPreferences.getString("registrationId");
            applicationVersion = sharedPreferences.getString("applicationVersion");
            lastEventSync = sharedPreferences.getString("lastEventSync");
            phoneNumber = sharedPreferences.getString("phoneNumber");
            avatarIcon = sharedPreferences.getString("avatarIcons");
            // parseInt needs a decimal integer string: "49" gives 49, while a null or non-numeric
            // stored value throws NumberFormatException out of this method.
            callingCode = Integer.parseInt(sharedPreferences.getString("callingCode"));
            custom = sharedPreferences.getString("custom");
            return build();
        }

        /**
         * Creates a new UserData from the current fields on each call, so one builder can produce
         * several instances.
         */
        public UserData build() {
            return new UserData(jid, password, apiToken, name, avatarPicture, avatarIcon, registrationId, applicationVersion, lastEventSync, phoneNumber, callingCode, custom);
        }
    }
}
