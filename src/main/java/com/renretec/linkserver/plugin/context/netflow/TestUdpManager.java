/*
 * Tests UdpManager with jMock: the parser and the packet consumer are mocks. The expectations
 * require that one datagram handed to process is parsed once and that the resulting packet reaches
 * the consumer once. The datagram is injected directly through process, so it travels through the
 * manager's queue and collector thread, not the socket. Short sleeps give the started threads time
 * to run before the test ends and the JMock runner checks the expectations.
 */
package com.renretec.linkserver.plugin.context.netflow;

import com.renretec.linkserver.event.AggreGateEventAppender;
import com.renretec.linkserver.plugin.context.netflow.interfaces.NetFlowPacketProcessor;
import com.renretec.linkserver.plugin.context.netflow.interfaces.UdpParser;
import com.renretec.linkserver.plugin.context.netflow.protocol.FlowPacket;

import java.net.DatagramPacket;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.jmock.Expectations;
import org.jmock.Mockery;
import org.jmock.integration.junit4.JMock;
import org.jmock.integration.junit4.JUnit4Mockery;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(JMock.class)
public class TestUdpManager
{
  /**
   * Runs once per class, sending debug output of the plugin logger to the console and to an
   * AggreGateEventAppender so the test's progress lines appear.
   */
  static
  {
    BasicConfigurator.configure();
    ((Logger) LogManager.getLogger(NetFlowContextPlugin.LOGGER.getName())).addAppender(new AggreGateEventAppender());
    NetFlowContextPlugin.LOGGER.setLevel(Level.DEBUG);
  }

  Mockery context;

  @Before
  public void setUp() throws Exception
  {
    context = new JUnit4Mockery();
  }

  @Test
  public void testParsesUdpPacketAndPassesNetflowPacketToConsumer() throws InterruptedException, UdpParsingException
  {
    byte[] buffer = new byte [100];
    // The datagram has no address, so UdpManager skips the source filter and passes it straight to
    // the parser.
    final DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);

    final UdpParser parser = context.mock(UdpParser.class);
    final NetFlowPacketProcessor consumer = context.mock(NetFlowPacketProcessor.class);

    // The port and buffer size configure a real UdpListener, which binds port 2055 once start is
    // called.
    final UdpManager udpManager = new UdpManager("Test", parser, consumer, 2055, 102400);

    context.checking(new Expectations()
    {
      {
        final FlowPacket packet1 = context.mock(FlowPacket.class);

        oneOf(parser).createPacket(with(datagram));
        will(returnValue(packet1));

        oneOf(consumer).process(packet1);
      }
    });

    NetFlowContextPlugin.LOGGER.debug("------------ Test: Starting UdpManager...");
    udpManager.start();
    Thread.sleep(50);

    NetFlowContextPlugin.LOGGER.debug("------------ Test: Processing a datagram...");
    udpManager.process(datagram);

    NetFlowContextPlugin.LOGGER.debug("------------ Test: Datagram submitted, waiting...");
    Thread.sleep(50);

    NetFlowContextPlugin.LOGGER.debug("------------ Test: Finished");
  }
}
