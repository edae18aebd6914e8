/*
 * Base class for network configuration functions that move a configuration text between a caller
 * and one of the plugin's local file servers. Subclasses pass their server to putToLocalServer,
 * which stores the text as a file, or to getFromLocalServer, which reads the file back into a
 * result row. Both find the file through the filename and username fields of the nested url table
 * in the first parameter record.
 */
package com.renretec.linkserver.plugin.device.ip.ccm.functions;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.plugin.device.ip.Lres;
import com.renretec.linkserver.plugin.device.ip.ftpserver.AbstractFileServer;
import com.renretec.linkserver.plugin.device.ip.ftpserver.ByteArrayFile;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class CCMFunctionDefinition extends FunctionDefinition
{
    /**
     * Field names shared by the subclasses' table formats. The url field holds a nested table
     * whose record carries filename and username.
     */
    public static final String VF_FILENAME = "filename";
    public static final String VF_URL = "url";
    public static final String VF_USERNAME = "username";
    public static final String VF_PASSWORD = "password";
    public static final String VF_SERVER_ADDRESS = "serverAddress";
    public static final String VF_PORT = "port";
    public static final String VF_DIRECTORY = "directory";
    public static final String VF_DATA = "data";
    public static final String VF_CONFIGURATION = "configuration";
    public static final String VF_RESULT = "result";

    public CCMFunctionDefinition(String name, TableFormat inputFormat, TableFormat outputFormat)
    {
        super(name, inputFormat, outputFormat);
    }

    public CCMFunctionDefinition(String name, TableFormat inputFormat, TableFormat outputFormat, String description, String group)
    {
        super(name, inputFormat, outputFormat, description, group);
    }

    public CCMFunctionDefinition(String name, TableFormat inputFormat, TableFormat outputFormat, String description)
    {
        super(name, inputFormat, outputFormat, description);
    }


    /**
     * Stores the configuration string as a file owned by the url's user. getBytes() with no
     * argument encodes with the platform default charset. An IOException from the server is
     * rethrown as a ContextException. The method returns null, which fits functions that declare
     * no output format.
     */
    public DataTable putToLocalServer(DataTable parameters, AbstractFileServer server) throws ContextException
    {
        DataTable url = parameters.rec().getDataTable(VF_URL);
        String configuration = parameters.rec().getString(VF_CONFIGURATION);
        String filename = url.rec().getString(VF_FILENAME);
        String username = url.rec().getString(VF_USERNAME);

        try
        {
            server.putFile(filename, username, configuration.getBytes());
        }
        catch (IOException ex)
        {
            throw new ContextException(ex);
        }

        return null;
    }

    /**
     * Reads the file into a new record of the supplied result table and decodes its bytes as
     * ISO-8859-1, so each byte becomes one char. A missing file raises a ContextException whose
     * message ends with the quoted filename.
     */
    public DataTable getFromLocalServer(AbstractFileServer server, DataTable parameters, DataTable result) throws ContextException
    {
        DataRecord rec = result.addRecord();
        DataTable url = parameters.rec().getDataTable(VF_URL);
        String username = url.rec().getString(VF_USERNAME);
        String filename = url.rec().getString(VF_FILENAME);

        boolean deleteUser = true;
        try
        {
            ByteArrayFile file = server.getFile(filename, username);
            if (file == null)
                throw new ContextException(Lres.get().getString("ccmReadConfigurationError") + " : " + Lres.get().getString("ccmFileNotFound") + ": '" + filename + "'");

            try
            {
                rec.setValue(VF_CONFIGURATION, file.toString("ISO-8859-1"));
            }
            catch (UnsupportedEncodingException ex)
            {
                throw new ContextException(Lres.get().getString("ccmReadConfigurationError") + " : "
                        + Lres.get().getString("ccmUnsupportedEncoding") + ex.getMessage());
            }
        }
        finally
        {
            // Runs after a successful read and after any exception inside the try, so the url's
            // user is removed from the server either way.
            if (deleteUser)
                server.deleteUser(username);
            else
                server.deleteFile(filename, username);
        }

        return result;
    }
}
