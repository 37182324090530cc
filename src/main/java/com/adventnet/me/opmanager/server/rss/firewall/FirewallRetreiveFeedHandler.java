package com.adventnet.me.opmanager.server.rss.firewall;

import com.adventnet.rss.core.ChannelIF;
import com.adventnet.rss.core.FeedReceiveListener;
import com.adventnet.rss.core.ItemIF;
import com.adventnet.rss.core.RssEvent;

import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * This class will get the RSS feeds from the rss server and parse the same.
 *
 *
 */

public class FirewallRetreiveFeedHandler implements FeedReceiveListener {

	/**
	 * Never assigned by processFeed, so it stays null unless set from outside.
	 */
	public URL link=null;
	public FirewallRetreiveFeedHandler(){
	}

	public void processFeed(RssEvent rFeed) {
		try{
			ChannelIF rCh = rFeed.getChannel();

			if (rCh == null){
				return;
			}
			Collection itemColl = rCh.getItems();

			if(itemColl != null){
				Iterator itemIter = itemColl.iterator();

				if(itemIter != null){
					// Built per call and discarded, so GUID to link pairs are not kept; a repeated
					// GUID keeps only the last link.
					HashMap tempHash = new HashMap();
					while(itemIter.hasNext()){
						ItemIF item = (ItemIF)itemIter.next();
						String guid = item.getGuid();

						tempHash.put(guid,item.getLink());

						if(guid.equalsIgnoreCase("Link:GUID")){
						}
					}

				}//if(itemIter!= null)

			}//if(itemColl !=null)

		}//TRY
		catch(Exception ex){
			// A null GUID makes the equalsIgnoreCase call throw; the error is printed and the
			// remaining items are skipped.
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
