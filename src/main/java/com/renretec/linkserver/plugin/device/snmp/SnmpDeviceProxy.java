/*
 * Wraps an snmp4j session to one device. A constructor resolves the host, picks UDP or TCP, builds
 * a v1, v2c or v3 target from a connection-properties record and starts listening. After that,
 * GET, GETNEXT and SET requests are split to fit the PDU size limit, and every returned binding is
 * stored into a caller-supplied SnmpData. Walks chain GETNEXT calls inside a subtree, and table
 * reads walk the table subtree before turning it into a DataTable. Asset discovery probes the
 * device at MIB start points taken from the MIB directory to find which MIBs it answers for; all
 * requests share the one target and session, so closeConnection must come last.
 */
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.linkserver.plugin.device.snmp.mib.MIBDirectory;
import com.renretec.linkserver.plugin.device.snmp.mib.MibDefinition;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.percederberg.mibble.Mib;
import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibValueSymbol;
import net.percederberg.mibble.snmp.SnmpObjectType;
import net.percederberg.mibble.snmp.SnmpType;

import org.apache.log4j.Logger;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.TransportMapping;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.MessageProcessingModel;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultTcpTransportMapping;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.PDUFactory;

public class SnmpDeviceProxy
{
    /**
     * Set once in createNewConnection with address, retries, timeout and maximum request size; its
     * version decides whether requests use scoped v3 PDUs.
     */
    private Target target;
    /**
     * Session over the single transport created for this proxy; closeConnection closes its
     * transports and then the session.
     */
    private Snmp snmp;
    
    public SnmpDeviceProxy(String netAddress, long timeoutMilliseconds, int triesCount, DataRecord connectionProperties, boolean write) throws IOException, ContextException {
        final int protocol = connectionProperties.getInt("protocol");
        final int port = connectionProperties.getInt("port");
        
        String protocolName = "UDP";
        if (protocol == SnmpServiceDefinition.TCP_PROTOCOL) {
            protocolName = "TCP";
        }
        Address targetAddress = null;
        try {
            // Resolving the name first puts a literal IP into the protocol:address/port string
            // handed to GenericAddress.parse; an unresolvable name goes to the
            // UnknownHostException branch instead.
            final String address = protocolName + ":" + InetAddress.getByName(netAddress).getHostAddress() + "/" + port;
            targetAddress = GenericAddress.parse(address);
            if (!targetAddress.isValid()) {
                throw new ContextException("Invalid target address: " + address);
            }
        }
        catch (UnknownHostException ex) {
            throw new ContextException(Cres.get().getString("unknownHost") + netAddress, (Throwable)ex);
        }
        try {
            this.createNewConnection(write, targetAddress, timeoutMilliseconds, triesCount, connectionProperties);
        }
        catch (AggreGateException ex2) {
            throw new ContextException((Throwable)ex2);
        }
    }
    
    /**
     * Takes the timeout in milliseconds from the "timeout" field and the total attempt count from
     * the "retries" field of the same record.
     */
    public SnmpDeviceProxy(String netAddress, DataRecord connectionProperties, boolean write) throws IOException, ContextException {
        this(netAddress, extractTimeout(connectionProperties), extractTriesCount(connectionProperties), connectionProperties, write);
    }
    
    private static int extractTriesCount(DataRecord connectionProperties) {
        return connectionProperties.getInt("retries");
    }
    
    private static long extractTimeout(DataRecord connectionProperties) {
        return connectionProperties.getLong("timeout");
    }
    
    /**
     * The session and its v1 processing model are set up before the target, because version 3
     * targets register their user on this session's USM. The transport starts listening only after
     * everything is configured. The write flag picks the write community instead of the read one,
     * and communities are not used for version 3.
     */
    private void createNewConnection(boolean write, Address targetAddress, long timeout, int triesCount, DataRecord connectionProperties) throws IOException, UnknownHostException, AggreGateException {
        Logger.getLogger("ag.device.snmp").debug("Creating connection for: '" + targetAddress + "'");
        final TransportMapping transport = this.getTransport(connectionProperties.getInt("protocol"));
        final int snmpVersion = connectionProperties.getInt("snmpVersion");
        final int maxPDUSize = connectionProperties.getInt("maxPDUSize");
        final String community = write ? connectionProperties.getString("writeCommunity") : connectionProperties.getString("readCommunity");
        this.snmp = new Snmp(transport);
        // Replace the default v1 model with one whose PDUs accept any variable type
        this.snmp.getMessageDispatcher().removeMessageProcessingModel(new MPv1());
        // A v1 PDU normally refuses variables that v1 does not define, such as Counter64;
        // overriding isVariableV1 to true lets such bindings be added. Both factory methods build
        // the same PDU.
        this.snmp.getMessageDispatcher().addMessageProcessingModel(new MPv1((PDUFactory)new PDUFactory() {
            @Override
            public PDU createPDU(final Target target) {
                return new PDUv1() {
                    @Override
                    protected boolean isVariableV1(final Variable var) {
                        return true;
                    }
                };
            }

            @Override
            public PDU createPDU(final MessageProcessingModel model) {
                return createPDU((Target) null);
            }
        }));
        this.target = this.createTarget(snmpVersion, community, connectionProperties);
        this.target.setAddress(targetAddress);
        // The record's count includes the first attempt, so 3 tries become 2 retries.
        this.target.setRetries(triesCount - 1);
        this.target.setTimeout(timeout);
        // executeRequestCommand splits requests so each stays below this size minus a fixed
        // margin.
        this.target.setMaxSizeRequestPDU(maxPDUSize);
        transport.listen();
    }
    
    /**
     * Any value other than the TCP constant yields a UDP mapping; neither mapping listens until
     * createNewConnection calls listen.
     */
    private TransportMapping getTransport(final int protocolInt) throws IOException, UnknownHostException {
        TransportMapping transport = new DefaultUdpTransportMapping();
        if (protocolInt == SnmpServiceDefinition.TCP_PROTOCOL) {
            transport = new DefaultTcpTransportMapping();
        }
        return transport;
    }
    
    /**
     * Versions are 1, 2 (v2c) and 3. Version 3 ignores the community and reads user and security
     * fields from the record, and any other number throws.
     */
    private Target createTarget(final int snmpVersion, final String community, final DataRecord connectionPropertiesDataRecord) throws AggreGateException {
        switch (snmpVersion) {
            case 1: {
                return this.createTargetVersion1(community);
            }
            case 2: {
                return this.createTargetVersion2(community);
            }
            case 3: {
                return this.createTargetVersion3(connectionPropertiesDataRecord);
            }
            default: {
                throw new AggreGateException("Unknown SNMP version: " + snmpVersion);
            }
        }
    }
    
    /**
     * Creates a fresh USM with a new local engine ID and registers it in snmp4j's process-wide
     * SecurityModels, then adds the user from "userName" with that same name as security name.
     * Authentication is MD5 unless the field says "authSHA"; privacy is DES unless it says
     * "privAES", which picks AES-128. A security level other than the two named ones falls through
     * to authPriv. authNoPriv drops the privacy protocol and password, and noAuthNoPriv drops both
     * pairs.
     */
    private Target createTargetVersion3(final DataRecord connectionPropertiesDataRecord) {
        final USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0);
        SecurityModels.getInstance().addSecurityModel(usm);
        final OctetString octetUser = new OctetString(connectionPropertiesDataRecord.getString("userName"));
        OID authProtocol = AuthMD5.ID;
        if (connectionPropertiesDataRecord.getString("authProtocol").equals("authSHA")) {
            authProtocol = AuthSHA.ID;
        }
        OID privProtocol = PrivDES.ID;
        if (connectionPropertiesDataRecord.getString("privProtocol").equals("privAES")) {
            privProtocol = PrivAES128.ID;
        }
        else {
            privProtocol = PrivDES.ID;
        }
        OctetString authPwd = null;
        OctetString privPwd = null;
        final String authP = connectionPropertiesDataRecord.getString("authPwd");
        final String privP = connectionPropertiesDataRecord.getString("privPwd");
        // Absent passwords stay null rather than becoming octet strings.
        if (authP != null) {
            authPwd = new OctetString(authP);
        }
        if (privP != null) {
            privPwd = new OctetString(privP);
        }
        int secLevel = SecurityLevel.AUTH_PRIV;
        if (connectionPropertiesDataRecord.getString("securityLevel").equals("authNoPriv")) {
            privPwd = null;
            privProtocol = null;
            secLevel = SecurityLevel.AUTH_NOPRIV;
        }
        else if (connectionPropertiesDataRecord.getString("securityLevel").equals("noAuthNoPriv")) {
            privPwd = null;
            privProtocol = null;
            authPwd = null;
            authProtocol = null;
            secLevel = SecurityLevel.NOAUTH_NOPRIV;
        }
        this.snmp.getUSM().addUser(octetUser, new UsmUser(octetUser, authProtocol, authPwd, privProtocol, privPwd));
        final UserTarget userTarget = new UserTarget();
        userTarget.setSecurityLevel(secLevel);
        userTarget.setSecurityName(octetUser);
        final Target newTarget = (Target)userTarget;
        newTarget.setVersion(SnmpConstants.VERSION3);
        return newTarget;
    }
    
    /**
     * Community targets for v2c and v1 differ only in the version they carry; the community string
     * is sent as given.
     */
    private Target createTargetVersion2(final String community) {
        final CommunityTarget comTarget = new CommunityTarget();
        comTarget.setCommunity(new OctetString(community));
        final Target newTarget = (Target)comTarget;
        newTarget.setVersion(SnmpConstants.VERSION2C);
        return newTarget;
    }
    
    private Target createTargetVersion1(final String community) {
        final CommunityTarget comTarget = new CommunityTarget();
        comTarget.setCommunity(new OctetString(community));
        final Target newTarget = (Target)comTarget;
        newTarget.setVersion(SnmpConstants.VERSION1);
        return newTarget;
    }
    
    /**
     * Sends one GET (PDU type -96 in snmp4j) and stores the reply in snmpData. The result is
     * always true; failures arrive as exceptions instead.
     */
    public synchronized boolean getVariable(final String oidString, final SnmpData snmpData) throws IOException, IncorrectResponseException, DisconnectionException {
        final Map<String, Variable> varMap = new LinkedHashMap<String, Variable>();
        varMap.put(oidString, null);
        this.executeRequestCommand(varMap, -96, "Getting variable: '" + oidString + "'", snmpData);
        return true;
    }
    
    /**
     * Sends one GETNEXT (-95) and returns the OID the device answered with. That OID is the
     * successor of variableString in the agent's order and the next starting point of a walk; the
     * value itself goes into snmpData.
     */
    public synchronized String getNextVariable(final String variableString, final SnmpData snmpData) throws IOException, IncorrectResponseException, DisconnectionException {
        final Map<String, Variable> varMap = new LinkedHashMap<String, Variable>();
        varMap.put(variableString, null);
        return this.executeRequestCommand(varMap, -95, "Getting variable next to: '" + variableString + "'", snmpData);
    }
    
    /**
     * Fetches several OIDs with one GET, split by size, keeping the list order in the map;
     * duplicate OIDs collapse to one binding. The list must hold at least one OID, since its first
     * one is read for the log text.
     */
    public synchronized void getVariables(final List<String> variables, final SnmpData snmpData) throws IOException, IncorrectResponseException, DisconnectionException {
        final Map<String, Variable> varMap = new LinkedHashMap<String, Variable>();
        for (final String oid : variables) {
            varMap.put(oid, null);
        }
        this.executeRequestCommand(varMap, -96, "Getting " + variables.size() + " variables started with " + variables.get(0), snmpData);
    }
    
    /**
     * Sends vars as one or more requests of the given type and feeds each response into
     * processResponse. It returns the OID of the last binding of the last response. Entries with a
     * null value become bindings with no value, as GET and GETNEXT need, while non-null values are
     * sent for SET. IO and response errors are logged with the query text and rethrown unchanged;
     * a DisconnectionException passes without that log.
     */
    private String executeRequestCommand(final Map<String, Variable> vars, final int pduType, final String queryComment, final SnmpData snmpData) throws IOException, IncorrectResponseException, DisconnectionException {
        String resultVariable = null;
        Logger.getLogger("ag.device.snmp").debug("Executing command: " + queryComment + " on " + this.target.getAddress());
        try {
            Map<String, Variable> remainedOids = vars;
            do {
                PDU pdu = new PDU();
                // Version 3 messages need a ScopedPDU; the plain PDU serves v1 and v2c.
                if (this.target.getVersion() == SnmpConstants.VERSION3) {
                    pdu = new ScopedPDU();
                }
                // The copy is iterated while remainedOids is rebuilt for the next round, so the
                // caller's map is not altered.
                final Map<String, Variable> remainingVars = new LinkedHashMap<String, Variable>(remainedOids);
                remainedOids = new LinkedHashMap<String, Variable>();
                // Fill the PDU up to the size limit; the rest goes into the next request
                for (final String varOid : remainingVars.keySet()) {
                    // Once one OID has overflowed, every later OID is deferred too, which keeps
                    // the original order across requests.
                    if (remainedOids.size() > 0) {
                        remainedOids.put(varOid, remainingVars.get(varOid));
                    }
                    else {
                        if (remainingVars.get(varOid) != null) {
                            pdu.add(new VariableBinding(new OID(varOid), remainingVars.get(varOid)));
                        }
                        else {
                            pdu.add(new VariableBinding(new OID(varOid)));
                        }
                        // 30 bytes are kept as margin below the limit. With maxPDUSize 484, a PDU
                        // past 454 bytes drops its just-added binding through trim, which removes
                        // the last binding, and that OID opens the next request.
                        if (pdu.getBERLength() > this.target.getMaxSizeRequestPDU() - 30) {
                            pdu.trim();
                            remainedOids.put(varOid, remainingVars.get(varOid));
                        }
                    }
                }
                pdu.setType(pduType);
                Logger.getLogger("ag.device.snmp").debug(queryComment + ". (Target) Address: " + this.target.getAddress() + ", Retries: " + this.target.getRetries() + ", Timeout: " + this.target.getTimeout());
                final ResponseEvent response = this.snmp.send(pdu, this.target);
                // Each round overwrites the result, so only the last response's final OID is
                // returned.
                resultVariable = this.processResponse(response, queryComment, snmpData);
            } while (remainedOids.size() > 0);
        }
        catch (IOException ex) {
            Logger.getLogger("ag.device.snmp").debug(Lres.get().getString("errDuringQuery") + ": " + queryComment + ": " + ex.getMessage());
            throw ex;
        }
        catch (IncorrectResponseException ex2) {
            Logger.getLogger("ag.device.snmp").debug(Lres.get().getString("errDuringQuery") + ": " + queryComment + ": " + ex2.getMessage());
            throw ex2;
        }
        return resultVariable;
    }
    
    /**
     * Stores every binding of the response in snmpData in response order and returns the OID of
     * the last one, or null for an empty binding list. A binding holding one of the Null exception
     * markers (noSuchObject, noSuchInstance, endOfMibView) throws at once with the error status
     * and that syntax, after earlier bindings were already stored. A non-zero error index throws
     * after all bindings are stored. A missing response, as on timeout, throws
     * DisconnectionException.
     */
    private String processResponse(final ResponseEvent response, final String queryDescr, final SnmpData snmpData) throws IncorrectResponseException, DisconnectionException {
        try {
            String oid = null;
            if (response != null && response.getResponse() != null) {
                for (final Object o : response.getResponse().getVariableBindings()) {
                    final VariableBinding vb = (VariableBinding)o;
                    if (vb.getVariable() instanceof Null) {
                        final Null nullVar = (Null)vb.getVariable();
                        if (nullVar.getSyntax() != SMIConstants.SYNTAX_NULL) {
                            throw new IncorrectResponseException("Null variable received for oid: '" + vb.getOid().toString() + "' with syntax: '" + nullVar.getSyntaxString() + "' while executing query: " + queryDescr, response.getResponse().getErrorStatus(), nullVar.getSyntax());
                        }
                    }
                    oid = vb.getOid().toString();
                    snmpData.add(new SnmpEntity(vb));
                }
                if (response.getResponse().getErrorIndex() > 0) {
                    throw new IncorrectResponseException("Error code received: '" + PDU.toErrorStatusText(response.getResponse().getErrorStatus()) + "'" + " in variable binding #" + response.getResponse().getErrorIndex() + " " + " while executing query: " + queryDescr + " at " + this.target, response.getResponse().getErrorStatus(), -1);
                }
                return oid;
            }
            throw new DisconnectionException("No response from " + this.target.getAddress());
        }
        finally {
            Logger.getLogger("ag.device.snmp").debug(queryDescr + ": execution finished");
        }
    }
    
    /**
     * Puts the given value into the entry snmpData keeps for the OID, so after a SET the data
     * shows the requested value rather than what the response carried.
     */
    private void resetVariableValue(final String oidString, final Variable aVariable, final SnmpData snmpData) {
        Logger.getLogger("ag.device.snmp").debug("Reseting " + oidString + " to " + aVariable);
        snmpData.atOid(oidString).setVariable(aVariable);
    }
    
    /**
     * Repeats GETNEXT from initialOid, storing each reply. It stops when the device returns no
     * OID, returns an OID seen before, or leaves the boundary subtree; a null boundary removes
     * only the subtree limit. No response is rethrown. Any other failure, including noSuchName or
     * endOfMibView, ends the walk with what was already gathered. A null initialOid logs an error
     * and stores nothing.
     */
    public synchronized void walk(final String boundaryOid, final String initialOid, final SnmpData snmpData) throws DisconnectionException {
        final Set<String> scannedVariables = new HashSet<String>();
        if (initialOid == null) {
            Logger.getLogger("ag.device.snmp").error("Unable to perform walk as initial OID is null");
            return;
        }
        String currentOid = initialOid;
        do {
            try {
                currentOid = this.getNextVariable(currentOid, snmpData);
            }
            catch (DisconnectionException ex) {
                throw ex;
            }
            catch (Exception ex2) {
                Logger.getLogger("ag.device.snmp").debug("Exception while walking from " + this.target, (Throwable)ex2);
                if (ex2 instanceof IncorrectResponseException && (((IncorrectResponseException)ex2).getErrorCode() == PDU.noSuchName || ((IncorrectResponseException)ex2).getNullSyntax() == SMIConstants.EXCEPTION_END_OF_MIB_VIEW)) {
                    return;
                }
                Logger.getLogger("ag.device.snmp").debug("Exiting walk  on " + this.target + " because of error " + ex2.getMessage(), (Throwable)ex2);
                return;
            }
            if (currentOid == null) {
                return;
            }
            // An agent that answers with an OID already visited would otherwise make the loop run
            // forever.
            if (scannedVariables.contains(currentOid)) {
                Logger.getLogger("ag.device.snmp").debug("Exiting walk of " + this.target + " because infinite looping detected");
                return;
            }
            scannedVariables.add(currentOid);
        } while (this.checkBoundary(boundaryOid, currentOid, snmpData));
        // Reached only when checkBoundary found the last OID outside the subtree.
        Logger.getLogger("ag.device.snmp").debug("Exiting walk of " + this.target + " because boundary (" + boundaryOid + ") reached");
    }
    
    /**
     * Turns the no-response case into a null result, which callers can treat like the end of the
     * data; other failures still propagate. Not synchronized itself, but getNextVariable is.
     */
    public String getNextVariableTreatingDisconnectionAsNull(final String currentOid, final SnmpData snmpData) throws IOException, IncorrectResponseException {
        String nextOid = null;
        try {
            nextOid = this.getNextVariable(currentOid, snmpData);
        }
        catch (DisconnectionException ex) {}
        return nextOid;
    }
    
    /**
     * Tells whether the current OID lies in the boundary subtree by OID prefix. GETNEXT has
     * already stored the out-of-range entry, so it is removed before stopping. For example,
     * boundary 1.3.6.1.2.1.1 and current 1.3.6.1.2.1.2.1.0 gives false and drops that entry.
     */
    private boolean checkBoundary(final String boundaryOid, final String currentOidString, final SnmpData snmpData) {
        if (boundaryOid != null && !new OID(currentOidString).startsWith(new OID(boundaryOid))) {
            snmpData.removeOid(currentOidString);
            return false;
        }
        return true;
    }
    
    /**
     * Wraps a single OID and value in an ordered map and defers to setVariables.
     */
    public void setVariable(final String variableNameString, final Variable variableValue, final SnmpData anSnmpData) throws IOException, IncorrectResponseException, DisconnectionException {
        final Map<String, Variable> varsByName = new LinkedHashMap<String, Variable>() {
            {
                this.put(variableNameString, variableValue);
            }
        };
        this.setVariables(varsByName, anSnmpData);
    }
    
    /**
     * Sends the whole map as SET (-93) requests, split by size like any other request, then writes
     * each sent value back into snmpData over what the responses stored. A failing request throws
     * before any value is written back.
     */
    public void setVariables(final Map<String, Variable> variablesByNameMap, final SnmpData anSnmpData) throws IOException, IncorrectResponseException, DisconnectionException {
        this.executeRequestCommand(variablesByNameMap, -93, "Setting variables: '" + variablesByNameMap + "'", anSnmpData);
        for (final Map.Entry<String, Variable> each : variablesByNameMap.entrySet()) {
            this.resetVariableValue(each.getKey(), each.getValue(), anSnmpData);
        }
    }
    
    /**
     * Transports are closed before the session itself.
     */
    public void closeConnection() throws IOException {
        Logger.getLogger("ag.device.snmp").debug("Stopping connection for snmp terminal context: '" + this.target + "'");
        for (final TransportMapping tm : (List<TransportMapping>)this.snmp.getMessageDispatcher().getTransportMappings()) {
            tm.close();
        }
        this.snmp.close();
    }
    
    /**
     * Reads one OID by GET and returns the stored value as text, or null when snmpData holds no
     * value for it.
     */
    public String readScalarVariable(final String variableName, final SnmpData snmpData) throws IOException, IncorrectResponseException, DisconnectionException {
        this.getVariable(variableName, snmpData);
        final Variable value = snmpData.variableAtOid(variableName);
        return (value == null) ? null : value.toString();
    }
    
    @Override
    public String toString() {
        return super.toString() + "( " + this.target.getAddress() + ", " + snmp.getMessageDispatcher().getTransportMappings() + ")";
    }
    
    /**
     * Walks the subtree under tableOid, matches the gathered OIDs against known MIB symbols and
     * picks the table variable among them; the result is null when no table is recognised. Rows
     * come from the stored entities that are fields of that table, and columns come from its
     * columnar entities.
     */
    public DataTable obtainTableVariable(final String tableOid) throws DisconnectionException {
        final SnmpData allVars = new SnmpData();
        this.walk(tableOid, tableOid, allVars);
        final Map<String, MibValueSymbol> symbols = MIBDirectory.getMibDirectory().getRecognizedVariableDescriptions(allVars);
        final List<SnmpEntity> vars = SnmpVariableUtils.createVariables(symbols, allVars);
        final Collection<SnmpEntity> storedVars = allVars.getEntities();
        final SnmpEntity snmpVar = SnmpUtils.getTableVariable(vars);
        if (snmpVar == null) {
            return null;
        }
        final List<SnmpEntity> onlyFields = SnmpUtils.selectFields(storedVars, snmpVar);
        final TableFormat format = SnmpVariableUtils.createTableVariableFormat(snmpVar.getColumnarEntities());
        return SnmpVariableUtils.buildTableVariableDataTable(format, onlyFields);
    }
    
    /**
     * Finds which MIBs the device implements. Each GETNEXT starts at a probe OID, and the MIB
     * owning the returned OID becomes an asset, enabled if the directory table marks it default.
     * The next probe is the earlier of the next milestone past that OID and the point just after
     * that MIB's last OID. The loop ends when no next OID is left or the next one does not
     * advance. The directory must supply at least one OID, since probing starts at the first
     * milestone.
     */
    public Set<DeviceAssetDefinition> buildAssetDefinitions(final DataTable mibDirectoryDataTable, final String initialOid) throws DisconnectionException {
        final long startTime = System.currentTimeMillis();
        final List<OID> milestoneOids = this.buildMilestoneOids();
        final Set<DeviceAssetDefinition> groups = new LinkedHashSet<DeviceAssetDefinition>();
        final SnmpData snmpData = new SnmpData();
        OID nextOid = milestoneOids.get(0);
        int requestsCount = 0;
        boolean connectionConfirmed = false;
        while (true) {
            String oidString = null;
            ++requestsCount;
            if (nextOid.toString().startsWith("1.3.6.1.4.1.37550")) {
                nextOid.getClass();
            }
            try {
                oidString = this.getNextVariable(nextOid.toString(), snmpData);
            }
            catch (IOException | IncorrectResponseException ex) {
                // A failed request just means no OID was found at this point
            }
            catch (DisconnectionException ex) {
                // Only give up if the device does not answer even the initial OID
                if (!connectionConfirmed) {
                    // initialOid is probed with a throwaway SnmpData so its value stays out of the
                    // results. Once it answers, later timeouts count as empty probes and are not
                    // checked again.
                    try {
                        this.getNextVariable(initialOid, new SnmpData());
                        connectionConfirmed = true;
                    }
                    catch (Exception ex1) {
                        throw ex;
                    }
                }
            }
            // A failed or empty probe passes null, which addGroupAndGetNextOid treats as a skip to
            // the following milestone.
            final OID oid = (oidString == null) ? null : new OID(oidString);
            final OID newNextOid = this.addGroupAndGetNextOid(oid, groups, milestoneOids, mibDirectoryDataTable);
            // Requiring a strictly larger OID stops an agent that answers backwards or repeats
            // itself from looping.
            if (newNextOid == null || newNextOid.compareTo(nextOid) <= 0) {
                break;
            }
            nextOid = newNextOid;
        }
        final long finishTime = System.currentTimeMillis();
        Logger.getLogger("ag.device.snmp").debug("SNMP groups built in " + (finishTime - startTime) + " milliseconds (" + requestsCount + " requests)");
        return groups;
    }
    
    /**
     * Collects every OID of every MIB in the directory, maps each to the first MIB listing it, and
     * sorts them. It then keeps one starting OID per run of consecutive OIDs from the same MIB.
     * For example, sorted OIDs owned by A, A, B, A keep the first, third and fourth.
     */
    private List<OID> buildMilestoneOids() {
        final List<MibDefinition> allMibs = MIBDirectory.getMibDirectory().getMibDefinitions();
        final Set<OID> allOidsSet = new HashSet<OID>();
        final Map<OID, Mib> mibsByOid = new HashMap<OID, Mib>();
        for (final MibDefinition eachMib : allMibs) {
            final List<OID> mibOids = eachMib.getAllOids();
            for (final OID eachOid : mibOids) {
                allOidsSet.add(eachOid);
                if (!mibsByOid.containsKey(eachOid)) {
                    mibsByOid.put(eachOid, eachMib.getMib());
                }
            }
        }
        // The returned list is consumed through its iterator by getNextOidInMibStarters as the
        // probe advances.
        final List<OID> milestoneOids = new LinkedList<OID>(allOidsSet);
        Collections.sort(milestoneOids);
        // Keep only the first OID of each run belonging to the same MIB
        Mib previousMib = null;
        final Iterator<OID> oidIterator = milestoneOids.iterator();
        while (oidIterator.hasNext()) {
            final OID oid = oidIterator.next();
            final Mib currentMib = mibsByOid.get(oid);
            if (currentMib.equals(previousMib)) {
                oidIterator.remove();
            }
            // previousMib is updated even for removed OIDs, so runs are judged by adjacent OIDs,
            // not by the last kept one.
            previousMib = currentMib;
        }
        return milestoneOids;
    }
    
    /**
     * Adds an asset built with the MIB name for both arguments for the MIB owning anOid, and
     * returns where to probe next. A null OID, or one no MIB claims, adds nothing and moves on by
     * milestones alone.
     */
    private OID addGroupAndGetNextOid(final OID anOid, final Set<DeviceAssetDefinition> groups, final List<OID> oids, final DataTable mibDirectoryDataTable) {
        Mib mib = null;
        if (anOid != null) {
            mib = MIBDirectory.getMibDirectory().findMib(anOid);
            if (mib == null) {
                Logger.getLogger("ag.device.snmp").debug("Unable to find MIB for " + anOid);
            }
            else {
                final String mibName = mib.getName();
                final DeviceAssetDefinition asset = new DeviceAssetDefinition(mibName, mibName);
                asset.setEnabled(this.mibIsDefault(mibName, mibDirectoryDataTable));
                groups.add(asset);
            }
        }
        return this.getNextOid(anOid, mib, oids);
    }
    
    /**
     * Looks for the row whose "mibFile" is the MIB name plus ".mib", so IF-MIB matches
     * "IF-MIB.mib", and returns that row's "default" flag. The first match wins, and no match
     * means disabled.
     */
    private boolean mibIsDefault(final String mibNameString, final DataTable mibDirectoryDataTable) {
        for (final DataRecord eachRecord : mibDirectoryDataTable) {
            if ((mibNameString + ".mib").equals(eachRecord.getString("mibFile"))) {
                return eachRecord.getBoolean("default");
            }
        }
        return false;
    }
    
    /**
     * With no MIB the next milestone decides alone, and a null one ends discovery. Otherwise the
     * smaller of that milestone and the point just past the MIB's last OID is taken. nextPeer
     * turns a last OID of 1.3.6.1.2.1.1.9 into 1.3.6.1.2.1.1.10, so the rest of that MIB is
     * skipped in one step.
     */
    private OID getNextOid(final OID anOid, final Mib aMib, final Collection<OID> oids) {
        final OID starterOid = this.getNextOidInMibStarters(anOid, oids);
        if (aMib == null) {
            return starterOid;
        }
        final OID mibEndOid = this.getLastOidInMib(aMib).nextPeer();
        // past the last MIB start point only the MIB's end is left (snmp4j's OID.min takes no null)
        final OID resultOid = starterOid == null ? mibEndOid : OID.min(starterOid, mibEndOid);
        return resultOid;
    }
    
    /**
     * Returns the greatest OID among the MIB's value symbols, or null when none qualifies. Symbols
     * typed by an SNMP macro other than OBJECT-TYPE, such as notifications, are skipped, while
     * plain OID assignments and object types count.
     */
    public OID getLastOidInMib(final Mib aMib) {
        OID lastOid = null;
        for (final Object each : aMib.getAllSymbols()) {
            if (!(each instanceof MibValueSymbol)) {
                continue;
            }
            final MibValueSymbol eachSymbol = (MibValueSymbol)each;
            final MibType type = eachSymbol.getType();
            if (type instanceof SnmpType && !(type instanceof SnmpObjectType)) {
                continue;
            }
            final OID oid = new OID(eachSymbol.getValue().toString());
            if (lastOid != null && lastOid.compareTo(oid) >= 0) {
                continue;
            }
            lastOid = oid;
        }
        return lastOid;
    }
    
    /**
     * Consumes the sorted milestone list: starters at or before anOid are removed, and the first
     * later one is returned, or null once the list is used up. With a null OID the head entry is
     * dropped first and the next one returned, so a failed probe moves on. For example, with
     * starters 1.3.6.1.2.1.1 and 1.3.6.1.2.1.2 and anOid 1.3.6.1.2.1.1.5.0, the first is removed
     * and 1.3.6.1.2.1.2 returned.
     */
    public OID getNextOidInMibStarters(final OID anOid, final Collection<OID> oids) {
        if (anOid == null) {
            final Iterator<OID> itr = oids.iterator();
            itr.next();
            itr.remove();
        }
        // Drop starters already passed and return the first one after anOid
        final Iterator<OID> iterator = oids.iterator();
        while (iterator.hasNext()) {
            final OID eachOid = iterator.next();
            if (anOid == null || anOid.compareTo(eachOid) < 0) {
                return eachOid;
            }
            iterator.remove();
        }
        return null;
    }
}
