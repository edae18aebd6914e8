/*
 * Listens for SNMP traps and informs on a configured UDP or TCP address and turns each one into a
 * "trap" event fired in the administration context. A receiver is built from a config record plus
 * a users table, or from explicit transport, port and engine name. run() builds the Snmp session
 * with v1, v2c and v3 processing models and a USM loaded with the collected users, registers
 * itself as responder and starts listening. processPdu fills one record of the trap event format,
 * adding version-specific fields, answering INFORMs, and attaching the variable bindings plus the
 * trap OID and sysUpTime found among them. Users must be added before run(), because
 * setupSecurityModel reads the list only once.
 */
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.plugin.device.snmp.mib.MIBDirectory;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;

import net.percederberg.mibble.MibValueSymbol;

import org.apache.log4j.Logger;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.security.SecurityModel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUserEntry;
import org.snmp4j.security.UsmUserTable;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TcpAddress;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultTcpTransportMapping;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.MultiThreadedMessageDispatcher;
import org.snmp4j.util.ThreadPool;

/**
 * The counterpart of SnmpTrap - catch SNMP traps and fire TRAP event in the administration context.
 */
public class SnmpTrapReceiver implements CommandResponder
{
	public static final Integer		DEFAULT_SNMP_TRAPS_PORT			= 162;
	public static final String		DEFAULT_SNMP_TRAPS_TRANSPORT	= "udp";

	/**
	 * Used when the config record has no snmpTrapsEngineName data; turned into bytes with the
	 * platform default charset.
	 */
	public static final String		DEFAULT_SNMP_ENGINE_NAME		= "AGNM_TRAP_LISTENER";

	protected Snmp					snmp							= null;
	protected MultiThreadedMessageDispatcher	dispatcher;
	protected ThreadPool			threadPool;
	protected String transport;

	protected Integer port;

	/**
	 * Set to true only after run() has finished its setup; stays false if createSnmp throws.
	 */
	protected boolean				workingNow;
	protected OctetString			localEngineName;

	/**
	 * Filled by extractAndAddUsers and read once by setupSecurityModel when the session is
	 * created.
	 */
	protected List<SnmpUser>		users							= new LinkedList<SnmpUser>();

	/**
	 * Reads the USM currently registered in the process-wide SecurityModels singleton, not a field
	 * of this receiver, and logs each user name and engine id at warn level; returns after one
	 * line if no USM is registered.
	 */
	public static void logSecurityModel(String contextString)
	{
		Logger.getLogger("ag.device.snmp").warn(contextString + " - users:");
		USM usm = (USM)SecurityModels.getInstance().getSecurityModel(new Integer32(SecurityModel.SECURITY_MODEL_USM));
		if (usm == null) {
			Logger.getLogger("ag.device.snmp").warn("    USM is null");
			return;
		}
		UsmUserTable users = usm.getUserTable();
		for (Object userObject : users.getUserEntries())
		{
			UsmUserEntry user = (UsmUserEntry)userObject;
			Logger.getLogger("ag.device.snmp").warn("    " + user.getUserName() + " " + user.getEngineID());
		}
	}

	public void createSnmp() throws UnknownHostException, IOException
	{
		// Two pooled threads, so at most two incoming PDUs are processed at the same time.
		threadPool = ThreadPool.create("SnmpTrapReceiver", 2);
		dispatcher = new MultiThreadedMessageDispatcher(threadPool, new MessageDispatcherImpl());

		String ip = Server.getConfig().getServerIp().length() > 0 ? Server.getConfig().getServerIp() : "0.0.0.0";

		// Create Transport Mapping
		Address listenAddress = GenericAddress.parse(transport + ":" + ip + "/" + port);
		// In SNMP4J "udp" parses to a UdpAddress and "tcp" to a TcpAddress; every non-UDP address
		// takes the TCP branch.
		TransportMapping newTransport = listenAddress instanceof UdpAddress ? new DefaultUdpTransportMapping((UdpAddress)listenAddress)
				: new DefaultTcpTransportMapping((TcpAddress)listenAddress);
		snmp = new Snmp(dispatcher, newTransport);

		snmp.getMessageDispatcher().addMessageProcessingModel(new MPv1());
		snmp.getMessageDispatcher().addMessageProcessingModel(new MPv2c());

		OctetString engineNameOctetString = localEngineName;

		MPv3 model = new MPv3(SnmpUtils.createLocalEngineId(engineNameOctetString));
		snmp.getMessageDispatcher().addMessageProcessingModel(model);

		// The USM and its users must be registered before listen() so v3 messages can be checked
		// against them from the first packet.
		setupSecurityModel();

		snmp.setLocalEngine(MPv3.createLocalEngineID(engineNameOctetString), 0, 0);
		// Transport starts here; run() attaches the responder only after this returns.
		snmp.listen();
	}

	/**
	 * Registers a new USM, keyed by the local engine name with zero engine boots, in the
	 * process-wide SecurityModels singleton, then adds every collected user to it.
	 */
	private void setupSecurityModel()
	{
		SecurityProtocols protocols = SecurityProtocols.getInstance();
		protocols.addDefaultProtocols();

		USM usm = new USM(protocols, localEngineName, 0);
		SecurityModels.getInstance().addSecurityModel(usm);

		for (SnmpUser each : users)
		{
			each.addTo(usm);
		}
	}

	/**
	 * Returns the raw bytes of the snmpTrapsEngineName field, or the default name's bytes when the
	 * field or its payload is null.
	 */
	public static byte[] extractEngineName(DataRecord configDataRecord)
	{
		Data data = configDataRecord.getData("snmpTrapsEngineName");
		return data == null || data.getData() == null ? DEFAULT_SNMP_ENGINE_NAME.getBytes() : data.getData();
	}

	public SnmpTrapReceiver(byte[] aLocalEngineName)
	{
		this(SnmpTrapReceiver.DEFAULT_SNMP_TRAPS_TRANSPORT, SnmpTrapReceiver.DEFAULT_SNMP_TRAPS_PORT, aLocalEngineName);
	}

	public SnmpTrapReceiver(DataRecord configDataRecord, DataTable snmpUsersDataTable)
	{
		this(configDataRecord.getString("snmpTrapsTransport"), configDataRecord.getInt("snmpTrapsPort"), extractEngineName(configDataRecord));
		// Records that fail to convert are logged and left out, so the user list can be shorter
		// than the table.
		extractAndAddUsers(snmpUsersDataTable);
	}

	/**
	 * Every argument constructor ends here; localEngineName wraps the given bytes.
	 */
	public SnmpTrapReceiver(String aTransport, Integer snmpTrapsPort, byte[] aLocalEngineName)
	{
		this();
		port = snmpTrapsPort;
		transport = aTransport;

		localEngineName = new OctetString(aLocalEngineName);
	}

	/**
	 * Leaves transport, port and localEngineName null, while createSnmp reads all three.
	 */
	public SnmpTrapReceiver()
	{
	}

	public void extractAndAddUsers(DataTable snmpUsersDataTable)
	{
		for (DataRecord r : snmpUsersDataTable)
		{
			try
			{
				users.add(SnmpUser.createFrom(r));
			}
			catch (IllegalArgumentException ex)
			{
				// A user whose security level needs a password that is not set is left out
				Logger.getLogger("ag.device.snmp").warn("SNMP user " + r.getString(SnmpUser.FIF_USERNAME) + " skipped: " + ex.getMessage());
			}
		}
	}

	/**
	 * Order matters: the session must exist before the responder is attached, and the flag is set
	 * last.
	 */
	public void run() throws UnknownHostException, IOException
	{
		Logger.getLogger("ag.device.snmp").debug("Starting SNMP trap listener");
		createSnmp();
		snmp.addCommandResponder(this);
		workingNow = true;
	}

	/**
	 * Requires an earlier run(); snmp is null until createSnmp assigns it.
	 */
	public void stop() throws IOException
	{
		Logger.getLogger("ag.device.snmp").debug("Stopping SNMP trap listener");
		snmp.close();
		workingNow = false;
	}

	/**
	 * Called by dispatcher threads for each incoming PDU; builds a one-record table in the
	 * administration context's "trap" event format and fires it.
	 */
	@Override
	public void processPdu(CommandResponderEvent event)
	{
		PDU pdu = event.getPDU();
		Context administration = Server.getContextManager().get("administration", Server.getCallerController());
		DataTable trapTable = new DataTable(administration.getEventDefinition("trap").getFormat());
		DataRecord trapRecord = trapTable.addRecord();

		int pduVersion = getPduVersion(pdu);
		
		trapRecord.setValue("version", SnmpConstants.SNMP_VERSIONS.get(pduVersion));
		
		// Default type; replaced below when a v2c or v3 PDU is an INFORM.
		trapRecord.setValue("type", Lres.get().getString("snmpTrapTypeTrap"));
		
		if (pduVersion == SnmpConstants.VERSION1)
		{
			// SNMP v1:
		
			processPduV1(pdu, trapRecord);
		} else 
		{
			// SNMP v2 or v3
			
			if (event.getPDU().getType() == PDU.INFORM)
			{
				trapRecord.setValue("type", Lres.get().getString("snmpTrapTypeInform"));
				// The response goes out before the event is fired, and a send failure is only
				// logged.
				sendInformResponse(event);
			}

			// v2c and v3 take the agent address from the transport peer, whose UDP and TCP address
			// types both extend IpAddress in SNMP4J; v1 takes it from the PDU's agent-address
			// field.
			trapRecord.setValue("agentAddress", ((IpAddress)event.getPeerAddress()).getInetAddress().getHostAddress());
			
			if (pduVersion == SnmpConstants.VERSION3)
			{
				processPduV3(pdu, trapRecord);
			}
		}

		event.getPDU().getVariableBindings();
		DataTable vbs = SnmpUtils.getVariableBindingsDataTable(pdu);

		// Runs after the v1 fields are set, so a v1 trap carrying a sysUpTime binding has its PDU
		// timestamp overwritten.
		findAndSaveTrapOidAndSysUpTime(trapRecord, pdu);
		trapRecord.setValue("variableBindings", vbs);
		administration.fireEvent("trap", trapTable);
	}

	// 0 = SNMP v1, 1 = SNMP v2c, 3 = SNMP v3
	public int getPduVersion(PDU pdu)
	{
		// The PDU class decides the version: PDUv1 is v1, ScopedPDU is v3, and any other PDU
		// counts as v2c.
		if (pdu instanceof PDUv1)
		{
			return SnmpConstants.VERSION1;
		} else if (pdu instanceof ScopedPDU)
		{
			
			return SnmpConstants.VERSION3;
		} else
		{
			return SnmpConstants.VERSION2C;
		}
	}

	private void processPduV3(PDU aPdu, DataRecord aDataRecord)
	{
		//Snmp v3
		ScopedPDU pduV3 = (ScopedPDU)aPdu;
		// The context engine ID is stored as hex text.
		aDataRecord.setValue("engineID", pduV3.getContextEngineID().toString(16));
	}

	private void processPduV1(PDU aPdu, DataRecord aDataRecord)
	{
		PDUv1 pduV1 = (PDUv1)aPdu;
		
		String entOID = pduV1.getEnterprise().toString();
		String enterprise = buildEnterpriseDescription(entOID);
		
		aDataRecord.setValue("agentAddress", pduV1.getAgentAddress().toString());
		aDataRecord.setValue("enterprise", enterprise);
		aDataRecord.setValue("specificTrap", pduV1.getSpecificTrap());
		aDataRecord.setValue("genericTrap", pduV1.getGenericTrap());
		aDataRecord.setValue("timestamp", pduV1.getTimestamp());
	}

	/**
	 * Appends the name of the first matching MIB symbol, so an OID whose first symbol is named x
	 * becomes "<oid> (x)"; with no match the OID is returned unchanged.
	 */
	private String buildEnterpriseDescription(String entOID)
	{
		String enterprise = entOID;		
		List<MibValueSymbol> symbols = MIBDirectory.getMibDirectory().findSymbolByOid(entOID);
		if (symbols.size() > 0)
		{
			enterprise += " ("+symbols.get(0).getName()+")";
		}
		return enterprise;
	}

	/**
	 * Scans every binding for snmpTrapOID.0 and sysUpTime.0; when a binding repeats, the last one
	 * wins, and when neither occurs the record keeps its earlier values.
	 */
	private void findAndSaveTrapOidAndSysUpTime(DataRecord aDataRecord, PDU pdu)
	{		
		for (Object o : pdu.getVariableBindings())
		{
			VariableBinding vb = (VariableBinding) o;
			Object value = SnmpVariableUtils.readFieldValue(new SnmpEntity(vb), null);
			if (vb.getOid().toString().equals("1.3.6.1.6.3.1.1.4.1.0"))
			{
				aDataRecord.setValue("oid", value.toString());
			}
			if (vb.getOid().toString().equals("1.3.6.1.2.1.1.3.0"))
			{
				aDataRecord.setValue("timestamp", value);
			}
		}		
	}
	

	private void sendInformResponse(CommandResponderEvent event)
	{
		try
		{
			// The response is a copy of the request with the same request id and bindings, turned
			// into a RESPONSE with no error.
			PDU responsePDU = (PDU) event.getPDU().clone();
			responsePDU.setType(PDU.RESPONSE);
			
			responsePDU.setErrorStatus(PDU.noError);
			responsePDU.setErrorIndex(0);
			dispatcher.returnResponsePdu(
					event.getMessageProcessingModel(),
					event.getSecurityModel(), 
					event.getSecurityName(), 
					event.getSecurityLevel(), 
					responsePDU,
					event.getMaxSizeResponsePDU(), 
					event.getStateReference(), 
					new StatusInformation());
		} catch (Exception ex)
		{
			// Exceptions are swallowed so that processPdu still fires the trap event.
			Logger.getLogger("ag.device.snmp").error("Error sending INFORM RESPONSE", ex);
		}
	}

	public boolean isWorkingNow()
	{
		return workingNow;
	}
}
