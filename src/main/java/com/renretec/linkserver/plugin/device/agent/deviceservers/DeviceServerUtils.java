/*
 * Holds the device server protocol vocabulary: one-letter command and reply codes, two-letter
 * setting keys, access method codes with default ports, and limits for names and passwords. The
 * static block builds a table of localized descriptions for reply codes and the table format that
 * describes a device server record. That format takes timezone choices and the device server
 * plugin list from the running server, so the plugin director must exist when this class is first
 * loaded. The helper methods validate names and passwords, detect programmable firmware, and turn
 * version strings into comparable numbers.
 */
package com.renretec.linkserver.plugin.device.agent.deviceservers;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.data.TimeZones;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;

import java.util.HashMap;
import java.util.Map;

public class DeviceServerUtils
{
	public static final String FIELD_DEVICEPLUGIN = "deviceplugin";
	public static final String FIELD_TIMEZONE = "timezone";
	public static final String FIELD_INBANDPASSTHROUGH = "inbandpassthrough";
	public static final String FIELD_BLOCKED = "blocked";
	public static final String FIELD_REGISTERINDNS = "registerindns";
	public static final String FIELD_DESCRIPTION = "description";
	public static final String FIELD_PASSWORD = "password";
	public static final String FIELD_NAME = "name";
	public static final String FIELD_OWNER = "owner";
	/**
	 * Command letters and reply letters are separate namespaces. "C" is both the
	 * get-number-of-settings command and the ERROR reply, and "F" is both a command and the FAILED
	 * reply.
	 */
	public static final String DS_COMMAND_ECHO = "X";
	public static final String DS_COMMAND_BUZZ = "B";
	public static final String DS_COMMAND_LOGIN = "L";
	public static final String DS_COMMAND_LOGOUT = "O";
	public static final String DS_COMMAND_VERSION = "V";
	public static final String DS_COMMAND_REBOOT = "E";
	public static final String DS_COMMAND_INITIALIZE = "I";
	public static final String DS_COMMAND_SELECT_IN_BROADCAST = "W";
	public static final String DS_COMMAND_TELL_MY_IP = "T";
	public static final String DS_COMMAND_GET_SETTING = "G";
	public static final String DS_COMMAND_SET_SETTING = "S";
	public static final String DS_COMMAND_GET_NUMBER_OF_SETTINGS = "C";
	public static final String DS_COMMAND_GET_SETTING_DEFINITION = "F";
	public static final String DS_COMMAND_PARAMETER = "P";
	public static final String DS_COMMAND_NOTIFICATION = "J";
	public static final String DS_REPLY_OK = "A";
	public static final String DS_REPLY_ERROR = "C";
	public static final String DS_REPLY_DENIED = "D";
	public static final String DS_REPLY_FAILED = "F";
	public static final String DS_REPLY_REJECTED = "R";
	/**
	 * Login replies reuse the general reply letters and add "U" for an unregistered device server.
	 */
	public static final String DS_LOGIN_REPLY_OK = "A";
	public static final String DS_LOGIN_REPLY_ERROR = "C";
	public static final String DS_LOGIN_REPLY_DENIED = "D";
	public static final String DS_LOGIN_REPLY_UNREGISTERED = "U";
	public static final String DS_SETTING_OWNER_NAME = "ON";
	public static final String DS_SETTING_DEVICE_NAME = "DN";
	public static final String DS_SETTING_PASSWORD = "PW";
	public static final String DS_SETTING_IP_ADDRESS = "IP";
	public static final String DS_SETTING_MAC_ADDRESS = "FE";
	public static final String DS_SETTING_TRANSPORT_PROTOCOL = "TP";
	public static final String DS_SETTING_REGISTER_IN_DDNS = "DD";
	public static final String DS_SETTING_DDNS_SERVER_IP = "LI";
	public static final String DS_SETTING_DDNS_SERVER_PORT = "LP";
	public static final String DS_SETTING_CONNECTION_TIMEOUT = "CT";
	public static final String DS_SETTING_LINKSERVER_LOGIN = "TL";
	public static final String DS_SETTING_ROUTING_MODE = "RM";
	public static final String DS_SETTING_CONNECTION_MODE = "CM";
	public static final String DS_SETTING_DESTINATION_IP = "DI";
	public static final String DS_SETTING_DESTINATION_PORT = "DP";
	public static final String DS_SETTING_AUTO_REGISTRATION_ON_LINKSERVER = "AR";
	public static final String DS_SETTING_ENABLED = "1";
	public static final String DS_SETTING_DISABLED = "0";
	/**
	 * These codes are the keys of the default port table in DeviceServerManager and the cases of
	 * its transport switch.
	 */
	public static final int DS_ACCESS_METHOD_BROADCAST = 0;
	public static final int DS_ACCESS_METHOD_OUT_OF_BAND = 1;
	public static final int DS_ACCESS_METHOD_INBAND = 2;
	public static final int DS_ACCESS_METHOD_TELNET = 3;
	public static final String DS_CONST_DEFAULT_CONNECTION_TIMEOUT = "10";
	public static final String DS_CONST_TRANSPORT_PROTOCOL_TCP = "1";
	public static final String DS_CONST_ROUTING_MODE_CLIENT_SERVER = "1";
	public static final String DS_CONST_CONNECTION_MODE_IMMEDIATELY_AFTER_POWERUP = "0";
	public static final int DS_BROADCAST_DEFAULT_PORT = 0xFFFF;
	public static final int DS_OUT_OF_BAND_DEFAULT_PORT = 0xFFFF;
	public static final int DS_INBAND_DEFAULT_PORT = 1001;
	public static final int DS_TELNET_DEFAULT_PORT = 23;
	public static final int MIN_DS_NAME_LEN = 2;
	public static final int MAX_DS_NAME_LEN = 8;
	public static final int MAX_DS_PASSWORD_LEN = 6;
	/**
	 * \w allows only letters, digits and underscore. nameIsInvalid combines this pattern with the
	 * two length limits above.
	 */
	public static final String PATTERN_DS_NAME = "\\w*";
	/**
	 * \p{Graph} allows visible ASCII characters only, so spaces and control characters are
	 * excluded.
	 */
	public static final String PATTERN_DS_PASSWORD = "\\p{Graph}*";
	private static final String PROGRAMMABLE_DS_VERSION_START = "{";
	private static final String PROGRAMMABLE_DS_VERSION_END = "}";
	
	/**
	 * This map links each reply code to its localized text. It is filled in the static block and
	 * read by getErrorDescription.
	 */
	protected static Map<String, String> ERRORS = new HashMap<String, String>();
	public static final TableFormat DEVICE_SERVER_INFO_FORMAT;
	
	static
	{
		// Only the five general reply codes are described here, so the login code "U" has no
		// entry.
		ERRORS.put(DS_REPLY_OK, Lsres.get().getString("dsCodeOk"));
		ERRORS.put(DS_REPLY_ERROR, Lsres.get().getString("dsCodeError"));
		ERRORS.put(DS_REPLY_DENIED, Lsres.get().getString("dsCodeDenied"));
		ERRORS.put(DS_REPLY_FAILED, Lsres.get().getString("dsCodeFailed"));
		ERRORS.put(DS_REPLY_REJECTED, Lsres.get().getString("dsCodeRejected"));
		
		DEVICE_SERVER_INFO_FORMAT = new TableFormat(1, 1);
		
		DEVICE_SERVER_INFO_FORMAT.addField(FieldFormat.create("<" + FIELD_OWNER + "><S><F=R><D=" + Lsres.get().getString("dsOwnerName") + ">"));
		DEVICE_SERVER_INFO_FORMAT.addField(FieldFormat.create("<" + FIELD_NAME + "><S><F=R><D=" + Lsres.get().getString("dsDeviceServerName") + ">"));
		DEVICE_SERVER_INFO_FORMAT.addField(FieldFormat.create("<" + FIELD_PASSWORD + "><S><F=C><D=" + Cres.get().getString("password") + ">"));
		DEVICE_SERVER_INFO_FORMAT.addField(FieldFormat.create("<" + FIELD_DESCRIPTION + "><S><F=N><D=" + Cres.get().getString("description") + ">"));
		DEVICE_SERVER_INFO_FORMAT.addField(FieldFormat.create("<" + FIELD_REGISTERINDNS + "><B><D=" + Lsres.get().getString("dsRegisterInDns") + ">"));
		DEVICE_SERVER_INFO_FORMAT.addField(FieldFormat.create("<" + FIELD_BLOCKED + "><B><D=" + Lsres.get().getString("dsBlocked") + ">"));
		DEVICE_SERVER_INFO_FORMAT.addField(FieldFormat.create("<" + FIELD_INBANDPASSTHROUGH + "><B><D=" + Lsres.get().getString("dsInbandsAllowed") + ">"));
		// The timezone field defaults to the default timezone id and offers the full timezone list
		// as its selection values.
		FieldFormat fieldFormat = FieldFormat.create("<" + FIELD_TIMEZONE + "><S><F=N><A=" + TimeZones.getDefaultTimezoneId() + "><D=" + Cres.get().getString("timezone") + ">");
		fieldFormat.setSelectionValues(TimeZones.getSelectionValues(true));
		DEVICE_SERVER_INFO_FORMAT.addField(fieldFormat);
		
		// This field has an empty default, and its choices come from the plugin director, which
		// must already exist when this block runs.
		fieldFormat = FieldFormat.create("<" + FIELD_DEVICEPLUGIN + "><S><F=C><A=><D=" + Lsres.get().getString("devDeviceDriver") + ">");
		fieldFormat.setSelectionValues(Server.getPluginDirector().getDeviceServerPluginsMap());
		DEVICE_SERVER_INFO_FORMAT.addField(fieldFormat);
	}
	
	public static String getErrorDescription(String code)
	{
		// Codes outside the table, such as "U", return null, and a caller formatting the result
		// will print the word null.
		return ERRORS.get(code);
	}
	
	public static int getFirmwareVersionValue(String version)
	{
		Log.DEVICESERVER.debug("Parsing firmware version string '" + version + "'");
		
		// The string is split on runs of non-digits. For example, "V3.45" gives ["", "3", "45"],
		// so major is 3, minor is 45 and the result is 345. A string with fewer than three
		// elements after the split throws ArrayIndexOutOfBoundsException.
		String[] nums = version.split("[^0-9]+");
		
		int major = Integer.valueOf(nums[1]);
		int minor = Integer.valueOf(nums[2]);
		
		Log.DEVICESERVER.debug("Firmware major version " + major + ", minor " + minor);
		
		return 100 * major + minor;
	}
	
	public static boolean nameIsInvalid(String name)
	{
		// Returns true for an invalid name. "ab_1" passes, "a" is too short, "abcdefghi" is too
		// long, and "ab-c" fails the pattern.
		return name.length() > MAX_DS_NAME_LEN || name.length() < MIN_DS_NAME_LEN || !name.matches(PATTERN_DS_NAME);
	}
	
	public static boolean passwordIsInvalid(String password)
	{
		// There is no minimum length, so an empty password is valid. "ab cd" fails because of the
		// space, and "abcdefg" fails for its seven characters.
		return password.length() > MAX_DS_PASSWORD_LEN || !password.matches(PATTERN_DS_PASSWORD);
	}
	
	public static boolean isProgrammable(String version)
	{
		// For example, "{1.0}" counts as programmable and "1.0" does not.
		return version.startsWith(PROGRAMMABLE_DS_VERSION_START) && version.endsWith(PROGRAMMABLE_DS_VERSION_END);
	}
}
