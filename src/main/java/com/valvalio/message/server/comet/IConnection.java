/*
 * Contract for one comet connection bound to a Netty channel, which ConnectionManager stores, the
 * handlers drive and SessionManager addresses by id.
 */
package com.valvalio.message.server.comet;

import com.valvalio.common.data.IData;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.handler.codec.http.HttpRequest;

public interface IConnection {
	/**
	 * ConnectionManager calls this right after instantiation, and only when a channel is supplied.
	 */
	public void initial(Channel channel);
	
	//instance created time
	public long getCreationTime();
	
	//channelId
	public int getID();
	
	public String getSessionID();
	
	public void setSessionID(String sessionID);
	
    public Channel getChannel();
    
    public HttpRequest getRequest();
    
    public void setRequest(HttpRequest request);
    
    public String getPath();
    
    public void setPath(String path);
    
    public String getCallback();
    
    public void setCallback(String callback);
    
    public boolean getKeepAlive();
    
    public void setKeepAlive(boolean keepAlive);
    
    public void handleRequest(HttpRequest request) throws Exception;
    
    public void sendMessage(IData message);
    
    public void doContinue();
    
    public void doStop();
    
    /**
     * Called after the connection is unmapped, both by the channel handler and by the daily
     * cleanup.
     */
    public void destroy();
}
