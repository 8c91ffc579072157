/*
 * Keeps a process-wide map of sessions keyed by unique ID and pushes messages to them by unique
 * ID, group tag or attribute value, or to all of them. Each send method finds the matching
 * sessions, then passes every connection ID they hold to ConnectionManager.sendMessageById, which
 * skips IDs without a registered connection. A single instance is built in the static block, and a
 * daily task drops sessions older than the configured age. The public methods are static and share
 * that instance's concurrent map. Null or empty keys and null messages make the methods return
 * early without effect.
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
import org.jboss.netty.util.internal.ConcurrentHashMap;

/**
 * session管理，使用GroupTag来推送消息，或者使用UniqueID来推送消息，导出推送消息的几个方法。
 * 初始化后启动一个定时任务检查超时的Session并清除。
 */
public class SessionManager {
	private static final transient Logger log = Logger.getLogger(SessionManager.class);
	/**
	 * Separate single-thread scheduler from ConnectionManager's; it runs only gc_task.
	 */
	private static ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
	private static SessionManager mgr;
	static {
		if (mgr == null)
			mgr = new SessionManager();
	}

	private Map<String, ISession> sessions;
	/**
	 * Unlike the connection cleanup, this only unmaps expired sessions; their connections stay
	 * registered and untouched.
	 */
	private Runnable gc_task = new Runnable(){	
		public void run() {
			log.info("comet sessionmanager gctask start");
			log.info("comet session size before:" + sessions.size());
			
			long now = System.currentTimeMillis();
			String key;
			ISession val;
			Iterator<String> it = sessions.keySet().iterator();
			while (it.hasNext()) {
				key = it.next();
				val = sessions.get(key);
				// Age counts from session creation: with the default 86400000 ms, a session
				// created 25 hours before the run is dropped whatever its activity.
				if (val != null && now - val.getCreationTime() > MSGServerCfg.COMET_GC_TIMEOUT) {
					it.remove();
				}
			}
			log.info("comet session size after:" + sessions.size());
		}
	};
	
	private SessionManager() {
		sessions = new ConcurrentHashMap<String, ISession>();
		
		//定时清除Session
		try{
			Date time = new Date();
			SimpleDateFormat formattime = new SimpleDateFormat("HH");
			int hour = Integer.parseInt(formattime.format(time));
			
			// Initial delay of (26 - hour) hours puts the first run in the 2 o'clock hour of the
			// next day: for example, 23:15 gives 3 hours, so it runs at 02:15. Each later run
			// starts 24 hours after the previous one ends.
			executor.scheduleWithFixedDelay(gc_task, (23-hour+3) * 3600 * 1000, 24*3600*1000, TimeUnit.MILLISECONDS); //几点后运行，然后间隔计划时间
			log.info("comet sessionmanager gctask init");
		} catch (Exception ex){
			log.error("comet SessionManager>", ex);
		}
	}
	
	public static <Type extends ISession> Type createSession(Class<Type> cls) {
		Type session = null;
		String strCLS = cls.getName();
		try {
			// Requires a public no-argument constructor; failures are logged and null is returned,
			// which add then ignores.
			session = cls.newInstance();
			return session;
		} catch (InstantiationException e) {
			log.error("comet session instance can not created[" + strCLS + "]", e);
		} catch (IllegalAccessException e) {
			log.error("comet session instance can not created[" + strCLS + "]", e);
		} catch (Exception e) {
			log.error("comet session instance can not created[" + strCLS + "]", e);
		}
		
		return null;
	}

	public static void add(ISession session) {
		if (session == null)
			return;
		
		if (log.isDebugEnabled())
			log.debug("comet add session id:" + session.getUniqueID());
		// Keyed by unique ID: adding a second session with the same ID replaces the first.
		mgr.sessions.put(session.getUniqueID(), session);
	}
	
	public static ISession get(String uniqueId) {
		// Null and empty IDs are treated as absent without touching the map.
		if (uniqueId == null || "".equals(uniqueId))
			return null;
		
		return mgr.sessions.get(uniqueId);
	}
	
	public static ISession remove(ISession session) {
		if (session == null)
			return null;
		
		if (log.isDebugEnabled()) {
			log.debug("comet sessions size before remove:" + mgr.sessions.size());
			log.debug("comet remove session id:" + session.getUniqueID());
		}
		// Removes whatever session holds this unique ID, even if it is a different instance.
		return mgr.sessions.remove(session.getUniqueID());
	}
	
	public static ISession removeByUniqueId(String uniqueId) {
		if (uniqueId == null || "".equals(uniqueId))
			return null;
		
		if (log.isDebugEnabled()) {
			log.debug("comet sessions size before remove:" + mgr.sessions.size());
			log.debug("comet remove session byid:" + uniqueId);
		}
		return mgr.sessions.remove(uniqueId);
	}
	
	public static boolean exist(ISession session) {
		if (session == null)
			return false;
		
		// Matches by value, so every entry is scanned.
		return mgr.sessions.containsValue(session);
	}
	
	public static boolean existByUniqueId(String uniqueId) {			
		if (uniqueId == null || "".equals(uniqueId))
			return false;
		
		return mgr.sessions.containsKey(uniqueId);
	}
	
	public static Set<Map.Entry<String, ISession>> entrySet() {
		return mgr.sessions.entrySet();
	}
	
	public static void sendMessageByUniqueId(String uniqueId, IData message) {
		if (uniqueId == null || "".equals(uniqueId) || message == null)
			return;
		
		ISession session = mgr.sessions.get(uniqueId);
		if (session != null) {
			Set<Integer> ids = session.getConnectionIDs();
			// Each ID is resolved on its own; an ID whose connection has been removed is skipped
			// silently.
			for (Integer id : ids) {
				ConnectionManager.sendMessageById(id, message);
			}
		}
	}
	
	public static void sendMessageByGroupTag(String groupTag, IData message) {
		if (groupTag == null || "".equals(groupTag) || message == null)
			return;
		
		ISession session;
		// Group tags have no index, so every session is checked and the cost grows with the total
		// number of sessions.
		for(Map.Entry<String, ISession> entry: mgr.sessions.entrySet()) {
			session = entry.getValue();
			if (session != null && groupTag.equals(session.getGroupTag())) {
				Set<Integer> ids = session.getConnectionIDs();
				for (Integer id : ids) {
					ConnectionManager.sendMessageById(id, message);
				}
			}
		}
	}
	
	public static void sendMessageByAttribute(String key, String value, IData message) {
		if (key == null || "".equals(key) || value == null || "".equals(value) || message == null)
			return;
		
		ISession session;
		for(Map.Entry<String, ISession> entry: mgr.sessions.entrySet()) {
			session = entry.getValue();
			// Calling equals on the given value means a session without this attribute (null)
			// simply does not match.
			if (session != null && value.equals(session.getAttribute(key))) {
				Set<Integer> ids = session.getConnectionIDs();
				for (Integer id : ids) {
					ConnectionManager.sendMessageById(id, message);
				}
			}
		}
	}
	
	public static void sendMessageByAttribute(String key, Set<String> values, IData message) {
		if (key == null || "".equals(key) || values == null || values.size() == 0 || message == null)
			return;
		
		ISession session;
		for(Map.Entry<String, ISession> entry: mgr.sessions.entrySet()) {
			session = entry.getValue();
			// Example: key "role" with values {"admin", "ops"} reaches every session whose role
			// attribute is either string.
			if (session != null && values.contains(session.getAttribute(key))) {
				Set<Integer> ids = session.getConnectionIDs();
				for (Integer id : ids) {
					ConnectionManager.sendMessageById(id, message);
				}
			}
		}
	}
	
	public static void sendMessageToAll(IData message) {
		if (message == null)
			return;
		
		ISession session;
		// Every stored session is visited, including ones with no connection IDs, which send
		// nothing.
		for(Map.Entry<String, ISession> entry: mgr.sessions.entrySet()) {
			session = entry.getValue();
			if (session != null) {
				Set<Integer> ids = session.getConnectionIDs();
				for (Integer id : ids) {
					ConnectionManager.sendMessageById(id, message);
				}
			}
		}
	}
}
