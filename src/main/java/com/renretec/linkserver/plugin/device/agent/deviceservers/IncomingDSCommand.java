/*
 * Parses a device server message into a one-letter code, a list of parameters and an optional id.
 * Each public constructor loads bytes through write and then calls parse. parse takes the first
 * character as the code, cuts off an id after the first '|', and splits the rest on '/'. Sender
 * address and port are set only through their setters.
 */
package com.renretec.linkserver.plugin.device.agent.deviceservers;

import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.util.SyntaxErrorException;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.util.LinkedList;
import java.util.List;

public class IncomingDSCommand extends DeviceServerCommand
{
	// Fields
	protected boolean parsed = false;
	protected List<String> parameters = new LinkedList<String>();
	protected String code = null;
	protected String id = null;
	protected InetAddress senderAddress = null;
	protected int senderPort = -1;
	
	protected IncomingDSCommand()
	{
		
	}
	
	public IncomingDSCommand(byte[] data) throws SyntaxErrorException
	{
		write(data, 0, data.length);
		parse();
	}
	
	public IncomingDSCommand(String str) throws SyntaxErrorException
	{
		write(str.getBytes(), 0, str.getBytes().length);
		parse();
	}
	
	public IncomingDSCommand(ByteArrayOutputStream stream) throws SyntaxErrorException
	{
		write(stream.toByteArray(), 0, stream.size());
		parse();
	}
	
	public IncomingDSCommand(OutgoingDSCommand cmd) throws SyntaxErrorException
	{
		write(cmd.toByteArray(), 0, cmd.size());
		parse();
	}
	
	// Info
	public int getNumberOfParameters()
	{
		return parameters.size();
	}
	
	public InetAddress getSenderAddress()
	{
		return senderAddress;
	}
	
	public int getSenderPort()
	{
		return senderPort;
	}
	
	public String getParameter(int number)
	{
		if(number >= parameters.size())
		{
			throw new IllegalArgumentException("Trying to access parameter #" + number + " of command that has only " + parameters.size() + " parameters (" + getContent() + ")");
		}
		
		return parameters.get(number);
	}
	
	public List<String> getParameters()
	{
		// Returns the live list, so any change the caller makes alters this command's parameters
		// and its getData result.
		return parameters;
	}
	
	// Setters
	
	public void setSenderAddress(InetAddress senderAddress)
	{
		this.senderAddress = senderAddress;
	}
	
	public void setSenderPort(int senderPort)
	{
		this.senderPort = senderPort;
	}
	
	// Other methods
	
	protected void parse() throws SyntaxErrorException
	{
		if(getContent().length() == 0)
		{
			throw new SyntaxErrorException("Zero length command");
		}
		
		code = getContent().substring(0, 1);
		
		String data = getContent().substring(1);
		// The limit of -1 keeps empty trailing parts. "Aab/cd|7" gives code "A", parameters ab and
		// cd, and id "7". "Aab|" gives an empty id, and any text after a second '|' is dropped.
		String[] dataid = data.split(DS_COMMAND_ID_SEPARATOR_REGEX, -1);
		data = dataid[0];
		if(dataid.length>1)
			id = dataid[1];
		
		parameters.clear();
		
		if(data.length() > 0)
		{
			List<String> params = StringUtils.split(data, DS_COMMAND_PARAMETERS_SEPARATOR.charAt(0));
			
			for(String param : params)
			{
				parameters.add(param);
			}
		}
		else
		{
			// With no data, as in a bare "A", the list holds one empty string, so
			// getNumberOfParameters returns 1 rather than 0.
			parameters.add(data);
		}
	}
	
	public String getCode()
	{
		return code;
	}
	
	public String getData()
	{
		// Only the parameters are rejoined with '/', so the id is not part of the result.
		return StringUtils.print(parameters, DS_COMMAND_PARAMETERS_SEPARATOR);
	}

	public String getId() {
		return id;
	}
}
