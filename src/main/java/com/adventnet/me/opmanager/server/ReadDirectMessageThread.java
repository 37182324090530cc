/*
 * Polls a remote direct-message endpoint every 30 seconds with credentials loaded once at start,
 * hands each response to OpManagerTwitterUtil.generateXml, and keeps its non-empty result as
 * since_id. The three static fields hold the state shared between initializeParams, run and
 * readDirectMessages, so the next request asks only for messages newer than the last one handled.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.me.opmanager.server.util.OpManagerTwitterUtil;
import com.adventnet.me.opmanager.urlmonitor.UrlDataHandler;

import java.util.Properties;

public class ReadDirectMessageThread implements Runnable {

	public static String twitterUserName = null;
	public static String twitterPassword = null;
	public static String since_id = null;

	@Override
	public void run() {

		// Credentials are read once before the loop; if either is null, each pass only sleeps
		// until initializeParams is called again.
		initializeParams();
		while (true) {
			try {
				if (twitterUserName != null && twitterPassword != null) {
					readDirectMessages();
				}
				// Waits 30 000 ms between passes; an exception from the read or the sleep is
				// printed and the loop goes on.
				Thread.sleep(1000 * 30);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public static void initializeParams(){
		Properties adminTwitterProps = OpManagerTwitterUtil.getInstance().getTwittterAccountDeatails();
		twitterUserName = adminTwitterProps.getProperty("twitterId");
		twitterPassword = adminTwitterProps.getProperty("twitterPwd");
		since_id = adminTwitterProps.getProperty("since_id");
	}
	
	private void readDirectMessages() {
		try {
			Properties tweetProps = new Properties();
			tweetProps.setProperty("url", "https://twitter.com/direct_messages.xml");
			// A null or empty since_id leaves out the parameter, so the first request has no lower
			// bound.
			if(since_id != null && !since_id.equals("")){
				tweetProps.setProperty("queryString", "since_id=" + since_id+"&");
			}
			tweetProps.setProperty("method", "G");
			tweetProps.setProperty("timeout", "30");
			tweetProps.setProperty("userName", twitterUserName);
			tweetProps.setProperty("password", twitterPassword);

			Properties resultProp = UrlDataHandler.getInstance().checkUrlData(
					tweetProps);
			if (resultProp.getProperty("response") != null) {
				byte[] bytes = resultProp.getProperty("response")
						.getBytes();
				String tempStr = OpManagerTwitterUtil.getInstance().generateXml(
						bytes);
				// A null or empty result keeps the previous since_id rather than resetting it.
				if (tempStr != null && !tempStr.equals("")) {
					since_id = tempStr;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
