/*
 * Runs a ScriptTable conversation with a device over telnet and returns the table the script
 * fills. execute preprocesses the script with the given parameters, then opens a TelnetClient to
 * the address on the configured port and sends two subnegotiation messages. It then hands a
 * timeout-wrapped input stream and an ISO-8859-1 writer to ScriptTable.run. Each failure path
 * disconnects the client and rethrows a DeviceException, and the finally block closes any
 * connection still open.
 */
package com.renretec.linkserver.plugin.device.ip.ccm;

import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.linkserver.plugin.device.ip.Lres;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.UnknownHostException;
import java.util.concurrent.TimeoutException;

import org.apache.commons.net.telnet.EchoOptionHandler;
import org.apache.commons.net.telnet.InvalidTelnetOptionException;
import org.apache.commons.net.telnet.TelnetClient;

public class ScriptTableTelnet implements ScriptTableTransport {

    private final int telnetPort;
    private final int connectTimeout;
    private final int readTimeout;
    private final RequestController requestController;
    private final String eol;

    public ScriptTableTelnet(int telnetPort, int connectTimeout, int readTimeout, RequestController requestController, String eol) {
        this.telnetPort = telnetPort;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.requestController = requestController;
        this.eol = eol;
    }

    @Override
    public DataTable execute(final String address, DataTable script, DataTable scriptParameters, TableFormat resultFormat) throws DeviceException {

        // The script is built and preprocessed before any connection is opened, so an error here
        // leaves no socket to close.
        ScriptTable st = new ScriptTable(script, eol);
        st.preprocess(scriptParameters, requestController);

        TelnetClient tc = new TelnetClient();
        // The connect timeout has to be set before connect to apply; the read timeout is set only
        // after connect, once the socket exists.
        tc.setConnectTimeout(connectTimeout); // from Commons-Net lib
        try {
            tc.addOptionHandler(new EchoOptionHandler());
            tc.connect(address, telnetPort);
            tc.setSoTimeout(readTimeout);
            // Linemode option subnegotiation.
            // RFC 1184: http://tools.ietf.org/html/rfc1184
            int[] msgLM = {253, 34}; // 253 - 0xFD  34 - 0x22 Ref to Linemode
            tc.sendSubnegotiation(msgLM);
            int[] msg = {254, 1};
            tc.sendSubnegotiation(msg);
            // ISO-8859-1 maps each char to exactly one byte, so commands reach the device byte for
            // byte; readTimeout is given both to the socket and to the TimeoutInputStream wrapper.
            DataTable result = st.run(new TimeoutInputStream(tc.getInputStream(), readTimeout), new OutputStreamWriter(tc.getOutputStream(), "ISO-8859-1"), scriptParameters, resultFormat);
            tc.disconnect();
            return result;
        } catch (UnknownHostException ex) {
            try {
                tc.disconnect();
            } catch (IOException ex1) {
            }
            throw new DeviceException(Lres.get().getString("unknownHost") + " <" + address + ":" + telnetPort + "> : " + ex.getMessage());
        } catch (IOException ex) {
            try {
                tc.disconnect();
            } catch (IOException ex1) {
            }
            throw new DeviceException(Lres.get().getString("errorConnecting") + " <" + address + ":" + telnetPort + "> : " + ex.getMessage());
        } catch (InvalidTelnetOptionException ex) {
            try {
                tc.disconnect();
            } catch (IOException ex1) {
            }
            throw new DeviceException(Lres.get().getString("errorConnecting") + " <" + address + ":" + telnetPort + "> : " + ex.getMessage());
        } catch (TimeoutException ex) {
            try {
                tc.disconnect();
            } catch (IOException ex1) {
            }
            throw new DeviceException(ex.getMessage());
        } finally {
            // After a normal return the client is already disconnected, so this check skips a
            // second disconnect.
            if (tc.isConnected()) {
                try {
                    tc.disconnect();
                } catch (IOException ex1) {
                }
            }
        }
    }
    
}
