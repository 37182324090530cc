/*
 * Holds one user's Base32 TOTP secret and whether an authenticator app is set up for it. checkCode
 * decodes the secret, finds the current 30-second step, and compares the given code with HMAC-SHA1
 * codes for a window of steps around it.
 */
package com.adventnet.me.itom.framework.usermgmnt.tfa;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;

class TOTPInfo {
	// Base32 encoded secret
	String secret;
	boolean isAppConfigured;

	public TOTPInfo(String secret) {
		this.secret = secret;
		this.isAppConfigured = false;
	}

	public TOTPInfo(String secret, boolean isAppConfigured) {
		this.secret = secret;
		this.isAppConfigured = isAppConfigured;
	}

	public boolean isAppConfigured() {
		return isAppConfigured;
	}

	public void setAppConfigured(boolean isAppConfigured) {
		this.isAppConfigured = isAppConfigured;
	}

	public String getSecret() {
		return secret;
	}

	public boolean checkCode(long code) {
		OpManagerLogger.printLog(3, "Inside checkTOTPCode method");
		byte[] decodedKey = new Base32().decode(secret);
		// Seconds since the epoch divided by 30. For example, 95 seconds gives step 3.
		long t = (System.currentTimeMillis() / 1000) / 30;
		int window_size = 3; // accept codes up to 3 time steps (30 s each) before or after the current one
		for (int i = -window_size; i <= window_size; i++) {
			long hash;
			try {
				hash = generateHashCode(decodedKey, t + i);
			} catch (Exception e) {
				OpManagerLogger.printLog(1, "Number Format Exception in checkTOTPCode method:"+e);
				// Crypto setup failures are rethrown unchecked with only the message kept.
				throw new RuntimeException(e.getMessage());
			}

			// The comparison is numeric, so a code typed as "012345" must arrive as 12345.
			if (hash == code) {
				OpManagerLogger.printLog(3, "TOTPCode matched in checkTOTPCode method");
				return true;
			}
		}
		OpManagerLogger.printLog(3, "No match for TOTPCode in checkTOTPCode method");
		return false;
	}

	private int generateHashCode(byte[] key, long t) throws NoSuchAlgorithmException, InvalidKeyException {
		byte[] data = new byte[8];
		long value = t;
		// Writes the step as an 8-byte big-endian counter.
		for (int i = 8; i-- > 0; value >>>= 8) {
			data[i] = (byte) value;
		}

		SecretKeySpec signKey = new SecretKeySpec(key, "HmacSHA1");
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(signKey);
		byte[] hash = mac.doFinal(data);

		// The low 4 bits of the last byte of the 20-byte SHA-1 output select offset 0–15. The four
		// bytes read from there stay within the array.
		int offset = hash[20 - 1] & 0xF;

		long truncatedHash = 0;
		for (int i = 0; i < 4; ++i) {
			truncatedHash <<= 8;
			// We are dealing with signed bytes:
			// we just keep the first byte.
			truncatedHash |= (hash[offset + i] & 0xFF);
		}

		// Clearing the sign bit and taking mod 1,000,000 gives a code from 0 to 999999.
		truncatedHash &= 0x7FFFFFFF;
		truncatedHash %= 1000000;

		return (int) truncatedHash;
	}
}
