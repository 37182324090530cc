/*
 * Runs on a single daemon timer thread that setActive starts on its first activation. Each run
 * selects the active querying devices whose NEXTPOLLAT is due and queues one UCSFaultFetcher per
 * row on a pool of two daemon threads, passing the row as Properties. While inactive, runs still
 * fire but return at once.
 */
package com.adventnet.me.opmanager.server.ucs.fault;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.management.transaction.ConnectionPool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Fetches the faults of the UCS managers that query for them (UCSFaultDeviceInfo with
 * FAULT_FETCH_TYPE 1 and ACTIVE): every minute, the devices whose NEXTPOLLAT has come are handed
 * to a UCSFaultFetcher, which sets their next poll.
 */
public class UCSFaultScheduler implements Runnable
{
	private static UCSFaultScheduler scheduler = null;

	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "UCSFaultScheduler");
		t.setDaemon(true);
		return t;
	});
	private final ExecutorService fetchers = Executors.newFixedThreadPool(2, r -> {
		Thread t = new Thread(r, "UCSFaultFetcher");
		t.setDaemon(true);
		return t;
	});
	/**
	 * Set by setActive and read on the timer thread; started is guarded by the synchronized
	 * setActive, so the task is scheduled at most once.
	 */
	private boolean active = false;
	private boolean started = false;

	private UCSFaultScheduler()
	{
	}

	public static synchronized UCSFaultScheduler getInstance()
	{
		if(scheduler == null) {
			scheduler = new UCSFaultScheduler();
		}
		return scheduler;
	}

	/** Starts the checks the first time it is made active; inactive, due devices are left alone. */
	public synchronized void setActive(boolean active)
	{
		if(active && !started) {
			started = true;
			// Fixed delay: the first run is immediate, each later one starts 60 s after the
			// previous run ends, so a slow query pushes later checks back.
			timer.scheduleWithFixedDelay(this, 0, 60, TimeUnit.SECONDS);
		}
		this.active = active;
	}

	public void run()
	{
		if(!active) {
			return;
		}
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = ConnectionPool.getInstance().getPreparedStatement("SELECT MO.NAME, F.MOID, F.PERIOD, F.LAST_TRANSITION FROM UCSFaultDeviceInfo F INNER JOIN ManagedObject MO ON MO.MOID=F.MOID WHERE F.ACTIVE=? AND F.FAULT_FETCH_TYPE=1 AND F.NEXTPOLLAT<=?");
			ps.setBoolean(1, true);
			// NEXTPOLLAT is compared against epoch milliseconds.
			ps.setLong(2, System.currentTimeMillis());
			rs = ps.executeQuery();
			while(rs.next()) {
				Properties props = new Properties();
				props.setProperty("deviceName", rs.getString(1));
				props.setProperty("moId", rs.getString(2));
				props.setProperty("period", rs.getString(3));
				// Properties rejects null values, so a device never polled passes 0 as its last
				// transition.
				props.setProperty("lastTransition", rs.getString(4) == null ? "0" : rs.getString(4));
				fetchers.execute(new UCSFaultFetcher(props));
			}
		} catch(Exception e) {
			OpManagerLogger.printErr(2, "UCSFaultScheduler : cannot read the UCS fault settings", e);
		} finally {
			// Close failures are ignored so they cannot hide an error already logged.
			try {
				if(rs != null) {
					rs.close();
				}
				if(ps != null) {
					ps.close();
				}
			} catch(Exception e) {
			}
		}
	}
}
