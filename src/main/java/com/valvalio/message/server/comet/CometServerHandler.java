/*
 * Final upstream handler of the comet pipeline; it ties each Netty channel to one IConnection
 * stored in ConnectionManager under the channel id. On connect it creates and registers a
 * Connection. Each decoded HTTP request is looked up by channel id and handed to that connection.
 * On disconnect the entry is unmapped and destroyed. Errors close the channel: common client-side
 * failures are logged at debug level and all others at error level.
 */
package com.valvalio.message.server.comet;

import com.valvalio.message.server.comet.impl.Connection;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.HttpRequest;

public class CometServerHandler extends SimpleChannelUpstreamHandler {
	private static final transient Logger log = Logger.getLogger(CometServerHandler.class);
	
	public CometServerHandler(){
	}
 
    /**
     * Reuses a connection already registered for this channel id, so a repeated connect event does
     * not replace it.
     */
    public IConnection createConnection(Channel channel){
    	IConnection conn = ConnectionManager.get(channel.getId());
    	if (conn == null) {
        	// May return null if instantiation fails; add then ignores it, and later requests on
        	// this channel throw in messageReceived.
        	conn = ConnectionManager.createConnection(Connection.class,channel);

        	ConnectionManager.add(conn);
    	}
    	
    	return conn;
    }
    
    /**
     * Unmaps the connection before destroying it, so lookups by channel id stop finding it.
     */
    public IConnection removeConnection(Channel channel){
        IConnection conn = ConnectionManager.get(channel.getId());
        if (conn != null) {
        	ConnectionManager.remove(conn);
        	conn.destroy();
        }
        
        return conn;
    }
    
    @Override
    public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        createConnection(ctx.getChannel());
    	super.channelConnected(ctx, e);
    }
 
    @Override
    public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
    	removeConnection(ctx.getChannel());
    	super.channelDisconnected(ctx, e);
    }
 
    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        Channel channel = ctx.getChannel();
        
        // The chunk aggregator earlier in the pipeline delivers whole requests; any other message
        // type fails this cast and is logged at error level.
        HttpRequest request = (HttpRequest)e.getMessage();
        IConnection conn = ConnectionManager.get(channel.getId());

        //处理动作
        if (request != null && conn != null) {
        	conn.handleRequest(request);
        } else {
        	// A channel with no registered connection ends up here; exceptionCaught then closes it
        	// and, since this is an IllegalArgumentException, logs it only at debug level.
        	throw new IllegalArgumentException("handleRequest error arguaments");
        }
    }

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e)
			throws Exception {
		Channel channel = ctx.getChannel();
		channel.close();
		
		Throwable throwable = e.getCause();
		String s = throwable.toString();
        // Matching is by prefix of toString, which starts with the exact class name:
        // "java.io.IOException: Connection reset" matches, but a subclass such as
        // java.io.EOFException does not and is logged as an error.
        if (s.startsWith("scala.runtime.NonLocalReturnControl")
                || s.startsWith("java.nio.channels.ClosedChannelException")
                || s.startsWith("java.io.IOException")
                || s.startsWith("javax.net.ssl.SSLException")
                || s.startsWith("java.lang.IllegalArgumentException")) {
            //client side errors are only logged at debug level
        	if (log.isDebugEnabled())
        		log.debug("CometServerHandler:" + this.getClass().getName() + " -> BadClientSilencer" , throwable);
        } else {
            log.error("CometServerHandler Error:" + this.getClass().getName() + "->" , throwable);
        }
	}
}
