/*
 * Reacts to writer-idle events from the IdleStateHandler placed before it by calling doContinue on
 * the connection registered for that channel. Other idle states and channels without a connection
 * are ignored.
 */
package com.valvalio.message.server.comet;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.timeout.IdleState;
import org.jboss.netty.handler.timeout.IdleStateAwareChannelHandler;
import org.jboss.netty.handler.timeout.IdleStateEvent;

public class CometServerIdleStateAwareChannelHandler extends
		IdleStateAwareChannelHandler {
	
	@Override
	public void channelIdle(ChannelHandlerContext ctx, IdleStateEvent e) throws Exception {
		super.channelIdle(ctx, e);
		Channel channel = ctx.getChannel();
		if (channel != null && IdleState.WRITER_IDLE.equals(e.getState())) {
			IConnection conn = ConnectionManager.get(channel.getId());

			if (conn != null) {
				conn.doContinue();
			}
		}
	}
}
