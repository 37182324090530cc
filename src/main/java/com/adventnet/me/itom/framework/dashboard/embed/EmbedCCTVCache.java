/*
 * Holds one embed CCTV cache entry: the owning user id, the CCTV id and the auth key, which starts
 * empty. EmbedCacheUtil stores each entry under that same key.
 */
package com.adventnet.me.itom.framework.dashboard.embed;

public class EmbedCCTVCache {
	
	private long userId;
	private long cctvId;
	private String cctvAuthKey="";

	public long getUserId() {
		return userId;
	}
	public void setUserId(long userId) {
		this.userId = userId;
	}
	
	public long getCctvId() {
		return cctvId;
	}
	public void setCctvId(long cctvId) {
		this.cctvId = cctvId;
	}
	public String getCctvAuthKey() {
		return cctvAuthKey;
	}
	public void setCctvAuthKey(String cctvAuthKey) {
		this.cctvAuthKey = cctvAuthKey;
	}

}
