/*
 * Sends one DHCP DISCOVER to a chosen server address over a socket bound to port 67, then checks
 * whether the reply carries the same transaction id. The constructor opens the socket with a
 * receive timeout. discover builds and sends the request and keeps the reply. getReply reads the
 * offered address from that kept reply, and stop closes the socket. getReply has data only after
 * discover, and the client cannot send again once stopped.
 */
package com.renretec.linkserver.plugin.device.ip.dhcp;

import com.renretec.linkserver.plugin.device.ip.IpHostDeviceDriver;

import edu.bucknell.net.JDHCP.DHCPMessage;
import edu.bucknell.net.JDHCP.DHCPSocket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * DHCP client to discover a DHCP server.
 */
public class DhcpClient {
    
    /**
     * DHCP option code that carries the message type; buildDiscoverMessage sets it to 1, which
     * marks the message as a DISCOVER.
     */
    static final int MESSAGE_TYPE = 53;
    
    private final byte macAddress[];    
    /**
     * Source of the transaction id, so each request gets a fresh id that its answer can be matched
     * against.
     */
    private final Random ranXid;
    
    private DHCPSocket socket;
    private DHCPMessage answerMessage;
    
    private final boolean isRelayAgent = true;
    
    public DhcpClient(byte macAddress[], long timeout) throws SocketException {
        this.macAddress = macAddress;
        socket = new DHCPSocket(67);
        // The long timeout is narrowed to int milliseconds and bounds how long receive waits in
        // discover.
        socket.setSoTimeout((int) timeout);
        ranXid = new Random();
    }
    
    /**
     * Creates a new instance of DHCPClient
     */
    public DhcpClient(String macAddress, long timeout) throws SocketException {
        this(chaddrToByte(macAddress), timeout);
    }

    /**
     * Converts the string of MAC address to byte[] 
     */
    public static byte[] chaddrToByte(String chaddrString) {
       StringTokenizer token = new StringTokenizer(chaddrString,":");
        // Returns a 16-byte array, the size of the DHCP chaddr field; only the first six bytes are
        // filled and the rest stay zero. The input needs at least six colon-separated hex tokens,
        // or nextToken throws; "0a:1b:2c:3d:4e:5f" gives bytes 0x0a, 0x1b, 0x2c, 0x3d, 0x4e, 0x5f
        // followed by ten zeros.
        byte[] outHwaddr = new byte[16];
        for (int i = 0; i < 6; i++) {
            int temp = Integer.parseInt(token.nextToken(), 16);
            outHwaddr[i] = (byte) temp;
        } 
        return outHwaddr;
    }

    /**
     * Formats bytes as lowercase hex pairs joined by colons, masking each nibble so negative bytes
     * print correctly: {0x0a, (byte) 0xff} gives "0a:ff". The final substring drops the trailing
     * colon, so an empty array makes it throw.
     */
    public static String addressToString(byte[] address)
    {
        char[] hexDigit = {
                '0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        String s = "";
        for (byte b : address) {
            s += hexDigit[(b >> 4) & 0xf];
            s += hexDigit[b & 0xf];
            s += ":";
        }
        return s.substring(0, s.length() -1);
    }
    
    /**
     * Sends a DHCP DISCOVER to the given server and waits for the answer
     * @return Whether the answer has the same transaction id as the request
     */  
    public boolean discover(String dhcpServerAddress) throws IOException {    
        InetAddress serverIP = InetAddress.getByName(dhcpServerAddress);
        int portNum = 67;

        DHCPMessage discoverMessage = buildDiscoverMessage(serverIP, portNum);

        socket.send(discoverMessage);
        
        // The reply is kept in a field so getReply can read the offered address later, even after
        // stop has closed the socket.
        answerMessage = new DHCPMessage(serverIP,portNum);
        socket.receive(answerMessage);
        return discoverMessage.getXid() == answerMessage.getXid();
    }

    private DHCPMessage buildDiscoverMessage(InetAddress serverIP, int portNum) {
        DHCPMessage messageOut = new DHCPMessage(serverIP, portNum);
        messageOut.setOp ((byte) 1);//1 is client to server
        messageOut.setHtype ((byte) 1);
        // Hardware type 1 with length 6 describes a six-byte Ethernet address, matching the six
        // bytes chaddrToByte fills.
        messageOut.setHlen ((byte) 6);
        messageOut.setHops ((byte) 0);
        messageOut.setXid (ranXid.nextInt ());//Randomly generated number
        messageOut.setSecs ((short) 0);
        messageOut.setFlags ((short) 0);
        messageOut.setChaddr (macAddress);
        // The local host address goes into the relay agent field; if it cannot be resolved, the
        // warning is logged and the message is still sent with that field unset.
        if (isRelayAgent) {
            try {
                InetAddress ia = InetAddress.getLocalHost();
                messageOut.setGiaddr(ia.getAddress());
            } catch (UnknownHostException ex) {
                IpHostDeviceDriver.LOGGER.warn("Unable to get local address in DHCP client", ex);
            }
        }
        byte[] opt = new byte[1];
        opt[0] = 1;
        messageOut.setOption(MESSAGE_TYPE,opt);
        return messageOut;
    }
    
    /**
     * Stop the socket and clean up
     */
    public void stop() {
        // Setting socket to null makes a second stop call do nothing.
        if (socket != null)
            socket.close();
        socket = null;
    }


    public String getReply()    {
        try {
            // answerMessage is set only by discover, so discover must run first; an address array
            // of invalid length makes this return null.
            return InetAddress.getByAddress(answerMessage.getYiaddr()).getHostAddress();
        } catch (UnknownHostException ex)   {
            return null;
        }
    }
}
