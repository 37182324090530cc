package com.adventnet.me.itom.framework.usermgmnt.tfa;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** A one-time password and the time (milliseconds) after which it is no longer accepted. */
public class OneTimePassword {

	private final String otpValue;
	private final long expiryTime;

	public OneTimePassword(String otpValue, long expiryTime) {
		this.otpValue = otpValue;
		this.expiryTime = expiryTime;
	}

	public String getOTPValue() {
		return otpValue;
	}

	public boolean isExpired() {
		// Strictly greater, so a password is still accepted at exactly expiryTime.
		return System.currentTimeMillis() > expiryTime;
	}

	/** True when the given password matches and has not expired. */
	public boolean checkValid(String password) {
		if (password == null || otpValue == null || isExpired()) {
			return false;
		}
		// MessageDigest.isEqual takes the same time wherever the bytes differ. Only the given
		// password is trimmed, so " 123456 " matches "123456".
		return MessageDigest.isEqual(otpValue.getBytes(StandardCharsets.UTF_8), password.trim().getBytes(StandardCharsets.UTF_8));
	}
}
