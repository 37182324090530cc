/*
 * Builds one shared Ehcache manager from an XML file and hands out typed caches, their names and a
 * statistics service to callers in the same package. getInstance creates the instance on the first
 * call under the class lock, and the constructor does all setup through init. init parses the XML,
 * registers the statistics service, starts the manager and then keeps the per-cache configuration
 * map. getCache uses that map to find each cache's key and value types. If init throws, the error
 * is logged and the fields set after the failing step stay null.
 */
package com.adventnet.me.opmanager.server.cache;

import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;

import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.ehcache.config.CacheConfiguration;
import org.ehcache.config.Configuration;
import org.ehcache.core.EhcacheManager;
import org.ehcache.core.spi.service.StatisticsService;
import org.ehcache.core.statistics.DefaultStatisticsService;
import org.ehcache.spi.service.Service;
import org.ehcache.xml.XmlConfiguration;
import org.w3c.dom.Document;

public class ITOMCache
{
	private static ITOMCache cache;
	private CacheManager cacheManager;
	private StatisticsService statisticsService;
	private Map<String, CacheConfiguration<?, ?>> cacheConfigurations;
	
	private ITOMCache()
	{
		init();
	}
	
	static synchronized ITOMCache getInstance()
	{
		if (cache == null)
		{
			cache = new ITOMCache();
		}
		
		return cache;
	}
	
	private void init()
	{
		try
		{
			// The true argument is passed to the utility's safe document builder; the parsed DOM
			// is then handed to Ehcache's XmlConfiguration instead of a file URL.
			DocumentBuilder builder = XmlUtil.getSafeDocumentBuilder(true);
			Document doc = builder.parse(new File(ITOMCacheConstants.EHCACHE_XML));
			
			Configuration xmlConfig = new XmlConfiguration(doc);
			
			// The statistics service has to be in the service set passed to the manager's
			// constructor, so it is created before the manager.
			statisticsService = new DefaultStatisticsService();
			
			Set<Service> services = new HashSet<>();
			services.add(statisticsService);
			
			cacheManager = new EhcacheManager(xmlConfig, services);
			// The manager must be initialized before its runtime configuration or caches are read.
			cacheManager.init();
			cacheConfigurations = cacheManager.getRuntimeConfiguration().getCacheConfigurations();
			
			OpManagerLogger.CACHE_OUT.log("ITOMCache :: CacheManager has been initialized", 3);
		}
		catch (Exception e)
		{
			OpManagerLogger.CACHE_ERR.fail("ITOMCache :: Exception occurred while initializing CacheManager", e);
		}
	}
	
	Cache getCache(String cacheName)
	{
		if (cacheName == null)
		{
			return null;
		}
		
		try
		{
			// An unknown name makes the map return null, so the resulting NullPointerException is
			// caught below, logged and turned into a null result.
			Class keyType = cacheConfigurations.get(cacheName).getKeyType();
			Class valueType = cacheConfigurations.get(cacheName).getValueType();
			
			if (keyType == null || valueType == null)
			{
				return null;
			}
			
			return cacheManager.getCache(cacheName, keyType, valueType);
		}
		catch (Exception e)
		{
			OpManagerLogger.CACHE_ERR.fail("ITOMCache :: Exception occurred while fetching the cache from CacheManager", e);
			return null;
		}
	}
	
	StatisticsService getStatisticsService()
	{
		return this.statisticsService;
	}
	
	Set getCacheList()
	{
		return this.cacheConfigurations.keySet();
	}
}
