/*
 * Loads msg-server.properties once, during class initialization, and exposes its comet and
 * websocket settings as public constants, using built-in defaults for any key that is absent. Any
 * exception while loading is swallowed and leaves the map empty, so every setting then takes its
 * default. Timeouts are converted from seconds or hours into milliseconds. Boolean flags are true
 * only for the exact lowercase string "true".
 */
package com.valvalio.message.config;

import com.valvalio.common.config.PropertiesConfig;

import java.util.HashMap;
import java.util.Map;

public class MSGServerCfg {
	
	private static MSGServerCfg cfg = null;
	/**
	 * Replaced by the loaded properties inside getInstance; this empty map remains only when
	 * loading fails, so lookups then fall back to defaults.
	 */
	private static Map<String, String> data = new HashMap<String, String>(50);
	
	static {
		// Static initializers run in textual order, so this loads the map before the public
		// constants below read it; if it were placed after them, every constant would take its
		// default.
		cfg = getInstance();
	}
	
	/**
     * 构造方法
     */
	private MSGServerCfg(){
	}

	/**
     * 构造实例
     */
	synchronized
    public static MSGServerCfg getInstance(){
		// The null check makes loading happen only once; because the static block already calls
		// this method, later calls just return the instance.
		if(cfg==null){
			cfg = new MSGServerCfg();
			try {
				PropertiesConfig config = new PropertiesConfig("msg-server.properties");
				data = config.getProperties();
			} catch (Exception e) {
				//当不存在名为msg-server.properties的配置文件时，就用默认值
			}
		}
		return cfg;
	}
	
	private static String getProperty(String name){
		if (data.containsKey(name)){
			return data.get(name);
		}
		return null;
	}
	
	private static String getProperty(String name,String defval){
		String value = getProperty(name);
		if (value == null)
			return defval;
		else
			return value;
	}
	
	private static final String KEY_COMET_CHARSET = "comet.charset";
	private static final String KEY_COMET_CONNECTION_TIMEOUT = "comet.connection.timeout";
	private static final String KEY_COMET_GC_TIMEOUT = "comet.gc.timeout";
	private static final String KEY_COMET_SERVER_HTTP_PUSH = "comet.server.http.push";
	private static final String KEY_COMET_SERVER_USEMQ = "comet.server.usemq";
	
	private static final String DEFAULT_COMET_CHARSET = "utf-8";
	private static final String DEFAULT_COMET_CONNECTION_TIMEOUT = "30";
	private static final String DEFAULT_COMET_GC_TIMEOUT = "24";
	private static final String DEFAULT_COMET_SERVER_HTTP_PUSH = "true";
	private static final String DEFAULT_COMET_SERVER_USEMQ = "false";
	
	private static final String KEY_WEBSOCKET_CHARSET = "websocket.charset";
	private static final String KEY_WEBSOCKET_CONNECTION_TIMEOUT = "websocket.connection.timeout";
	
	private static final String DEFAULT_WEBSOCKET_CHARSET = "utf-8";
	private static final String DEFAULT_WEBSOCKET_CONNECTION_TIMEOUT = "30";
	
	public static final String COMET_CHARSET = getProperty(KEY_COMET_CHARSET, DEFAULT_COMET_CHARSET);
	/**
	 * Seconds to milliseconds: the default "30" gives 30 * 1000 = 30000; a non-numeric value makes
	 * parseInt throw during class initialization.
	 */
	public static final long COMET_CONNECTION_TIMEOUT = Integer.parseInt(getProperty(KEY_COMET_CONNECTION_TIMEOUT, DEFAULT_COMET_CONNECTION_TIMEOUT)) * 1000L;
	/**
	 * Hours to milliseconds: the default "24" gives 24 * 3600 * 1000 = 86400000, the age limit
	 * used by both the connection and the session cleanup tasks.
	 */
	public static final long COMET_GC_TIMEOUT = Long.parseLong(getProperty(KEY_COMET_GC_TIMEOUT,DEFAULT_COMET_GC_TIMEOUT)) * 3600L * 1000L;
	/**
	 * Only the exact string "true" enables this; "TRUE" or "yes" yields false.
	 */
	public static final boolean COMET_SERVER_HTTP_PUSH = "true".equals(getProperty(KEY_COMET_SERVER_HTTP_PUSH,DEFAULT_COMET_SERVER_HTTP_PUSH));
	public static final boolean COMET_SERVER_USEMQ = "true".equals(getProperty(KEY_COMET_SERVER_USEMQ,DEFAULT_COMET_SERVER_USEMQ));
	
	public static final String WEBSOCKET_CHARSET = getProperty(KEY_WEBSOCKET_CHARSET, DEFAULT_WEBSOCKET_CHARSET);
	public static final long WEBSOCKET_CONNECTION_TIMEOUT = Integer.parseInt(getProperty(KEY_WEBSOCKET_CONNECTION_TIMEOUT, DEFAULT_WEBSOCKET_CONNECTION_TIMEOUT)) * 1000L;
}
