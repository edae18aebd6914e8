/*
 * Abstract server context that turns the entries of a device server's SDF into context variables
 * named after each setting plus "_setting", and maps reading and writing them to single-letter
 * device commands. fetchAndProcessSdf sends "V", then either downloads the SDF line by line ("C"
 * for the count, "F<i>" per line) or picks a stored SDF by firmware version. getVariableImpl sends
 * "G<name>" and setVariableImpl sends "S<name><value>". Every command goes through sendCommand,
 * which on a "D" reply logs in once with "L" plus the password and retries, then turns any reply
 * other than "A" into ContextException. Subclasses supply the transport and the password.
 */
package com.renretec.linkserver.plugin.device.agent.deviceservers;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.ByteOutputBuffer;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.BaseServerContext;
import com.renretec.linkserver.sdf.Sdf;
import com.renretec.linkserver.sdf.SdfEntry;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * An abstract class with utility methods for device servers supporting SDF
 * files.
 */
public abstract class SdfEnabledContext extends BaseServerContext {

    /**
     * Passed to ByteOutputBuffer when gathering downloaded SDF lines.
     */
    private static final int BLOCK_LENGTH = 1024;

    /**
     * Charset for URL-decoding each downloaded SDF line.
     */
    private static final String SDF_ENCODING = "UTF-8";

    /**
     * Field type codes passed to FieldFormat.create; an SDF "T" element of "INT" or "STRING" maps
     * to them through SETTING_TYPE_MAP.
     */
    private static final char SETTING_TYPE_INT = 'I';
    private static final char SETTING_TYPE_STRING = 'S';

    private static final String SETTING_VAR_SUFFIX = "_setting";

    /**
     * Records only the definitions added from an SDF, so removeSettingVariableDefinitions removes
     * those and leaves the context's other variables alone.
     */
    private final List<VariableDefinition> deviceServerSettingVariables = Collections.synchronizedList(new LinkedList<VariableDefinition>());

    private static Map<String, Character> SETTING_TYPE_MAP = new Hashtable<String, Character>();

    static {
        SETTING_TYPE_MAP.put("INT", SETTING_TYPE_INT);
        SETTING_TYPE_MAP.put("STRING", SETTING_TYPE_STRING);
    }

    public SdfEnabledContext(String name) {
        super(name);
    }

    /**
     * Iteration holds the synchronized list's own lock, as Collections.synchronizedList requires
     * for traversal.
     */
    protected void removeSettingVariableDefinitions() {
        synchronized (deviceServerSettingVariables) {
            for (VariableDefinition vd : deviceServerSettingVariables) {
                removeVariableDefinition(vd.getName());
            }

            deviceServerSettingVariables.clear();
        }
    }

    /**
     * Entries are walked in order: a group entry's "D" value applies to the normal entries after
     * it until the next group entry, e.g. group "Net" then entry "ip" puts ip_setting under
     * ds_settings plus Net. Entries failing with ContextException are logged and skipped, while a
     * missing name throws IllegalArgumentException and stops the walk.
     */
    protected void addSettingVariableDefinitions(Sdf sdf) {
        String group = null;

        for (SdfEntry entry : sdf) {
            if (entry.getType() == SdfEntry.TYPE_NORMAL) {
                try {
                    VariableDefinition vd = createVariableDefinition(entry);

                    vd.setGroup(group == null ? "ds_settings" : ContextUtils.createGroup(new String[]{"ds_settings", group}));

                    addVariableDefinition(vd);
                    deviceServerSettingVariables.add(vd);
                } catch (ContextException ex) {
                    Log.DEVICESERVER.warn("Error creating variable definition from SDF entry: " + entry, ex);
                }
            } else if (entry.getType() == SdfEntry.TYPE_GROUP) {
                group = entry.getElement("D");
            }
        }
    }

    /**
     * Builds a one-field table format that holds exactly one record; e.g. entry I=baud gives
     * variable baud_setting, with "D" used as both the field and the variable description.
     */
    private VariableDefinition createVariableDefinition(SdfEntry entry) throws ContextException {
        String sname = entry.getElement("I");

        if (sname == null) {
            throw new IllegalArgumentException("No name element ('I') in sdf entry: " + entry);
        }

        String vname = sname + SETTING_VAR_SUFFIX;

        char type = getType(entry);
        FieldFormat ff = FieldFormat.create(vname, type);

        String desc = entry.getElement("D");
        ff.setDescription(desc);

        setSelectionValues(entry, ff);

        TableFormat rf = new TableFormat(ff);
        rf.setMinRecords(1);
        rf.setMaxRecords(1);

        // Owner name, device name, password, IP address and MAC address settings are flagged with
        // setNotReplicated.
        if (sname.equals(DeviceServerUtils.DS_SETTING_OWNER_NAME) || sname.equals(DeviceServerUtils.DS_SETTING_DEVICE_NAME) || sname.equals(DeviceServerUtils.DS_SETTING_PASSWORD) || sname.equals(DeviceServerUtils.DS_SETTING_IP_ADDRESS) || sname.equals(DeviceServerUtils.DS_SETTING_MAC_ADDRESS)) {
            ff.setNotReplicated(true);
        }

        return new VariableDefinition(vname, rf, true, true, desc);
    }

    /**
     * Falls back to a string field when "T" is missing or not in SETTING_TYPE_MAP.
     */
    private char getType(SdfEntry entry) {
        String stype = entry.getElement("T");
        char type = SETTING_TYPE_STRING;

        if (stype != null) {
            Character temp = SETTING_TYPE_MAP.get(stype);

            if (temp != null) {
                type = temp;
            }
        }

        return type;
    }

    /**
     * Reads "O" as alternating description/value items, e.g. "Slow/1/Fast/2" on an INT field gives
     * {1: "Slow", 2: "Fast"}; an odd trailing item is ignored, and a "C" value other than STATIC
     * makes the list extendable.
     */
    private void setSelectionValues(SdfEntry entry, FieldFormat ff) {
        String source = entry.getElement("O");

        if (source == null) {
            return;
        }

        String[] selValsData = source.split("/");

        Map<Object, String> selVals = new LinkedHashMap<Object, String>();

        // Options come as description/value pairs
        for (int i = 0; i < selValsData.length; i++) {
            if (i % 2 == 1) {
                selVals.put(ff.valueFromString(selValsData[i]), selValsData[i - 1]);
            }
        }

        if (selVals.size() > 0) {
            ff.setSelectionValues(selVals);

            String control = entry.getElement("C");

            if (control != null && !control.equals("STATIC")) {
                ff.setExtendableSelectionValues(true);
            }
        }
    }

    protected abstract String getPassword(CallerController caller) throws ContextException;

    /**
     * When waitForReply is true, the reply must not be null, because sendCommand reads its code.
     */
    protected abstract IncomingDSCommand sendCommandImpl(CallerController caller, String command, boolean waitForReply) throws IOException, ContextException;

    /**
     * Login is tried at most once: after a successful "L" the command is resent once, and a second
     * "D" falls through to the "A" check below and throws.
     */
    private IncomingDSCommand sendCommand(CallerController caller, String command, boolean waitForReply, boolean loginIfDenied) throws IOException, ContextException {
        IncomingDSCommand reply = sendCommandImpl(caller, command, waitForReply);

        if (waitForReply) {
            if (reply.getCode().equals("D") && loginIfDenied) {
                String pwcmd = "L" + getPassword(caller);
                reply = sendCommandImpl(caller, pwcmd, true);

                boolean flag = !reply.getCode().equals("A");

                if (flag) {
                    throw new ContextException(getErrorMessage("L", reply));
                }

                reply = sendCommandImpl(caller, command, waitForReply);
            }

            if (!reply.getCode().equals("A")) {
                throw new ContextException(getErrorMessage(command, reply));
            }
        }

        return reply;
    }

    /**
     * The resource message gets the reply and its error description, then the command is appended;
     * for a failed login only "L" is passed, so the password is not in the message.
     */
    private String getErrorMessage(String command,
                                   IncomingDSCommand reply) {
        return MessageFormat.format(Lsres.get().getString("dsDsReturnedError"), reply, DeviceServerUtils.getErrorDescription(reply.getCode())) + command;
    }

    protected IncomingDSCommand sendCommand(CallerController caller, String command, boolean waitForReply) throws IOException, ContextException {
        return sendCommand(caller, command, waitForReply, true);
    }

    /**
     * Names that removeSuffix turns into null are not settings and read as null; otherwise the
     * reply's first parameter is converted with the field's own type.
     */
    protected DataTable getVariableImpl(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
        try {
            String settingVar = StringUtils.removeSuffix(def.getName(), SETTING_VAR_SUFFIX);

            if (settingVar == null) {
                return null;
            }

            IncomingDSCommand res = sendCommand(caller, "G" + settingVar, true);

            Object val = def.getFormat().getField(def.getName()).valueFromString(res.getParameter(0));

            return new DataTable(def.getFormat(), new Object[]{val});
        } catch (ContextException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ContextException(ex.getMessage(), ex);
        }
    }

    /**
     * The value follows the name with no separator, e.g. baud set to 9600 sends "Sbaud9600"; only
     * IOException is wrapped, other runtime exceptions pass through.
     */
    protected boolean setVariableImpl(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException {
        try {
            String settingVar = StringUtils.removeSuffix(def.getName(), SETTING_VAR_SUFFIX);

            if (settingVar == null) {
                return false;
            }

            sendCommand(caller, "S" + settingVar + value.rec().getValueAsString(0), true);
            return true;
        } catch (ContextException ex) {
            throw ex;
        } catch (IOException ex) {
            throw new ContextException(ex.getMessage(), ex);
        }
    }

    public void fetchAndProcessSdf(CallerController caller) throws IOException, ContextException {
        IncomingDSCommand reply = sendCommand(caller, "V", true);

        // The version string alone decides whether the SDF is downloaded or chosen from the stored
        // ones.
        String versionStr = reply.getParameter(0);

        if (DeviceServerUtils.isProgrammable(versionStr)) {
            ByteOutputBuffer bob = new ByteOutputBuffer(BLOCK_LENGTH);

            // The setting count comes from the first parameter of the "C" reply; a non-numeric
            // value throws NumberFormatException.
            int numSettings = Integer.parseInt(sendCommand(caller, "C", true).getParameter(0));

            for (int i = 0; i < numSettings; i++) {
                // The whole reply data is taken as the SDF line, not just its first parameter.
                String sdfLine = sendCommand(caller, "F" + String.valueOf(i), true).getData();
                try {
                    sdfLine = URLDecoder.decode(sdfLine, SDF_ENCODING);
                } catch (Exception ex) {
                    throw new ContextException("Error decoding SDF string '" + sdfLine + "'", ex);
                }
                bob.writeLn(sdfLine);
            }

            Sdf sdf = new Sdf();
            // The decoded lines, written one per line, are parsed by the SDF manager into sdf.
            Server.getSdfManager().fillSdf(sdf, new ByteArrayInputStream(bob.toByteArray()));

            addSettingVariableDefinitions(sdf);
        } else {
            // Non-programmable devices get the stored SDF matching their numeric firmware version;
            // when none matches, only a warning is logged and no setting variables are added.
            int version = DeviceServerUtils.getFirmwareVersionValue(versionStr);

            Sdf sdf = Server.getSdfManager().selectSdf(version);

            if (sdf != null) {
                addSettingVariableDefinitions(sdf);
            } else {
                Log.DEVICESERVER.warn("Unable to find SDF file for Device Server firmware version: " + versionStr);
            }
        }
    }
}
