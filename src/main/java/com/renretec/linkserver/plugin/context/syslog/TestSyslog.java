/*
 * JUnit tests that start threaded UDP syslog4j servers, send messages from clients and check what
 * the server's event handler receives. Most tests register a jMock expectation for exactly one
 * event from the given server whose message ends with the test text, then send and sleep so the
 * server thread can deliver it; the JMock runner checks the expectation when the test ends. The
 * last test swaps in a real handler that records the source address of the event. tearDown shuts
 * down the server and client fields after each test.
 */
package com.renretec.linkserver.plugin.context.syslog;

import java.net.InetAddress;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.jmock.Expectations;
import org.jmock.Mockery;
import org.jmock.integration.junit4.JMock;
import org.jmock.integration.junit4.JUnit4Mockery;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.productivity.java.syslog4j.Syslog;
import org.productivity.java.syslog4j.SyslogConfigIF;
import org.productivity.java.syslog4j.SyslogIF;
import org.productivity.java.syslog4j.impl.net.udp.UDPNetSyslogConfig;
import org.productivity.java.syslog4j.server.SyslogServer;
import org.productivity.java.syslog4j.server.SyslogServerEventHandlerIF;
import org.productivity.java.syslog4j.server.SyslogServerEventIF;
import org.productivity.java.syslog4j.server.SyslogServerIF;
import org.productivity.java.syslog4j.server.impl.net.udp.UDPNetSyslogServerConfig;

@RunWith(JMock.class)
public class TestSyslog {
	/**
	 * Clients send to this address, and testGetInetAddress expects it back as the event's source.
	 */
	private static final String SOURCE_IP = "127.0.0.1";

	Mockery context;

	private SyslogServerEventHandlerIF handler;

	private String message;

	private SyslogServerIF server;

	private SyslogIF client;

	@Before
	public void setUp() throws Exception {
		// A fresh Mockery per test keeps expectations from leaking between tests.
		context = new JUnit4Mockery();
		this.handler = context.mock(SyslogServerEventHandlerIF.class);
		message = "This is test Syslog entry.";
	}

	@Test
	public void testDefaultUdp() throws InterruptedException {
		this.server = SyslogServer.getThreadedInstance("udp");
		server.getConfig().addEventHandler(handler);
		checkEventFromToWith(server, handler, message);
		this.client = Syslog.getInstance("udp");
		sendMessageAndPause();
	}

	@Test
	public void startingOnAnotherPort() throws InterruptedException {
		// Uses a custom id and port 5555 so this server and client are separate from the default
		// "udp" instance.
		initializeServerAndClient("custom", 5555);

		checkEventFromToWith(server, handler, message);
		client.info(message);
		// Sent through the default "udp" instance, not the custom client; since the expectation
		// allows one event only, the test fails if this message also reaches the server.
		Syslog.getInstance("udp").info("lost message");
		Thread.sleep(300);
	}

	@Test
	public void startingOnBusyPort() throws InterruptedException {
		int port = 4444;
		initializeServerAndClient("custom1", port);
		// A second server on the same port, with no handler; it is not held in a field, so the
		// test shuts it down itself.
		SyslogServerIF server2 = this.createServer("custom2", port, null);
		checkEventFromToWith(server, handler, message);
		client.info(message);
		Syslog.getInstance("udp").info("lost message");
		Thread.sleep(300);
		server2.shutdown();
	}

	@Test
	public void testGetInetAddress() throws InterruptedException {
		// A real handler replaces the mock, so this test sets no jMock expectation.
		this.handler = new SyslogServerEventHandlerIFImplementation();
		initializeServerAndClient("TestGetInetAddress", 5555);
		server.getConfig().addEventHandler(handler);
		sendMessageAndPause();

		String sourceName = ((SyslogServerEventHandlerIFImplementation) handler).getSource().getHostAddress();

		MatcherAssert.assertThat(sourceName, Matchers.is(Matchers.equalTo(SOURCE_IP)));
	}

	// Records the source address of the received event.
	private final class SyslogServerEventHandlerIFImplementation implements SyslogServerEventHandlerIF {
		InetAddress source = null;

		@Override
		public void event(SyslogServerIF syslogServer, SyslogServerEventIF event) {
			try {
				// If extraction throws, source is set to null, which makes getSource return null.
				source = SyslogContextPlugin.extractInetAddressFrom(event);
			} catch (Exception ex) {
				this.source = null;
			}
		}

		public InetAddress getSource() {
			return this.source;
		}
	}

	private void initializeServerAndClient(String idString, int newPort) throws InterruptedException {
		// The server is created before the client, and the sleep below gives its thread time to
		// bind the port.
		this.server = createServer(idString, newPort, handler);
		this.client = createClient(idString, newPort);

		// Let server initialize properly.
		Thread.sleep(100);
	}

	private SyslogIF createClient(String idString, int newPort) {
		SyslogConfigIF clientConfig = new UDPNetSyslogConfig( SOURCE_IP, newPort);
		return Syslog.createInstance(idString, clientConfig);
	}

	private SyslogServerIF createServer(String idString, int newPort, SyslogServerEventHandlerIF aHandler) {
		UDPNetSyslogServerConfig serverConfig = new UDPNetSyslogServerConfig(newPort);
		SyslogServerIF srv = SyslogServer.createThreadedInstance(idString, serverConfig);
		// A null handler is allowed and leaves the server with no handler of its own.
		if (aHandler != null) {
			srv.getConfig().addEventHandler(aHandler);
		}
		return srv;
	}

	private void checkEventFromToWith(final SyslogServerIF server, final SyslogServerEventHandlerIF handler, final String message) {
		context.checking(new Expectations() {{
			// oneOf requires exactly one event, from this same server instance, whose message ends
			// with the expected text.
			oneOf(handler).event(with(equal(server)), with(new SyslogServerEventMatcher(message)));
		}});
	}

	private void sendMessageAndPause() throws InterruptedException {
		client.info(message);

		// Give the server time to receive the message.
		Thread.sleep(500);
	}

	@After
	public void tearDown() throws InterruptedException {
		// The null checks cover tests that never set a field; clearing them keeps a later test
		// from shutting down a stale instance.
		if (server != null) {
			server.shutdown();
			server = null;
		}
		if (client != null) {
			client.shutdown();
			client = null;
		}
	}

}
