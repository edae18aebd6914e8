/*
 * Tests UdpListener end to end on the loopback interface. A listener is bound to port 55555 with a
 * PacketCounter as its processor, and ten identical 1000-byte datagrams are sent 50 ms apart. The
 * test checks that the listener thread runs only between start and stop and that at least one
 * packet arrived intact. Because UDP gives no delivery guarantee, the test asks for more than zero
 * packets rather than all ten.
 */
package com.renretec.linkserver.plugin.context.netflow;

import com.renretec.linkserver.plugin.context.netflow.interfaces.UdpProcessor;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;

@RunWith(BlockJUnit4ClassRunner.class)
public class TestEnvUdpListener
{
    @Test
    public void testReceivesPacketsThenStops() throws InterruptedException, IOException
    {
        byte[] packet = initializePacket();
        InetAddress address = InetAddress.getByName("127.0.0.1");
        int port = 55555;
        int timeout = 10;
        PacketCounter packetCounter = new PacketCounter(packet);
        
        // The receive buffer is 2000 bytes, twice the packet size, so each datagram fits whole.
        UdpListener listener = new UdpListener(port, timeout, packetCounter, 2 * packet.length);
        
        Thread thread = listener.getThread();
        // getThread returns the thread before start, which lets the test confirm it is not running
        // yet.
        MatcherAssert.assertThat(thread.isAlive(), Matchers.is(false));
        
        listener.start();
        MatcherAssert.assertThat(thread.isAlive(), Matchers.is(true));
        
        int count = 10;
        for (int i = 0; i < count; i++)
        {
            send(packet, address, port);
            Thread.sleep(50);
        }
        listener.stop();
        // Waits one timeout period after stop, so the test relies on the listener thread ending
        // within that time.
        Thread.sleep(timeout);
        MatcherAssert.assertThat("Thread is expected to be alive",  thread.isAlive(), Matchers.is(false));
        MatcherAssert.assertThat("No packets received", packetCounter.getReceivedPacketsCount(), Matchers.is(Matchers.greaterThan(0)));
    }
    
    private void send(byte[] aPacket, InetAddress aAddress, int aPort) throws SocketException, IOException
    {
        DatagramPacket dp = new DatagramPacket(aPacket, aPacket.length, aAddress, aPort);
        DatagramSocket ds = new DatagramSocket();
        ds.setSoTimeout(10);
        ds.send(dp);
        ds.close();
    }
    
    /**
     * Fills every byte with 'e' so the receiver can compare full contents against a known pattern.
     */
    private byte[] initializePacket()
    {
        byte[] packet = new byte[1000];
        for (int i = 0; i < packet.length; i++)
        {
            packet[i] = 'e';
        }
        return packet;
    }
    
    /**
     * Counts datagrams and checks that each one matches the sent bytes.
     */
    private final class PacketCounter implements UdpProcessor
    {
        int receivedPackets;
        private final byte[] expectedData;

        PacketCounter(byte[] aExpectedBytes)
        {
            this.expectedData = aExpectedBytes;
            receivedPackets = 0;
        }

        @Override
        public void process(DatagramPacket packet)
        {
            byte[] actualData = new byte[packet.getLength()];
            // Copies only the received slice, from the offset for the datagram length, because the
            // listener's buffer is larger than one packet.
            System.arraycopy(packet.getData(), packet.getOffset(), actualData, 0, packet.getLength());
            MatcherAssert.assertThat(actualData, Matchers.is(Matchers.equalTo(expectedData)));
            
            receivedPackets++;
        }
        
        public int getReceivedPacketsCount()
        {
            return this.receivedPackets;
        }
    }
    
}
