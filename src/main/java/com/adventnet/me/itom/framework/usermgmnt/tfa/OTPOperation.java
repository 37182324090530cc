package com.adventnet.me.itom.framework.usermgmnt.tfa;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** A two-factor method that can send a one-time password to a user and check the one given back. */
public interface OTPOperation {

	/** Sends a new one-time password to the user; true when it was sent. */
	boolean sendOTP(Long userId, HttpServletRequest request, HttpServletResponse response) throws Exception;

	/** True when otp is the user's valid one-time password. */
	boolean validateOTP(Long userId, Long otp, HttpServletRequest request, HttpServletResponse response) throws Exception;
}
