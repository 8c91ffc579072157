/*
 * Keeps a process-wide registry of comet connections keyed by integer id, and runs a daily task
 * that drops connections older than the configured age. A single instance is created in the static
 * block; the public methods are static and work on its concurrent map, which the Netty handlers
 * and SessionManager use from different threads. createConnection only instantiates and
 * initializes a connection: callers must add the result before get can find it. remove only
 * unmaps, so destroying stays with the caller.
 */
package com.valvalio.message.server.comet;

import com.valvalio.common.data.IData;
import com.valvalio.message.config.MSGServerCfg;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.util.internal.ConcurrentHashMap;

/**
 * 连接管理，初始化后启动一个定时任务检查超时的连接并清除。
 */
public class ConnectionManager {
	private static final transient Logger log = Logger.getLogger(ConnectionManager.class);
	/**
	 * Single-thread scheduler running only gc_task; it is declared before the static block, so it
	 * exists when the constructor schedules.
	 */
	private static ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
	private static ConnectionManager mgr;
	static {
		if (mgr == null)
			mgr = new ConnectionManager();
	}

	/**
	 * Key is each connection's getID, which must equal the channel id that the handlers look up.
	 */
	private Map<Integer, IConnection> conns;
	/**
	 * Expires entries by creation time only, however active they are. It unmaps and destroys them.
	 */
	private Runnable gc_task = new Runnable(){	
		public void run() {
			log.info("comet connectionmanager gctask start");
			log.info("comet connection size before:" + conns.size());
			
			long now = System.currentTimeMillis();
			Integer key;
			IConnection val;
			Iterator<Integer> it = conns.keySet().iterator();
			while (it.hasNext()) {
				key = it.next();
				val = conns.get(key);
				// The comparison is strictly greater than: an entry exactly 86400000 ms old (the
				// default limit) survives until the next run, a day later.
				if (val != null && now - val.getCreationTime() > MSGServerCfg.COMET_GC_TIMEOUT) {
					// Removing through the iterator is allowed on the concurrent map and does not
					// disturb the traversal in progress.
					it.remove();
					val.destroy();
				}
			}
			log.info("comet connection size after:" + conns.size());
		}
	};
	
	private ConnectionManager() {
		conns = new ConcurrentHashMap<Integer, IConnection>();
		
		//定时清除超时连接
		try{
			Date time = new Date();
			SimpleDateFormat formattime = new SimpleDateFormat("HH");
			int hour = Integer.parseInt(formattime.format(time));
			
			// Initial delay is (26 - hour) hours: at 10:40 it is 16 hours, so the first run is at
			// 02:40 the next day. For any hour, the first run falls in the 2 o'clock hour of the
			// next day, and each later run starts 24 hours after the previous one ends.
			executor.scheduleWithFixedDelay(gc_task, (23-hour+3) * 3600 * 1000, 24*3600*1000, TimeUnit.MILLISECONDS); //几点后运行，然后间隔计划时间
			log.info("comet connectionmanager gctask init");
		} catch (Exception ex){
			log.error("comet ConnectionManager>", ex);
		}
	}

	public static <Type extends IConnection> Type createConnection(Class<Type> cls) {
		return createConnection(cls, null);
	}

	public static <Type extends IConnection> Type createConnection(Class<Type> cls, Channel channel) {
		Type conn = null;
		String strCLS = cls.getName();
		try {
			// Needs a public no-argument constructor; any failure is logged and null is returned.
			conn = cls.newInstance();
			// The one-argument overload passes null, so its result is never initialized with a
			// channel.
			if (channel != null)
				conn.initial(channel);
			return conn;
		} catch (InstantiationException e) {
			log.error("comet connection instance can not created[" + strCLS + "]", e);
		} catch (IllegalAccessException e) {
			log.error("comet connection instance can not created[" + strCLS + "]", e);
		} catch (Exception e) {
			log.error("comet connection instance can not created[" + strCLS + "]", e);
		}
		
		return null;
	}

	public static void add(IConnection conn) {
		if (conn == null)
			return;
		
		if (log.isDebugEnabled())
			log.debug("comet add connection id:" + conn.getID());
		// A second connection with the same id replaces the first without destroying it.
		mgr.conns.put(conn.getID(), conn);
	}
	
	public static IConnection get(int connectionId) {
		return mgr.conns.get(connectionId);
	}
	
	public static IConnection remove(IConnection conn) {
		if (conn == null)
			return null;
		
		if (log.isDebugEnabled()) {
			log.debug("comet conns size before remove:" + mgr.conns.size());
			log.debug("comet remove connection id:" + conn.getID());
		}
		// Removes whatever is mapped to this id, even if it is a different instance.
		return mgr.conns.remove(conn.getID());
	}
	
	public static IConnection removeById(int connectionId) {
		if (log.isDebugEnabled()) {
			log.debug("comet conns size before remove:" + mgr.conns.size());
			log.debug("comet remove connection byid:" + connectionId);
		}
		return mgr.conns.remove(connectionId);
	}
	
	public static boolean exist(IConnection conn) {
		if (conn == null)
			return false;
		
		return mgr.conns.containsValue(conn);
	}
	
	public static boolean existById(int connectionId) {			
		return mgr.conns.containsKey(connectionId);
	}
	
	public static Set<Map.Entry<Integer, IConnection>> entrySet() {
		// Live view of the map rather than a snapshot.
		return mgr.conns.entrySet();
	}
	
	public static void sendMessageById(int connectionId, IData message) {
		IConnection conn = mgr.conns.get(connectionId);
		if (conn != null) {
			conn.sendMessage(message);
		}
	}
}
