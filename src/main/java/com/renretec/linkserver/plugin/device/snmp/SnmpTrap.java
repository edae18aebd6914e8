/*
 * Sends one SNMP trap or inform built from a single parameters record and, for an inform, returns
 * the agent's reply as a table. The constructor copies every needed field into instance state,
 * reading the v3 user name, engine ID and security level only when the version is above 2. send()
 * then opens a UDP or TCP transport, registers the v1, v2c and v3 processing models, starts
 * listening, sets the local engine ID from the plugin's global config, builds a target and PDU
 * chosen by version, and sends. The static formats describe the input record and the inform reply
 * table.
 */
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.plugin.BasePlugin;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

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
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultTcpTransportMapping;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * class implements SNMP trap/inform request
 */
public class SnmpTrap {

    /**
     * Default timeout text spliced into the encoded timeout field format below.
     */
    private static final String DEFAULT_TIMEOUT = "5000";   
    
    /**
     * Field names of the input record described by FIFT_SEND_SNMP_TRAP and read by the extract
     * methods.
     */
    private static final String FIF_TRAP_TYPE = "trapType";

    private static final String FIF_PROTOCOL = "protocol";

    private static final String FIF_TARGET_ADDRESS = "targetAddress";

    private static final String FIF_TARGET_PORT = "port";

    private static final String FIF_VERSION = "snmpVersion";

    private static final String FIF_TIMEOUT = "timeout";

    private static final String FIF_ENTERPRISE = "enterprise";

    private static final String FIF_COMMUNITY = "community";

    private static final String FIF_VARIABLE_BINDINGS = "variableBindings";

    private static final String FIF_VARIABLE_BINDINGS_OID = "variableBindingsOID";

    private static final String FIF_VARIABLE_BINDINGS_TYPE = "variableBindingsType";

    private static final String FIF_VARIABLE_BINDINGS_VALUE = "variableBindingsValue";

    private static final String FOF_VARIABLE_BINDINGS = "variableBindings";

    private static final String FOF_ERROR_MESSAGE = "errorMessage";

    /**
     * Values stored in the trapType and protocol fields; only INFORM and UDP are compared against,
     * so any other value means trap or TCP.
     */
    private static final String TRAP = "trap";
    private static final String INFORM = "inform";
    private static final String TCP = "tcp";
    private static final String UDP = "udp";
    /**
     * Row format of the variableBindings table: OID text, a type code chosen from
     * SnmpVariableCreator's selection values, and value text, the three columns
     * extractVariableBindings reads.
     */
    private final static TableFormat FIFT_VARIABLE_BINDINGS_TABLE = new TableFormat();
    static
    {
        FIFT_VARIABLE_BINDINGS_TABLE.addFields(new FieldFormat[] { 
                FieldFormat.create(FIF_VARIABLE_BINDINGS_OID, 'S', Lres.get().getString("variableOID")),
                FieldFormat.create(FIF_VARIABLE_BINDINGS_TYPE, 'I', Lres.get().getString("variableType")).setSelectionValues(SnmpVariableCreator.getSelectionValues()),
                FieldFormat.create(FIF_VARIABLE_BINDINGS_VALUE, 'S', Lres.get().getString("variableValue")),});
        
    }

    public final static TableFormat FIFT_SEND_SNMP_TRAP = new TableFormat(1, 1);
    static
    {
      FIFT_SEND_SNMP_TRAP.addFields(new FieldFormat[] { 
          FieldFormat.create(FIF_TRAP_TYPE, 'S', Lres.get().getString("snmpTrapType"), TRAP).setSelectionValues(new HashMap() {
                {
                    put(TRAP, Lres.get().getString("snmpTrapTypeTrap"));
                    put(INFORM, Lres.get().getString("snmpTrapTypeInform"));
                }
            }),
            FieldFormat.create(FIF_TARGET_ADDRESS, 'S', Lres.get().getString("targetAddress"), "127.0.0.1"),
            FieldFormat.create(FIF_TARGET_PORT, 'I', Cres.get().getString("port"), 162),
            FieldFormat.create(FIF_PROTOCOL, 'S', Lres.get().getString("protocol")).setSelectionValues(new HashMap() {
                {
                    put(UDP, "UDP");
                    put(TCP, "TCP");
                }
            }),
            FieldFormat.create("<" + FIF_TIMEOUT + "><L><F=N><D=" + Cres.get().getString("timeout") + ">" + "<E=" + "period" + ">"
                    + "<A=" + DEFAULT_TIMEOUT + ">"),
            FieldFormat.create(FIF_ENTERPRISE, 'S', Lres.get().getString("snmpTrapEnterprise")),
            FieldFormat.create(FIF_VARIABLE_BINDINGS, 'T', Lres.get().getString("variableBindings"), new DataTable(FIFT_VARIABLE_BINDINGS_TABLE)),
            FieldFormat.create(FIF_VERSION, 'I', Lres.get().getString("snmpVersion"), 0).setSelectionValues(SnmpConstants.SNMP_VERSIONS),
            FieldFormat.create(FIF_COMMUNITY, 'S', Lres.get().getString("snmpTrapCommunity"), "public") });
      // SnmpUser adds its fields and bindings keyed on the snmpVersion field once the base fields
      // above exist.
      SnmpUser.complementFormatWithBasicFields(FIFT_SEND_SNMP_TRAP);
      SnmpUser.addUserBindingsToFormatWith(FIFT_SEND_SNMP_TRAP, FIF_VERSION);
      // Ties the community field's enabled flag to the expression that the version is not 3.
      FIFT_SEND_SNMP_TRAP.addBinding(FIF_COMMUNITY+"#enabled", '{' + FIF_VERSION + "}!=3");
    }

    /**
     * Reply format for an inform: the returned bindings as a nested table plus an error message
     * text.
     */
    public final static TableFormat FOFT_SNMP_INFORM_RESPONSE = new TableFormat(0, 1);
    static
    {
        FOFT_SNMP_INFORM_RESPONSE.addFields(new FieldFormat[] { FieldFormat.create(FOF_VARIABLE_BINDINGS, 'T', Lres.get().getString("variableBindings")),
                FieldFormat.create(FOF_ERROR_MESSAGE, 'S', Cres.get().getString("error")) });
    }

    /**
     * True only for the inform value; any other non-null text selects a plain trap.
     */
    public boolean extractTrapType(DataRecord parametersRecord)
    {
        String typeString = parametersRecord.getString(FIF_TRAP_TYPE);
        return typeString.equals(INFORM);
    }

    public static Integer extractVersion(DataRecord parametersRecord)
    {
      return parametersRecord.getInt(FIF_VERSION);
    }
    
    public static Long extractTimeout(DataRecord parametersRecord)
    {
      return parametersRecord.getLong(FIF_TIMEOUT); 
    }

    public static String extractEnterpriseString (DataRecord parametersRecord)
    {
        return parametersRecord.getString(FIF_ENTERPRISE);
    }
    
    public static OctetString extractCommunityString(DataRecord parametersRecord)
    {
      return new OctetString(parametersRecord.getString(FIF_COMMUNITY));
    }
    
    /**
     * Method extracts agent's port from given data record
     * 
     * @param parametersRecord
     *            data record containing all passed parameters
     * @return agent's port string
     */
    public static String extractPortString(DataRecord parametersRecord)
    {
        // The port is stored as an int and turned into text for the address string, e.g. 162
        // becomes "162".
        return parametersRecord.getInt(FIF_TARGET_PORT).toString();
    }

    /**
     * Method extracts agent's address from given data record
     * 
     * @param parametersRecord
     *            data record containing all passed parameters
     * @return agent's address string
     */
    public static String extractTargetAddressString(DataRecord parametersRecord)
    {
        return parametersRecord.getString(FIF_TARGET_ADDRESS);
    }

    /**
     * Method extracts protocol name from given data record
     * 
     * @return protocol name from data record
     */
    public static String extractProtocolName(DataRecord parametersRecord)
    {
        return parametersRecord.getString(FIF_PROTOCOL);
    }

    /**
     * Converts every row of the bindings table into a VariableBinding in table order; an empty
     * table gives an empty list.
     */
    public static List<VariableBinding> extractVariableBindings(DataRecord parametersRecord) throws ContextException
    {
        SnmpVariableCreator variableCreator = new SnmpVariableCreator();
        List<VariableBinding> bindings = new LinkedList<VariableBinding>();

        for (DataRecord each : parametersRecord.getDataTable(FIF_VARIABLE_BINDINGS).getRecords())
        {
            OID oid = new OID(each.getString(FIF_VARIABLE_BINDINGS_OID));
            Integer variableType = each.getInt(FIF_VARIABLE_BINDINGS_TYPE);
            String variableValue = each.getString(FIF_VARIABLE_BINDINGS_VALUE);
            Variable value;
            try
            {
              value =  variableCreator.create(variableType, variableValue);
            } 
            catch (UnsupportedOperationException ex)
            {
              // A type and value pair the creator cannot build is rethrown as ContextException
              // naming the OID, the type's display label and the raw value.
              throw new ContextException("Incorrect variable binding: OID=" + oid + ", type=" 
                  + SnmpVariableCreator.getSelectionValues().get(variableType) + ", value=" + variableValue, ex);
            }
            bindings.add(new VariableBinding(oid, value));
        }

        return bindings;
    }
    
    /**
     * State captured once by the constructor and read by send() and its builders.
     */
    protected String protocol;
    protected String targetAddress;
    protected String targetPort;
    protected String agentAddress;
    protected int version;
    protected String enterprise;
    protected OctetString community;
    protected List<VariableBinding> variableBindings;
    protected boolean useInform;
    protected long timeout;

    //SNMP v3 parameters
    protected byte[] engineId;
    /**
     * Filled only when the version is above 2; otherwise they stay null and zero.
     */
    protected OctetString userName;
    protected int securityLevel;
    
    public SnmpTrap(DataTable parametersTable) throws ContextException
    {
        DataRecord parametersRecord = parametersTable.rec();
        
        useInform = extractTrapType(parametersRecord);
            
        protocol = extractProtocolName(parametersRecord);
        targetAddress = extractTargetAddressString(parametersRecord);
        targetPort = extractPortString(parametersRecord);
            
        version = extractVersion(parametersRecord);
        timeout = extractTimeout(parametersRecord);
        
        enterprise = extractEnterpriseString(parametersRecord);
        community = extractCommunityString(parametersRecord);
        // Binding conversion runs here, so a bad row fails construction before any network work.
        variableBindings = extractVariableBindings(parametersRecord);
        
        if (version > 2)
        {
          this.userName = SnmpUser.extractUserName(parametersRecord);
          this.engineId = SnmpUser.extractEngineId(parametersRecord);
          this.securityLevel = SnmpSecurityParameters.extractSecurityLevel(parametersRecord);
        }
    }

    /**
     * Method sends created SNMP trap or inform request
     * 
     * @return result data table containing variable bindings received from agent, or null for a trap
     * @throws IOException if a network error occurs
     * @throws ContextException if no reply is received to an inform request
     */
    public DataTable send() throws IOException, ContextException
    {
      // The transport is created before the try, so a failure here leaves nothing open.
      TransportMapping transport = buildTransport();
      Snmp snmp = new Snmp(transport);
      // The finally block closes transport and session on both success and failure, including a
      // failure while the session is set up or the PDU is built.
      try
      {
          //Adding message processing models
          snmp.getMessageDispatcher().addMessageProcessingModel(new MPv1());
          snmp.getMessageDispatcher().addMessageProcessingModel(new MPv2c());
          MPv3 model = new MPv3();
          snmp.getMessageDispatcher().addMessageProcessingModel(model);
          
          // Listening starts before sending so that an inform reply can be received on this
          // transport.
          snmp.listen();
          // The local engine ID comes from the plugin config, with engine boots and engine time
          // both 0.
          snmp.setLocalEngine(this.getLocalEngineId(), 0, 0);
         
          Target target = buildTarget();
          PDU pdu = buildPdu();
          ResponseEvent responseEvent;
          if (useInform)
            responseEvent = sendInform(target, pdu, snmp);
          else
            responseEvent = sendTrap(target, pdu, snmp);
          
          // For a trap the result is null; for an inform it is the reply table, or a
          // ContextException is thrown.
          DataTable resultTable = this.getResultTable(responseEvent);
          return resultTable;
      }
      catch (IOException e)
      {
          throw e;
      }
      finally
      {
          transport.close();
          snmp.close();
      }
    }

  /**
   * Looks up the SNMP plugin's global config context, reads its config variable as the caller
   * controller, and derives the engine ID with SnmpTrapReceiver.extractEngineName.
   */
  private byte[] getLocalEngineId() throws ContextException
  {
    ServerContext configContext = (ServerContext)((BasePlugin) Server.getPluginDirector().
        getExistingPlugin("com.renretec.linkserver.plugin.device.snmp")).
            getGlobalConfigContext();
    DataRecord rec = configContext.getVariable("config", Server.getCallerController()).rec();
    return SnmpTrapReceiver.extractEngineName(rec);
  }

  private TransportMapping buildTransport() throws IOException
  {
      // Only the exact text udp gives a UDP transport; any other value gives TCP.
      return protocol.equals(UDP) ? (TransportMapping) new DefaultUdpTransportMapping() : new DefaultTcpTransportMapping();
  }

  private ResponseEvent sendTrap(Target target, PDU pdu, Snmp snmp) throws IOException  
  {
    return snmp.send(pdu, target);
  }

  /**
   * Returns the response event that getResultTable checks for a reply.
   */
  private ResponseEvent sendInform(Target target, PDU pdu, Snmp snmp) throws IOException  
  {
    return snmp.inform(pdu, target);
  }

  /**
   * Chooses a UserTarget for the VERSION3 constant and a CommunityTarget for every other version.
   */
  private Target buildTarget()
  {
    if (version == SnmpConstants.VERSION3)
      return buildUserTarget();
    else
      return buildCommunityTarget();
  }

  private Target buildUserTarget()
  {
    UserTarget target = new UserTarget();
    target.setAddress(GenericAddress.parse(protocol + ':' + targetAddress + '/' + targetPort));
    // The v3 target uses a fixed single retry and a 500 ms timeout, while the community target
    // uses the configured timeout.
    target.setRetries(1);
    target.setTimeout(500);
    target.setVersion(SnmpConstants.VERSION3);
    
    // Engine ID, user name and security level come from the v3 fields set in the constructor.
    target.setAuthoritativeEngineID(engineId);
    target.setSecurityName(userName);
    target.setSecurityLevel(securityLevel);
    
    return target;
  }

  private Target buildCommunityTarget()
  {
    CommunityTarget target = new CommunityTarget();
    target.setCommunity(community);
    target.setAddress(GenericAddress.parse(protocol + ':' + targetAddress + '/' + targetPort));
    target.setVersion(version);
    // The community target takes the configured version and timeout; retries are left at the
    // library default.
    target.setTimeout(timeout);
    
    return target;
  }
  
  private PDU buildPdu()
  {
    // v1 gets a PDUv1 carrying an agent address and enterprise, v3 gets a ScopedPDU, and any other
    // version gets a plain PDU.
    if (version == SnmpConstants.VERSION1)
      return buildPduV1();
    else if (version == SnmpConstants.VERSION3)
      return buildPduV3();
    else
      return buildPduV2();
  }

  private PDU buildPduV1()
  {
      PDUv1 pdu = new PDUv1();
      // The target address text is also used as the v1 agent address.
      pdu.setAgentAddress(new IpAddress(targetAddress));
      pdu.setEnterprise(new OID(enterprise));
      for (VariableBinding each : variableBindings)
        pdu.add(each);
      
      return pdu;
  }

  private PDU buildPduV2()
  {
      PDU pdu = new PDU();
      fillPduV2Or3(pdu);
      return pdu;
  }
    
  private PDU buildPduV3()
  {
    ScopedPDU pdu = new ScopedPDU();
    fillPduV2Or3(pdu);
    return pdu;
  }
  
  /**
   * Shared v2c and v3 body: sysUpTime first, then snmpTrapOID set to the enterprise OID, then the
   * user bindings, matching the order SNMPv2 notifications require.
   */
  private void fillPduV2Or3(PDU pdu)
  {
    pdu.setType(PDU.TRAP);
    setTimeTicksIn(pdu);
    pdu.add(new VariableBinding(org.snmp4j.mp.SnmpConstants.snmpTrapOID, new OID(enterprise)));
    
    for (VariableBinding each : variableBindings)
      pdu.add(each);
  }

  private void setTimeTicksIn(PDU pdu)
  {
      Date start = Server.getStartTime();
      Date now = new Date();
      // Server uptime in hundredths of a second, the TimeTicks unit; 12 s after start gives 12000
      // ms / 10 = 1200 ticks.
      TimeTicks ticks = new TimeTicks((now.getTime() - start.getTime()) / 10);
      pdu.add(new VariableBinding(org.snmp4j.mp.SnmpConstants.sysUpTime, new TimeTicks(ticks)));
  }

  private DataTable getResultTable(ResponseEvent responseEvent) throws ContextException
  {
      // A trap gets no result table.
      if (!useInform)
          return null;
      // A missing event or a missing response PDU raises ContextException with the noReply text.
      if (responseEvent == null)
          throw new ContextException(Lres.get().getString("noReply"));
      PDU response = responseEvent.getResponse();
      if (response == null)
          throw new ContextException(Lres.get().getString("noReply"));
      
      return extractResultTable(response); 
  }

  private DataTable extractResultTable(PDU responsePDU)
  {
      DataTable dt = new DataTable(FOFT_SNMP_INFORM_RESPONSE);
      DataRecord record = dt.addRecord();
      // Error text followed by the numeric status in parentheses, e.g. status 0 appears as its
      // text followed by "(0)".
      record.setValue(FOF_ERROR_MESSAGE, responsePDU.getErrorStatusText() + '(' + responsePDU.getErrorStatus() + ')');
      record.setValue(FOF_VARIABLE_BINDINGS, SnmpUtils.getVariableBindingsDataTable(responsePDU));
      return dt;
  }
}
