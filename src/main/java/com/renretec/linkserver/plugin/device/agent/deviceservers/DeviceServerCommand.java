/*
 * Protocol constants shared by the incoming and outgoing device server command classes, including
 * the broadcast address and the parameter and id separators.
 */
package com.renretec.linkserver.plugin.device.agent.deviceservers;

import com.renretec.aggregate.common.communication.Command;

public abstract class DeviceServerCommand extends Command
{
	public static final byte START_CHAR = 2;
	public static final byte END_CHAR = 13;
	public static final byte END_CHAR2 = 10;
	public static final String BROADCAST_IP = "255.255.255.255";
	public static final short INBAND_COMMAND_START_CHAR = 255;
	public static final String DS_COMMAND_PARAMETERS_SEPARATOR = "/";
	public static final String DS_COMMAND_ID_SEPARATOR = "|";
	/**
	 * This is the escaped form for String.split, where a bare '|' would mean regex alternation.
	 */
	public static final String DS_COMMAND_ID_SEPARATOR_REGEX = "\\|";
	public static final int TIMEOUT_DIVIDER_FOR_BATCH_SENDS = 10;
}
