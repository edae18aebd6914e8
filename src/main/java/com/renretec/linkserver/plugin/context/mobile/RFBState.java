/*
 * Names the successive stages of an RFB connection, from handshake to normal processing.
 */
package com.renretec.linkserver.plugin.context.mobile;

public enum RFBState
{
	// connection is not initialized yet
	HANDSHAKE,
	// waiting for authtoken 
	AUTH_TOKEN, 
	// waiting for authtoken response 
	AUTH, 
	// waiting for rfb init message 
	CLIENT_INIT, 
	// working
	PROCESSING
	
}
