/*
 * Contract for a client session that groups several connection IDs under one unique ID, group tag
 * and string attributes, which SessionManager uses to target pushed messages.
 */
package com.valvalio.message.server.comet;

import java.util.Set;

public interface ISession {
	//instance created time
	public long getCreationTime();
	
	public String getUniqueID();
	
	public void setUniqueID(String uniqueID);
	
	public String getGroupTag();
	
	public void setGroupTag(String groupTag);
	
	public String getAttribute(String key);
	
	public void setAttribute(String key, String value);
	
	public Set<Integer> getConnectionIDs();
	
	public void addConnectionID(int connectionID);
	
	public void removeConnectionID(int connectionID);
	
	public boolean hasConnectionID();
}
