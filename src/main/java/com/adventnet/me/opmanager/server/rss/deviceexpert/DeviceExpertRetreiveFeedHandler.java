package com.adventnet.me.opmanager.server.rss.deviceexpert;

import com.adventnet.rss.core.ChannelIF;
import com.adventnet.rss.core.FeedReceiveListener;
import com.adventnet.rss.core.ItemIF;
import com.adventnet.rss.core.RssEvent;

import java.net.URL;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * This class will get the RSS feeds from the rss server and parse the same.
 *
 *
 */

public class DeviceExpertRetreiveFeedHandler implements FeedReceiveListener {

	/**
	 * Set only when an item's GUID matches "Link:GUID" ignoring case; stays null otherwise, and a
	 * later matching item overwrites an earlier one.
	 */
	public URL link=null;
	public DeviceExpertRetreiveFeedHandler(){
	}

	public void processFeed(RssEvent rFeed) {
		try{
			ChannelIF rCh = rFeed.getChannel();

			// A feed without a channel leaves link unchanged.
			if (rCh == null){
				return;
			}
			Collection itemColl = rCh.getItems();

			if(itemColl != null){
				Iterator itemIter = itemColl.iterator();

				if(itemIter != null){
					while(itemIter.hasNext()){
						ItemIF item = (ItemIF)itemIter.next();
						String guid = item.getGuid();
						if(guid.equalsIgnoreCase("Link:GUID")){
							link=item.getLink();
						}
					}
				}
			}
		}
		catch(Exception ex){
			// Any failure, including a null GUID on an item, is printed and swallowed, so link
			// keeps whatever was set before the failure.
			ex.printStackTrace();
		}
	}

	/**
	 * Called when an error occurs while processing the rss feed.
	 * Errors are ignored.
	 * @param rssEE
	 */
	public void errorOccured(RssEvent rssEE) {
	}

	/**
	 * This method is use to return hashtable.
	 */
	public Hashtable getHash() {
		return new Hashtable();
	}

}
