package com.adventnet.me.itom.framework.usermgmnt;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.util.OpManagerAPICache;

/**
 * The user of the request that the current thread serves: the cached details of that user, looked
 * up once per request and dropped with removeCurrentUser when the request ends.
 */
public class CurrentUserDetails {

	/**
	 * The value is per thread. A pooled thread keeps the previous request's user until
	 * removeCurrentUser runs.
	 */
	private static final ThreadLocal<OpManagerAPICache> CURRENT_USER = new ThreadLocal<OpManagerAPICache>();

	/** The cached details of the current request's user; null when the request has no signed-in user. */
	public static OpManagerAPICache getCurrentUser() {
		OpManagerAPICache user = CURRENT_USER.get();
		// Only a user that was found is kept. A miss is looked up again on the next call.
		if (user == null) {
			try {
				long userId = APIUtil.getInstance().getUserId();
				// A user id of 0 or less means no signed-in user.
				if (userId > 0) {
					user = (OpManagerAPICache) ITOMCacheUtil.getInstance().get("userIdcache", userId);
					if (user != null) {
						CURRENT_USER.set(user);
					}
				}
			} catch (Exception e) {
				user = null;
			}
		}
		return user;
	}

	public static void removeCurrentUser() {
		CURRENT_USER.remove();
	}
}
