/*
 * Listens for Net Admin connections on the local host and hands each accepted socket to a new
 * NetAdminThread that shares this thread's manager. The constructor opens and binds the channel,
 * so a port already in use fails at construction rather than in run. run loops until the thread is
 * interrupted or the channel is closed from another thread, then calls shutdown. shutdown closes
 * the socket before running the base class shutdown.
 */
package com.renretec.linkserver.netadmin;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.util.AggreGateServerThread;
import com.renretec.linkserver.Lsres;

import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.apache.log4j.Logger;

public class NetAdminServerThread extends AggreGateServerThread
{
	private ServerSocketChannel mainSocket;

	public NetAdminServerThread(int port) throws AggreGateException
	{
		try
		{
			Logger.getLogger("ag.net_admin").info("Starting Net Admin on port " + port);

			setName("Net Admin server (port " + port + ")");

			mainSocket = ServerSocketChannel.open();
			// Binds only to the address that localhost resolves to, not to every interface.
			mainSocket.socket().bind(new InetSocketAddress(InetAddress.getByName("localhost"), port));
		} catch (BindException be) {
			// BindException must be caught before the general Exception below; this message does
			// not include the cause.
			throw new AggreGateException(Lsres.get().getString("netadminAnotherInstanceRunning"));
		}
		catch (Exception ex)
		{
			throw new AggreGateException(Lsres.get().getString("netadminErrOpeningSocket") + ex.getMessage(), ex);
		}
	}

	@Override
	public void shutdown()
	{
		try
		{
			mainSocket.socket().close();
		}
		catch (Exception ex)
		{
			Logger.getLogger("ag.net_admin").warn("Error stopping Net Admin", ex);
		}

		super.shutdown();
	}

	public void run()
	{
		while (!isInterrupted())
		{
			SocketChannel channel = null;

			try
			{
				try
				{
					// The channel is in blocking mode, so accept waits here; if a timeout is
					// caught, channel stays null and the loop just tries again.
					channel = mainSocket.accept();
				}
				catch (SocketTimeoutException ste)
				{
				}

				if (channel != null)
				{
					Logger.getLogger("ag.net_admin").info("New connection to Net Admin from " + channel.socket().getInetAddress().getHostAddress() + ":" + channel.socket().getPort());

					channel.socket().setKeepAlive(true);

					NetAdminThread thread = new NetAdminThread(getThreadManager(), channel.socket());
					thread.start();
				}
			}
			catch (AsynchronousCloseException ex)
			{
				// Closing the channel in shutdown makes a blocked accept throw
				// AsynchronousCloseException, which ends the loop here instead of being logged as
				// an error.
				break;
			}
			catch (Exception ex)
			{
				Logger.getLogger("ag.net_admin").warn("Error in Net Admin server thread: ", ex);
			}
		}

		// Reached both after a break and after an interrupt, so the socket is closed whichever way
		// the loop ended.
		shutdown();
	}
}
