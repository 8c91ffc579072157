/*
 * Builds a fresh handler chain for every accepted channel: HTTP decoding and aggregation, response
 * encoding, writer-idle detection and then the two comet handlers.
 */
package com.valvalio.message.server.comet;

import com.valvalio.message.config.MSGServerCfg;

import java.util.concurrent.TimeUnit;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.jboss.netty.handler.timeout.IdleStateHandler;
import org.jboss.netty.util.HashedWheelTimer;
import org.jboss.netty.util.Timer;

public class CometServerPipelineFactory implements ChannelPipelineFactory {
	/**
	 * One timer shared by all pipelines, so idle checks for every channel run on a single timer
	 * thread.
	 */
	private static final Timer timer = new HashedWheelTimer();
	
    public ChannelPipeline getPipeline() throws Exception {
    	// Order matters: requests are aggregated up to 1048576 bytes (1 MiB) before they reach the
    	// handlers. Only the writer idle time is enabled (-1 disables the others), and it fires
    	// after COMET_CONNECTION_TIMEOUT ms, 30000 by default.
    	return Channels.pipeline(new HttpRequestDecoder(),
                        new HttpChunkAggregator(1048576),
                        new HttpResponseEncoder(),
                        new IdleStateHandler(timer, -1, MSGServerCfg.COMET_CONNECTION_TIMEOUT, -1, TimeUnit.MILLISECONDS),
                        new CometServerIdleStateAwareChannelHandler(),
                        new CometServerHandler());
    }
}
