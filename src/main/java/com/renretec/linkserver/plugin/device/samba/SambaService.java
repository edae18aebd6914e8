/*
 * Checks and reads a file or folder on an SMB share through jcifs, using connection and read
 * options held in a device-context settings variable whose name comes from the
 * SambaServiceDefinition. readVariableDefinitionsWithHandlers probes the path and publishes a
 * single "samba" variable. readVariableValue connects on every read, re-probes whether the path is
 * a file or a folder, and fills one result row with attribute and content tables produced by a
 * SambaMonitor. The fields connected, error and isFile carry state between these calls. For
 * incremental reading, the read position and the previous file size are kept in a separate
 * local-variables table so that each read continues where the last one stopped.
 */
package com.renretec.linkserver.plugin.device.samba;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.util.IncrementalReader;
import com.renretec.linkserver.device.service.ServiceDefinition;
import com.renretec.linkserver.device.service.ServiceWithStatus;
import com.renretec.linkserver.device.service.VariableDefinitionWithSynchronizationHandler;

import java.net.MalformedURLException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileFilter;

import org.apache.log4j.Logger;

public class SambaService extends ServiceWithStatus {
    public static final String SMB = "smb://";

    public static Logger LOGGER = Logger.getLogger("ag.device.samba");
    
    public static final String F_SAMBA_EXECUTE_REQUEST = "sambaExecuteRequest";
    
    /**
     * Together with error, this drives hasConnection; connect sets it to true only after the share
     * path has been confirmed to exist.
     */
    private boolean connected = false;
    /**
     * This holds the last failure message. It is null after a successful connect, and
     * readVariableValue places it into result rows.
     */
    private String error = null;
    /**
     * This is a three-state value from the latest pathIsFile probe: true for a file, false for a
     * folder, and null when the path could not be resolved.
     */
    private Boolean isFile = false;
    
    public SambaService(DeviceContext deviceContext, ServiceDefinition serviceDefinition, boolean isAlone) {
        super(deviceContext, serviceDefinition, isAlone);
    }
    
    @Override
    public void innerStartSynchronization() {
    }
    
    @Override
    public void innerFinishSynchronization() {
    }
    
    /**
     * Sets connected to false first, so any failure leaves it false. DeviceExceptions thrown
     * inside the try block are caught by the last catch clause and rewrapped with the same
     * message. Of those, only the not-found case has already set error.
     */
    public void connect() throws DeviceException {
        connected = false;

        try {
            String path = makeSambaFullPath();
            SmbFile smb = new SmbFile(path, makeSambaAuthentication());
            
            if (getAddress().isEmpty()) {
                throw new DeviceException(Lres.get().getString("errAddressIsEmpty"));
            }
            if (!smb.exists()) {
                error = Lres.get().getString("errFileNotFound");
                throw new DeviceException(MessageFormat.format(error, path));
            }
            connected = true;
            error = null;
        } catch (ContextException ex) {
            error = ex.getMessage();
            throw new DeviceException(ex);
        } catch (MalformedURLException ex) {
            error = ex.getMessage();
            throw new DeviceException(ex);
        } catch (SmbException ex) {
            error = ex.getMessage();
            throw new DeviceException(ex);
        } catch (Exception ex) {
            throw new DeviceException(ex.getMessage(), ex);
        }
    }
    
    @Override
    public void disconnect() throws DeviceException {
        connected = false;
    }
    
    @Override
    protected DataTable getResultDataTable() throws ContextException, DeviceException {
        try {
            // The result table is the "samba" variable, read without fallback. A
            // DisconnectionException is converted so that callers only deal with DeviceException.
            return readVariableValue(getDeviceContext().getVariableDefinition(getResultVariableName()), false);
        } catch (DisconnectionException ex) {
            throw new DeviceException(ex.getMessage(), ex);
        }
    }
    
    @Override
    public boolean hasConnection() {
        // Both checks are needed because connect can throw after setting error while connected is
        // still false.
        return connected && error == null;
    }
    
    @Override
    public List<VariableDefinitionWithSynchronizationHandler> readVariableDefinitionsWithHandlers()
            throws ContextException, DeviceException, DisconnectionException {
        // A disabled service publishes no variables and does not touch the share.
        if (!isEnabled()) {
            return Collections.emptyList();
        } else {
            LinkedList defs = new LinkedList();
            VariableDefinition vd;

            // The probe also refreshes the shared isFile used by the error path of
            // readVariableValue. An unresolvable path yields null instead of a list.
            isFile = pathIsFile();
            if (isFile == null) {
                return null;
            }

            // The variable always uses the file-result format, even for folders. It is writable
            // only when getAllowEditing is true, which is never the case while incremental reading
            // is on.
            vd = new VariableDefinition(SambaServiceDefinition.V_SAMBA, SambaServiceDefinition.VFT_SERVICE_FILE_RESULT, true, getAllowEditing(), Lres.get().getString("samba"),
                    "remote");
            defs.add(new VariableDefinitionWithSynchronizationHandler(vd, createSynchronizationHandler()));
            return defs;
        }
    }
    
    /**
     * Names outside the three known ones return null before any network access. Every accepted
     * read calls connect, so a missing file turns into an error row instead of an exception.
     */
    public DataTable readVariableValue(VariableDefinition vd, boolean fallback) throws ContextException, DeviceException, DisconnectionException {
        String variableName = vd.getName();
        if (!checkVariableName(variableName)) {
            return null;
        }
    
        LOGGER.debug("Service: readVariableValue( " + vd.getName() + " )");
        status.startOperation("Reading value of " + vd.getName());
        try {
            connect();
        } catch (DeviceException ex) {
            // When isFile is null, the path type is unknown. The reply then uses the two-field
            // result format: successful false, plus the error text.
            if (isFile == null) {
                DataTable res = new DataTable(SambaServiceDefinition.VFT_SERVICE_RESULT);
                res.addRecord(false, error);
                status.reportError(error);
                return res;
            }
            DataTable res;
            if (isFile) {
                res = new DataTable(SambaServiceDefinition.VFT_SERVICE_FILE_RESULT);
            } else {
                res = new DataTable(SambaServiceDefinition.VFT_SERVICE_FOLDER_RESULT);
            }
            // This overwrites error with the message of the rewrapped exception, so the row and
            // the status report carry the same text.
            error = ex.getMessage();
            // The four values map to attributes, contents, successful and error. The two tables
            // stay null because nothing was read.
            res.addRecord(null, null, false, error);
            status.reportError(error);
            return res;
        }
        if (SambaServiceDefinition.V_SAMBA.equals(variableName)) {
            DataTable dtResult;

            // The probe runs again on each read because pathIsFile may rewrite the stored path,
            // for example by appending a trailing slash to a folder path.
            isFile = pathIsFile();
            if (isFile == null) {
                return null;
            }
            if (isFile) {
                dtResult = new DataTable(SambaServiceDefinition.VFT_SERVICE_FILE_RESULT);
            } else {
                dtResult = new DataTable(SambaServiceDefinition.VFT_SERVICE_FOLDER_RESULT);
            }
            DataTable dtAttributes = readVariableValue(SambaServiceDefinition.V_ATTRIBUTES);
            DataTable dtContents = readVariableValue(SambaServiceDefinition.V_CONTENTS);
            // error was cleared by the successful connect above, and the two sub-reads do not set
            // it.
            dtResult.addRecord(dtAttributes, dtContents, error == null, error);
            return dtResult;
        }
        return readVariableValue(variableName);
    }
    
    private boolean checkVariableName(String variableName) {
        return (SambaServiceDefinition.V_ATTRIBUTES.equals(variableName) ||
                (SambaServiceDefinition.V_CONTENTS.equals(variableName)) ||
                (SambaServiceDefinition.V_SAMBA.equals(variableName)));

    }
    
    /**
     * Returns null when the service is disabled. It returns an empty table when the monitor cannot
     * be built or when an SmbException is logged. An attributes failure falls through the contents
     * check to that empty table.
     */
    private DataTable readVariableValue(String variableName) throws ContextException, DeviceException {
        if (!isEnabled())
            return null;
        
        SambaMonitor monitor = createMonitoredObject();
        if (monitor == null) {
            return new DataTable();
        }
        if (SambaServiceDefinition.V_ATTRIBUTES.equals(variableName)) { // File attributes
            try {
                return monitor.getAttributesDataTable(this);
            } catch (SmbException ex) {
                LOGGER.error(ex);
            }
        }
        if (SambaServiceDefinition.V_CONTENTS.equals(variableName)) { // File contents
            // The reader is seeded from the persisted position, the previous size, the maxReadSize
            // setting and the backlog setting. Its resulting offset and size are stored back, so
            // the next call resumes from there.
            if (getIncrementalReading()) {
                IncrementalReader reader = new IncrementalReader(getCurrentReadPosition(), getMaxReadSize(), getPreviousFileSize(), getBacklog());
                DataTable dt = monitor.getContentsDataTable(reader);
                setCurrentReadPosition(reader.getOffset());
                setPreviousFileSize(reader.getSize());
                return dt;
            } else {
                try {
                    return monitor.getContentsDataTable(this);
                } catch (SmbException ex) {
                    LOGGER.error(ex);
                }
            }
        }
        return new DataTable();
    }
    
    /**
     * Only the contents variable can be written; other names return false. The new table goes to
     * SambaMonitor.setContents, and oldDataTable is not consulted.
     */
    public boolean writeVariableValue(VariableDefinition vd, DataTable newDataTable, DataTable oldDataTable) throws ContextException, DeviceException, DisconnectionException {
        LOGGER.debug("Start writeVariableValue( " + vd.getName() + " )");
        try {
            if (!vd.getName().equals(SambaServiceDefinition.V_CONTENTS)) return false;

            SambaMonitor mon = new SambaMonitor(new SmbFile(makeSambaFullPath(), makeSambaAuthentication()));
            mon.setContents(newDataTable);
            return true;
        } catch (MalformedURLException ex) {
            throw new DeviceException(ex);
        }
    }
    
    @Override
    public String getEnabledFieldName() {
        return SambaServiceDefinition.VF_CONNECTION_PROPERTIES_ENABLED;
    }
    
    @Override
    public String getServiceVariableName() {
        return ((SambaServiceDefinition)definition).getSettingsVariableName();
    }
    
    @Override
    protected Logger getLog() {
        return Logger.getLogger("ag.device.samba");
    }
    
    private String makeSambaFullPath() throws DeviceException {
        String address = getAddress();
        String path = getPath();
        return "smb://" + address + "/" + path;
    }
    
    private NtlmPasswordAuthentication makeSambaAuthentication() throws ContextException {
        // Credentials are built only when the enableAuthentication setting is true; otherwise null
        // is passed on to SmbFile.
        if (getEnableAuthentication()) return new NtlmPasswordAuthentication("", getUsername(), getPassword());
        else return null;
    }
    
    /**
     * Returns null for DeviceException, MalformedURLException or SmbException, while
     * ContextException propagates. For a folder, a trailing slash is saved into the settings. The
     * SmbFile here was already built from the old path, so the change only applies to later calls.
     */
    public Boolean pathIsFile() throws ContextException {
        try {
            String path = getPath();
            
            String fullPath = makeSambaFullPath();
            SmbFile file = new SmbFile(fullPath, makeSambaAuthentication());
            
            if (file.isDirectory() && !path.endsWith("/")) {
                setPath(path + "/");
            } 
            return file.isFile();
        } catch (DeviceException ex) {
            LOGGER.debug(ex);
            return null;
        } catch (MalformedURLException ex) {
            LOGGER.debug(ex);
            return null;
        } catch (SmbException ex) {
            LOGGER.debug(ex);
            return null;
        }
    }
    
    public Boolean getReadContents() throws ContextException {
        return getDeviceContext().getVariable(((SambaServiceDefinition)getDefinition()).getSettingsVariableName(), getDeviceContext().getCallerController()).rec().getBoolean(SambaServiceDefinition.VF_READ_CONTENTS);
    }
    
    public Boolean getAllowEditing() throws ContextException {
        // Incremental reading forces editing off, matching the hidden binding on allowEditing in
        // the settings format.
        if (getIncrementalReading())
            return false;
        return getDeviceContext().getVariable(((SambaServiceDefinition)getDefinition()).getSettingsVariableName(), getDeviceContext().getCallerController()).rec().getBoolean(SambaServiceDefinition.VF_ALLOW_EDITING);
    }
    
    public String getPath() throws DeviceException {
        try {
            return getDeviceContext().getVariable(((SambaServiceDefinition)getDefinition()).getSettingsVariableName(), getDeviceContext().getCallerController()).rec().getString(SambaServiceDefinition.VF_PATH);
        } catch (ContextException ex) {
            throw new DeviceException(ex);
        }
    }
    
    private boolean getIncrementalReading() throws ContextException {
        try {
            return getDeviceContext().getVariable(((SambaServiceDefinition)getDefinition()).getSettingsVariableName(), getDeviceContext().getCallerController()).rec().getBoolean(SambaServiceDefinition.VF_INCREMENTAL_READING);
        } catch (IllegalArgumentException exc) {
            return false;
        }
    }

    private boolean getEnableAuthentication() throws ContextException {
        return getDeviceContext().getVariable(((SambaServiceDefinition)getDefinition()).getSettingsVariableName(), getDeviceContext().getCallerController()).rec().getBoolean(SambaServiceDefinition.VF_SAMBA_SETTINGS_ENABLE_AUTHENTICATION);
    }
    
    private String getUsername() throws ContextException {
        return getDeviceContext().getVariable(((SambaServiceDefinition)getDefinition()).getSettingsVariableName(), getDeviceContext().getCallerController()).rec().getString(SambaServiceDefinition.VF_SAMBA_SETTINGS_USER_NAME);
    }
    
    private String getPassword() throws ContextException {
        return getDeviceContext().getVariable(((SambaServiceDefinition)getDefinition()).getSettingsVariableName(), getDeviceContext().getCallerController()).rec().getString(SambaServiceDefinition.VF_SAMBA_SETTINGS_PASSWORD);
    }
    
    private long getMaxReadSize() throws ContextException {
        return getDeviceContext().getVariable(((SambaServiceDefinition)getDefinition()).getSettingsVariableName(), getDeviceContext().getCallerController()).rec().getLong(SambaServiceDefinition.VF_MAX_READ_SIZE);
    }
    
    private long getBacklog() throws ContextException {
        return getDeviceContext().getVariable(((SambaServiceDefinition)getDefinition()).getSettingsVariableName(), getDeviceContext().getCallerController()).rec().getLong(SambaServiceDefinition.VF_BACKLOG);
    }
    
    /**
     * Reads the whole settings table, changes only the path field, and writes the table back. A
     * ContextException from either step becomes a DeviceException.
     */
    public void setPath(String path) throws DeviceException {
        try {
            DataTable vd = getDeviceContext().getVariable(((SambaServiceDefinition)getDefinition()).getSettingsVariableName(), getDeviceContext().getCallerController());
            vd.rec().setValue(SambaServiceDefinition.VF_PATH, path);
            getDeviceContext().setVariable(((SambaServiceDefinition)getDefinition()).getSettingsVariableName(), getDeviceContext().getCallerController(), vd);
        } catch (ContextException ex) {
            throw new DeviceException(ex);
        }
    }
    
    /**
     * Any failure is logged at debug level and yields null, which the private readVariableValue
     * turns into an empty table.
     */
    public SambaMonitor createMonitoredObject() {
        try {
            String fullPath = makeSambaFullPath();
            NtlmPasswordAuthentication auth = null;
            if (getEnableAuthentication()) {
                auth = makeSambaAuthentication();
            }
            return new SambaMonitor(new SmbFile(fullPath, auth));
        } catch (Exception ex) {
            LOGGER.debug(ex);
            return null;
        } 
    }
    
    public SmbFileFilter getFilter() {
        return new AllFilesFilter();
    }
    
    /**
     * The read position and the previous file size are stored in the local-variables table rather
     * than in settings. This keeps the incremental state separate from what users edit.
     */
    private long getCurrentReadPosition() throws ContextException {
        return getDeviceContext().getVariable(SambaServiceDefinition.VF_LOCAL_VARIABLES, getDeviceContext().getCallerController()).rec().getLong(SambaServiceDefinition.VF_CURRENT_READ_POSITION);
    }
    
    private boolean setCurrentReadPosition(long currentReadPosition) throws ContextException {
        return getDeviceContext().setVariableField(SambaServiceDefinition.VF_LOCAL_VARIABLES, SambaServiceDefinition.VF_CURRENT_READ_POSITION, currentReadPosition, getDeviceContext().getCallerController());
    }
    
    private boolean setPreviousFileSize(long prevFileSize) throws ContextException {
        return getDeviceContext().setVariableField(SambaServiceDefinition.VF_LOCAL_VARIABLES, SambaServiceDefinition.VF_PREVIOUS_FILE_SIZE, prevFileSize, getDeviceContext().getCallerController());
    }
    
    private long getPreviousFileSize() throws ContextException {
        return getDeviceContext().getVariable(SambaServiceDefinition.VF_LOCAL_VARIABLES, getDeviceContext().getCallerController()).rec().getLong(SambaServiceDefinition.VF_PREVIOUS_FILE_SIZE);
    }
    
    public Boolean getRecursive() throws ContextException {
        return getDeviceContext().getVariable(((SambaServiceDefinition)getDefinition()).getSettingsVariableName(), getDeviceContext().getCallerController()).rec().getBoolean(SambaServiceDefinition.VF_RECURSIVE);
    }
}
