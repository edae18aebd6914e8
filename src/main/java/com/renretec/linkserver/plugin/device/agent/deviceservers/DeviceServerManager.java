/*
 * Sends text commands to device servers over one of four access methods and returns their parsed
 * replies. The sendCommand overloads fill in defaults and retry. sendCommandWithoutRetries picks
 * the transport by access method code, optionally checks the reply code, and wraps every failure
 * in a DeviceServerException so the retry loop catches it. Inband and telnet write to a byte
 * channel, which for an ExternalDeviceServer is opened over TCP and stored on it just before
 * sending. Out-of-band and broadcast use UDP. A static table gives each access method its default
 * port.
 */
package com.renretec.linkserver.plugin.device.agent.deviceservers;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.data.ExternalDeviceServer;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.util.BlockingChannel;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.linkserver.Lsres;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.ByteChannel;
import java.security.InvalidParameterException;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Map;

public class DeviceServerManager
{
	/**
	 * This count is used whenever callers pass no retry count, and is the fixed count for the
	 * ExternalDeviceServer overload.
	 */
	private static final int EXTERNAL_DS_COMMAND_RETRIES = 3;
	/**
	 * This map runs from access method code to default port. It is filled once in the static block
	 * and read only by getDefaultPort.
	 */
	private static final Map<Integer, Integer> ACCESS_METHODS_PORT = new LinkedHashMap<Integer, Integer>();
	
	/**
	 * Both OK and ERROR replies pass, so a device that answers with an error code is still
	 * accepted. Any other code, such as DENIED, is thrown with its localized description. The
	 * caller ignores the boolean result and relies only on the exception.
	 */
	public static final ReplyCodeChecker DEFAULT_REPLY_CODE_CHECKER = new ReplyCodeChecker<OutgoingDSCommand, IncomingDSCommand>()
	{
		@Override
		public boolean check(OutgoingDSCommand command, IncomingDSCommand reply) throws DeviceServerException
		{
			if(reply.getCode().equals(DeviceServerUtils.DS_REPLY_OK) || reply.getCode().equals(DeviceServerUtils.DS_REPLY_ERROR))
			{
				return true;
			}
			
			throw new DeviceServerException(MessageFormat.format(Lsres.get().getString("edsDsReplied"), reply, DeviceServerUtils.getErrorDescription(reply.getCode()), command));
		}
	};
	
	static
	{
		ACCESS_METHODS_PORT.put(DeviceServerUtils.DS_ACCESS_METHOD_BROADCAST, DeviceServerUtils.DS_BROADCAST_DEFAULT_PORT);
		ACCESS_METHODS_PORT.put(DeviceServerUtils.DS_ACCESS_METHOD_OUT_OF_BAND, DeviceServerUtils.DS_OUT_OF_BAND_DEFAULT_PORT);
		ACCESS_METHODS_PORT.put(DeviceServerUtils.DS_ACCESS_METHOD_INBAND, DeviceServerUtils.DS_INBAND_DEFAULT_PORT);
		ACCESS_METHODS_PORT.put(DeviceServerUtils.DS_ACCESS_METHOD_TELNET, DeviceServerUtils.DS_TELNET_DEFAULT_PORT);
	}
	
	public static IncomingDSCommand sendCommand(ExternalDeviceServer eds, String command, boolean waitForReply, ReplyCodeChecker replyCodeChecker, long timeout) throws IOException, DeviceServerException
	{
		// Only the channel-based methods need a connection. Each call opens a new socket and
		// replaces the channel held by eds, before the channel is read below.
		if(eds.getAccessMethod() == DeviceServerUtils.DS_ACCESS_METHOD_INBAND || eds.getAccessMethod() == DeviceServerUtils.DS_ACCESS_METHOD_TELNET)
		{
			connectToDeviceServer(eds);
		}
		
		return sendCommand(eds.getChannel(), eds.getAccessMethod(), eds.getIp(), eds.getMac(), eds.getPort(), command, waitForReply, EXTERNAL_DS_COMMAND_RETRIES, timeout, replyCodeChecker);
	}
	
	public static IncomingDSCommand sendCommand(ByteChannel ch, int accessMethod, String ip, String mac, int port, String command, boolean waitForReply, ReplyCodeChecker replyCodeChecker, long timeout) throws DeviceServerException
	{
		// A null retry count makes the next overload fall back to its default of three attempts.
		return sendCommand(ch, accessMethod, ip, mac, port, command, waitForReply, null, timeout, replyCodeChecker);
	}
	
	public static IncomingDSCommand sendCommand(ByteChannel ch, int accessMethod, String ip, String mac, int port, String command, boolean waitForReply, Integer retries, long timeout, ReplyCodeChecker replyCodeChecker) throws DeviceServerException
	{
		DeviceServerException exception = null;
		// For example, a retry count of 5 allows five attempts. The first successful reply is
		// returned at once, and only the last failure is rethrown.
		int numRetries = retries != null ? retries : EXTERNAL_DS_COMMAND_RETRIES;
		
		for(int i = 0; i < numRetries; i++)
		{
			try
			{
				IncomingDSCommand reply = sendCommandWithoutRetries(ch, accessMethod, ip, mac, port, command, waitForReply, timeout, replyCodeChecker);
				
				Log.COMMANDS_DS.debug("DS command '" + command + "' replied with '" + reply + "'");
				
				return reply;
			}
			catch(DeviceServerException ex)
			{
				// Earlier failures are overwritten, and the next attempt starts immediately with
				// no delay.
				exception = ex;
			}
		}
		
		throw exception;
	}
	
	private static IncomingDSCommand sendCommandWithoutRetries(ByteChannel ch, int accessMethod, String ip, String mac, int port, String command, boolean waitForReply, long timeout, ReplyCodeChecker replyCodeChecker) throws DeviceServerException
	{
		OutgoingDSCommand cmd = new OutgoingDSCommand(command);
		
		IncomingDSCommand reply = null;
		
		try
		{
			switch(accessMethod)
			{
				case DeviceServerUtils.DS_ACCESS_METHOD_BROADCAST:
					reply = sendBroadcast(mac, cmd, waitForReply, timeout);
					break;
					
				case DeviceServerUtils.DS_ACCESS_METHOD_OUT_OF_BAND:
					reply = sendOutOfBand(ip, port, cmd, waitForReply, timeout);
					break;
					
				case DeviceServerUtils.DS_ACCESS_METHOD_INBAND:
					reply = sendInband(ch, cmd, waitForReply, timeout);
					break;
					
				case DeviceServerUtils.DS_ACCESS_METHOD_TELNET:
					reply = sendTelnet(ch, cmd, waitForReply, timeout);
					break;
					
				default:
					// An unknown code fails here and is wrapped below like any transport error, so
					// it is retried as well.
					throw new IllegalStateException();
			}
			
			// Without waitForReply the checker is skipped, since the telnet, inband and
			// out-of-band paths return a null reply in that case.
			if(replyCodeChecker != null && waitForReply)
			{
				replyCodeChecker.check(cmd, reply);
			}
			
			return reply;
		}
		catch(Exception ex)
		{
			// The target is named by IP, or by MAC when the IP is null, as in broadcast. The
			// cause's message is appended after the localized text.
			throw new DeviceServerException(MessageFormat.format(Lsres.get().getString("edsErrSendingCommandToDsAt"), command, ip != null ? ip : mac, port) + ex.getMessage(), ex);
		}
	}
	
	public static IncomingDSCommand sendTelnet(ByteChannel ch, OutgoingDSCommand command, boolean waitForReply, long timeout) throws SyntaxErrorException, InterruptedException, DisconnectionException, IOException
	{
		IncomingDSCommand reply = null;
		Log.COMMANDS_DS.debug("Sending command via telnet: " + command);
		
		if(waitForReply)
		{
			reply = command.sendSync(ch, timeout);
		}
		else
		{
			command.send(ch);
		}
		
		return reply;
	}
	
	public static IncomingDSCommand sendInband(ByteChannel ch, OutgoingDSCommand command, boolean waitForReply, long timeout) throws InterruptedException, SyntaxErrorException, DisconnectionException, IOException
	{
		IncomingDSCommand reply = null;
		
		Log.COMMANDS_DS.debug("Sending command via inband: " + command);
		
		if(waitForReply)
		{
			reply = command.sendInbandSync(ch, timeout);
		}
		else
		{
			command.sendInband(ch);
		}
		
		return reply;
	}
	
	public static IncomingDSCommand sendOutOfBand(String ip, int port, OutgoingDSCommand command, boolean waitForReply, long timeout) throws SyntaxErrorException, DisconnectionException, IOException
	{
		IncomingDSCommand reply = null;
		
		Log.COMMANDS_DS.debug("Sending command via out-of-band: " + command);
		
		if(waitForReply)
		{
			IncomingDSCommand inc = command.sendViaUdpSync(ip, port, timeout);
			// The UDP reply is parsed again into a new IncomingDSCommand. None of the shown
			// constructors set sender fields, so the returned object has a null sender address and
			// port -1.
			reply = new IncomingDSCommand(inc);
		}
		else
		{
			command.sendViaUdpWithoutReply(ip, port, timeout);
		}
		
		return reply;
	}
	
	public static IncomingDSCommand sendBroadcast(String mac, OutgoingDSCommand command, boolean waitForReply, long timeout) throws SyntaxErrorException, IOException, DeviceServerException
	{
		IncomingDSCommand reply = null;
		
		Log.COMMANDS_DS.debug("Sending broadcast: " + DeviceServerUtils.DS_COMMAND_SELECT_IN_BROADCAST + mac);
		
		// Select the device server by its MAC address before sending the actual command
		reply = new OutgoingDSCommand(DeviceServerUtils.DS_COMMAND_SELECT_IN_BROADCAST + mac).sendViaUdpSync(DeviceServerCommand.BROADCAST_IP, DeviceServerUtils.DS_BROADCAST_DEFAULT_PORT, timeout);
		
		// The select exchange always waits for a reply. Anything other than OK aborts before the
		// real command is sent.
		if(!reply.getCode().equals(DeviceServerUtils.DS_REPLY_OK))
		{
			throw new DeviceServerException(MessageFormat.format(Lsres.get().getString("edsDsReplied"), reply, command));
		}
		
		Log.COMMANDS_DS.debug("Sending command via broadcast: " + command);
		
		// With waitForReply false, reply still holds the select reply, so this method returns that
		// reply rather than null.
		if(waitForReply)
		{
			reply = command.sendViaUdpSync(DeviceServerCommand.BROADCAST_IP, DeviceServerUtils.DS_BROADCAST_DEFAULT_PORT, timeout);
		}
		else
		{
			command.sendViaUdpWithoutReply(DeviceServerCommand.BROADCAST_IP, DeviceServerUtils.DS_BROADCAST_DEFAULT_PORT, timeout);
		}
		
		return reply;
	}
	
	public static ByteChannel connectToDeviceServer(String ip, int port) throws IOException
	{
		Log.DEVICESERVER.debug("Trying to connect to Device Server at " + ip + ":" + port);
		
		try
		{
			// connect is called with no timeout argument, so it blocks until the connection
			// succeeds or the platform reports a failure.
			Socket socket = new Socket();
			socket.connect(new InetSocketAddress(ip, port));
			
			BlockingChannel ch = new BlockingChannel(socket);
			
			return ch;
		}
		catch(IOException ex)
		{
			// The error is logged at info level and then rethrown unchanged, so callers still
			// receive the original IOException.
			Log.DEVICESERVER.info(Lsres.get().getString("edsConnectionError"), ex);
			throw ex;
		}
	}
	
	public static void connectToDeviceServer(ExternalDeviceServer eds) throws IOException
	{
		eds.setChannel(connectToDeviceServer(eds.getIp(), eds.getPort()));
	}
	
	public static int getDefaultPort(int accessMethod)
	{
		Integer port = ACCESS_METHODS_PORT.get(accessMethod);
		
		if(port != null)
		{
			return port;
		}
		
		// For example, access method 4 has no entry in the table and reaches this throw.
		throw new InvalidParameterException("No defaul port defined for access method: " + accessMethod);
	}
}
