/*
 * Serves one accepted socket on a managed thread. It builds a NetAdminController on the socket and
 * runs it over and over until the thread is interrupted or an exception escapes. Then it shuts the
 * controller down, closes the socket and calls the thread's own shutdown, in that order.
 */
package com.renretec.linkserver.netadmin;

import com.renretec.aggregate.common.util.AggreGateThread;
import com.renretec.aggregate.common.util.ThreadManager;

import java.io.IOException;
import java.net.Socket;

import org.apache.log4j.Logger;

public class NetAdminThread extends AggreGateThread
{
	protected Socket sourceSocket;

	public NetAdminThread(ThreadManager threadManager, Socket s)
	{
		super(threadManager);

		setName("NetAdmin/" + getOriginalName());

		sourceSocket = s;
	}

	@Override
	public void run()
	{
		NetAdminController controller = null;

		Logger.getLogger("ag.net_admin").debug("New Net Admin thread started");

		try
		{
			controller = new NetAdminController(sourceSocket);

			// Each pass calls run() again, so the loop ends only when an interrupt is seen after a
			// pass returns, or when an exception leaves through the catch below.
			do
			{
				controller.run();
			}
			while (!isInterrupted());

			Logger.getLogger("ag.net_admin").info("Exiting Net Admin thread");
		}
		catch (Exception ex)
		{
			Logger.getLogger("ag.net_admin").info("Interrupting Net Admin thread: ", ex);
		}
		finally
		{
			// The controller is null only when its constructor threw, and the socket is still
			// closed in that case.
			if (controller != null)
			{
				controller.shutdown();
			}
			try
			{
				sourceSocket.close();
			}
			catch (IOException ex)
			{
				Logger.getLogger("ag.net_admin").debug("Error closing Net Admin socket: ", ex);
			}
			shutdown();
		}
	}
}
