/*
 * Sends an SNMP request of type pduType for the OIDs in variables to target, splitting it across
 * several PDUs when one would exceed the target's request size limit. Each response goes to
 * processResponse, which stores every returned binding in the caller's SnmpData and turns timeouts
 * and error statuses into exceptions. execute returns the OID of the last binding in the last
 * response, which get-next walks use as their next starting point.
 */
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.device.DisconnectionException;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

public class SnmpRequest {
	private static final Logger LOGGER = Logger.getLogger("ag.device.snmp");
	
	private Target target;
	private Snmp snmp;
	Map<String, Variable> variables;
	int pduType;
	String comment;
	
	public String execute(SnmpData snmpData) throws IOException, IncorrectResponseException, DisconnectionException {
		String resultVariable = null;
		if (LOGGER.isDebugEnabled())
			LOGGER.debug("Executing command: " + comment + " on " + target.getAddress());
		
		try
		{
			// Each round fills one PDU in order. Once a variable is deferred, every later variable
			// also goes to the next round, so OID order is kept across PDUs. If adding the 40th of
			// 50 variables exceeds the limit, it is trimmed off, so this round sends 39 and the
			// next round starts with the remaining 11.
			Map<String, Variable> remainedOids = variables;
			do
			{
				PDU pdu = createPdu();
				Map<String, Variable> varsToSend = new LinkedHashMap<String, Variable>(remainedOids);
				remainedOids = new LinkedHashMap<String, Variable>();
				for (String var : varsToSend.keySet()) {
					if (remainedOids.size() > 0)
						remainedOids.put(var, varsToSend.get(var));
					else
					{
						// A null value becomes an OID-only binding.
						if (varsToSend.get(var) != null)
							pdu.add(new VariableBinding(new OID(var), varsToSend
									.get(var)));
						else
							pdu.add(new VariableBinding(new OID(var)));
						
						//process Request PDU overflow
						if (pdu.getBERLength() > target.getMaxSizeRequestPDU() - 30)
						{
							// trim removes the binding just added, and that variable goes back
							// into the pending map for the next round.
							pdu.trim();
							remainedOids.put(var, varsToSend.get(var));
						}
					}
				}

				pdu.setType(pduType);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(comment + ". (Target) Address: " + target.getAddress() + ", Retries: " + target.getRetries() + ", Timeout: " + target.getTimeout());
				}
				ResponseEvent response = snmp.send(pdu, target);
				resultVariable = processResponse(response, comment, snmpData);
			}
			while (remainedOids.size() > 0);
			
			// Only the last round's result is returned; bindings from earlier rounds are already
			// in snmpData.
			return resultVariable;
		}
		catch (IOException ex)
		{
			Logger.getLogger("ag.device.snmp").debug(
					Lres.get().getString("errDuringQuery") + ": "
					+ comment + ": "
					+ ex.getMessage());
			throw ex; 
		}
		catch (IncorrectResponseException ex)
		{
			Logger.getLogger("ag.device.snmp").debug(
					Lres.get().getString("errDuringQuery") + ": "
					+ comment + ": " + ex.getMessage());
			throw ex;
		}
	}

	private PDU createPdu() {
		// SNMPv3 needs a ScopedPDU; earlier versions use a plain PDU.
		if (target.getVersion() == SnmpConstants.version3)
			return new ScopedPDU();
		else
			return new PDU();
	}

	private String processResponse(ResponseEvent response, String queryDescr, SnmpData snmpData) throws IncorrectResponseException, DisconnectionException 
	{
		try 
		{
			String oid = null;
			// SNMP4J signals a timeout with a null event or a null response PDU, and it is
			// reported here as a disconnection.
			if (response == null || response.getResponse() == null) 
			{
				throw new DisconnectionException("No response from " + target.getAddress());
			}
			for (Object o : response.getResponse().getVariableBindings())
			{
				VariableBinding vb = (VariableBinding) o;
				// Plain NULL values are accepted. noSuchObject, noSuchInstance and endOfMibView
				// arrive as Null instances with other syntaxes and abort processing, while
				// bindings added before them stay in snmpData.
				if (vb.getVariable() instanceof Null)
				{
					Null nullVar  = (Null) vb.getVariable();
					if(nullVar.getSyntax() != SMIConstants.SYNTAX_NULL)
					{
						throw new IncorrectResponseException(
							"Null variable received for oid: "
							+ "'"
							+ vb.getOid().toString()
							+ "'" + " with syntax: '" + nullVar.getSyntaxString()
							+ "' while executing query: " + queryDescr, 									
							response.getResponse().getErrorStatus(),
							nullVar.getSyntax());
					}
				}
				oid = vb.getOid().toString();
				
				snmpData.add(new SnmpEntity(vb));
			}
			// The error index is checked only after all bindings are stored, so data from an error
			// response still reaches snmpData.
			if (response.getResponse().getErrorIndex() > 0)
			{
				throw new IncorrectResponseException(
						"Error code received: " 
						+ "'"
						+ (PDU.toErrorStatusText(response.getResponse().getErrorStatus())) 
						+ "'" 									
						+ " in variable binding #"
						+ response.getResponse().getErrorIndex() + " "
								+ " while executing query: " + queryDescr
								+ " at " + target,							
								response.getResponse().getErrorStatus(),
								-1); 
			}
			return oid;		
		} finally {
			if (LOGGER.isDebugEnabled())
				LOGGER.debug(queryDescr + ": execution finished");
		}
	}

}
