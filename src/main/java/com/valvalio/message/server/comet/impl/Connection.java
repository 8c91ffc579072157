/*
 * Serves one channel's comet traffic. handleRequest sends path /push to handlePush, which parses a
 * JSON object and hands it to SessionManager; any other path registers the channel under the uid's
 * session and holds the request. sendMessage adds to a per-connection queue, and answer serializes
 * the whole queue into one JSON array, optionally wrapped in the callback, then write sends it.
 * doContinue and doStop answer a held request even when nothing is queued, and destroy detaches
 * the connection from its session. The held request and the queue share this object's monitor,
 * while session lookup, creation and removal share the SessionManager class monitor.
 */
package com.valvalio.message.server.comet.impl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.ToNumberPolicy;
import com.valvalio.common.data.DataMap;
import com.valvalio.common.data.IData;
import com.valvalio.message.config.MSGServerCfg;
import com.valvalio.message.server.comet.IConnection;
import com.valvalio.message.server.comet.ISession;
import com.valvalio.message.server.comet.SessionManager;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.codec.http.QueryStringDecoder;

/**
 * 一个channel上的comet长轮询连接：保持请求，有消息时返回消息的JSON数组。
 * 路径 /push 把请求体中的消息推送给query指定的接收者。
 */
public class Connection implements IConnection {
	private static final transient Logger log = Logger.getLogger(Connection.class);
	private static final String PUSH_PATH = "/push";
	private static final Charset CHARSET = Charset.forName(MSGServerCfg.COMET_CHARSET);
	/**
	 * Lazily parsed numbers write a pushed 1 back as 1 instead of 1.0, and serializeNulls keeps
	 * fields whose value is null.
	 */
	private static final Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LAZILY_PARSED_NUMBER).serializeNulls().create();

	private long creationTime = System.currentTimeMillis();
	/**
	 * Set by initial; getID and write dereference it, so initial must run before any request is
	 * handled.
	 */
	private Channel channel;
	private String sessionID;
	private String path;
	private String callback;
	private boolean keepAlive;
	/**
	 * The held request and the queue are guarded by this connection's lock.
	 */
	private HttpRequest request;
	/**
	 * Messages waiting for a held request, kept in arrival order; every answer sends and empties
	 * all of them.
	 */
	private List<IData> messages = new ArrayList<IData>();

	public Connection() {
	}

	public void initial(Channel channel) {
		this.channel = channel;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public int getID() {
		return channel.getId();
	}

	public String getSessionID() {
		return sessionID;
	}

	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}

	public Channel getChannel() {
		return channel;
	}

	public synchronized HttpRequest getRequest() {
		return request;
	}

	public synchronized void setRequest(HttpRequest request) {
		this.request = request;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getCallback() {
		return callback;
	}

	public void setCallback(String callback) {
		this.callback = callback;
	}

	public boolean getKeepAlive() {
		return keepAlive;
	}

	public void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}

	public void handleRequest(HttpRequest request) throws Exception {
		QueryStringDecoder decoder = new QueryStringDecoder(request.getUri());
		Map<String, List<String>> params = decoder.getParameters();
		setPath(decoder.getPath());
		// Reset on every request, so a poll without callback gets plain JSON even if an earlier
		// poll on this channel used one.
		setCallback(getParameter(params, "callback"));
		setKeepAlive(HttpHeaders.isKeepAlive(request));

		if (PUSH_PATH.equals(path)) {
			handlePush(request, params);
			return;
		}

		String uid = getParameter(params, "uid");
		// Checked before any session is touched, so "uid=&group=g" gets 400 and creates nothing.
		if (uid == null || "".equals(uid)) {
			write(HttpResponseStatus.BAD_REQUEST, "text/plain", "uid required");
			return;
		}

		// Finding or creating the session and destroy's removal of an empty one must not interleave.
		synchronized (SessionManager.class) {
			ISession session = SessionManager.get(uid);
			if (session == null) {
				session = SessionManager.createSession(Session.class);
				session.setUniqueID(uid);
				SessionManager.add(session);
			}
			// Only the first value of each parameter is used; "group" becomes the group tag and
			// anything else but uid and callback becomes an attribute, e.g. "?uid=pa1&room=r1"
			// sets room=r1.
			for (Map.Entry<String, List<String>> param : params.entrySet()) {
				String name = param.getKey();
				if ("group".equals(name))
					session.setGroupTag(param.getValue().get(0));
				else if (!"uid".equals(name) && !"callback".equals(name))
					session.setAttribute(name, param.getValue().get(0));
			}
			// A repeated poll on the same channel adds the same id again, which the set ignores.
			session.addConnectionID(getID());
		}
		// Recorded only after registration, so destroy can find the session to detach from.
		setSessionID(uid);

		synchronized (this) {
			this.request = request;
			// Messages queued between two polls are answered at once instead of waiting for the
			// next push.
			if (!messages.isEmpty())
				answer();
		}
	}

	/**
	 * The body is one JSON object; the query names the receivers, the first given wins.
	 */
	private void handlePush(HttpRequest request, Map<String, List<String>> params) {
		if (!MSGServerCfg.COMET_SERVER_HTTP_PUSH) {
			write(HttpResponseStatus.FORBIDDEN, "text/plain", "push disabled");
			return;
		}

		DataMap message;
		try {
			// An empty body makes Gson return null and a non-object such as "[1]" throws a
			// JsonParseException subtype; both end in 400.
			message = gson.fromJson(request.getContent().toString(CHARSET), DataMap.class);
		} catch (JsonParseException e) {
			message = null;
		}
		if (message == null) {
			write(HttpResponseStatus.BAD_REQUEST, "text/plain", "body must be a JSON object");
			return;
		}

		List<String> values = params.get("value");
		// The first matching receiver kind wins: uid, then group, then key with several values as
		// a set, then key with one value, which is null when no value is given, and otherwise
		// everyone.
		if (params.containsKey("uid"))
			SessionManager.sendMessageByUniqueId(getParameter(params, "uid"), message);
		else if (params.containsKey("group"))
			SessionManager.sendMessageByGroupTag(getParameter(params, "group"), message);
		else if (params.containsKey("key") && values != null && values.size() > 1)
			SessionManager.sendMessageByAttribute(getParameter(params, "key"), new HashSet<String>(values), message);
		else if (params.containsKey("key"))
			SessionManager.sendMessageByAttribute(getParameter(params, "key"), getParameter(params, "value"), message);
		else
			SessionManager.sendMessageToAll(message);

		// Sent once dispatch returns, whether or not any receiver matched.
		write(HttpResponseStatus.OK, "text/plain", "ok");
	}

	private static String getParameter(Map<String, List<String>> params, String name) {
		List<String> values = params.get(name);
		// First value of the parameter, or null when it is absent.
		return values == null ? null : values.get(0);
	}

	public synchronized void sendMessage(IData message) {
		messages.add(message);
		// Without a held request the message stays queued until the next poll on this channel.
		if (request != null)
			answer();
	}

	public synchronized void doContinue() {
		// Answers even an empty queue, which gives the body "[]".
		if (request != null)
			answer();
	}

	public synchronized void doStop() {
		if (request != null)
			answer();
		// The held request is answered before the close, so the client still gets the queued
		// messages.
		channel.close();
	}

	public void destroy() {
		// Null when this channel never polled, for example one that only pushed, so there is no
		// session to detach.
		if (sessionID != null) {
			synchronized (SessionManager.class) {
				ISession session = SessionManager.get(sessionID);
				if (session != null) {
					session.removeConnectionID(getID());
					// The session goes away with its last connection, so the uid no longer exists
					// in SessionManager.
					if (!session.hasConnectionID())
						SessionManager.remove(session);
				}
			}
		}

		synchronized (this) {
			request = null;
			// Drops undelivered messages so nothing is written to the closed channel later.
			messages.clear();
		}
	}

	/**
	 * Answers the held request with every queued message, in order, and empties the queue.
	 */
	private void answer() {
		// Callers hold this object's monitor with a request held. For example, two queued messages
		// give "[{...},{...}]", and callback "cb" turns that into "cb([...])".
		String body = gson.toJson(messages);
		if (callback != null)
			body = callback + "(" + body + ")";
		// Cleared before writing so each held request gets exactly one response.
		request = null;
		messages.clear();
		write(HttpResponseStatus.OK, callback != null ? "application/javascript" : "application/json", body);
	}

	private void write(HttpResponseStatus status, String contentType, String body) {
		HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, status);
		ChannelBuffer content = ChannelBuffers.copiedBuffer(body, CHARSET);
		response.headers().set(HttpHeaders.Names.CONTENT_TYPE, contentType + "; charset=" + MSGServerCfg.COMET_CHARSET);
		// Length is the byte count of the encoded body, not its character count, so multi-byte
		// characters are counted correctly.
		HttpHeaders.setContentLength(response, content.readableBytes());
		HttpHeaders.setKeepAlive(response, keepAlive);
		response.setContent(content);

		ChannelFuture future = channel.write(response);
		// Without keep-alive the channel closes once the write completes; with it the client can
		// poll again on the same socket.
		if (!keepAlive)
			future.addListener(ChannelFutureListener.CLOSE);
		if (log.isDebugEnabled())
			log.debug("comet write " + status + " to connection id:" + getID());
	}
}
