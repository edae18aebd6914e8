/*
 * Sends a Wake-on-LAN magic packet to a MAC address through a UDP broadcast. `install` adds a
 * manager-only function taking MAC address, broadcast IP and UDP port. It also adds a root-context
 * action that calls this function by name after showing a parameters dialog. Each call wraps the
 * parameter table in a new instance, parses the MAC address and builds the packet. It then sends
 * the packet once over a new socket that is closed afterwards. Any failure, from a bad MAC to an
 * unresolvable host, reaches the caller as a ContextException.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.CallFunctionAction;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class WakeOnLan {
    public static final String F_EXECUTE_WOL = "executeWakeOnLAN";

    /**
     * Written into the port field's format as its A= value.
     */
    private static final int DEFAULT_UDP_PORT = 9;
    /**
     * Upper bound of the port field's V= range, which starts at 1.
     */
    private static final int MAX_PORT_VALUE = 65535;

    private static final String VF_MAC_ADDRESS = "macAddress";
    private static final String VF_BROADCAST_IP = "broadcastIP";
    private static final String VF_UDP_PORT = "udpPort";


    private static void createAndAddCallFunctionAction(Context netmanagementContext, ServerContext rootContext) {
        // The action refers to the function by name on the netmanagement context and shows no
        // result, since the function's output format is empty.
        CallFunctionAction action = new CallFunctionAction(F_EXECUTE_WOL, Lres.get().getString("wakeOnLan"), netmanagementContext, F_EXECUTE_WOL);
        action.setGroup(Lres.get().getString("networkManagementActionsGroup"));
        action.setShowParamsDialog(true);
        action.setShowResult(false);
        action.setPermissions(ServerPermissionChecker.getManagerPermissions());
        rootContext.addActionDefinition(action);
    }

    private static void createAndAddFunctionDefinition(Context netmanagementContext) {
        FunctionDefinition fd = new FunctionDefinition(F_EXECUTE_WOL, getInputFormat(), TableFormat.EMPTY_FORMAT, Lres.get().getString("wakeOnLan"));
        fd.setPermissions(ServerPermissionChecker.getManagerPermissions());
        fd.setImplementation(new FunctionImplementation() {
            @Override
            public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {

                try {
                    return new WakeOnLan(parameters).execute();
                } catch (Exception ex) {
                    throw new ContextException(Lres.get().getString("unableToExecuteWakeOnLan"), ex);
                }
            }
        });
        netmanagementContext.addFunctionDefinition(fd);
    }

    private static TableFormat getInputFormat() {
        TableFormat format = new TableFormat(1, 1);
        format.addField(FieldFormat.create(new StringBuilder("<").append(VF_MAC_ADDRESS).append("><")
                .append(FieldFormat.STRING_FIELD).append("><D=").append(Lres.get().getString("macAddress")).append(">")
                .toString()));
        format.addField(FieldFormat.create(new StringBuilder("<").append(VF_BROADCAST_IP).append("><")
                .append(FieldFormat.STRING_FIELD).append("><D=").append(Lres.get().getString("broadcastIP")).append(">")
                .toString()));
        // Produces a format string with A=9 and a V= range of 1 to 65535 on the integer port
        // field.
        format.addField(FieldFormat.create(new StringBuilder("<").append(VF_UDP_PORT).append("><")
                .append(FieldFormat.INTEGER_FIELD).append("><D=").append(Lres.get().getString("udpPort")).append("><A=")
                .append(DEFAULT_UDP_PORT).append("><V=<L=1 ").append(MAX_PORT_VALUE).append(">>").toString()));
        return format;
    }

    private static byte[] getMacBytes(String macStr) throws IllegalArgumentException {
        // Splits on colons or hyphens, so "01:23:45:67:89:AB" and "01-23-45-67-89-AB" both give
        // six parts; a mix of the two separators is also accepted.
        String[] hex = macStr.split("(\\:|\\-)");
        // Any count of parts other than six is rejected before parsing.
        if (hex.length != 6) {
            throw new IllegalArgumentException("Invalid MAC address.");
        }
        byte[] bytes = new byte[6];
        try {
            for (int i = 0; i < 6; i++) {
                // Each part is read as base 16 and cast to a byte; for example "AB" is 171, stored
                // as the signed byte -85, which is the same bit pattern on the wire.
                bytes[i] = (byte) Integer.parseInt(hex[i], 16);
            }
            return bytes;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid hex digit in MAC address.");
        }
    }

    public static void install(Context netmanagementContext) {
        createAndAddFunctionDefinition(netmanagementContext);
        // The action goes on the root context, while the function it calls stays on the
        // netmanagement context.
        ServerContext rootContext = Server.getContextManager().getRoot();
        createAndAddCallFunctionAction(netmanagementContext, rootContext);
    }


    private final DataTable parameters;

    public WakeOnLan(DataTable parametersDataTable) {
        this.parameters = parametersDataTable;
    }

    protected DataTable execute() throws IOException {
        DataRecord parametersRecord = parameters.rec();
        String macAddress = parametersRecord.getString(VF_MAC_ADDRESS);
        String broadcastIP = parametersRecord.getString(VF_BROADCAST_IP);
        Integer udpPort = parametersRecord.getInt(VF_UDP_PORT);
        // getByName accepts a literal address or a host name; a failed lookup throws
        // UnknownHostException, an IOException, which the function wraps.
        DatagramPacket packet = preparePacket(macAddress, udpPort, InetAddress.getByName(broadcastIP));
        // A fresh socket per call, closed in the finally block even when send throws.
        DatagramSocket socket = new DatagramSocket();
        try {
            socket.send(packet);
        } finally {
            socket.close();
        }
        // Returns null; the function declares an empty output format.
        return null;
    }

    private DatagramPacket preparePacket(String macAddress, Integer udpPort, InetAddress broadcastAddress) {
        byte[] macBytes = getMacBytes(macAddress);
        // With a six-byte MAC this is 6 + 16 × 6 = 102 bytes.
        final int datagramLength = 6 + 16 * macBytes.length;
        final int macAddressLength = 6;

        byte[] bytes = new byte[datagramLength];
        // The first six bytes are all 0xFF, the synchronisation stream that begins a magic packet.
        for (int i = 0; i < macAddressLength; i++) {
            bytes[i] = (byte) 0xff;
        }
        // Copies the MAC at offsets 6, 12, … 96, filling the buffer with exactly sixteen copies.
        for (int i = 6; i < bytes.length; i += macBytes.length) {
            System.arraycopy(macBytes, 0, bytes, i, macBytes.length);
        }

        // The Integer port is unboxed here; a port outside 0 to 65535 makes the DatagramPacket
        // constructor throw IllegalArgumentException.
        DatagramPacket packet = new DatagramPacket(bytes, bytes.length, broadcastAddress, udpPort);
        return packet;
    }
}
