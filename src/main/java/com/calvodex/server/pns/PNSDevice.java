/*
 * Holds one push-notification device record (ID, token, login ID, last registration time, Android
 * flag) behind the javapns Device interface. The constructor stores every field before validating
 * the token, so a bad token aborts construction with InvalidDeviceTokenFormatException.
 * getProperties flattens the token, flag, login and timestamp into a Properties object.
 */
package com.calvodex.server.pns;

import java.sql.Timestamp;
import java.util.Properties;

import javapns.devices.Device;
import javapns.devices.exceptions.InvalidDeviceTokenFormatException;

public class PNSDevice implements Device {

    private String deviceId;
    private String token;
    private String loginID;
    private Timestamp lastRegister;
    private boolean isAndroid;

    /**
     * Setters do not re-run validation, so only this constructor enforces the token rule.
     */
    public PNSDevice(String id, String token, Timestamp register, String loginID, boolean isAndroid) throws InvalidDeviceTokenFormatException{
        this.deviceId = id;
        this.token = token;
        this.lastRegister = register;
        this.loginID = loginID;
        this.isAndroid = isAndroid;
        validateTokenFormat(token, isAndroid);
    }

    /**
     * Checks the stored token with isAndroid passed as false, so the 64-byte rule applies whatever
     * the stored flag is.
     */
    public void validateTokenFormat() throws InvalidDeviceTokenFormatException {
        validateTokenFormat(this.token, false);
    }

    public static void validateTokenFormat(String token, boolean isAndroid) throws InvalidDeviceTokenFormatException {
        if (token == null) {
            throw new InvalidDeviceTokenFormatException("Device Token is null, Please check and try again...");
        } else {
            // Length is counted in bytes of the platform default charset, not in characters. An
            // Android token passes at any length once it is non-null. A 63-byte non-Android token
            // fails with "[63]" in the message.
            if (token.getBytes().length != 64 && !isAndroid) {
                throw new InvalidDeviceTokenFormatException("Device Token has a length of [" + token.getBytes().length + "] and not the required 64 bytes!");
            }
        }
    }

    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public String getToken() {
        return token;
    }

    public Timestamp getLastRegister() {
        return lastRegister;
    }

    public String getLoginId() {
        return loginID;
    }

    public void setDeviceId(String id) {
        this.deviceId = id;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setLastRegister(Timestamp lastRegister) {
        this.lastRegister = lastRegister;
    }

    public void setLoginId(String loginID) {
        this.loginID = loginID;
    }

    public boolean isAndroid() {
        return isAndroid;
    }

    public void setIsAndroid(boolean isAndroid) {
        this.isAndroid = isAndroid;
    }

    public Properties getProperties() {
        Properties prop = new Properties();
        // Properties rejects null values, so a null token or loginID makes this throw
        // NullPointerException. A null lastRegister instead becomes the text "null".
        prop.setProperty("deviceToken", token);
        prop.setProperty("isAndroid", isAndroid + "");
        prop.setProperty("loginID", loginID);
        prop.setProperty("lastRegister", lastRegister + "");
        return prop;
    }
}
