/*
 * Shared helpers for the agent driver: cloning the agent's remote variable definitions, computing
 * the order-independent table hash used to verify writes, and deciding when a table write goes
 * record by record. The RF_ constants name agent-side functions that AgentDeviceDriver calls.
 */
package com.renretec.linkserver.plugin.device.agent;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.Md5Utils;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.util.Util;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class AgentHelper
{
    static final String RF_ADD_RECORD = "addRecord";
    static final String RF_UPDATE_RECORD = "updateRecord";
    static final String RF_REMOVE_RECORD = "removeRecord";
    static final String RF_HASH = "hash";
    static final String RF_START_TABLE = "startTable";
    static final String RF_PUT_RECORDS = "putRecords";
    static final String RF_FINISH_TABLE = "finishTable";

    /**
     * Returns clones of the proxy's remote-group variable definitions; an IOException root cause
     * becomes a DisconnectionException, any other failure an unchecked RuntimeException.
     */
    public static List<VariableDefinition> createVariables(ServerContext local, Context<Context, ?> proxyContext) throws DisconnectionException
    {
        try
        {
            List<VariableDefinition> definitions = new LinkedList<>();
            for (VariableDefinition vd : proxyContext.getVariableDefinitions("remote"))
            {
                definitions.add(vd.clone());
            }

            return definitions;
        }
        catch (Exception ex)
        {
            if (Util.getRootCause(ex) instanceof IOException)
            {
                throw new DisconnectionException(ex.getMessage(), ex);
            }

            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    /**
     * XORs the per-record hashes, so record order does not change the result, and an empty table
     * yields 0. Example: record hashes 0x0000000F and 0x000000F0 give 0x000000FF in either order.
     */
    public static int calculateTableHash(DataTable table)
    {
        Integer hash = null;

        int i = 0;
        for (DataRecord rec : table)
        {
            int recordHash = calculateRecordHash(rec);
            hash = hash != null ? hash ^ recordHash : recordHash;

            // Print out debug information

            Logger log = Log.DEVICE_AGENT;
            if (log.isDebugEnabled())
            {
                log.debug("Hash for record #" + i + ": 0x" + Integer.toHexString(hash));
            }

            i++;
        }

        return hash != null ? hash : 0;
    }

    private static int calculateRecordHash(DataRecord rec)
    {
        MessageDigest digest = Md5Utils.getMessageDigest();
        byte[] md5 = digest.digest(rec.encode(false).getBytes(StringUtils.UTF8_CHARSET));

        // The first four MD5 bytes are read big-endian; masking with 0xFF stops sign extension,
        // and since the shifted bytes never overlap the sum equals a bitwise OR. Example: bytes
        // 0x12 0x34 0x56 0x78 give 0x12345678.
        int hash = (new Integer(md5[0] & 0xFF) << 24) +
                (new Integer(md5[1] & 0xFF) << 16) +
                (new Integer(md5[2] & 0xFF) << 8) +
                (new Integer(md5[3] & 0xFF));

        // Print out debug information

        Logger log = Log.DEVICE_AGENT;
        if (log.isDebugEnabled())
        {
            log.debug("MD5 for record #" + rec.encode(true) + ": " + Md5Utils.hexRepresentation(md5) + ", hash: 0x" + Integer.toHexString(hash));
        }

        return hash;
    }

    static boolean shouldUseDifferentialWriting(Context con, VariableDefinition vd)
    {
        if (con == null)
        {
            throw new IllegalStateException();
        }

        // True only for a context offering the hash function and a non-null format that is not
        // exactly one record. Example: min 1 and max 1 gives false; min 0 and max 1 gives true.
        return con != null &&
                con.getFunctionDefinition(AgentHelper.RF_HASH) != null &&
                vd.getFormat() != null &&
                (vd.getFormat().getMinRecords() != 1 || vd.getFormat().getMaxRecords() != 1);
    }
}
