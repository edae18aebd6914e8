/*
 * Console harness that wires a NetFlowParser and the printing processor into a UdpManager, starts
 * it, then blocks on standard input; main returns once a byte or end of stream is read.
 */
package com.renretec.linkserver.plugin.context.netflow.sandbox;

import com.renretec.linkserver.plugin.context.netflow.NetFlowParser;
import com.renretec.linkserver.plugin.context.netflow.UdpManager;

public class NetFlowSandbox
{
	public static void main(String... args) throws Exception
	{
		System.out.println("Netflow test in sandbox is started");
		NetFlowParser nfp = new NetFlowParser();
		NetFlowPrinter nfpr = new NetFlowPrinter();
		final UdpManager m = new UdpManager("Test", nfp, nfpr, 2055, 102400);
		m.start();
		System.in.read(); // Ждет нажатия ENTER
		System.out.println("Netflow test in sandbox is finished");
	}
}
