/*
 * Starts the comet message server. It builds a Netty NIO server bootstrap and installs the comet
 * pipeline factory, so each accepted channel gets its own handler chain, then binds to a port and
 * logs the bound address.
 */
package com.valvalio.message.server;

import com.valvalio.message.server.comet.CometServerPipelineFactory;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;

/**
 * 启动comet消息服务器。
 */
public class Server {
	private static final transient Logger log = Logger.getLogger(Server.class);

	/**
	 * Binds the comet pipeline on the port (0 picks a free one) and returns the bound channel.
	 */
	public static Channel start(int port) {
		// The first pool supplies the accepting (boss) threads and the second the I/O worker
		// threads; both grow on demand.
		ServerBootstrap bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(
				Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
		bootstrap.setPipelineFactory(new CometServerPipelineFactory());
		Channel channel = bootstrap.bind(new InetSocketAddress(port));
		log.info("comet server started on " + channel.getLocalAddress());
		return channel;
	}

	public static void main(String[] args) {
		// Port comes from the first argument, 8080 when none is given; a non-numeric argument
		// throws NumberFormatException.
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
	}
}
