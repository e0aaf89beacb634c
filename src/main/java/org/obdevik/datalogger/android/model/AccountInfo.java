/*
 * Serializable bean for the device's identity and contact data plus the user id and API key. Its
 * setters store the values as given, with no checks.
 */
package org.obdevik.datalogger.android.model;

import java.io.Serializable;

/**
 * The device's account: its id and contact data, and the user id and API key that registration
 * gives it.
 */
public final class AccountInfo implements Serializable {

    /**
     * Fixed so that copies serialized earlier still deserialize after compatible changes to the
     * fields.
     */
    private static final long serialVersionUID = 1L;

    private String deviceId;
    private String email;
    private String phoneNumber;
    /**
     * Stays 0 until set, the default for an int field.
     */
    private int userId;
    private String apiKey;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }
}
