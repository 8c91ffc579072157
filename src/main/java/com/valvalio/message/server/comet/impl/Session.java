/*
 * Per-uid state: group tag, string attributes and the ids of every connection polling for that
 * uid. Connection fills it while registering a poll and empties it in destroy.
 */
package com.valvalio.message.server.comet.impl;

import com.valvalio.message.server.comet.ISession;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 一个用户（uid）的Session，记录它的分组、属性和所有连接id。
 */
public class Session implements ISession {
	private long creationTime = System.currentTimeMillis();
	private String uniqueID;
	private String groupTag;
	/**
	 * ConcurrentHashMap rejects null, so setAttribute with a null key or value throws
	 * NullPointerException.
	 */
	private Map<String, String> attributes = new ConcurrentHashMap<String, String>();
	/**
	 * Safe to iterate while connections are added and removed.
	 */
	private Set<Integer> connectionIDs = ConcurrentHashMap.newKeySet();

	public Session() {
	}

	public long getCreationTime() {
		return creationTime;
	}

	public String getUniqueID() {
		return uniqueID;
	}

	public void setUniqueID(String uniqueID) {
		this.uniqueID = uniqueID;
	}

	public String getGroupTag() {
		return groupTag;
	}

	public void setGroupTag(String groupTag) {
		this.groupTag = groupTag;
	}

	public String getAttribute(String key) {
		return attributes.get(key);
	}

	public void setAttribute(String key, String value) {
		attributes.put(key, value);
	}

	public Set<Integer> getConnectionIDs() {
		// Returns the live set, not a copy; iteration reflects later additions and removals.
		return connectionIDs;
	}

	public void addConnectionID(int connectionID) {
		connectionIDs.add(connectionID);
	}

	public void removeConnectionID(int connectionID) {
		// The int is boxed to an Integer and removed by value, not by position.
		connectionIDs.remove(connectionID);
	}

	public boolean hasConnectionID() {
		return !connectionIDs.isEmpty();
	}
}
