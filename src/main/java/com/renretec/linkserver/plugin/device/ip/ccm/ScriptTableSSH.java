/*
 * Runs a script table over an interactive SSH shell with password login. execute first evaluates
 * the table against the parameters without a request controller, so only parameter values and the
 * evaluator's own environment resolve. It then connects, applies the read timeout to the socket,
 * authenticates, opens a dumb terminal shell and runs the table. Stdout is wrapped in a
 * TimeoutInputStream and stdin is written as ISO-8859-1. I/O and timeout failures are rethrown as
 * DeviceException, and the connection is closed in every case.
 */
package com.renretec.linkserver.plugin.device.ip.ccm;

import ch.ethz.ssh2.ConnectionT;
import ch.ethz.ssh2.Session;

import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.linkserver.plugin.device.ip.Lres;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.UnknownHostException;
import java.util.concurrent.TimeoutException;

public class ScriptTableSSH implements ScriptTableTransport {

    private final String username;
    private final String password;
    private final int sshPort;
    private final int connectTimeout;
    private final int readTimeout;
    private final String eol;
   
    public ScriptTableSSH(final String Username, final String Password, final int SshPort, final int ConnectTimeout, final int ReadTimeout, final String eol) {
        username = Username;
        password = Password;
        sshPort = SshPort;
        connectTimeout = ConnectTimeout;
        readTimeout = ReadTimeout;
        this.eol = eol;
    }

    @Override
    public DataTable execute(String address, DataTable script, DataTable scriptParameters, TableFormat resultFormat) throws DeviceException {

        ScriptTable st = new ScriptTable(script, eol);
        RequestController requestController = null;
        // The return value is not needed because preprocess updates st and returns it.
        st.preprocess(scriptParameters, requestController);
        
        ConnectionT conn = new ConnectionT(address, sshPort);

        DataTable result = null;
        
        try
        {
            conn.connect(null, connectTimeout, connectTimeout);

            conn.setSoTimeout(readTimeout);
            // Authenticate
            if (conn.authenticateWithPassword(username, password) == false) {
                throw new DeviceException(Lres.get().getString("errorAuthenticating"));
            }
            Session sess = conn.openSession();

            sess.requestDumbPTY();
            // The shell must be running before run, which starts by waiting for the first row's
            // prompt on its stdout.
            sess.startShell();

            // Executing script
            result = st.run(new TimeoutInputStream(sess.getStdout(), readTimeout), new OutputStreamWriter(sess.getStdin(), "ISO-8859-1"), scriptParameters, resultFormat);

        } catch (final IOException ex) {
            // An unknown host is reported with its own localized message; any other I/O failure
            // keeps the original exception as the cause.
            if (ex.getCause() instanceof UnknownHostException) {
                throw new DeviceException(Lres.get().getString("errorConnecting") + ex.getMessage() + " : " + Lres.get().getString("unknownHost"));
            }
            throw new DeviceException(Lres.get().getString("errorConnecting") + " " + ex.getMessage(), ex);
        } catch (final TimeoutException ex) {
            throw new DeviceException(ex.getMessage(), ex);
        } finally {
            conn.close();
        }
        
        return result;
    }
    
}
