/*
 * Runs the real server in-process and checks comet behaviour end to end. Tests open sockets with
 * open, write hand-built HTTP/1.1 requests with send and parse replies with read. subscribe blocks
 * until SessionManager shows the poll registered, so messages sent afterwards reach a held
 * request, and push posts to /push on a fresh socket. Each test uses its own uid, as
 * SessionManager state is static and outlives a single test.
 */
package com.valvalio.message.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valvalio.common.data.DataMap;
import com.valvalio.common.data.IData;
import com.valvalio.message.server.comet.ConnectionManager;
import com.valvalio.message.server.comet.ISession;
import com.valvalio.message.server.comet.SessionManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.jboss.netty.channel.Channel;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the real server on a free port and speaks HTTP/1.1 to it over plain sockets.
 */
public class CometServerTest {
	private static Channel server;
	private static int port;

	@BeforeClass
	public static void startServer() {
		server = Server.start(0);
		// The real port is read back from the bound channel's local address.
		port = ((InetSocketAddress) server.getLocalAddress()).getPort();
	}

	@AfterClass
	public static void stopServer() {
		server.close().awaitUninterruptibly();
	}

	private static Socket open() throws IOException {
		Socket socket = new Socket("127.0.0.1", port);
		// A ten-second read timeout makes a missing answer fail the test instead of hanging it.
		socket.setSoTimeout(10000);
		return socket;
	}

	private static void send(Socket socket, String method, String uri, String body) throws IOException {
		byte[] content = body.getBytes(StandardCharsets.UTF_8);
		// Content-Length is the UTF-8 byte count, e.g. 0 for an empty body.
		String head = method + " " + uri + " HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Length: " + content.length + "\r\n\r\n";
		socket.getOutputStream().write(head.getBytes(StandardCharsets.US_ASCII));
		socket.getOutputStream().write(content);
		socket.getOutputStream().flush();
	}

	/**
	 * Reads one response and gives its status code and body, e.g. "200 []".
	 */
	private static String read(Socket socket) throws IOException {
		InputStream in = socket.getInputStream();
		// The status code is the second token, e.g. "200" from "HTTP/1.1 200 OK".
		String status = line(in).split(" ")[1];
		int length = 0;
		for (String header = line(in); !header.isEmpty(); header = line(in)) {
			// Matched case-insensitively; substring(15) skips the 15 characters of
			// "content-length:".
			if (header.toLowerCase().startsWith("content-length:"))
				length = Integer.parseInt(header.substring(15).trim());
		}
		byte[] body = new byte[length];
		// readFully blocks until exactly Content-Length bytes arrive, so a short body fails with
		// an exception.
		new DataInputStream(in).readFully(body);
		return status + " " + new String(body, StandardCharsets.UTF_8);
	}

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Line ends are LF, with CR dropped, and end of stream before LF throws.
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0)
				throw new IOException("connection closed");
			if (c != '\r')
				out.write(c);
		}
		return new String(out.toByteArray(), StandardCharsets.US_ASCII);
	}

	private static void waitUntil(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
		// Polls every 10 ms and fails the assertion once 5000 ms have passed.
		long deadline = System.currentTimeMillis() + 5000;
		while (!condition.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
			Thread.sleep(10);
		}
	}

	/**
	 * Sends a long poll and returns once its session holds this connection's id.
	 */
	private static Socket subscribe(final String uid, String query) throws Exception {
		Socket socket = open();
		send(socket, "GET", "/comet?uid=" + uid + query, "");
		waitUntil("session " + uid, new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				ISession session = SessionManager.get(uid);
				return session != null && session.hasConnectionID();
			}
		});
		return socket;
	}

	private static String push(String query, String body) throws IOException {
		Socket socket = open();
		try {
			send(socket, "POST", "/push" + query, body);
			return read(socket);
		} finally {
			socket.close();
		}
	}

	private static IData message(String text) {
		IData message = new DataMap();
		message.put("text", text);
		return message;
	}

	@Test
	public void heldPollReceivesPushedMessagesInOrder() throws Exception {
		Socket socket = subscribe("order", "");
		SessionManager.sendMessageByUniqueId("order", message("one"));
		SessionManager.sendMessageByUniqueId("order", message("two"));
		// The first send answered the held poll at once, so only "one" is in it.
		assertEquals("200 [{\"text\":\"one\"}]", read(socket));
		// The second message waited in the queue for the next poll on the same channel.
		send(socket, "GET", "/comet?uid=order", "");
		// Works on the same socket because the response kept the connection alive.
		assertEquals("200 [{\"text\":\"two\"}]", read(socket));
		socket.close();
	}

	@Test
	public void sendMessageByIdAnswersThatConnection() throws Exception {
		Socket socket = subscribe("byid", "");
		int id = SessionManager.get("byid").getConnectionIDs().iterator().next();
		ConnectionManager.sendMessageById(id, message("direct"));
		assertEquals("200 [{\"text\":\"direct\"}]", read(socket));
		socket.close();
	}

	@Test
	public void idlePollIsAnsweredEmptyAfterTimeout() throws Exception {
		Socket socket = subscribe("idle", "");
		long start = System.currentTimeMillis();
		assertEquals("200 []", read(socket));
		// The empty answer arrives only after at least a second.
		assertTrue(System.currentTimeMillis() - start >= 1000);
		socket.close();
	}

	@Test
	public void callbackWrapsTheAnswer() throws Exception {
		Socket socket = subscribe("jsonp", "&callback=cb");
		SessionManager.sendMessageByUniqueId("jsonp", message("hi"));
		assertEquals("200 cb([{\"text\":\"hi\"}])", read(socket));
		socket.close();
	}

	@Test
	public void subscribeWithoutUidIsBadRequest() throws Exception {
		Socket socket = open();
		send(socket, "GET", "/comet?uid=&group=g", "");
		assertEquals("400 uid required", read(socket));
		socket.close();
	}

	@Test
	public void closedClientLeavesBothManagers() throws Exception {
		Socket socket = subscribe("gone", "");
		final int id = SessionManager.get("gone").getConnectionIDs().iterator().next();
		assertTrue(ConnectionManager.existById(id));
		// Closing the client socket is enough to clear both managers, with no request to the
		// server.
		socket.close();
		waitUntil("cleanup", new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return !ConnectionManager.existById(id) && !SessionManager.existByUniqueId("gone");
			}
		});
	}

	@Test
	public void httpPushByUniqueId() throws Exception {
		Socket socket = subscribe("pu1", "");
		assertEquals("200 ok", push("?uid=pu1", "{\"text\":\"hi\",\"n\":1}"));
		// The pushed number 1 comes back as 1, not 1.0.
		assertEquals("200 [{\"text\":\"hi\",\"n\":1}]", read(socket));
		socket.close();
	}

	@Test
	public void httpPushByGroupSkipsOtherGroups() throws Exception {
		Socket member = subscribe("pg1", "&group=ga");
		Socket other = subscribe("pg2", "&group=gb");
		assertEquals("200 ok", push("?group=ga", "{\"text\":\"group\"}"));
		assertEquals("200 [{\"text\":\"group\"}]", read(member));
		// If the group push had reached pg2, its first answer would hold "group"; getting "marker"
		// shows it received nothing.
		push("?uid=pg2", "{\"text\":\"marker\"}");
		assertEquals("200 [{\"text\":\"marker\"}]", read(other));
		member.close();
		other.close();
	}

	@Test
	public void httpPushByAttributeWithOneOrSeveralValues() throws Exception {
		Socket first = subscribe("pa1", "&room=r1");
		Socket second = subscribe("pa2", "&room=r2");
		assertEquals("200 ok", push("?key=room&value=r1", "{\"text\":\"one\"}"));
		assertEquals("200 [{\"text\":\"one\"}]", read(first));
		send(first, "GET", "/comet?uid=pa1&room=r1", "");
		assertEquals("200 ok", push("?key=room&value=r1&value=r2", "{\"text\":\"both\"}"));
		assertEquals("200 [{\"text\":\"both\"}]", read(first));
		// r2 missed the single-value push, so its first answer is the one to both.
		assertEquals("200 [{\"text\":\"both\"}]", read(second));
		first.close();
		second.close();
	}

	@Test
	public void httpPushToAll() throws Exception {
		Socket socket = subscribe("pall", "");
		assertEquals("200 ok", push("", "{\"text\":\"all\"}"));
		assertEquals("200 [{\"text\":\"all\"}]", read(socket));
		socket.close();
	}

	@Test
	public void httpPushWithoutJsonObjectIsBadRequest() throws Exception {
		// An empty body parses to null and "[1]" is not an object; only the status code is
		// compared.
		assertEquals(400, Integer.parseInt(push("", "").substring(0, 3)));
		assertEquals(400, Integer.parseInt(push("", "[1]").substring(0, 3)));
	}
}
