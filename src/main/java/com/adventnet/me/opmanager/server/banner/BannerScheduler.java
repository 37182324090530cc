/*
 * Pushes due banners to every open push-notification session, and does nothing during the online
 * demo. For each session it takes the userId from the HttpSession stored in the websocket's user
 * properties. It looks up that user's banner list once per run, and sends a JSON message under
 * showBannerForUser only when the list is non-empty. Any exception ends the rest of the run and is
 * printed.
 */
package com.adventnet.me.opmanager.server.banner;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.util.OnLineDemoXMLParser;
import com.calvodex.server.pns.PNSProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpSession;
import javax.websocket.Session;

import org.json.JSONObject;

public class BannerScheduler{

	private static BannerScheduler bannerScheduler = null;

	public static synchronized BannerScheduler getInstance() {
		if (bannerScheduler == null) {
			bannerScheduler = new BannerScheduler();
		}
		return bannerScheduler;
	}

	public void showBannerDetailsForUser () {
		try {
			 Map<String,List<Properties>> userBannerMap = new HashMap<String,List<Properties>>();
			 // A single timestamp serves the whole run, so every user is judged against the same
			 // instant.
			 long currentTime = System.currentTimeMillis(); 
		     if(!OnLineDemoXMLParser.getInstance().isOnLineDemo()) {
			     for (Object session : PNSProvider.getAllSessions().values()) {
				     HttpSession httpSession = (HttpSession) ((Session) session).getUserProperties().get("httpSession");
				     String userId = (String) httpSession.getAttribute("userId");
				     // Several sessions of one user share one lookup through userBannerMap.
				     List<Properties> bannerList = userBannerMap.get(userId);
				     if(bannerList == null) {
				     	bannerList = BannerHandler.getInstance().getUserBannerDetails(userId,currentTime);
				     	userBannerMap.put(userId,bannerList);
				     }
				     if(bannerList.size()>0) {
	                    Properties notifObj = new Properties();
	                    notifObj.put("showBannerForUser", bannerList);
	                    JSONObject dataObj = APIUtil.getInstance().propertiesToJSONObject(notifObj);
	                    PNSProvider.sendToSession((Session) session, dataObj.toString());
	                 }
			    }
			} 
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
}
