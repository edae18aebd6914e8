/*
 * Traces the route to a host by sending probes with a rising TTL and recording the ICMP replies
 * that come back. UDP probes are answered through a separate raw ICMP socket, while ICMP echo
 * probes use a single socket. Both trace methods fill an ordered map from TTL to one result per
 * probe. They hand sending to PingHelper and reply matching to receiveTracerouteReply. A trace
 * stops after the hop where the destination answers, on some unreachable replies, or when the
 * thread is interrupted, and the sockets opened before the loop are closed on every exit path.
 */
package com.renretec.linkserver.util.ping;

import com.savarese.rocksaw.net.RawSocket;

import java.io.IOException;
import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Map;

import org.savarese.vserv.tcpip.ICMPEchoPacket;

/**
 * Specific utils for tracert
 */
public class TracertUtils {
    /**
     * ICMP type and code values compared with getType() and getCode(); a Port Unreachable (type 3,
     * code 3) answering a UDP probe means the probe reached the destination host itself.
     */
    public static final int TYPE_DESTINATION_UNREACHABLE = 3;
    public static final int TYPE_TIME_EXCEEDED = 11;
    public static final int CODE_PORT_UNREACHABLE = 3;

    /**
     * Runs UDP traceroute on the specified address
     *
     * @param destination   address to perform traceroute
     * @param source        source address to use in outgoing packets
     * @param identifier    identifier of outgoing packets
     * @param timeout       timeout for receive request
     * @param packetsOnHop  number of packets to send on each hop
     * @return              map: key - hop, value - results
     */
    public static Map<Integer, TracerouteRequestResult[]> udpTraceroute(InetAddress destination, InetAddress source, int identifier, long timeout, int packetsOnHop, int maxTtl) {
        // LinkedHashMap keeps hops in insertion order, so iterating the result lists TTL 1, 2, 3
        // and so on as they were probed.
        Map<Integer, TracerouteRequestResult[]> traceRouteResults = new LinkedHashMap<>();

        PingHelper pinger=new PingHelper();
        RawSocket outSocket = null;
        RawSocket inputSocket = null;

        try {
            // Probes leave on a UDP raw socket but the answers are ICMP messages, so a second raw
            // ICMP socket reads them; both sockets get the same timeout.
            outSocket = PingHelper.createRawSocket(timeout, PingHelper.UDP_PROTOCOL);
            inputSocket = PingHelper.createRawSocket(timeout, PingHelper.ICMP_PROTOCOL);

            // Single dummy write on the read socket before any replies are received
            inputSocket.write(destination, new byte[1]);

        } catch (Exception ex) {
            // closeSocket ignores null, so this cleanup works whether creation failed at the first
            // socket or the second.
            closeSocket(outSocket);
            closeSocket(inputSocket);
            throw new IllegalStateException("Failed to prepare sockets for tracert: " + ex.getMessage(), ex);
        }

        boolean destinationReached = false;

        try {
        // TTL runs from 1 up to maxTtl - 1: with maxTtl 4, hops 1, 2 and 3 are probed, and with
        // maxTtl of 1 or less the map comes back empty.
        for (int ttl = 1; ttl < maxTtl && !destinationReached; ttl++) {
            TracerouteRequestResult[] tries = new TracerouteRequestResult[packetsOnHop];
            // The array goes into the map before it is filled, so an early return still reports
            // this hop, with null entries for probes not yet sent.
            traceRouteResults.put(ttl, tries);
            for (int i = 0; i < packetsOnHop; i++) {
                TracerouteRequestResult res;
                try {
                    pinger.sendUdpPing(outSocket, ttl, destination, source, ttl, identifier);
                    res = receiveTracerouteReply(inputSocket, identifier, timeout);
                } catch (Exception ex) {
                    // A send or receive failure becomes an error-only result for this try and
                    // moves straight to the next try, skipping the destination and interrupt
                    // checks.
                    res = new TracerouteRequestResult();
                    res.setError(ex.getMessage());
                    tries[i] = res;
                    continue;
                }

                tries[i] = res;

                if (res.getType() == TYPE_DESTINATION_UNREACHABLE) {
                    if (res.getCode() == CODE_PORT_UNREACHABLE) {
                        // The remaining tries for this hop still run; the outer loop condition
                        // ends the trace once this hop is complete, and the continue below skips
                        // the interrupt check.
                        destinationReached = true;

                        continue;
                    } else {
                        if (i == 2) {
                            return traceRouteResults;
                        }
                    }
                }

                // isInterrupted leaves the flag set for the caller; the return passes through
                // finally, which closes both sockets.
                if (Thread.currentThread().isInterrupted()) {
                    return traceRouteResults;
                }
            }
        }
        } finally {
            closeSocket(outSocket);
            closeSocket(inputSocket);
        }
        return traceRouteResults;
    }

    /**
     * Runs ICMP traceroute on the specified address
     *
     * @param destination   address to perform traceroute
     * @param source        source address to use in outgoing packets
     * @param identifier    identifier of outgoing packets
     * @param timeout       timeout for receive request
     * @param packetsOnHop  number of packets to send on each hop
     * @return              map: key - hop, value - results
     */
    public static Map<Integer, TracerouteRequestResult[]> icmpTraceroute(InetAddress destination, InetAddress source, int identifier, long timeout, int packetsOnHop, int maxTtl) {
        Map<Integer, TracerouteRequestResult[]> traceRouteResults = new LinkedHashMap<>();
        // A single ICMP socket both sends echo requests and reads the replies, so there is no
        // dummy write and only one socket to close.
        PingHelper pinger = new PingHelper();
        RawSocket socket;

        try {
            socket = PingHelper.createRawSocket(timeout, PingHelper.ICMP_PROTOCOL);
        } catch (Exception ex) {
            throw new IllegalStateException("Failed to prepare sockets for tracert: " + ex.getMessage(), ex);
        }

        boolean destinationReached = false;

        try {
        for (int ttl = 1; ttl < maxTtl && !destinationReached; ttl++) {
            TracerouteRequestResult[] tries = new TracerouteRequestResult[packetsOnHop];
            traceRouteResults.put(ttl, tries);
            for (int i = 0; i < packetsOnHop; i++) {
                TracerouteRequestResult res;
                try {
                    pinger.sendICMPPing(socket, ttl, destination, source, ttl, identifier);
                    res = receiveTracerouteReply(socket, identifier, timeout);
                } catch (Exception ex) {
                    res = new TracerouteRequestResult();
                    res.setError(ex.getMessage());
                    tries[i] = res;
                    continue;
                }

                tries[i] = res;

                if (res.getType() == TYPE_DESTINATION_UNREACHABLE) {
                    if (i == 2) {
                        return traceRouteResults;
                    }
                } else if (res.getType() == 0) { // echo reply
                    destinationReached = true;
                }

                if (Thread.currentThread().isInterrupted()) {
                    return traceRouteResults;
                }
            }
        }
        } finally {
            closeSocket(socket);
        }
        return traceRouteResults;
    }

    private static void closeSocket(RawSocket socket) {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Reads packets until one matches identifier or the elapsed time exceeds timeout, then returns
     * the sender's address, ICMP type and code, and the elapsed milliseconds.
     */
    public static TracerouteRequestResult receiveTracerouteReply(RawSocket readSocket, int identifier, long timeout) throws IOException {
        byte[] recvData = new byte[2000];
        // The type, code and identifier of recvPacket are read after each receive has filled
        // recvData.
        ICMPEchoPacket recvPacket = PingHelper.getICMPReceivePacket(recvData);
        recvPacket.getData(recvData);

        long start = System.currentTimeMillis();
        byte[] srcAddress = new byte[4];

        for (;;) {
            PingHelper.receive(readSocket, recvData, srcAddress);
            double time = System.currentTimeMillis() - start;
            // Elapsed time is checked only after receive returns, so a packet that arrives late
            // yields a Timeout result even if it matched. With timeout 1000 and a reply at 1200
            // ms, the result carries time 1200 and type and code -1, which neither trace method
            // treats as unreachable or as an echo reply.
            if (timeout < time) {
                TracerouteRequestResult trr = new TracerouteRequestResult();
                trr.setError("Timeout");
                trr.setTime((long) time);
                trr.setType(-1);
                trr.setCode(-1);

                return trr;
            }
            // Big-endian 16-bit value from bytes 32 and 33: bytes 0x12 and 0x34 give 0x1234, that
            // is 4660, which is then compared with identifier.
            int recvID = ((recvData[32] & 0xFF) << 8) + (recvData[33] & 0xFF);
            // Accepts either an echo reply carrying our identifier or any packet whose bytes 32-33
            // hold it; any other packet is dropped and the loop reads again.
            if ((recvPacket.getType() == 0 && recvPacket.getIdentifier() == identifier) || recvID == identifier) {
                TracerouteRequestResult trr = new TracerouteRequestResult();
                trr.setAddress(srcAddress);
                trr.setCode(recvPacket.getCode());
                trr.setType(recvPacket.getType());
                trr.setTime((long) time);

                return trr;
            }
        }
    }
}
