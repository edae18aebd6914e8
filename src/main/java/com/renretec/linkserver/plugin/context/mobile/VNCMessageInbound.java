/*
 * Bridges a Tomcat WebSocket and an RFBWebSocket. Incoming binary frames, and text frames after
 * base64 decoding, go to the RFB client as bytes. The write methods send output back as binary or
 * base64 text frames, depending on mode. Opening the socket feeds the client an empty buffer, and
 * closing the socket closes the client.
 */
package com.renretec.linkserver.plugin.context.mobile;

import com.renretec.aggregate.common.Log;

import gnu.rfb.server.RFBWebSocket;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.apache.catalina.websocket.MessageInbound;
import org.apache.catalina.websocket.WsOutbound;
import org.apache.commons.codec.binary.Base64;

/**
 * Delegate client's messages received through web/sockets to {@link RFBWebSocket}
 */
public class VNCMessageInbound extends MessageInbound
{
	
	public static final String BINARY = "binary";
	public static final String BASE64 = "base64";
	
	/**
	 * These shared UTF-8 instances are used only for their charset. encode and decode create a
	 * fresh encoder or decoder on each call, because one instance cannot serve several threads at
	 * once.
	 */
	public static final CharsetEncoder encoder = Charset.forName("UTF-8").newEncoder();
	public static final CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder();
	
	
	private final String mode;
	private final RFBWebSocket client;
	
	
	public VNCMessageInbound(String mode, RFBWebSocket rfbClient)
	{
		this.mode = mode;
		this.client = rfbClient;
		this.client.setMessageInbound(this);
	}
	
	@Override
	protected void onOpen(WsOutbound outbound)
	{
		super.onOpen(outbound);
		try
		{
			handleMessage(ByteBuffer.allocate(0));
		} catch (IOException e)
		{
			// If that first call fails, the client is closed and the error is logged. A failure
			// while closing is logged as well.
			try
			{
				client.close();
			} catch (IOException e1)
			{
				Log.MOBILE.error(e1.getMessage(), e1);
			}
			
			Log.MOBILE.error(e.getMessage(), e);
		}
		
	}
	
	@Override
	protected void onClose(int status)
	{
		try
		{
			// Close errors are logged rather than thrown, so super.onClose always runs.
			client.close();
		} catch (IOException e)
		{
			Log.MOBILE.error("Error closing RFBClient", e);
		}
		
		super.onClose(status);
	}

	/**
	 * Used for raw binary messages
	 */
	@Override
	protected void onBinaryMessage(ByteBuffer message) throws IOException
	{
		handleMessage(message);
	}
	
	/**
	 * Used for base64 encoded messages
	 */
	@Override
	protected void onTextMessage(CharBuffer message) throws IOException
	{
		// For "base64" we receive encoded string only.
		byte[] bytes = Base64.decodeBase64(message.toString());
		// Text frames are always base64-decoded, whatever the mode is; for example, AAEC becomes
		// the bytes 0, 1, 2.
		handleMessage(ByteBuffer.wrap(bytes));
	}
	
	
	public void writeByteBuffer(ByteBuffer byteBuffer) throws IOException
	{
		// Any mode other than binary or base64 writes nothing.
		if(BINARY.equals(mode))
		{
			getWsOutbound().writeBinaryMessage(byteBuffer);
		}
		else if(BASE64.equals(mode))
		{
			// Reads limit bytes starting at the current position, so the buffer must be at
			// position 0 or get throws BufferUnderflowException. For example, the bytes 00 00 01
			// 02 become AAABAg==.
			byte[] bytes = new byte[byteBuffer.limit()];
			byteBuffer.get(bytes);
			String base64 = Base64.encodeBase64String(bytes);
			getWsOutbound().writeTextMessage(CharBuffer.wrap(base64));
		}
	}
	
	public ByteBuffer encode(final String message) throws CharacterCodingException
	{
		return encoder.charset().newEncoder().encode(CharBuffer.wrap(message));
	}
	
	public String decode(final ByteBuffer message) throws CharacterCodingException
	{
		// Malformed UTF-8 raises CharacterCodingException, because a new decoder reports errors by
		// default.
		return decoder.charset().newDecoder().decode(message).toString();
	}
	
	/* delegate web/socket client messages to RFBWebSocket */
	private void handleMessage(ByteBuffer message)
			throws IOException
	{
		client.handleMessage(message);
	}
	
	public void writeInteger(int integer) throws IOException
	{
        ByteBuffer integerBytes = ByteBuffer.allocate(4); 
        integerBytes.putInt(integer);
        // ByteBuffer is big-endian, so 258 becomes 00 00 01 02. rewind moves the position back to
        // 0 so that all four bytes are sent instead of none.
        integerBytes.rewind(); // required!
        writeByteBuffer(integerBytes);
	}

	public void writeMessage(final String reply) throws IOException
	{
		ByteBuffer byteBuffer = encode(reply);
		writeByteBuffer(byteBuffer);
	}
}
